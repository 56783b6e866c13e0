/*
 * Screen where a signed-in user sets a new password, typed twice. Save checks only the first
 * field's length locally. It then shows progress and sends both values to
 * UsersApiClient.changePassword, with a LoginChangeHandler that is given the field name and the
 * new password. Labels come from LanguagePages, with resource strings as fallbacks.
 */
package com.tordefen.datingpro.modules.users;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.datingpro.modules.users.api.UsersApiClient;
import com.tordefen.datingpro.modules.users.handlers.LoginChangeHandler;

/**
 * Changes the user's password (settings menu); the site checks the repeated one, and its messages
 * are shown on both outcomes.
 */
public class ChangePasswordActivity extends BaseActivity {

    /**
     * Counted in characters: a 4-character password is refused and a 5-character one is sent.
     */
    private static final int PASSWORD_MIN_LENGTH = 5;

    private EditText mPasswordView, mRepasswordView;
    private Button mSaveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!checkUserLogin(true)) {
            return;
        }

        mPasswordView = (EditText) findViewById(R.id.password);
        mRepasswordView = (EditText) findViewById(R.id.repassword);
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
        return R.layout.content_change_password;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages pages = super.setLangs();
        getSupportActionBar().setTitle(pages.get("page_settings_change_password", getTitle().toString()));
        mPasswordView.setHint(pages.get("field_password", getString(R.string.prompt_password)));
        mRepasswordView.setHint(pages.get("field_repassword", getString(R.string.prompt_repassword)));
        mSaveButton.setText(pages.get("btn_save", getString(R.string.action_save)));
        return pages;
    }

    private void attemptSave() {
        // Only the first field has its error cleared, because only that field gets an error here.
        mPasswordView.setError(null);
        hideInput();

        String password = mPasswordView.getText().toString();
        // An empty field has length 0 and fails this same test, so there is no separate emptiness
        // check.
        if (password.length() < PASSWORD_MIN_LENGTH) {
            // Unlike the e-mail screen, this message comes from app resources only, not from
            // LanguagePages.
            mPasswordView.setError(getString(R.string.error_invalid_password));
            mPasswordView.requestFocus();
            return;
        }

        showProgress(true);
        // The repeat field is passed exactly as typed, with no local comparison to the first
        // field.
        UsersApiClient.getInstance().changePassword(password, mRepasswordView.getText().toString(), new LoginChangeHandler(this, "password", password));
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }
}
