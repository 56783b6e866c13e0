package com.tordefen.datingpro.modules.users.handlers;

import com.tordefen.api.ApiClient;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.database.SettingsDatabaseAdapter;
import com.tordefen.application.models.Settings;
import com.tordefen.datingpro.modules.users.models.AuthUser;

import java.util.Map;

/**
 * The reply to an e-mail or password change: the stored login, with which ApiClient renews its
 * token, takes the new value, so does the signed-in user's e-mail, and the screen shows the site's
 * messages.
 */
public class LoginChangeHandler extends UsersResponseHandler {
    private final BaseActivity screen;
    private final String gid;
    private final String value;

    public LoginChangeHandler(BaseActivity screen, String gid, String value) {
        this.screen = screen;
        this.gid = gid;
        this.value = value;
    }

    @Override
    public void onSuccess(String[] messages) {
        new SettingsDatabaseAdapter().update(gid, gid.equals("password") ? ApiClient.encryptPassword(value) : value);
        if (gid.equals("email")) {
            Map<String, Object> userData = Settings.getInstance().getUserData();
            userData.put(gid, value);
            Settings.getInstance().saveUserData(userData);
            AuthUser.getInstance().load();
        }
        screen.showProgress(false);
        screen.showMessages(messages);
    }

    @Override
    public void onFailure(String[] errors) {
        screen.showProgress(false);
        screen.showMessages(errors);
    }
}
