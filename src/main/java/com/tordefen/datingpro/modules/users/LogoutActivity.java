/*
 * Logs the user out as soon as the screen is created, showing only a progress indicator and a
 * layout of its own. The user id is captured in onCreate, before the server logout runs. When the
 * server accepts the logout, local sign-out follows in order: Google sign-out, push-token
 * deletion, notification and backend shutdown, clearing stored user data, and seeding history with
 * the start activity. Base.init then runs, and LoginActivity opens whatever init reports. If the
 * server rejects the logout, its messages are shown and the screen stays. Menu items are hidden,
 * and setHistory is overridden so this screen is not recorded.
 */
package com.tordefen.datingpro.modules.users;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.auth.api.Auth;
import com.loopj.android.http.RequestParams;
import com.tordefen.api.ApiClient;
import com.tordefen.api.handlers.ApiResponseHandler;
import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.handlers.MobileResponseHandler;
import com.tordefen.application.models.History;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.models.MainMenu;
import com.tordefen.application.models.Settings;
import com.tordefen.application.util.Utils;
import com.tordefen.backend.models.BackendManager;
import com.tordefen.datingpro.modules.users.api.UsersApiClient;
import com.tordefen.datingpro.modules.users.handlers.UsersResponseHandler;
import com.tordefen.datingpro.modules.users.models.AuthUser;

public class LogoutActivity extends BaseActivity {

    /**
     * API path called to remove this user's push registration token on the server.
     */
    private static final String deleteFcmTokenMethod = "mobile/deleteFcmRegistrationToken";
    /**
     * Filled in onCreate from AuthUser. deleteFcmRegToken reads it.
     */
    private String userId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before any clearing happens, so the id is still available when the token deletion
        // request is built.
        userId = Utils.toString(AuthUser.getInstance().getId());

        attemptLogout();
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_logout;
    }

    private void attemptLogout() {
        showProgress(true);

        UsersApiClient.getInstance().logout(new UsersResponseHandler() {
            @Override
            public void onSuccess() {
                try {
                    // Google sign-out runs only if the inherited client is connected. Any
                    // exception is reported and the rest of the logout continues.
                    if (client.isConnected()) Auth.GoogleSignInApi.signOut(client);
                } catch (Exception e) {
                    Base.reportCrash(e);
                }

                // Delete FCM registration token
                deleteFcmRegToken();

                NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // cancelAll removes every notification this app has posted, so none from the old
                // session remain.
                nMgr.cancelAll();

                BackendManager.getInstance().stop();

                // Local user data is cleared only after the server confirmed the logout. A failed
                // logout leaves the session intact.
                Settings.getInstance().clearUserData();
                AuthUser.getInstance().clear();
                History.getInstance().add(Base.getInstance().getApplicationPackageName() + ".StartActivity", new Bundle());
                // Only a successful init clears the menu indicators. Both outcomes open
                // LoginActivity.
                Base.getInstance().init(new MobileResponseHandler() {
                    @Override
                    public void onSuccess() {
                        MainMenu.getInstance().clearIndicators();
                        Base.getInstance().startModuleActivity("users", "LoginActivity");
                    }
                    @Override
                    public void onFailure(String[] messages) {
                        Base.getInstance().startModuleActivity("users", "LoginActivity");
                    }
                });
            }
            @Override
            public void onFailure(String[] messages) {
                // The progress is hidden only on failure. On success the screen is left while it
                // is still showing.
                showProgress(false);
                showMessages(messages);
            }
        });
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages pages = super.setLangs();
        getSupportActionBar().setTitle(pages.get("btn_logout", getTitle().toString()));
        return pages;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Every menu item is hidden, so no action can run while the logout is in progress.
            item.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.getDelegate().onDestroy();
    }

    public void deleteFcmRegToken() {
        // Returns without a request when the captured id is null or empty.
        if(userId == null || userId.equals("")) {
            return;
        }

        Log.d("LogoutActivity", "deleteFcmRegToken");
        RequestParams params = new RequestParams();
        params.put("user_id", userId);

        // Sent with a plain ApiResponseHandler, so its outcome is not checked and the logout does
        // not wait for it.
        ApiClient.getInstance().post(deleteFcmTokenMethod, params, new ApiResponseHandler());
    }

    @Override
    public void setHistory() {
        // Don't store history for this Activity
    }

}
