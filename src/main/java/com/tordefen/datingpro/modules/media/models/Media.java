package com.tordefen.datingpro.modules.media.models;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.tordefen.application.Base;
import com.tordefen.application.handlers.GeneralResponseHandler;
import com.tordefen.application.models.Upload;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.media.api.LikesApiClient;
import com.tordefen.datingpro.modules.media.api.MediaApiClient;
import com.tordefen.datingpro.modules.media.handlers.LikesResponseHandler;
import com.tordefen.datingpro.modules.media.handlers.MediaResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * The media model class.
 */
public class Media extends Observable implements Observer {

    /**
     * PERM_OMIT media file permission constants.
     */
    public final static int PERM_OMIT = 0;

    /**
     * PERM_NONE media file permission constants.
     */
    public final static int PERM_NONE = 1;

    /**
     * PERM_FRIENDS media file permission constants.
     */
    public final static int PERM_FRIENDS = 2;

    /**
     * PERM_REGISTERED media file permission constants.
     */
    public final static int PERM_REGISTERED = 3;

    /**
     * PERM_ALL media file permission constants.
     */
    public final static int PERM_ALL = 4;

    /**
     * One formatter per instance, because SimpleDateFormat is not safe to share between threads.
     * date_add must match "yyyy-MM-dd HH:mm:ss".
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private int id;
    private String type;
    private String embed;
    private String name;
    private String fileUrl;
    private String description;
    private int permissions;
    private Date created;
    private boolean adult;
    private boolean spamMarked;

    private String likesId;
    private boolean likesAdded;
    private int likesCount;

    /**
     * Holds the photo in several sizes. Media observes it, so changes there are passed on to this
     * media's observers.
     */
    private Upload photo = new Upload();
    private Map<String, Object> data = null;

    /**
     * Gets the media id.
     *
     * @return The media id
     */
    public int getId() {
        return this.id;
    }

    /**
     * Sets the media id.
     *
     * @param value The media id
     * @return The media object
     */
    public Media setId(int value) {
        this.id = value;
        return this;
    }

    /**
     * Gets the media type.
     *
     * @return The media type
     */
    public String getType() {
        return this.type;
    }

    /**
     * Sets the media type.
     *
     * @param value The media type
     * @return The media object
     */
    public Media setType(String value) {
        this.type = value;
        return this;
    }

    /**
     * Gets the embedded content.
     *
     * @return The embedded content
     */
    public String getEmbed() {
        return this.embed;
    }

    /**
     * Sets the embedded content.
     *
     * @param value The embedded content
     * @return The media object
     */
    public Media setEmbed(String value) {
        this.embed = value;
        return this;
    }

    /**
     * Gets the media file name.
     *
     * @return The media file name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Sets the media file name.
     *
     * @param value The media file name
     * @return The media object
     */
    public Media setName(String value) {
        this.name = value;
        return this;
    }

    /**
     * Gets the media file url.
     *
     * @return The media file url
     */
    public String getFileUrl() {
        return this.fileUrl;
    }

    /**
     * Sets the media file url.
     *
     * @param value The media file url
     * @return The media object
     */
    public Media setFileUrl(String value) {
        this.fileUrl = value;
        return this;
    }

    /**
     * Gets the description.
     *
     * @return The media file description
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Sets the description.
     *
     * @param value The media file description
     * @return The media object
     */
    public Media setDescription(String value) {
        this.description = value;
        return this;
    }

    /**
     * Gets the permissions.
     *
     * @return The media file permissions
     */
    public int getPermissions() {
        return this.permissions;
    }

    /**
     * Sets the permissions.
     *
     * @param value The media file permissions
     * @return The media object
     */
    public Media setPermissions(int value) {
        this.permissions = value;
        return this;
    }

    /**
     * Gets the adult checker.
     *
     * @return The adult value
     */
    public boolean isAdult() {
        return this.adult;
    }

    /**
     * Sets the adult checker.
     *
     * @param value The adult value
     * @return The media object
     */
    public Media setAdult(boolean value) {
        this.adult = value;
        return this;
    }

    /**
     * Gets the date created value.
     *
     * @return The created date
     */
    public Date getDateCreated() {
        return this.created;
    }

    /**
     * Sets the date created value.
     *
     * @param value The created date
     * @return The media object
     */
    public Media setDateCreated(Date value) {
        this.created = value;
        return this;
    }

    /**
     * Gets the likes id.
     *
     * @return The likes id
     */
    public String getLikesId() {
        return this.likesId;
    }

    /**
     * Sets the likes id.
     *
     * @param value The likes id
     * @return The media object
     */
    public Media setLikesId(String value) {
        this.likesId = value;
        return this;
    }

    /**
     * Gets the likes count.
     *
     * @return The likes count
     */
    public int getLikesCount() {
        return this.likesCount;
    }

    /**
     * Sets the likes count.
     *
     * @param value The likes count
     * @return The media object
     */
    public Media setLikesCount(int value) {
        this.likesCount = value;
        return this;
    }

    /**
     * Gets the likes added value.
     *
     * @return The likes added
     */
    public boolean isLikesAdded() {
        return this.likesAdded;
    }

    /**
     * Sets the likes added value.
     *
     * @param value The likes added
     * @return The media object
     */
    public Media setLikesAdded(boolean value) {
        this.likesAdded = value;
        return this;
    }

    /**
     * Gets the spam marked value.
     *
     * @return The spam marked value
     */
    public boolean isSpamMarked() {
        return this.spamMarked;
    }

    /**
     * Sets the spam marked value.
     *
     * @param value The spam marked value
     * @return The media object
     */
    public Media setSpamMarked(boolean value) {
        this.spamMarked = value;
        return this;
    }

    /**
     * Gets the data array.
     *
     * @return The data array
     */
    public Map<String, Object> getData() {
        return this.data;
    }

    /**
     * Sets the data array.
     *
     * @param value The data array
     * @return The media object
     */
    public Media setData(Map<String, Object> value) {
        this.data = value;
        return this;
    }

    /**
     * Transforms a bitmap into a ByteArrayInputStream object.
     *
     * @param bitmap The Bitmap object
     * @return The ByteArrayInputStream object
     */
    public static ByteArrayInputStream asByteArray(Bitmap bitmap, Bitmap.CompressFormat format) {
        // A quality of 100 gives the least lossy JPEG or WEBP output. PNG ignores the quality
        // value.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(format, 100, bos);
        return new ByteArrayInputStream(bos.toByteArray());
    }

    /**
     * Gets the bitmap object from the intent data.
     *
     * @param data      The intent data object
     * @param branch    The data branch name
     * @param format    The bitmap format
     * @return It the data is correct a Bitmap object will be returned, null otherwise
     */
    public static Bitmap getBitmap(Intent data, String branch, Bitmap.CompressFormat format) {
        // A null intent gives null. Otherwise the extras must hold a Bitmap under branch.
        if (data == null) {
            return null;
        }

        Bitmap bitmap = (Bitmap) data.getExtras().get(branch);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(format, 100, baos);

        File myImage = new File(
            Environment.getExternalStorageDirectory(),
            System.currentTimeMillis() + ".png"
        );

        try {
            // If a file with that name already exists, this returns null and nothing is written.
            // An IOException is reported, but the bitmap is still returned.
            if (myImage.createNewFile()) {
                FileOutputStream fos = new FileOutputStream(myImage);
                fos.write(baos.toByteArray());
                fos.close();
            } else {
                return null;
            }
        } catch (IOException ex) {
            Base.reportCrash(ex);
        }

        return bitmap;
    }

    /**
     * Gets the bitmap object from the Uri file.
     *
     * @param context The application context
     * @param data    The data Uri
     * @return It the Uri location is correct a Bitmap object will be returned, null otherwise
     */
    public static Bitmap getBitmap(Context context, Uri data) {
        // The "_data" column holds the file path behind the content Uri.
        String[] filePathColumn = {"_data"};

        Cursor cursor = context.getContentResolver().query(data, filePathColumn, null, null, null);
        int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);

        // Only the first row is read.
        cursor.moveToFirst();
        String filePath = cursor.getString(columnIndex);
        cursor.close();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the width and height, so no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        int pixels = 200;
        int scale = 1;

        // The scale doubles while both halved dimensions stay at least 200. For 1600x1200, scale 4
        // stops because 1200/4/2 = 150, so the decode is 400x300.
        while (options.outWidth / scale / 2 >= pixels && options.outHeight / scale / 2 >= pixels) {
            scale *= 2;
        }

        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Saves the image on backend server.
     *
     * @param image The image file object
     */
    public void saveImage(GalleryImage image) {
        // The handler is empty, so the result is ignored.
        saveImage(image, new GeneralResponseHandler() {});
    }

    /**
     * Saves the image on backend server.
     *
     * @param image   The image file object
     * @param handler The response handler
     */
    public void saveImage(GalleryImage image, final GeneralResponseHandler handler) {
        MediaApiClient.getInstance().saveImage(image, new MediaResponseHandler() {
            @Override
            public void onSuccess(String[] feedback) {
                // Clears the cached sizes after a successful save so they can be loaded again.
                getPhoto().clearCache();
                handler.onSuccess(feedback);
            }
            @Override
            public void onFailure(String[] feedback) {
                handler.onFailure(feedback);
            }
        });
    }

    /**
     * Uploads the image on backend server.
     *
     * @param image   The image bitmap object
     * @param handler The response handler
     */
    public static void uploadImage(Bitmap image, GeneralResponseHandler handler) {
        // The image is saved through a new Media with no id or other fields set.
        GalleryImage galleryImage = new GalleryImage().setBitmap(image);
        Media media = new Media();
        media.saveImage(galleryImage, handler);
    }

    /**
     * Gets the Upload object.
     *
     * @return The Upload object
     */
    public Upload getPhoto() {
        return photo;
    }

    /**
     * Sets the media photo.
     *
     * @param size The photo size
     * @param url  The photo url
     * @return The media object
     */
    public Media setPhoto(String size, String url) {
        // java.util.Observable ignores an observer that is already registered, so calling this
        // once per size adds this media only once.
        photo.set(size, url);
        photo.addObserver(this);
        return this;
    }

    /**
     * Adds new like.
     *
     * @return The Media object
     */
    public Media like() {
        // State changes only when the server reports success. The count is incremented locally
        // rather than read back. A failure changes nothing and notifies no one.
        LikesApiClient.getInstance().like(
            this.getLikesId(),
            new LikesResponseHandler() {
                @Override
                public void onSuccess() {
                    likesAdded = true;
                    likesCount++;

                    // Without setChanged, notifyObservers does nothing.
                    setChanged();
                    notifyObservers();
                }

                @Override
                public void onFailure(String[] error) {
                }
            }
        );
        return this;
    }

    /**
     * Removes a like.
     *
     * @return The Media object
     */
    public Media unlike() {
        // Only success is handled, and the count is decremented locally.
        LikesApiClient.getInstance().unlike(
            this.getLikesId(),
            new LikesResponseHandler() {
                @Override
                public void onSuccess() {
                    likesAdded = false;
                    likesCount--;

                    setChanged();
                    notifyObservers();
                }
            }
        );
        return this;
    }

    /**
     * Loads media data from mapped parameters.
     *
     * @param args The parameters object
     * @return The Media object
     */
    @SuppressWarnings("unchecked")
    public Media load(Map<String, Object> args) throws Exception {
        // Every key is optional. A key that is absent leaves its field unchanged.
        if (args.containsKey("id")) {
            this.setId(Utils.toInt(args.get("id")));
        }

        if (args.containsKey("upload_gid")) {
            this.setType(Utils.toString(args.get("upload_gid")));
        }

        // This must follow the upload_gid step: it replaces that type with gallery_embed when the
        // upload is an embedded video.
        if (args.containsKey("media_video") && Utils.toString(args.get("media_video")).equals("embed")) {
            this.setType("gallery_embed");
        }

        if (args.containsKey("video_content")) {
            Map<String, Object> videoContent = (Map<String, Object>) args.get("video_content");

            if (videoContent.containsKey("embed")) {
                this.setEmbed(Utils.toString(videoContent.get("embed")));
            }
        }

        if (args.containsKey("fname")) {
            this.setName(Utils.toString(args.get("fname")));
        }

        if (args.containsKey("description")) {
            this.setDescription(Utils.toString(args.get("description")));
        }

        if (args.containsKey("permissions")) {
            this.setPermissions(Utils.toInt(args.get("permissions")));
        }

        if (args.containsKey("date_add")) {
            try {
                // A date that fails to parse is reported, and the previous value stays.
                this.setDateCreated(dateFormat.parse(Utils.toString(args.get("date_add"))));
            } catch (Exception ex) {
                Base.reportCrash(ex);
            }
        }

        if (args.containsKey("is_adult")) {
            this.setAdult(Utils.toBoolean(args.get("is_adult")));
        }

        if (args.containsKey("is_spam_marked")) {
            this.setSpamMarked(Utils.toBoolean(args.get("is_spam_marked")));
        }

        if (args.containsKey("likes")) {
            Map<String, Object> likes = (Map<String, Object>) args.get("likes");

            if (likes.containsKey("id")) {
                this.setLikesId(Utils.toString(likes.get("id")));
            }

            if (likes.containsKey("count")) {
                this.setLikesCount(Utils.toInt(likes.get("count")));
            }

            if (likes.containsKey("has_mine")) {
                this.setLikesAdded(Utils.toBoolean(likes.get("has_mine")));
            }
        }

        if (args.containsKey("media")) {
            // When "media" is present, mediafile and thumbs must both be maps. A missing level
            // throws NullPointerException out of load.
            Map<String, Object> media = (Map<String, Object>) args.get("media");
            Map<String, Object> mediafile = (Map<String, Object>) media.get("mediafile");
            Map<String, Object> images = (Map<String, Object>) mediafile.get("thumbs");

            // Each of the seven sizes also registers this media as an observer of photo.
            this.setPhoto("small", Utils.toString(images.get("small")));
            this.setPhoto("middle", Utils.toString(images.get("middle")));
            this.setPhoto("big", Utils.toString(images.get("big")));
            this.setPhoto("great", Utils.toString(images.get("great")));
            this.setPhoto("hgreat", Utils.toString(images.get("hgreat")));
            this.setPhoto("vgreat", Utils.toString(images.get("vgreat")));
            this.setPhoto("grand", Utils.toString(images.get("grand")));
        }

        if (args.containsKey("media")) {
            Map<String, Object> media = (Map<String, Object>) args.get("media");
            Map<String, Object> mediafile = (Map<String, Object>) media.get("mediafile");

            this.setFileUrl(Utils.toString(mediafile.get("file_url")));
        }

        return this;
    }

    /**
     * The Observer implementation.
     *
     * @param object    The observable object
     * @param arguments The passed arguments
     */
    public void update(Observable object, Object arguments) {
        // Forwards photo changes to this media's own observers.
        setChanged();
        notifyObservers();
    }
}
