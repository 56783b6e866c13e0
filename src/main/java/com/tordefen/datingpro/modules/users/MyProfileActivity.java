/*
 * Shows the signed-in user's own profile on top of ProfileActivity, hiding the menu actions that
 * only make sense for other users. It has two image flows, one for the avatar and one for extra
 * photos. Each opens an ImageFragment chooser and starts either a gallery pick or a camera capture
 * under its own request code. onActivityResult routes on that code, decodes a Bitmap and passes it
 * to onAvatarSelect or onPhotoSelect. The camera's target path is kept in pictureImagePath across
 * recreation, and the avatar flow reads the user loaded in onCreate.
 */
package com.tordefen.datingpro.modules.users;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Menu;

import com.tordefen.application.Base;
import com.tordefen.application.dialog.ImageFragment;
import com.tordefen.application.handlers.GeneralResponseHandler;
import com.tordefen.application.models.Language;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.datingpro.modules.users.handlers.UsersResponseHandler;
import com.tordefen.datingpro.modules.users.models.AuthUser;
import com.tordefen.datingpro.modules.users.models.User;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyProfileActivity extends ProfileActivity {

    // Avatar
    @SuppressWarnings("FieldCanBeLocal")
    private static final int AVATAR_TAKE_PHOTO = 1;
    private static final int AVATAR_CHOOSE_FILE = 2;

    // Photo
    private static final int PHOTO_TAKE_PHOTO = 3;
    /**
     * Codes 1 to 4 are all distinct, so onActivityResult can tell both the flow (avatar or photo)
     * and the source (camera or gallery) of a returning result.
     */
    private static final int PHOTO_CHOOSE_FILE = 4;

    /**
     * Absolute path the camera is asked to write to. It is set just before capture starts and read
     * back in onActivityResult. Both the avatar and the photo flows share it, so the most recent
     * capture wins. It is kept in the saved state, so it outlives a recreation while the camera is
     * in front.
     */
    private String pictureImagePath;
    /**
     * Bundle key under which pictureImagePath is saved and restored.
     */
    private static final String PICTURE_IMAGE_PATH = "picture_image_path";

    /**
     * Loaded in onCreate only after the login check passes; changeAvatarDialog and onAvatarSelect
     * dereference it, so they rely on that load having happened.
     */
    private User user;
    /**
     * Constant returned by isBackNavigation().
     */
    private static final boolean isBackNavigation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The path is restored before the login check, so a capture that started before recreation
        // can still be read back; on a first launch the bundle is null and the field stays null.
        if (savedInstanceState != null) {
            pictureImagePath = savedInstanceState.getString(PICTURE_IMAGE_PATH);
        }

        // When checkUserLogin(true) fails, onCreate returns before user is loaded.
        if (!checkUserLogin(true)) {
            return;
        }

        this.user = AuthUser.getInstance().load();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // May store null when no capture has been started.
        outState.putString(PICTURE_IMAGE_PATH, pictureImagePath);
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_profile;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Every hidden id must exist in the menu the superclass inflates, because findItem returns
        // null for a missing item and setVisible would then throw.
        menu.findItem(R.id.action_im_chat).setVisible(false);
        menu.findItem(R.id.action_friend_request).setVisible(false);
        menu.findItem(R.id.action_friend_accept).setVisible(false);
        menu.findItem(R.id.action_friend_decline).setVisible(false);
        menu.findItem(R.id.action_friend_delete).setVisible(false);
        menu.findItem(R.id.action_request_delete).setVisible(false);
        menu.findItem(R.id.action_spam_mark).setVisible(false);
        menu.findItem(R.id.action_video_chat).setVisible(false);
        menu.findItem(R.id.action_send_kiss).setVisible(false);
        menu.findItem(R.id.action_send_gift).setVisible(false);
        menu.findItem(R.id.action_send_file).setVisible(false);

        menu.findItem(R.id.action_add_to_blacklist).setVisible(false);
        menu.findItem(R.id.action_remove_from_blacklist).setVisible(false);
        // Returning true keeps the menu displayed.
        return true;
    }

    /**
     * Left empty, so the title is not set through this path; setLangs sets the action bar title
     * instead.
     */
    @Override
    public void setProfileTitle(String title) {

    }

    @Override
    protected int getProfileUserId() {
        // The id comes from the stored authenticated user, so the profile shown is always the
        // signed-in one.
        return AuthUser.getInstance().load().getId();
    }

    // region User avatar

    public void changeAvatarDialog() {
        // Mirrors the user's logo flag and is passed to ImageFragment as its first argument.
        Boolean showLogo = user.getIsLogo() ? true : false;
        try {
            ImageFragment idf = ImageFragment.newInstance(showLogo, new ImageFragment.OnSelectListener() {
                public void onSelect(Integer which) {
                    // Index 0 picks from the gallery, 1 captures with the camera and 2 opens
                    // EditPhotoActivity; these indexes must match the order of the options
                    // ImageFragment offers.
                    switch (which) {
                        case 0: {
                            Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            galleryIntent.setType("image/*");
                            // The chooser title comes from the "select_file" language string; the
                            // result returns under AVATAR_CHOOSE_FILE.
                            startActivityForResult(Intent.createChooser(galleryIntent, Language.getInstance().get().get("select_file")), AVATAR_CHOOSE_FILE);
                            break;
                        }
                        case 1: {
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                            // The name is "photo", then a yyyyMMdd_HHmmss timestamp, then ".jpg",
                            // so captures a second or more apart get different files; two in the
                            // same second share one name.
                            String imageFileName = "photo" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
                            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                            // Set before the camera starts, because onActivityResult reads it back
                            // to find the image.
                            pictureImagePath = storageDir.getAbsolutePath() + "/" + imageFileName;
                            File file = new File(pictureImagePath);
                            // The authority is the package name plus ".provider"; FileProvider
                            // throws IllegalArgumentException unless a provider with that
                            // authority covers the public Pictures directory.
                            Uri outputFileUri = FileProvider.getUriForFile(
                                    MyProfileActivity.this,
                                    getApplicationContext().getPackageName() + ".provider", file);
                            // With EXTRA_OUTPUT the camera writes the full image to the file, so
                            // the result is read from pictureImagePath and not from the returned
                            // Intent.
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivityForResult(cameraIntent, AVATAR_TAKE_PHOTO);
                            break;
                        }
                        case 2: {
                            // Opens the photo editing screen by module and activity name; no
                            // result comes back here.
                            Base.getInstance().startModuleActivity("users", "EditPhotoActivity");

                            return;
                        }
                    }
                }
            });
            // Any exception from building or showing the dialog is reported instead of crashing
            // the screen.
            idf.show(getFragmentManager(), "image");
        } catch (Exception e) {
            Base.reportCrash(e);
        }
    }


    /**
     * Uploads a new avatar by attaching the bitmap to the user's icon and saving the user. A null
     * bitmap, such as one from a failed decode, is ignored. Progress stays visible until one of
     * the callbacks hides it.
     */
    private void onAvatarSelect(final Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        showProgress(true);
        user.getIcon().setUpload(bitmap);
        user.save(new UsersResponseHandler() {
            @Override
            public void onSuccess() {
                // After success the profile is reloaded and the icon's cache is cleared so the new
                // image is fetched. The logo flag is set, so the next changeAvatarDialog passes
                // true.
                populateData(user.getId());
                user.getIcon().clearCache();
                user.setIsLogo(true);

                Base.getInstance().trackEvent("Event", "Avatar uploaded");
                showProgress(false);
                showMessage(LanguagePages.getInstance().get("image_saved", getString(R.string.image_saved)));
            }

            @Override
            public void onFailure(String[] messages) {
                // Progress is hidden before the server's messages are shown.
                showProgress(false);
                showMessages(messages);
            }
        });
    }

    // endregion

    // region Add Photo

    public void uploadPhoto() {
        try {
            // This overload takes no logo flag; only indexes 0 and 1 are handled, and any other
            // index does nothing.
            ImageFragment idf = ImageFragment.newInstance(new ImageFragment.OnSelectListener() {
                public void onSelect(Integer which) {
                    switch (which) {
                        case 0: {
                            Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            galleryIntent.setType("image/*");
                            startActivityForResult(Intent.createChooser(galleryIntent, Language.getInstance().get().get("select_file")), PHOTO_CHOOSE_FILE);
                            break;
                        }
                        case 1: {
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                            String imageFileName = "photo" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
                            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                            pictureImagePath = storageDir.getAbsolutePath() + "/" + imageFileName;
                            File file = new File(pictureImagePath);
                            Uri outputFileUri = FileProvider.getUriForFile(
                                    MyProfileActivity.this,
                                    getApplicationContext().getPackageName() + ".provider", file);
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // Shares pictureImagePath with the avatar flow; only the request code
                            // tells the two captures apart.
                            startActivityForResult(cameraIntent, PHOTO_TAKE_PHOTO);
                            break;
                        }
                    }
                }
            });
            idf.show(getFragmentManager(), "image");
        } catch (Exception e) {
            Base.reportCrash(e);
        }
    }


    /**
     * Uploads an extra photo through Media.uploadImage(Bitmap, GeneralResponseHandler), found by
     * name at runtime and invoked statically (null target). A null bitmap is ignored.
     */
    private void onPhotoSelect(final Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        showProgress(true);

        try {
            Class c = Class.forName("com.tordefen.datingpro.modules.media.models.Media");
            Method uploadImage = c.getDeclaredMethod("uploadImage", Bitmap.class, GeneralResponseHandler.class);

            uploadImage.invoke(null, bitmap, new GeneralResponseHandler() {
                @Override
                public void onSuccess(String[] messages) {

                    showProgress(false);
                    // Rebinds the item at adapter position 2 so it reflects the new upload.
                    adapter.notifyItemChanged(2);
                    showMessage(LanguagePages.getInstance().get("image_saved", getString(R.string.image_saved)));
                }

                @Override
                public void onFailure(String[] messages) {
                    showProgress(false);
                    showMessages(messages);
                }
            });
        } catch (ClassNotFoundException e) {
            // Each reflection failure hides progress, so the spinner does not stay on screen, and
            // then reports the exception.
            showProgress(false);
            Base.reportCrash(e);
        } catch (NoSuchMethodException e) {
            showProgress(false);
            Base.reportCrash(e);
        } catch (IllegalAccessException e) {
            showProgress(false);
            Base.reportCrash(e);
        } catch (InvocationTargetException e) {
            showProgress(false);
            Base.reportCrash(e);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera results are decoded from pictureImagePath; gallery results need RESULT_OK and a
        // non-null, non-empty Uri from the returned Intent. A decode or upload exception is
        // reported rather than thrown.
        switch (requestCode) {
            case AVATAR_TAKE_PHOTO:
                if (pictureImagePath != null && !Uri.EMPTY.equals(pictureImagePath)) {
                    try {
                        onAvatarSelect(Base.getBitmapFromFile(pictureImagePath));
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }
                }
                break;
            case AVATAR_CHOOSE_FILE:
                if (resultCode == Activity.RESULT_OK && data != null) {

                    Uri fullPhotoUri = data.getData();
                    if (fullPhotoUri != null && !Uri.EMPTY.equals(fullPhotoUri)) {
                        try {
                            // The full-size image is loaded through the content resolver from the
                            // picked Uri.
                            onAvatarSelect(MediaStore.Images.Media.getBitmap(getContentResolver(), fullPhotoUri));
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                    }
                }
                break;
            case PHOTO_TAKE_PHOTO:
                if (pictureImagePath != null && !Uri.EMPTY.equals(pictureImagePath)) {
                    try {
                        onPhotoSelect(Base.getBitmapFromFile(pictureImagePath));
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }
                }
                break;
            case PHOTO_CHOOSE_FILE:
                if (resultCode == Activity.RESULT_OK && data != null) {

                    Uri fullPhotoUri = data.getData();
                    if (fullPhotoUri != null && !Uri.EMPTY.equals(fullPhotoUri)) {
                        try {
                            onPhotoSelect(MediaStore.Images.Media.getBitmap(getContentResolver(), fullPhotoUri));
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                    }
                }
                break;
        }
    }

    // endregion

    @Override
    protected LanguagePages setLangs(boolean force) {
        LanguagePages lang = super.setLangs(force);
        // The title uses the "page_my_profile" translation, falling back to the bundled string
        // resource.
        getSupportActionBar().setTitle(lang.get("page_my_profile", getString(R.string.title_activity_my_profile)));
        return lang;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The AppCompat delegate is destroyed after the superclass has finished its own teardown.
        getDelegate().onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean isBackNavigation() {
        return isBackNavigation;
    }
}
