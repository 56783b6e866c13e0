/*
 * Holds one chat row's display data as public fields set by the constructor. setLogo loads the
 * avatar from imgUrl into an ImageView at 100×100, with the bundled dummy logo as placeholder and
 * error image. A private AsyncTask can instead fetch and decode a bitmap over HTTP off the main
 * thread and scale it to the same size.
 */
package com.tordefen.datingpro.modules.videochat;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.tordefen.application.Base;
import com.tordefen.application.util.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.net.URL;

public class VideoChat {

    public String chatId = null;
    public String viewUserId = null;
    public String name = null;
    public String inviterPeerId = null;
    public Bitmap logo = null;
    public String imgUrl = null;
    public int userId = 0;
    public String dateCreated = null;
    /**
     * Defaults to an empty string, but the constructor overwrites it with whatever is passed, null
     * included.
     */
    public String duration = "";

    public VideoChat(String chatId, String viewUserId, String name, String inviterPeerId, String dateCreated, String url, String duration) {
        this.chatId = chatId;
        this.viewUserId = viewUserId;
        this.name = name;
        this.inviterPeerId = inviterPeerId;
        this.dateCreated = dateCreated;
        this.imgUrl = url;
        this.duration = duration;
    }

    public void setLogo(ImageView imageView) {
        Resources res = imageView.getContext().getResources();
        // The dummy logo is scaled to 100×100 so the placeholder matches the size of the loaded
        // image.
        Bitmap src = BitmapFactory.decodeResource(res, R.drawable.user_logo_dummy);
        Bitmap bm = Bitmap.createScaledBitmap(src,100, 100, true);
        BitmapDrawable b = new BitmapDrawable(res, bm);

        // NO_CACHE forces a network load; on failure while offline the connection screen is
        // started.
        Picasso.with(imageView.getContext())
                .load(imgUrl)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .placeholder(b)
                .error(b)
                .resize(100,100)
                .into( imageView, new Callback() {
                    @Override
                    public void onSuccess() {}

                    @Override
                    public void onError() {
                        if (!Utils.isConnectedToInternet()) {
                            Base.getInstance().startBaseActivity("ConnectActivity");
                            return;
                        }
                    }
                });

    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Only the first URL is used; any exception is reported and null is returned.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = FirebasePerfUrlConnection.openStream(new URL(urldisplay));

                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Base.reportCrash(e);
            }
            return bitmap;
        }

        /**
         * Runs on the main thread; a null result leaves the current image in place.
         */
        protected void onPostExecute(Bitmap result) {

            if (result != null) {
                bmImage.setImageBitmap(Bitmap.createScaledBitmap(result, 100,
                        100, true));
            }
        }
    }
}
