/*
 * Keeps image URLs and downloaded bitmaps, keyed by a type name, and notifies observers when a
 * bitmap arrives. get returns a cached bitmap, or, if only a URL is known, starts an AsyncTask
 * download and returns null. When the download finishes, the task stores the bitmap through
 * setUpload, which notifies observers so they can call get again. A separate single image slot is
 * filled by setUpload(Bitmap).
 */
package com.tordefen.application.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.tordefen.application.Base;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class Upload extends Observable {
    private HashMap<String, Boolean> needInvalidate;
    private HashMap<String, String> urls;
    private HashMap<String, Bitmap> images;
    private Bitmap image;
    public Upload() {
        needInvalidate = new HashMap<>();
        urls = new HashMap<>();
        images = new HashMap<>();
    }

    /**
     * Every call made while a download is still running starts another download for the same type.
     */
    public Bitmap get(String type) {
        if(images.containsKey(type)){
            return images.get(type);
        }
        if(urls.containsKey(type)){
            new DownloadImageTask(this, type)
                    .execute(urls.get(type));
            return null;
        }
        return null;
    }

    public Upload reset() {
        images = new HashMap<>();
        setChanged();
        notifyObservers();
        return this;
    }

    public String getImagePath(String type) {
        if (urls.containsKey(type)) {
            String ret = urls.get(type);
            if (ret.startsWith("//")) {
                return "http:" + ret;
            }
            return ret;
        }
        return null;
    }

    public Bitmap getImage() {
        return image;
    }

    public void clearImages() {
        image = null;
        urls.clear();
        images.clear();
    }

    public Upload set(String k, String v) {
        urls.put(k, v);
        // The "big" image is fetched as soon as its URL is set.
        if (k.equals("big"))
            get("big");
        return this;
    }

    public Upload setUpload(Bitmap b) {
        image = b;
        setChanged();
        notifyObservers();
        return this;
    }

    public Upload setUpload(String k, Bitmap b) {
        images.put(k, b);
        setChanged();
        notifyObservers();
        return this;
    }

    /**
     * Drops the in-memory bitmaps and evicts each known URL from Picasso's cache, without
     * notifying observers.
     */
    public Upload clearCache() {
        images.clear();
        Picasso picasso = Picasso.with(Base.getInstance().getApplicationContext());
        for (Map.Entry<String, String> u : urls.entrySet()) {
            picasso.invalidate(u.getValue());
        }
        return this;
    }

    @Override
    protected void finalize() throws Throwable {
        image = null;
        urls.clear();
        images.clear();
        super.finalize();
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private Upload upload;
        private String thumb;

        public DownloadImageTask(Upload _upload, String type) {
            thumb = type;
            upload = _upload;
        }

        /**
         * A null or empty URL, or a failed download, gives null. That null is still stored under
         * the type, so later get calls return null without downloading again.
         */
        protected Bitmap doInBackground(String... urls) {
            String url = urls[0];
            Bitmap result = null;
            if (url != null && !url.isEmpty()) {
                if (url.startsWith("//")) {
                    url = "http:" + url;
                }
                try {
                    InputStream in = FirebasePerfUrlConnection.openStream(new URL(url));
                    result = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    Base.reportCrash(e);
                }
            }
            return result;
        }

        protected void onPostExecute(Bitmap result) {
            upload.setUpload(thumb, result);
        }
    }
}
