/*
 * Records whether instant messaging is switched on and whether the current user may use it. load
 * sets each flag from a response map, and both start as false.
 */
package com.tordefen.datingpro.modules.im.models;

import com.tordefen.application.util.Utils;

import java.util.Map;

public class ImStatus {
    private boolean enabled;
    private boolean accessed;

    public ImStatus() {
        this.enabled = false;
        this.accessed = false;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public ImStatus setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public boolean isAccessed() {
        return this.accessed;
    }

    /**
     * A missing key leaves that flag unchanged, so loading an empty map keeps both false.
     */
    public ImStatus load(Map<String, Object> imStatusData) {
        if(imStatusData.containsKey("im_on")) {
            setEnabled(Utils.toBoolean(imStatusData.get("im_on")));
        }
        if(imStatusData.containsKey("im_service_access")) {
            setAccessed(Utils.toBoolean(imStatusData.get("im_service_access")));
        }

        return this;
    }

    public ImStatus setAccessed(boolean accessed) {
        this.accessed = accessed;
        return this;
    }
}
