/*
 * Holds one uploaded file's display data (owner name, URLs, cached bitmaps and a target width) and
 * loads its images into ImageViews through Picasso. Each of the three public loaders starts an
 * asynchronous request, and if that request fails while the device is offline it opens the
 * connection screen through Base. setImageView also records the URL and width on this object
 * before loading. A private AsyncTask downloads a bitmap off the main thread and then scales it by
 * an image-type key, storing logo and preview results in the outer bitmap fields.
 */
package com.tordefen.datingpro.modules.users;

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

public class FileUpload {

    /**
     * The URL and id fields start null, while userName and dateCreated start as empty strings.
     */
    public String id = null, userName = "", fileName = null, userLogoUrl = null, uploadUrl = null, dateCreated = "";
    /**
     * These are written only by DownloadImageTask.onPostExecute: the logo for "user_logo" and the
     * preview for any type other than "image_view".
     */
    public Bitmap userLogoBitmap = null, imagePreviewBitmap = null;
    public Boolean isPlaying = false;
    /**
     * Target pixel width for "image_view" scaling in DownloadImageTask. It stays 0 until
     * setImageView stores a value.
     */
    public int width = 0;

    public void setUserLogo(ImageView view) {
        Resources res = view.getContext().getResources();
        // The bundled dummy logo is decoded and scaled to 70×70 to match the resize below. It is
        // shown while loading and again on error.
        BitmapDrawable placeholder = new BitmapDrawable(res,
                Bitmap.createScaledBitmap(
                        BitmapFactory.decodeResource(res, R.drawable.user_logo_dummy),
                        70, 70, true
                )
        );

        // NetworkPolicy.NO_CACHE makes Picasso skip its disk cache, so the logo is fetched from
        // the network on every call.
        Picasso.with(view.getContext()).load(userLogoUrl)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .placeholder(placeholder)
                .error(placeholder)
                .resize(70, 70)
                .into(view,
                        new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                // A redirect happens only when the load failed and there is no
                                // connection. A failure while online leaves the placeholder in
                                // place.
                                if(!Utils.isConnectedToInternet()) {
                                    Base.getInstance().startBaseActivity("ConnectActivity");
                                    return;
                                }
                            }
                        }
                );
    }

    public void setImagePreview(ImageView view) {
        // Without a placeholder or error image, a failed load leaves whatever the view showed
        // before.
        Picasso.with(view.getContext()).load(this.uploadUrl).resize(70, 70)
                .into(view,
                        new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                if(!Utils.isConnectedToInternet()) {
                                    Base.getInstance().startBaseActivity("ConnectActivity");
                                    return;
                                }
                            }
                        }
                );
    }

    public void setImageView(ImageView view, String fullPath, int width) {
        // URL and width are stored on the object before the load starts, so the "image_view"
        // scaling in DownloadImageTask can read the width later.
        this.uploadUrl = fullPath;
        this.width = width;

        // fit() waits until the view has been measured and resizes to its bounds, so the width
        // argument does not affect this Picasso load.
        Picasso.with(view.getContext()).load(fullPath).fit()
                .into(view,
                        new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                if(!Utils.isConnectedToInternet()) {
                                    Base.getInstance().startBaseActivity("ConnectActivity");
                                    return;
                                }
                            }
                        }
                );
    }

    /**
     * Takes one URL in execute(). The ImageView and type key are fixed at construction, and the
     * result is applied on the main thread in onPostExecute.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        String imageType;

        public DownloadImageTask(ImageView bmImage, String imageType) {
            this.bmImage = bmImage;
            this.imageType = imageType;
        }

        protected Bitmap doInBackground(String... urls) {
            Bitmap bitmap = null;
            String urldisplay = urls[0];
            try {
                // Any exception while opening the stream or decoding it is reported to
                // Base.reportCrash, and bitmap stays null.
                InputStream in = FirebasePerfUrlConnection.openStream(new URL(urldisplay));
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Base.reportCrash(e);
            }

            // BitmapFactory.decodeStream also returns null when the bytes are not a decodable
            // image.
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            Bitmap newResult;
            // "user_logo" scales to 70×70 and "image_view" scales to the stored width. Every other
            // key is handled as a preview.
            if(this.imageType.equals("user_logo")) {
                newResult = Bitmap.createScaledBitmap(result, 70, 70, true);
                userLogoBitmap = newResult;
                bmImage.setImageBitmap(userLogoBitmap);
            } else if(this.imageType.equals("image_view")) {
                float widthP = FileUpload.this.width;
                // The height keeps the aspect ratio. For example, width 300 and a 600×400 bitmap
                // give scale 0.5, so calcHeight is round(400 × 0.5) = 200.
                float scale = widthP / result.getWidth();
                int calcHeight = Math.round(result.getHeight() * scale);

                newResult = Bitmap.createScaledBitmap(result, FileUpload.this.width, calcHeight, true);

                bmImage.setImageBitmap(newResult);
            } else {
                // Any type string other than the two above ends here and fills imagePreviewBitmap.
                newResult = Bitmap.createScaledBitmap(result, 70, 70, true);
                imagePreviewBitmap = newResult;
                bmImage.setImageBitmap(imagePreviewBitmap);
            }
        }
    }
}
