package com.tordefen.datingpro.modules.like_me.models;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tordefen.application.models.LanguagePages;
import com.tordefen.datingpro.modules.like_me.R;
import com.tordefen.datingpro.modules.users.models.User;

import java.util.Observable;
import java.util.Observer;

/**
 * One card of the like me stack: builds its page and adds it at the end of the flipper, so card i
 * sits at flipper index i. The user's big photo shows once it is loaded, fading in over duration
 * milliseconds; a user without a photo keeps the dummy logo.
 */
public class LikeMeUser implements Observer {

    private User mUser;
    private View mView;
    private ImageView mPhoto;
    private int mDuration;

    public LikeMeUser(ViewFlipper flipper, User user, int duration) {
        mUser = user;
        mDuration = duration;

        mView = LayoutInflater.from(flipper.getContext()).inflate(R.layout.like_me_card, flipper, false);
        flipper.addView(mView);

        mPhoto = (ImageView) mView.findViewById(R.id.photo);
        ((TextView) mView.findViewById(R.id.name)).setText(user.getName());
        ((TextView) mView.findViewById(R.id.age)).setText(user.getAge() + " "
                + LanguagePages.getInstance().get("y_o", flipper.getContext().getString(R.string.text_years)));
        ((TextView) mView.findViewById(R.id.location)).setText(user.getLocation());

        showPhoto();
        user.getIcon().addObserver(this);
    }

    public User getUser() {
        return mUser;
    }

    public View getView() {
        return mView;
    }

    /**
     * The photo has been loaded.
     */
    @Override
    public void update(Observable observable, Object data) {
        showPhoto();
    }

    private void showPhoto() {
        Bitmap bitmap = mUser.getIcon().get("big");
        if (bitmap != null) {
            mPhoto.setImageBitmap(bitmap);
            mPhoto.setAlpha(0f);
            mPhoto.animate().alpha(1f).setDuration(mDuration);
        }
    }
}
