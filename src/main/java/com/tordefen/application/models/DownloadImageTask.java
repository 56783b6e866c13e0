/*
 * Downloads an image off the main thread and shows it in an ImageView. doInBackground fetches and
 * decodes the first URL, and onPostExecute, which runs on the UI thread, sets the bitmap.
 */
package com.tordefen.application.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.tordefen.application.Base;

import java.io.InputStream;
import java.net.URL;

/**
 * Класс для асинхронной загрузки изображения и привязки его к imageview
 */
public class DownloadImageTask extends AsyncTask<String, Bitmap, Bitmap> {
    ImageView bmImage;

    public DownloadImageTask(ImageView bmImage) {
        this.bmImage = bmImage;
    }

    protected Bitmap doInBackground(String... urls) {
        // Only the first URL is used; any further ones are ignored.
        String urldisplay = urls[0];
        Bitmap bitmap = null;
        try {
            InputStream in = FirebasePerfUrlConnection.openStream(new URL(urldisplay));
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // URL or network errors are reported and leave the result null. BitmapFactory also
            // returns null for data it cannot decode.
            Base.reportCrash(e);
        }
        return bitmap;
    }

    protected void onPostExecute(Bitmap result) {
        // A null result leaves the view unchanged.
        if(result != null && bmImage != null) {
            bmImage.setImageBitmap(result);
        }
    }
}
