package com.tordefen.datingpro.modules.countries.models;

import com.tordefen.application.util.Utils;

import java.util.Map;

/**
 * Plain country model filled from one "items" entry; the code is what users send as id_country.
 */
public class Country {
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Reads code and name; absent keys leave the fields unchanged. Returns this.
     */
    public Country load(Map<String, Object> data) {
        if (data.containsKey("code")) {
            code = Utils.toString(data.get("code"));
        }
        if (data.containsKey("name")) {
            name = Utils.toString(data.get("name"));
        }
        return this;
    }
}
