/*
 * Screen where a signed-in user changes the e-mail, with the field prefilled from AuthUser. Save
 * clears the old error and hides the keyboard. It then rejects an empty or malformed address
 * locally. Otherwise it shows progress and passes the address to UsersApiClient.changeEmail, with
 * a LoginChangeHandler that is given the field name and the new value. Labels come from
 * LanguagePages, with the app's string resources as fallbacks.
 */
package com.tordefen.datingpro.modules.users;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.datingpro.modules.users.api.UsersApiClient;
import com.tordefen.datingpro.modules.users.handlers.LoginChangeHandler;
import com.tordefen.datingpro.modules.users.models.AuthUser;

/**
 * Changes the user's e-mail (settings menu); the site's messages are shown on both outcomes.
 */
public class ChangeEmailActivity extends BaseActivity {

    private EditText mEmailView;
    private Button mSaveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before any view is bound when checkUserLogin(true) reports no signed-in user.
        if (!checkUserLogin(true)) {
            return;
        }

        mEmailView = (EditText) findViewById(R.id.email);
        mEmailView.setText(AuthUser.getInstance().getEmail());
        mSaveButton = (Button) findViewById(R.id.save_button);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSave();
            }
        });
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_change_email;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages pages = super.setLangs();
        // Each lookup takes the bundled text as its default when the site has none for that key.
        getSupportActionBar().setTitle(pages.get("page_settings_change_email", getTitle().toString()));
        mEmailView.setHint(pages.get("field_email", getString(R.string.prompt_email)));
        mSaveButton.setText(pages.get("btn_save", getString(R.string.action_save)));
        return pages;
    }

    private void attemptSave() {
        // Clears the last error first so a corrected entry shows no stale message.
        mEmailView.setError(null);
        hideInput();

        String email = mEmailView.getText().toString();
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
            mEmailView.requestFocus();
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmailView.setError(LanguagePages.getInstance().get("error_invalid_email", getString(R.string.error_invalid_email)));
            mEmailView.requestFocus();
            return;
        }

        // Progress stays on after this method returns; only the handler's reply can end it.
        showProgress(true);
        UsersApiClient.getInstance().changeEmail(email, new LoginChangeHandler(this, "email", email));
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }
}
