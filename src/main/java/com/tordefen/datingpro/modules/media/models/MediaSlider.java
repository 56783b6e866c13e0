package com.tordefen.datingpro.modules.media.models;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.Slider;
import com.tordefen.datingpro.modules.media.R;
import com.tordefen.datingpro.modules.media.api.MediaApiClient;
import com.tordefen.datingpro.modules.media.handlers.MediaResponseHandler;

import java.util.Observable;
import java.util.Observer;

/**
 * The MediaSlider model class.
 */
public class MediaSlider extends Slider implements Observer {

    private int mUserId;
    private String mUserName;
    private LinearLayout mLayout;

    /**
     * The MediaSlider instance.
     *
     * @param view The handler view component
     */
    public MediaSlider(int userId, String userName, View view) {
        super(view);

        mLayout = (LinearLayout) view.findViewById(R.id.slider_content);
        mUserId = userId;
        mUserName = userName;

        // Thumbnails are not added here. Each media is observed, and its image is added when that
        // media notifies.
        MediaApiClient.getInstance().getUserGallery(userId, new MediaResponseHandler() {
            @Override
            public void onSuccess(Media[] medias, int count) {
                for (Media media: medias) {
                    media.addObserver(MediaSlider.this);
                }
                // The count comes from the server response, not from the number of medias
                // received.
                MediaSlider.this.setCount(count);
            }

            @Override
            public void onFailure(String[] error) {
                // The slider's view belongs to the profile screen, which shows why the gallery is
                // empty.
                ((BaseActivity) mLayout.getContext()).showMessages(error);
            }
        });
    }

    /**
     * Each notification adds a thumbnail. A media that notifies more than once appears more than
     * once.
     */
    public void update(Observable object, Object arguments) {
        Log.d("Upload image1", "Upload image");
        addImage((Media) object);
    }

    /**
     * The show user gallery handler.
     *
     * @param media The user media object
     */
    public void showGallery(Media media) {
        Bundle bundle = new Bundle();
        bundle.putInt("user_id", mUserId);
        // GalleryActivity receives the user, the tapped media id and the user name.
        bundle.putInt("media_id", media.getId());
        bundle.putString("user_name", mUserName);
        Base.getInstance().startModuleActivity("media", "GalleryActivity", bundle);
    }

    /**
     * Adds one image to the end of the slider.
     *
     * @param media The user media object
     */
    public void addImage(final Media media) {
        // Only the "big" size is shown. If it is not loaded yet, nothing is added for this
        // notification.
        Bitmap bitmap = media.getPhoto().get("big");

        if (bitmap != null) {
            ImageView imageView = new ImageView(mLayout.getContext());
            // A 4px right gap separates thumbnails, and each is scaled to 150x150.
            imageView.setPadding(0, 0, 4, 0);
            imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 150, 150, true));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showGallery(media);
                }
            });

            mLayout.addView(imageView);
        }
    }

    /**
     * The finalization action.
     *
     * @throws Throwable The throwable exception
     */
    @Override
    protected void finalize() throws Throwable {
        // Every child of the layout is cast to ImageView, so only ImageViews may be added to it.
        int n = mLayout.getChildCount();
        for (int i = 0; i < n; i++) {
            ((ImageView) mLayout.getChildAt(i)).setImageDrawable(null);
        }
        super.finalize();
    }
}
