/*
 * Shows the email/password login form, or sends an already logged-in user straight to
 * MainActivity. Submitting by button or IME action validates the fields locally and then calls
 * UsersApiClient.login. On success Base.init runs and MainActivity opens whether init succeeds or
 * fails. When the users_connections module is active and at least one social sign-in id is set, a
 * social login fragment is found by class name and added into the social_box container. setLangs
 * later passes it the localized texts through a reflectively invoked method. setLangs reads the
 * view fields assigned in onCreate, so it relies on onCreate having set them first.
 */
package com.tordefen.datingpro.modules.users;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.handlers.MobileResponseHandler;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.datingpro.modules.users.api.UsersApiClient;
import com.tordefen.datingpro.modules.users.handlers.UsersResponseHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class LoginActivity extends BaseActivity implements
        NavigationView.OnNavigationItemSelectedListener {

    /**
     * A non-empty password shorter than this is rejected before any request is sent.
     */
    private static final int PASSWORD_MIN_LENGTH = 5;
    /**
     * This tag keeps onCreate from adding the social fragment twice, and setLangs uses it to find
     * the fragment again.
     */
    private static final String SOCIAL_BOX = "social_login_box";

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    private Button mEmailSignInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When checkUserLogin(false) reports a logged-in user, the return skips building the form
        // and its listeners.
        if (checkUserLogin(false)) {
            Base.getInstance().startApplicationActivity("MainActivity");
            return;
        }

        // Set up the login form.
        mEmailView = (EditText) findViewById(R.id.email);

        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Handles the layout's R.id.login action id or IME_NULL (the Enter key). Returning
                // false for any other action leaves it to the default editor handling.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        mEmailSignInButton = (Button) findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // The container is hidden first and becomes visible only after the fragment transaction
        // has been committed.
        findViewById(R.id.social_box).setVisibility(View.GONE);
        // Requires the users_connections module and at least one non-empty id among Facebook,
        // Google and Firebase sign-in.
        if(
                Arrays.asList(Base.getActiveModules()).contains("users_connections") &&
                (
                        !Base.getInstance().getFacebookAppId().isEmpty() ||
                        !Base.getInstance().getGoogleAppId().isEmpty() ||
                        !Base.getInstance().getFirebaseSignId().isEmpty()
                )
        ) {
            try {
                // The class is resolved by name at runtime under the application package, so there
                // is no compile-time reference to the users_connections code. A missing class ends
                // in the ClassNotFoundException branch.
                Class fragmentClass = Class.forName(
                        Base.getInstance().getApplicationPackageName() +
                                ".modules.users_connections.SocialLoginFragment"
                );

                FragmentTransaction transaction;
                transaction = getSupportFragmentManager().beginTransaction();
                // When the fragment manager already holds a fragment with this tag, no second
                // instance is added. The back-stack entry and commit still happen.
                if(getSupportFragmentManager().findFragmentByTag(SOCIAL_BOX) == null) {
                    transaction.add(R.id.social_box, (Fragment) fragmentClass.newInstance(), SOCIAL_BOX);
                }
                transaction.addToBackStack(null);
                transaction.commit();
                findViewById(R.id.social_box).setVisibility(View.VISIBLE);
            } catch(ClassNotFoundException ce) {
                // Each failure branch is reached before the setVisibility call, so the social box
                // stays hidden and the form still works.
                Base.reportCrash(ce);
            } catch (java.lang.InstantiationException ie) {
                Base.reportCrash(ie);
            } catch (java.lang.IllegalAccessException iae) {
                Base.reportCrash(iae);
            }
        }
    }

    @Override
    public int getActivityLayout() {
        // API 21 (Lollipop) and later use content_login, and older devices use
        // content_login_kitkat.
        if(android.os.Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP) {
            return R.layout.content_login;
        } else {
            return R.layout.content_login_kitkat;
        }
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages pages = super.setLangs();

        getSupportActionBar().setTitle(pages.get("login", getTitle().toString()));

        mEmailView.setHint(pages.get("field_email", getString(R.string.prompt_email)));
        mPasswordView.setHint(pages.get("field_password", getString(R.string.prompt_password)));
        // The "btn_login" text labels both the keyboard action and the button. The short and long
        // bundled strings are passed as the second arguments.
        mPasswordView.setImeActionLabel(pages.get("btn_login", getString(R.string.action_sign_in_short)), mPasswordView.getImeActionId());
        mEmailSignInButton.setText(pages.get("btn_login", getString(R.string.action_sign_in)));

        // Uses the same condition as onCreate, so the reflective call is attempted only when the
        // social fragment could have been added.
        if(
                Arrays.asList(Base.getActiveModules()).contains("users_connections") &&
                        (
                                !Base.getInstance().getFacebookAppId().isEmpty() ||
                                        !Base.getInstance().getGoogleAppId().isEmpty() ||
                                        !Base.getInstance().getFirebaseSignId().isEmpty()
                        )
        ) {
            try {
                Class fragmentClass = Class.forName(
                        Base.getInstance().getApplicationPackageName() +
                                ".modules.users_connections.SocialLoginFragment"
                );
                // getDeclaredMethod finds only a setLangs(LanguagePages) declared directly on that
                // class, not an inherited one.
                Method setLangs = fragmentClass.getDeclaredMethod("setLangs", LanguagePages.class);

                // Looked up with the same tag used when the fragment was added in onCreate.
                Object fragmentInstance = getSupportFragmentManager().findFragmentByTag(SOCIAL_BOX);

                // The listed reflection exceptions are caught and dropped. The activity's own
                // texts are still set and the pages object is still returned.
                setLangs.invoke(fragmentInstance, pages);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }

        return pages;
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If both fields are empty, the registration screen is opened instead.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Hide the soft keyboard
        hideInput();

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        if(email.isEmpty() && password.isEmpty()) {
            Base.getInstance().startModuleActivity("users", "RegisterActivity");
        } else {
            boolean cancel = false;
            View focusView = null;

            // Check for a valid password, if the user entered one.
            if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
                // An empty password passes this check. For example, "abc" (3 characters) fails the
                // 5-character minimum and "abcde" passes.
                mPasswordView.setError(getString(R.string.error_invalid_password));
                focusView = mPasswordView;
                cancel = true;
            }

            // Check for a valid email address.
            if (TextUtils.isEmpty(email)) {
                mEmailView.setError(LanguagePages.getInstance().get(
                        "error_field_required",
                        getString(R.string.error_field_required)));
                // The email is checked after the password, so when both are invalid the focus ends
                // on the email field.
                focusView = mEmailView;
                cancel = true;
            } else if (!isEmailValid(email)) {
                mEmailView.setError(LanguagePages.getInstance().get(
                        "error_invalid_email",
                        getString(R.string.error_invalid_email)));
                focusView = mEmailView;
                cancel = true;
            }

            if (cancel) {
                // There was an error; don't attempt login and focus the
                // form field with an error.
                focusView.requestFocus();
            } else {
                // Show a progress spinner and send the login request.
                showProgress(true);

                // The entered email and password are sent as typed, with no trimming.
                UsersApiClient.getInstance().login(email, password, new UsersResponseHandler() {
                    @Override
                    public void onSuccess() {
                        // Base.init runs only after a successful login. Both of its outcomes hide
                        // the progress and open MainActivity, so an init failure does not block
                        // entry.
                        Base.getInstance().init(new MobileResponseHandler() {
                            @Override
                            public void onSuccess() {
                                showProgress(false);
                                Base.getInstance().startApplicationActivity("MainActivity");
                            }

                            @Override
                            public void onFailure(String[] messages) {
                                showProgress(false);
                                Base.getInstance().startApplicationActivity("MainActivity");
                            }
                        });
                    }

                    @Override
                    public void onFailure(String[] messages) {
                        // A rejected login hides the spinner and shows the returned messages, and
                        // the form stays filled for another try.
                        showProgress(false);
                        showMessages(messages);
                    }
                });
            }
        }
    }

    private boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean isPasswordValid(String password) {
        // Compares the character count with PASSWORD_MIN_LENGTH, so "abcd" (4) returns false and
        // "abcde" (5) returns true.
        return password.length() >= PASSWORD_MIN_LENGTH;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Forwards destruction to the AppCompat delegate after the base class's onDestroy.
        this.getDelegate().onDestroy();
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

}
