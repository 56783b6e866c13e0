/*
 * onCreate wires the flipper's touches to a GestureDetector, and shows the delete button only when
 * the gallery's user_id equals the signed-in user's id. It then asks MediaApiClient for that
 * user's gallery. Each returned Media becomes a GalleryPhoto in the photos list, and index i of
 * photos is treated as flipper child i. deletePhoto relies on that alignment to remove both at the
 * same position once the server confirms. Removing the last photo leaves the screen through
 * History.
 */
package com.tordefen.datingpro.modules.media;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.History;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.datingpro.modules.media.api.MediaApiClient;
import com.tordefen.datingpro.modules.media.handlers.MediaResponseHandler;
import com.tordefen.datingpro.modules.media.models.GalleryPhoto;
import com.tordefen.datingpro.modules.media.models.Media;
import com.tordefen.datingpro.modules.users.models.AuthUser;

import java.util.ArrayList;

/**
 * A user's photos in full (extras "user_id", "media_id", "user_name"): one GalleryPhoto page per
 * photo, opened on the tapped one; a swipe moves between them. The own photos can be deleted.
 */
public class GalleryActivity extends BaseActivity {

    private ViewFlipper mFlipper;
    private Button mDelete;
    /**
     * Kept in step with the flipper's children, so the same index names a photo in both.
     */
    private ArrayList<GalleryPhoto> photos = new ArrayList<>();
    private GestureDetector detector;

    @Override
    public int getActivityLayout() {
        return R.layout.content_gallery;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!checkUserLogin(true)) {
            return;
        }
        final Bundle extras = getIntent().getExtras();
        getSupportActionBar().setTitle(extras.getString("user_name"));

        detector = new GestureDetector(this, new SwipeGestureDetector());
        mFlipper = (ViewFlipper) findViewById(R.id.gallery);
        // Every touch on the flipper goes to the detector, and the detector's answer is returned
        // as whether the touch was handled.
        mFlipper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });

        mDelete = (Button) findViewById(R.id.delete_photo);
        // Example: viewing user 7 while signed in as user 7 shows the button; any other user id
        // hides it.
        mDelete.setVisibility(extras.getInt("user_id") == AuthUser.getInstance().getId() ? View.VISIBLE : View.GONE);
        mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no photo loaded there is nothing in photos for the displayed child index to
                // name.
                if (!photos.isEmpty()) {
                    deletePhoto(mFlipper.getDisplayedChild());
                }
            }
        });

        showProgress(true);
        MediaApiClient.getInstance().getUserGallery(extras.getInt("user_id"), new MediaResponseHandler() {
            @Override
            public void onSuccess(Media[] medias, int count) {
                // The screen width in pixels is passed to every photo as its size.
                int size = getResources().getDisplayMetrics().widthPixels;
                for (Media media : medias) {
                    photos.add(new GalleryPhoto(mFlipper, extras.getString("user_name"), media.getLikesId() == null, media, size));
                    // Example: if the third media has the id from "media_id", the flipper shows
                    // child 2. If no media matches, the flipper stays on its first child.
                    if (media.getId() == extras.getInt("media_id")) {
                        mFlipper.setDisplayedChild(photos.size() - 1);
                    }
                }
                showProgress(false);
            }

            @Override
            public void onFailure(String[] errors) {
                showProgress(false);
                showMessages(errors);
            }
        });
    }

    /**
     * The position is the child shown when delete was tapped. The same index is used for the
     * request and for the removal afterwards.
     */
    private void deletePhoto(final int position) {
        showProgress(true);
        MediaApiClient.getInstance().deleteImage(photos.get(position).getMedia(), new MediaResponseHandler() {
            @Override
            public void onSuccess(String[] messages) {
                showProgress(false);
                showMessages(messages);
                // Removing at the same index from both photos and the flipper keeps them aligned.
                photos.remove(position);
                mFlipper.removeViewAt(position);
                // After the last photo is deleted, the screen has nothing to show and goes back.
                if (photos.isEmpty()) {
                    History.getInstance().back();
                }
            }

            @Override
            public void onFailure(String[] errors) {
                showProgress(false);
                showMessages(errors);
            }
        });
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langs = super.setLangs();
        // The label comes from the language pages, with the string resource as the fallback.
        mDelete.setText(langs.get("btn_delete_photo", getString(R.string.btn_delete_photo)));
        return langs;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    /**
     * A swipe to the left shows the next photo, to the right the previous one.
     */
    class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only mostly horizontal flings count. A fling of -1200 across and 300 down shows the
            // next photo, while 200 across and -900 down is ignored.
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                if (velocityX < 0) {
                    mFlipper.showNext();
                } else {
                    mFlipper.showPrevious();
                }
            }
            // Every fling is reported as handled, including those ignored above.
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Answering true on the first touch makes the touch listener claim the gesture.
            // Without it, the later events, and so onFling, would not arrive.
            return true;
        }
    }
}
