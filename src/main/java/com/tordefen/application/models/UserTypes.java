/*
 * Builds the user types from the "option" map inside the "userTypes" entry of the Settings
 * properties, turning each value into text. update notifies observers, and Settings calls it after
 * properties change.
 */
package com.tordefen.application.models;

import com.tordefen.application.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class UserTypes extends Observable {
    private static UserTypes instance;

    public static synchronized UserTypes getInstance() {
        if (instance == null) {
            instance = new UserTypes();
        }
        return instance;
    }
    public Map<String,String> get() {
        Map<String,String> ut = new HashMap<>();
        Map<String, Object> prop = Settings.getInstance().getProperties();
        if (prop == null) {
            return ut;
        }
        // Both entries must exist once properties are stored; for example,
        // {"userTypes":{"option":{"1":"Man"}}} gives {"1":"Man"}.
        Map option = (Map) ((Map) prop.get("userTypes")).get("option");
        for (Object o : option.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            ut.put((String)e.getKey(),Utils.toString(e.getValue()));
        }
        return ut;
    }

    public void update(){
        setChanged();
        notifyObservers();
    }
}
