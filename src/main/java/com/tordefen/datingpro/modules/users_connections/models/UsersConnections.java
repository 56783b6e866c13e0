/*
 * Drives social login and registration from the app side. The static login and register methods
 * build a Service, hand it to UsersConnectionsApiClient, and react to the outcome by
 * reinitialising Base and opening the next screen. After a successful registration the social
 * identity is written to the settings database; after a failed one the stored credentials are
 * reset to an empty email login. The singleton instance only holds Facebook and Google objects
 * through its getters and setters, and the static methods do not use them.
 */
package com.tordefen.datingpro.modules.users_connections.models;

import android.os.Bundle;
import android.util.Patterns;

import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.database.SettingsDatabaseAdapter;
import com.tordefen.application.handlers.MobileResponseHandler;
import com.tordefen.application.models.Messages;
import com.tordefen.datingpro.modules.users_connections.api.UsersConnectionsApiClient;
import com.tordefen.datingpro.modules.users_connections.handlers.UsersConnectionsResponseHandler;
import com.tordefen.datingpro.modules.users_connections.models.services.Facebook;
import com.tordefen.datingpro.modules.users_connections.models.services.Google;

import java.util.Date;
import java.util.HashMap;

public class UsersConnections {

    private static UsersConnections instance;
    /**
     * Both stay null until a setter is called.
     */
    private Facebook facebook = null;
    private Google google = null;

    public synchronized static UsersConnections getInstance() {
        if (instance == null)
            instance = new UsersConnections();
        return instance;
    }

    public Facebook getFacebook() {
        return facebook;
    }

    public UsersConnections setFacebook(Facebook value) {
        facebook = value;
        return this;
    }

    public Google getGoogle() {
        return google;
    }

    public UsersConnections setGoogle(Google value) {
        google = value;
        return this;
    }

    /**
     * Tries an existing link for gid and userId; on success Base is reinitialised and MainActivity
     * opens whether or not init succeeds.
     */
    public static void login(String gid, String userId) {
        final Service service = new Service();
        service.setGID(gid);
        service.setUserId(userId);

        UsersConnectionsApiClient.getInstance().login(service, new UsersConnectionsResponseHandler() {

            @Override
            public void onSuccess() {
                Base.getInstance().init(new MobileResponseHandler() {

                    @Override
                    public void onSuccess() {
                        Base.getInstance().startApplicationActivity("MainActivity");
                    }

                    @Override
                    public void onFailure(String[] errors) {
                        Base.getInstance().startApplicationActivity("MainActivity");
                    }

                });
            }

            @Override
            public void onRegister() {

            }

            @Override
            public void onFailure(String[] errors) {
                // Shown by the login screen, where the user can sign in another way.
                Messages.getInstance().set(errors);
                Base.getInstance().startModuleActivity("users", "LoginActivity");
            }

        });
    }

    /**
     * Registers with credentials taken from data and also copies first_name and second_name into
     * the caller's fields map as fname and sname, the keys the API client reads. With data null,
     * the Service carries only an expiry of now, so its GID, token and user id are null.
     */
    public static void register(final BaseActivity activity, HashMap<String, String> fields, Bundle data) {
        final Service service = new Service();
        service.setDateExpired(new Date());
        if (data != null) {
            Date dateExpired = new Date();
            // A missing service_token_expires yields -1, which is one millisecond before the Unix
            // epoch.
            dateExpired.setTime(data.getLong("service_token_expires", -1L));

            service.setGID(data.getString("service_gid")).
                    setToken(data.getString("service_token")).
                    setTokenSecret(data.getString("service_token_secret")).
                    setDateExpired(dateExpired).
                    setUserId(data.getString("service_user_id"));

            fields.put("fname", data.getString("first_name"));
            fields.put("sname", data.getString("second_name"));
        }

        UsersConnectionsApiClient.getInstance().register(service, fields, new UsersConnectionsResponseHandler() {

            @Override
            public void onSuccess() {
                // The social identity is saved before init, so it stays stored even if init then
                // fails.
                saveAuth(service);

                Base.getInstance().init(new MobileResponseHandler() {

                    @Override
                    public void onSuccess() {
                        activity.showProgress(false);
                        // Success opens the profile editor and an init failure falls back to the
                        // login screen; both paths hide the progress indicator first.
                        Base.getInstance().startModuleActivity("users", "EditActivity");
                    }

                    @Override
                    public void onFailure(String[] errors) {
                        activity.showProgress(false);
                        Base.getInstance().startModuleActivity("users", "LoginActivity");
                    }

                });
            }

            @Override
            public void onFailure(String[] errors) {
                // A failed registration switches the stored auth to email with a blank email and
                // password, then shows the errors on the calling activity.
                resetAuth();
                activity.showProgress(false);
                activity.showMessages(errors);
            }
        });
    }

    /**
     * Each setting follows the same upsert: update when getByGid finds a row, otherwise insert, so
     * a second call updates instead of inserting again.
     */
    private static void saveAuth(Service service) {
        SettingsDatabaseAdapter settingsModel = new SettingsDatabaseAdapter();

        if (!settingsModel.getByGid("auth_type").isEmpty())
            settingsModel.update("auth_type", "social");
        else
            settingsModel.insert("auth_type", "social");

        if (!settingsModel.getByGid("social_service_gid").isEmpty())
            settingsModel.update("social_service_gid", service.getGID());
        else
            settingsModel.insert("social_service_gid", service.getGID());

        if (!settingsModel.getByGid("social_user_id").isEmpty())
            settingsModel.update("social_user_id", service.getUserId());
        else
            settingsModel.insert("social_user_id", service.getUserId());
    }

    private static void resetAuth() {
        SettingsDatabaseAdapter settingsModel = new SettingsDatabaseAdapter();

        if (!settingsModel.getByGid("auth_type").isEmpty())
            settingsModel.update("auth_type", "email");
        else
            settingsModel.insert("auth_type", "email");

        if (!settingsModel.getByGid("email").isEmpty())
            settingsModel.update("email", "");
        else
            settingsModel.insert("email", "");

        if (!settingsModel.getByGid("password").isEmpty())
            settingsModel.update("password", "");
        else
            settingsModel.insert("password", "");
    }

    /**
     * matches requires the whole string to fit Android's email pattern, so any surrounding text
     * makes it false.
     */
    private static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

}
