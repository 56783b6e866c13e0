/*
 * Takes the confirmation code and submits it through UsersApiClient.confirm. On success the site's
 * messages go into the shared Messages holder and the login screen is started. On failure progress
 * is turned off and the errors are shown here, so the code can be entered again. Unlike the
 * settings screens, onCreate makes no sign-in check.
 */
package com.tordefen.datingpro.modules.users;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.models.Messages;
import com.tordefen.datingpro.modules.users.api.UsersApiClient;
import com.tordefen.datingpro.modules.users.handlers.UsersResponseHandler;

/**
 * Opened after a registration that the site wants confirmed: the user enters the code the site
 * sent, and once it is accepted signs in on the login screen.
 */
public class ConfirmActivity extends BaseActivity {

    private EditText mCodeView;
    private Button mConfirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCodeView = (EditText) findViewById(R.id.code);
        mConfirmButton = (Button) findViewById(R.id.confirm_button);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptConfirm();
            }
        });
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_confirm;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages pages = super.setLangs();
        // The title and the hint use the same key and the same fallback string.
        getSupportActionBar().setTitle(pages.get("field_confirm_code", getString(R.string.prompt_confirmation_code)));
        mCodeView.setHint(pages.get("field_confirm_code", getString(R.string.prompt_confirmation_code)));
        mConfirmButton.setText(pages.get("btn_confirm", getString(R.string.action_confirm)));
        return pages;
    }

    private void attemptConfirm() {
        mCodeView.setError(null);
        hideInput();

        String code = mCodeView.getText().toString();
        // Only emptiness is checked locally; any format rule for the code is left to the site.
        if (TextUtils.isEmpty(code)) {
            mCodeView.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
            mCodeView.requestFocus();
            return;
        }

        showProgress(true);
        UsersApiClient.getInstance().confirm(code, new UsersResponseHandler() {
            @Override
            public void onSuccess(String[] messages) {
                // The login screen shows the site's messages.
                Messages.getInstance().set(messages);
                // Progress is left on in this branch, unlike the failure branch.
                Base.getInstance().startModuleActivity("users", "LoginActivity");
            }

            @Override
            public void onFailure(String[] errors) {
                // Progress is turned off before the errors appear, so the form can be used again.
                showProgress(false);
                showMessages(errors);
            }
        });
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }
}
