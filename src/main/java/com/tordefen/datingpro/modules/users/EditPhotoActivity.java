/*
 * Shows the signed-in user's avatar, taken from AuthUser, and offers two actions. Delete sets a
 * delete flag on the user and saves, and either reply resets that flag. On success it also clears
 * the logo state and the icon images and puts in the placeholder. Upload opens a gallery chooser,
 * decodes the picked image into a bitmap, sets it as the icon's upload and saves. A successful
 * upload opens the own profile, and a failed save on either path shows the site's errors.
 */
package com.tordefen.datingpro.modules.users;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.Language;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.datingpro.modules.users.handlers.UsersResponseHandler;
import com.tordefen.datingpro.modules.users.models.AuthUser;
import com.tordefen.datingpro.modules.users.models.User;

/**
 * The own avatar in full: delete it, or replace it with a picture from the gallery.
 */
public class EditPhotoActivity extends BaseActivity {

    /**
     * Request code that onActivityResult checks to tell this pick from any other result.
     */
    private static final int CHOOSE_FILE = 1;

    private User user;
    private ImageView mPhoto;
    private Button mDelete;

    @Override
    public int getActivityLayout() {
        return R.layout.content_edit_photo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!checkUserLogin(true)) {
            return;
        }
        // The buttons and the upload callback share this one object, so the flags set on it are
        // the ones the save sends.
        user = AuthUser.getInstance().load();

        mPhoto = (ImageView) findViewById(R.id.photo);
        mDelete = (Button) findViewById(R.id.delete_photo);
        Button upload = (Button) findViewById(R.id.upload_photo);
        // With no logo there is nothing to delete, so the placeholder and the hidden Delete button
        // are set at once.
        if (user.getIsLogo()) {
            // The placeholder shows while the image loads and also when the load fails.
            Picasso.with(this).load(user.getUserLogoUrl())
                    .placeholder(R.drawable.user_logo_dummy)
                    .error(R.drawable.user_logo_dummy)
                    .into(mPhoto);
        } else {
            showDeleted();
        }

        mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(true);
                // The flag lasts for this one save only: both callbacks reset it so that a later
                // save does not delete again.
                user.setIconDelete(true);
                user.save(new UsersResponseHandler() {
                    @Override
                    public void onSuccess() {
                        user.setIconDelete(false);
                        user.setIsLogo(false);
                        // Clears the image references so the kept user object no longer points at
                        // the removed picture.
                        user.getIcon().clearImages();
                        showProgress(false);
                        showDeleted();
                        showMessage(LanguagePages.getInstance().get("success_delete_photo", getString(R.string.success_delete_photo)));
                    }

                    @Override
                    public void onFailure(String[] errors) {
                        user.setIconDelete(false);
                        showProgress(false);
                        showMessages(errors);
                    }
                });
            }
        });

        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                galleryIntent.setType("image/*");
                startActivityForResult(Intent.createChooser(galleryIntent, Language.getInstance().get().get("select_file")), CHOOSE_FILE);
            }
        });
    }

    private void showDeleted() {
        // Cancels a Picasso load still in progress, so it cannot replace the placeholder after the
        // delete.
        Picasso.with(this).cancelRequest(mPhoto);
        mPhoto.setImageResource(R.drawable.user_logo_dummy);
        mDelete.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns for any other request code, a cancelled pick, or a result with no URI.
        if (requestCode != CHOOSE_FILE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try {
            // Decodes the whole picture into memory before saving; if reading fails, the exception
            // is reported and nothing is sent.
            user.getIcon().setUpload(MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData()));
        } catch (Exception e) {
            Base.reportCrash(e);
            return;
        }
        showProgress(true);
        user.save(new UsersResponseHandler() {
            @Override
            public void onSuccess() {
                // Sets the logo flag locally so the shared user shows a logo without waiting for a
                // reload.
                user.setIsLogo(true);
                Base.getInstance().startModuleActivity("users", "MyProfileActivity");
            }

            @Override
            public void onFailure(String[] errors) {
                showProgress(false);
                showMessages(errors);
            }
        });
    }

    @Override
    protected LanguagePages setLangs(boolean force) {
        LanguagePages lang = super.setLangs(force);
        getSupportActionBar().setTitle(lang.get("page_edit_photo", getString(R.string.title_activity_edit_photo)));
        ((Button) findViewById(R.id.delete_photo)).setText(lang.get("btn_delete_photo", getString(R.string.btn_delete_photo)));
        ((Button) findViewById(R.id.upload_photo)).setText(lang.get("btn_upload_photo", getString(R.string.btn_upload_photo)));
        return lang;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }
}
