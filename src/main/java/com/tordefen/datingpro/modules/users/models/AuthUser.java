/*
 * Keeps one process-wide authenticated user whose activity flag lives in the Settings user-data
 * map rather than in the inherited field. getInstance creates it once and fills it from Settings
 * through load(), and getActivity and setActivity then read and write that map directly.
 */
package com.tordefen.datingpro.modules.users.models;

import android.util.Log;

import com.tordefen.application.models.Settings;

import java.util.Map;

public class AuthUser extends User {


    private static AuthUser sInstance;

    /**
     * Получаем единственный экземпляр,
     * синхронизирован
     * @return AuthUser
     */
    public static synchronized AuthUser getInstance() {
        // The instance is assigned before load() runs, so any AuthUser.getInstance() call made
        // inside load gets this same object back.
        if (sInstance == null) {
            sInstance = new AuthUser();
            sInstance.load();
        }
        return sInstance;
    }

    @Override
    public boolean getActivity() {
        String activity = (String) Settings.getInstance().getUserData().get("activity");
        Log.d("Activity", "Get activity = " + activity);

        // A missing value counts as active; only the string "0" means inactive.
        return activity == null || !activity.equals("0");

    }

    @Override
    public User setActivity(boolean value) {
        Map<String, Object> userSetings = Settings.getInstance().getUserData();

        // Writes "1" or "0" only when the key already exists, then persists the map.
        if(userSetings != null && userSetings.containsKey("activity")) {
            if(value) {
                userSetings.remove("activity");
                userSetings.put("activity", "1");
                Settings.getInstance().saveUserData(userSetings);
            } else {
                userSetings.remove("activity");
                userSetings.put("activity", "0");
                Settings.getInstance().saveUserData(userSetings);
            }
            Log.d("Activity", "User settings = " + userSetings);
        }

        return this;
    }
}
