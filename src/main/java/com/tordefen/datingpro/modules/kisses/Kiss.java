/*
 * Holds the fields of one kiss as parsed from the server and loads its pictures into views with
 * Picasso. The constructor builds the URL prefix for the kiss file and a small placeholder
 * drawable from the context, and the setter methods use both later. Each image load that fails
 * while the device has no connection opens ConnectActivity. DownloadImageTask fetches a bitmap on
 * a background thread and stores it in userLogoBitmap or kissBitmap, depending on the type it was
 * given.
 */
package com.tordefen.datingpro.modules.kisses;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.tordefen.application.Base;
import com.tordefen.application.util.Utils;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.net.URL;

/**
 * Class represents the kiss item
 *
 */

public class Kiss {

    public int     id               = 0;
    public int     userId           = 0;
    public String  nickName         = "";
    /**
     * Appended to kissesUrl in setImage to form the full kiss file address.
     */
    public String  fileName         = null;
    public String  userLogoUrl      = null;
    public String  userKissUrl      = null;
    public String  comment          = "";
    public String  dateCreated      = "";
    /**
     * The adapter treats 0 as a new kiss and shows a marker for it; any other value hides the
     * marker.
     */
    public int     viewed           = 0;
    public Bitmap  image            = null;
    public Bitmap  userLogoBitmap   = null;
    public Bitmap  kissBitmap       = null;

    /**
     * Placeholder and error image for setUserLogo, built once per kiss in the constructor.
     */
    private Drawable bLogo;

    private String    kissesUrl     = "";
    private Context   context;

    /**
     * Constructor of Kiss object
     */
    public Kiss(int id, String fileName, Context context)
    {
        this.id = id;
        this.fileName = fileName;
        this.context = context;
        // Prefix only; setImage appends fileName, so the full URL is site_url +
        // "/uploads/kisses-file/kisses-" + fileName.
        this.kissesUrl = context.getResources().getString(R.string.site_url) + "/uploads/kisses-file/kisses-";
        Resources res = context.getResources();
        Bitmap dummyBitmap = BitmapFactory.decodeResource(res, R.drawable.user_logo_dummy);
        // The dummy logo is scaled to a fixed 60x60 pixels before being wrapped as a drawable.
        Bitmap scaledDummyBitmap = Bitmap.createScaledBitmap(dummyBitmap, 60, 60, true);
        this.bLogo = new BitmapDrawable(res, scaledDummyBitmap);
    }

    /**
     * Sets the kiss comment
     * @param comment
     */
    public void setComment(String comment)
    {
        this.comment = comment;
    }

    /**
     * Sets the kiss creation date
     * @param dateCreated
     */
    public void setDateCreated(String dateCreated)
    {
        this.dateCreated = dateCreated;
    }

    /**
     * Sets the kiss image
     * @param iv
     */
    public void setImage(ImageView iv)
    {
        // 50 dp is converted to device pixels, so the loaded image is square and sized for screen
        // density.
        final int KISS_IMAGE_SIZE = Base.dipToPixels(context, 50);
        Picasso.with(context).load(kissesUrl + fileName)
               .resize(KISS_IMAGE_SIZE, KISS_IMAGE_SIZE).into(iv, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {}

            @Override
            public void onError() {
                // Only a load error while offline leads to ConnectActivity; an error while online
                // leaves the view as it is.
                if (!Utils.isConnectedToInternet()) {
                    Base act = Base.getInstance();
                    act.startBaseActivity("ConnectActivity");
                }
            }
        });
    }

    /**
     * Sets the logo of the other user of the kiss
     * @param iv
     */
    public void setUserLogo(ImageView iv)
    {
        // Unlike the kiss image, the logo shows bLogo while loading and on error, and it is
        // resized to 70x70 raw pixels rather than dp.
        Picasso.with(context).load(userLogoUrl).placeholder(bLogo).error(bLogo).resize(70, 70).into(iv, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {
                if (!Utils.isConnectedToInternet()) {
                    Base act = Base.getInstance();
                    act.startBaseActivity("ConnectActivity");
                }
            }
        });
    }

    /**
     * Loads the other user's kiss picture from userKissUrl at 50 dp square, with no placeholder,
     * sending the user to ConnectActivity on an offline error.
     */
    public void setUserKiss(ImageView iv)
    {
        final int KISS_IMAGE_SIZE = Base.dipToPixels(context, 50);
        Picasso.with(context).load(userKissUrl).resize(KISS_IMAGE_SIZE, KISS_IMAGE_SIZE).into(iv, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {
                if (!Utils.isConnectedToInternet()) {
                    Base act = Base.getInstance();
                    act.startBaseActivity("ConnectActivity");
                }
            }
        });
    }

    /**
     * Internal class used for downloading the image
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        /**
         * Chooses which field onPostExecute fills and the target size; "user_logo" selects the
         * logo, and any other value selects the kiss image.
         */
        String    imageType;

        public DownloadImageTask(ImageView bmImage, String imageType) {
            this.bmImage = bmImage;
            this.imageType = imageType;
        }

        /**
         * Only the first URL is read, and any exception while opening or decoding is reported and
         * yields a null bitmap.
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

        protected void onPostExecute(final Bitmap result) {
            int width = 50;

            // "user_logo" gives a 70 pixel square kept in userLogoBitmap; otherwise the size is 50
            // dp converted to pixels and the bitmap goes to kissBitmap.
            if (imageType.equals("user_logo")) {
                width = 70;
                userLogoBitmap = result;
            } else {
                width = Base.dipToPixels(context, 50);
                kissBitmap = result;
            }

            bmImage.setImageBitmap(Bitmap.createScaledBitmap(result, width, width, true));
        }
    }
}
