/*
 * Builds one page of a ViewFlipper for a single Media item: a layout chosen by SDK level is
 * inflated into a new LinearLayout, then filled with a caption of user name, separator and
 * creation date, a like button and a likes count. The instance observes the Media, so a successful
 * like or unlike refreshes the heart icon and count. If the "great" bitmap is not yet in the
 * Media's Upload, an inner observer fills the image once the Media notifies, which Media does
 * whenever its Upload changes.
 */
package com.tordefen.datingpro.modules.media.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tordefen.application.Base;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.media.R;

import java.text.SimpleDateFormat;
import java.util.Observable;
import java.util.Observer;

/**
 * The Gallery photo representation class.
 */
public class GalleryPhoto implements Observer {

    private Media mMedia;

    private ImageView mImageView;

    private TextView nameView;

    private ImageButton likesView;

    private TextView likesCountView;

    private ViewStub stub;

    public LinearLayout likesBox;

    public GalleryPhoto(ViewFlipper viewFlipper, String userName, boolean hideLikes, Media media, int imageSize) {
        mMedia = media;

        LinearLayout linearLayout = new LinearLayout(viewFlipper.getContext());
        // The stub is built with the flipper's context, but the caption's strings and colours come
        // from the application context.
        stub = new ViewStub(viewFlipper.getContext());

        viewFlipper.addView(linearLayout);

        stub.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stub.setLayoutResource(R.layout.gallery_item);
        } else {
            stub.setLayoutResource(R.layout.gallery_item_kitkat);
        }

        // ViewStub.inflate throws when the stub has no parent, so the stub must be added to the
        // layout before it is inflated.
        linearLayout.addView(stub);

        View inflated = stub.inflate();

        mImageView = (ImageView) inflated.findViewById(R.id.photo);
        likesBox = (LinearLayout) inflated.findViewById(R.id.likesBox);

        Context context = Base.getInstance().getApplicationContext();

        // Format is abbreviated month, two-digit day, comma and four-digit year, with no space
        // after the comma.
        String date = new SimpleDateFormat("MMM dd,yyyy").format(media.getDateCreated());
        String name = userName + context.getString(R.string.separator) + date;
        SpannableStringBuilder userNameDate = new SpannableStringBuilder(name);

        // The colour span starts at the end of the user name, so only the separator and date get
        // the text_main colour; for the name "Ann" it covers index 3 to the end.
        userNameDate.setSpan(
            new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_main)),
            userName.length(),
            userNameDate.length(),
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        );

        nameView = (TextView) inflated.findViewById(R.id.name);
        nameView.setText(userNameDate);

        likesView = (ImageButton) inflated.findViewById(R.id.like);
        likesCountView = (TextView) inflated.findViewById(R.id.likesCount);

        // A click only sends the request; the icon and count change later, in update, and only if
        // the server call succeeds.
        likesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (media.isLikesAdded()) {
                    media.unlike();
                } else {
                    media.like();
                }
            }
        });

        // Hiding the box only affects the display; the like listener and the observer are still
        // registered.
        if (hideLikes) {
            LinearLayout likesBox = (LinearLayout) inflated.findViewById(R.id.likesBox);
            likesBox.setVisibility(View.GONE);
        }

        // Shows the current like state first, then registers for later changes; notifications are
        // not replayed, so this initial call is needed.
        setLikes(media);
        media.addObserver(this);

        // The bitmap is scaled to a square of imageSize on each side whatever its aspect ratio, so
        // a 300 size always yields 300 by 300.
        Bitmap bitmap = media.getPhoto().get("great");
        if (bitmap != null) {
            mImageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, imageSize, imageSize, true));
        } else {
            // Shows the photo once it has been loaded
            new GalleryPhotoImage(media, mImageView, imageSize);
        }
    }

    /**
     * Gets the media object.
     *
     * @return The media object
     */
    public Media getMedia() {
        return mMedia;
    }

    /**
     * The Observer interface implementation
     *
     * @param object    The object instance
     * @param arguments The arguments
     */
    public void update(Observable object, Object arguments) {
        // Each notification from the Media lands here, including those caused by photo loading, so
        // the count is rewritten even when the like state is unchanged.
        Media media = (Media) object;

        if (media.isLikesAdded()) {
            // Below Lollipop the icon is never swapped; only the count text changes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                likesView.setImageResource(R.drawable.ic_heart_white);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                likesView.setImageResource(R.drawable.ic_heart_o_white);
            }
        }

        likesCountView.setText(Utils.toString(media.getLikesCount()));
    }

    /**
     * Same steps as update, applied once at construction from the media passed in.
     */
    private void setLikes(Media media) {
        if (media.isLikesAdded()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                likesView.setImageResource(R.drawable.ic_heart_white);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                likesView.setImageResource(R.drawable.ic_heart_o_white);
            }
        }

        likesCountView.setText(Utils.toString(media.getLikesCount()));
    }

    @Override
    protected void finalize() throws Throwable {
        // Clears the image view so it stops holding the scaled bitmap.
        mImageView.setImageDrawable(null);
        super.finalize();
    }

    /**
     * Registered as a second observer on the Media, so every notification, including like changes,
     * rescales the "great" bitmap again once it exists.
     */
    class GalleryPhotoImage implements Observer {

        private ImageView mImageView;
        private int mSize;

        /**
         * Shows the media photo in the view once it is loaded.
         *
         * @param media The user media object
         */
        public GalleryPhotoImage(Media media, ImageView view, int size) {
            mImageView = view;
            mSize = size;
            media.addObserver(this);
        }

        /**
         * The display photo object.
         *
         * @param object    The object to be displayed
         * @param arguments The arguments
         */
        public void update(Observable object, Object arguments) {
            // Returns without effect until the "great" size has loaded.
            Bitmap bitmap = ((Media) object).getPhoto().get("great");
            if (bitmap != null) {
                mImageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, mSize, mSize, true));
            }
        }

        /**
         * The finalization action.
         *
         * @throws Throwable The throwable exception
         */
        @Override
        protected void finalize() throws Throwable {
            mImageView.setImageDrawable(null);
            super.finalize();
        }
    }
}
