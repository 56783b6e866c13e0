/*
 * Shows a paged list of uploaded files as cards followed by a single footer row, and lets the user
 * open the uploader's profile, preview images, play audio, open videos in another app and save
 * files to the public Downloads folder. Rows arrive through updateData, which appends them and
 * records the server's total count. The footer's load-more button shows only while that total
 * exceeds the rows held, and its click asks the owning UploadsFragment for the next page. One
 * MediaPlayer, handed in by the fragment, is shared by every row, and the adapter remembers the
 * last started row so that starting another track resets the previous row's buttons. Downloads run
 * in an AsyncTask that shows a shared progress dialog and ends with a toast.
 */
package com.tordefen.datingpro.modules.users;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.models.Notifications;
import com.tordefen.application.util.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/*
* This is Uploads Adapter class
* This will handle all the adapter task
* */
public class UploadsAdapter extends RecyclerView.Adapter<UploadsAdapter.ViewHolder> implements Observer {
    /**
     * View type ids returned by getItemViewType; the footer is the position equal to the row
     * count, and every other position is a card.
     */
    private final int TYPE_CARD = 0;
    private final int TYPE_FOOTER = 1;

    /**
     * Grows only by appending in updateData and shrinks only through clearData, so positions 0 to
     * size-1 are cards in arrival order.
     */
    private ArrayList<FileUpload> mFileUploads = new ArrayList<>();
    private LanguagePages languagePages;
    private Fragment mFragment;
    private MediaPlayer mediaPlayer;
    /**
     * Total number of uploads reported by the server across all pages; comparing it with the rows
     * held decides whether the load-more button is shown.
     */
    private int count = 0;
    /**
     * Row that was last started, with its play and stop buttons below; all three are null until
     * the first play click.
     */
    private FileUpload lastPlaying;
    private ImageView lastPlayedButton;
    private ImageView lastStopButton;
    private ProgressDialog progressDialog;

    /**
     * Video extensions, compared against the lowercased extension to decide whether a row gets the
     * play-video button.
     */
    private String[] _videoExtensions = new String[] {"mpeg", "mpg", "mov", "avi", "wmv", "flv", "mkv"};
    private List<String> videoExtensions = Arrays.asList(_videoExtensions);

    /**
     * The fragment's context must exist at construction because the progress dialog is built here;
     * the empty updateData call sets count to 0 and notifies, so the list starts with only the
     * footer.
     */
    public UploadsAdapter(Fragment fragment, MediaPlayer mediaPlayer){
        super();
        languagePages = LanguagePages.getInstance();
        this.mediaPlayer = mediaPlayer;
        mFragment = fragment;
        progressDialog = new ProgressDialog(mFragment.getContext());
        updateData(new FileUpload[0], 0);
    }


    /**
     * Common base type so a single adapter can hold both card and footer holders.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View v) {
            super(v);
        }
    }

    /**
     * CardViewHolder is used to layout card
     */
    public static class CardViewHolder extends ViewHolder{
        private ImageView mUserLogo;
        private LinearLayout mCard;
        private TextView mDateCreated;
        private ImageView mImagePreview;
        private TextView mFileName;
        private TextView mUserName;
        private ImageView mDownloadBtn;
        private ImageView mPlayBtn;
        private ImageView mStopBtn;
        private ImageView mPlayVideoBtn;
        private TextView mSeparator;
        private LinearLayout mLayout;

        /**
         * Looks up every child view once, so binding a recycled card only sets values.
         */
        CardViewHolder(View v){
            super(v);
            mCard = (LinearLayout) v.findViewById(R.id.card);
            mUserLogo = (ImageView) v.findViewById(R.id.userlogo);
            mDateCreated = (TextView) v.findViewById(R.id.tvDate);
            mFileName = (TextView) v.findViewById(R.id.tvFileName);
            mSeparator  = (TextView) v.findViewById(R.id.separator);
            mUserName = (TextView) v.findViewById(R.id.tvUserName);
            mDownloadBtn = (ImageView) v.findViewById(R.id.downloadBtn);
            mPlayBtn = (ImageView) v.findViewById(R.id.playBtn);
            mPlayVideoBtn = (ImageView) v.findViewById( R.id.playVideoBtn );
            mStopBtn = (ImageView) v.findViewById(R.id.stopBtn);
            mImagePreview = (ImageView) v.findViewById(R.id.imagePreview);
            mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }

        /**
         * Clears the avatar drawable when the holder object is collected.
         */
        @Override
        protected void finalize() throws Throwable {
            mUserLogo.setImageDrawable(null);
            super.finalize();
        }
    }

    /**
     * MoreViewHolder is used for the footer with the load-more button
     */
    public class MoreViewHolder extends ViewHolder {
        private Button mButton;
        private LinearLayout mLayout;

        /**
         * Non-static so the click listener can reach mFragment; the cast in it requires the
         * adapter's fragment to be an UploadsFragment. The button starts hidden and
         * onBindViewHolder decides whether to show it.
         */
        MoreViewHolder(View v) {
            super(v);
            mButton = (Button)v.findViewById( R.id.btMore);
            mButton.setVisibility( View.GONE );
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UploadsFragment f = (UploadsFragment)mFragment;
                    f.nextPage();
                }
            });

            mLayout = (LinearLayout)v.findViewById( R.id.layout );
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The footer inflates its own layout; every other view type gets a card.
        if (viewType == TYPE_FOOTER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.uploads_more, parent, false);

            return new MoreViewHolder(v);
        }

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.uploads_card, parent, false);
        return new CardViewHolder(v);

    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Footer branch: with count 25 and 20 rows held the button is shown, and with count 20 and
        // 20 rows it is hidden because every upload is already loaded.
        if (isFooter(position)) {

            final MoreViewHolder mHolder = (UploadsAdapter.MoreViewHolder) holder;
            if (count > mFileUploads.size()) {
                mHolder.mButton.setVisibility( View.VISIBLE );
            } else {
                mHolder.mButton.setVisibility( View.GONE );
            }

            // Layout params are reset on each bind so the row spans the full width and wraps its
            // content.
            mHolder.mLayout.setLayoutParams( new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT ) );
            return;
        }

        final CardViewHolder mHolder = (CardViewHolder) holder;
        // The footer case has returned already, so position is below the list size here.
        final FileUpload fileUpload = mFileUploads.get(position);

        // Html.fromHtml renders markup and entities in the server's name strings instead of
        // showing them literally.
        mHolder.mUserName.setText(Html.fromHtml(fileUpload.userName));
        mHolder.mFileName.setText(Html.fromHtml(fileUpload.fileName));

        String formattedDateAndTime = BaseActivity.formatDateAndTime( fileUpload.dateCreated );
        mHolder.mDateCreated.setText(formattedDateAndTime);

        // The avatar skips Picasso's disk cache check and is scaled to 70 by 70 pixels; on failure
        // with no connection, ConnectActivity is started.
        Picasso.with(this.mFragment.getContext())
                .load(fileUpload.userLogoUrl)
                .networkPolicy( NetworkPolicy.NO_CACHE )
                .placeholder(R.drawable.user_logo_dummy)
                .error(R.drawable.user_logo_dummy)
                .resize(70, 70)
                .into( mHolder.mUserLogo, new Callback() {
                    @Override
                    public void onSuccess() {
                        //image loaded.
                    }
                    @Override
                    public void onError() {
                        if (!Utils.isConnectedToInternet()) {
                            Base.getInstance().startBaseActivity("ConnectActivity");
                            return;
                        }
                    }
                });

        mHolder.mUserLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The id must be a decimal integer string, since Integer.parseInt throws
                // NumberFormatException otherwise.
                bundle.putInt("id", Integer.parseInt(fileUpload.id));
                Base.getInstance().startModuleActivity( "users", "ProfileActivity", bundle );
            }
        });

        // getFileExtension already lowercases, so "Song.MP3" gives "mp3"; a name without a usable
        // dot gives "", which matches none of the checks below and hides every media control.
        String fileExtension = getFileExtension(fileUpload.fileName).toLowerCase();
        // Play and stop visibility follow the row's isPlaying flag, so a recycled holder shows the
        // state of the row it now binds, not that of its previous row.
        if (fileExtension.equals("mp3") || fileExtension.equals("wav")) {
            //audio ext
            if (fileUpload.isPlaying) {
                mHolder.mStopBtn.setVisibility(View.VISIBLE);
                mHolder.mPlayBtn.setVisibility(View.GONE);
            } else {
                mHolder.mPlayBtn.setVisibility(View.VISIBLE);
                mHolder.mStopBtn.setVisibility(View.GONE);
            }
        } else {
            //not an audio
            mHolder.mPlayBtn.setVisibility(View.GONE);
            mHolder.mStopBtn.setVisibility(View.GONE);
        }

        // Only these four image extensions get a thumbnail, loaded with the same no-cache, 70 by
        // 70 settings as the avatar.
        if (fileExtension.equals("jpg") || fileExtension.equals("jpeg") || fileExtension.equals("png") || fileExtension.equals("bmp")) {
            mHolder.mImagePreview.setVisibility(View.VISIBLE);
            Picasso.with(this.mFragment.getContext())
                    .load(fileUpload.uploadUrl)
                    .networkPolicy( NetworkPolicy.NO_CACHE )
                    .placeholder(R.drawable.user_logo_dummy_old)
                    .error(R.drawable.user_logo_dummy_old)
                    .resize(70, 70)
                    .into( mHolder.mImagePreview, new Callback() {
                        @Override
                        public void onSuccess() {
                            //image loaded.
                        }
                        @Override
                        public void onError() {
                            if (!Utils.isConnectedToInternet()) {
                                Base.getInstance().startBaseActivity("ConnectActivity");
                                return;
                            }
                        }
                    });
        } else {
            //not an image
            mHolder.mImagePreview.setVisibility(View.GONE);
        }

        // Only rows with an extension in videoExtensions show the play-video button.
        if (this.videoExtensions.contains(fileExtension)) {
            mHolder.mPlayVideoBtn.setVisibility( View.VISIBLE );
        } else {
            mHolder.mPlayVideoBtn.setVisibility( View.GONE );
        }


        // Hands the upload URL to whichever installed app handles the video MIME type.
        mHolder.mPlayVideoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse( fileUpload.uploadUrl );
                Intent viewMedia = new Intent( Intent.ACTION_VIEW );
                viewMedia.setDataAndType( uri, "video/*" );
                mFragment.startActivity( viewMedia );
            }
        });


        // Opens the full image in the media module's viewer, passing the URL and a media type.
        mHolder.mImagePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString( "image_url", fileUpload.uploadUrl );
                bundle.putString( "media_type", "gallery_image" );
                Base.getInstance().startModuleActivity( "media", "ViewImageActivity", bundle );
            }
        });


        mHolder.mPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the previously started row's buttons and flag before starting a new
                // track; before the first play these fields are null, and the exception is caught
                // and reported so the click still goes on.
                try{
                    lastPlayedButton.setVisibility(View.VISIBLE);
                    lastStopButton.setVisibility(View.GONE);
                    lastPlaying.isPlaying = false; //last media is stopped

                } catch (Exception e){
                    Base.reportCrash(e);
                }

                // Stop, then reset, returns the player to its idle state, which setDataSource
                // needs before a new source can be set.
                if(mediaPlayer.isPlaying()){
                    mediaPlayer.stop();
                }

                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(fileUpload.uploadUrl);
                } catch (IOException e) {
                    Base.reportCrash(e);
                }
                // prepareAsync returns at once, and playback begins only when this listener fires
                // after buffering.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                mediaPlayer.prepareAsync();
                fileUpload.isPlaying = true;     //new media is started

                mHolder.mPlayBtn.setVisibility(View.GONE);
                mHolder.mStopBtn.setVisibility(View.VISIBLE);

                // Remembered so the next play click on any row can reset this row first.
                lastPlayedButton = mHolder.mPlayBtn;
                lastStopButton = mHolder.mStopBtn;
                lastPlaying = fileUpload;
            }
        });

        // Stop clears only this row's flag and buttons; lastPlaying keeps pointing at the row
        // until another play click.
        mHolder.mStopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mediaPlayer.isPlaying()){
                    mediaPlayer.stop();
                }

                mediaPlayer.reset();
                fileUpload.isPlaying = false;                   //media is stopped

                mHolder.mPlayBtn.setVisibility(View.VISIBLE);
                mHolder.mStopBtn.setVisibility(View.GONE);
            }
        });


        mHolder.mDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From API 23 on, storage access must be granted at runtime; the download runs in
                // the grant callback. Earlier versions grant it at install. Saving to Downloads
                // needs the write permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Builds a list of only the missing permissions, so the prompt asks for just
                    // those; the context must be a BaseActivity for getPermissions.
                    if (ContextCompat.checkSelfPermission(mFragment.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(mFragment.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ArrayList<String> neededPermissions = new ArrayList<>();
                        if (ContextCompat.checkSelfPermission(mFragment.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            neededPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        }
                        if (ContextCompat.checkSelfPermission(mFragment.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            neededPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                        ((BaseActivity)mFragment.getContext()).getPermissions(neededPermissions, new Runnable() {
                            @Override
                            public void run() {
                                File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                                new DownloadFile(fileUpload.uploadUrl, fileUpload.fileName, path).execute("");
                            }
                        });
                    } else {
                        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        new DownloadFile(fileUpload.uploadUrl, fileUpload.fileName, path).execute("");
                    }
                } else {
                    File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    new DownloadFile(fileUpload.uploadUrl, fileUpload.fileName, path).execute("");
                }
            }
        });

        // The last card hides its separator so no divider line sits above the footer.
        if (position == mFileUploads.size() - 1) {
            mHolder.mSeparator.setVisibility( View.GONE );
        } else {
            mHolder.mSeparator.setVisibility( View.VISIBLE );
        }

        mHolder.mLayout.setLayoutParams( new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT ) );
    }

    @Override
    public int getItemCount() {
        // Always one more than the row count for the footer, so an empty list still has one item.
        return mFileUploads.size() + 1;
    }


    @Override
    public int getItemViewType(int position) {
        //return the View Type
        if (position == mFileUploads.size()) {
            return TYPE_FOOTER;
        } else {
            return TYPE_CARD;
        }
    }

    /*
    * For adding the data into the array
    * */
    public void updateData(FileUpload[] fileUploads, int cnt) {
        // Count is replaced but rows are appended, so a first page of 20 and a second of 5 leave
        // 25 rows; calling this with a page already loaded adds its rows again.
        count = cnt;
        for(FileUpload fileUpload : fileUploads){
            this.mFileUploads.add(fileUpload);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public void update(Observable observable, Object o) {
        this.notifyDataSetChanged();
    }

    /**
     * Also used by the fragment's span lookup so the footer fills the whole row.
     */
    public boolean isFooter(int pos){
        return pos == mFileUploads.size();
    }

    /**
     * Empties the rows without notifying the RecyclerView.
     */
    public void clearData(){
        this.mFileUploads.clear();
    }

    /**
     * Takes the text after the last dot and lowercases it: "clip.final.MOV" gives "mov", while
     * ".hidden" (dot at index 0) and names without a dot give "". A name ending in a dot also
     * gives "".
     */
    public static String getFileExtension(String fileName){
        String extension = "";
        if(fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0){
            extension = fileName.substring(fileName.lastIndexOf(".") + 1);
            //if it's extension then make it case insensitive
            extension = extension.toLowerCase();
        }
        return extension;
    }

    /**
     * Reads the extension from the URL with MimeTypeMap and maps it to a MIME type; the result is
     * null when either step finds nothing.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        Log.d("Uploads", "Mime Type = "+type);
        return type;
    }


    /**
     * onPreExecute and onPostExecute run on the UI thread and show or hide the dialog, while
     * doInBackground does the network and file work on a worker thread; the String argument passed
     * to execute is not read.
     */
    private class DownloadFile extends AsyncTask<String, Void, String>{

        String fileName, fileUrl;
        File path;

        public DownloadFile(String fileUrl, String fileName, File path){
            this.fileName = fileName;
            this.fileUrl = fileUrl;
            this.path = path;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // Creates the Downloads directory if it is missing.
                if (!path.exists())
                    path.mkdirs();

                URL url = new URL(this.fileUrl);
                // keep only the last path segment so the file stays inside the target directory
                File file = new File(path, new File(this.fileName).getName());

                // Wraps the connection with Firebase Performance so the request is recorded in its
                // network metrics.
                URLConnection ucon = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                InputStream is = ucon.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);

                // The response is copied to the file a block at a time, so a large file never sits
                // in memory whole. A failed transfer removes the partial file.
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    // Copies 8192-byte blocks until read returns -1 at end of stream, writing only
                    // the bytes actually read each time.
                    byte[] buffer = new byte[8192];
                    int current;
                    while ((current = bis.read(buffer)) != -1) {
                        fos.write(buffer, 0, current);
                    }
                    fos.flush();
                } catch (IOException e) {
                    // Removes the partial file, then rethrows so the outer catch reports it and
                    // the task returns its error text.
                    file.delete();
                    throw e;
                } finally {
                    // Runs on success and on failure, so both streams are closed in either case.
                    fos.close();
                    bis.close();
                }

                // The message is the localized "file sent" text plus the directory path, not the
                // full file path.
                return languagePages.get("text_file_sent", mFragment.getString(R.string.text_file_sent))+" "+this.path;
            } catch (IOException e) {
                Base.reportCrash(e);
            }
            // Reached only after an IOException was caught and reported.
            return "Unknown error";
        }

        @Override
        protected void onPostExecute(String s) {
            showProgress(false);
            Notifications.getInstance().toast( s );
        }
    }

    /**
     * The dialog is shared by every download; true sets the localized message and shows it, false
     * dismisses it.
     */
    public void showProgress(Boolean flag){
        if(flag){
            String downloading = languagePages.get("text_downloading", mFragment.getString(R.string.text_downloading));
            progressDialog.setMessage(downloading);
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }

}
