/*
 * Leaves onCreate when checkUserLogin(true) fails. Otherwise Picasso loads the "image_url" extra
 * into the layout's image view, and back navigation returns to the previous screen.
 */
package com.tordefen.datingpro.modules.media;

import android.os.Bundle;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.tordefen.application.BaseActivity;

/**
 * One image full screen (extra "image_url"), such as a file a user sent.
 */
public class ViewImageActivity extends BaseActivity {

    @Override
    public int getActivityLayout() {
        return R.layout.content_view_image;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!checkUserLogin(true)) {
            return;
        }
        // Picasso loads and decodes the image off the main thread and sets it on the view when
        // ready.
        Picasso.with(this).load(getIntent().getStringExtra("image_url")).into((ImageView) findViewById(R.id.image));
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }
}
