/*
 * Holds one currency as returned by the server and fills itself from a parsed map. Setters return
 * the object so calls can be chained.
 */
package com.tordefen.datingpro.modules.payments.models;

import com.tordefen.application.util.Utils;

import java.util.Map;

public class Currency {
    private int id;
    /**
     * StripePaymentActivity shows this value in the spinner and sends it lowercased.
     */
    private String GUID;
    private String abbr;
    private String name;
    private float factor;
    private String template;
    private boolean is_default;

    public int getID() {
        return id;
    }

    public Currency setID(int ID) {
        this.id = ID;
        return this;
    }

    public String getGUID() {
        return GUID;
    }

    public Currency setGUID(String gid) {
        this.GUID = gid;
        return this;
    }

    public String getAbbr() {
        return abbr;
    }

    public Currency setAbbr(String abbr) {
        this.abbr = abbr;
        return this;
    }

    public String getName() {
        return name;
    }

    public Currency setName(String name) {
        this.name = name;
        return this;
    }

    public float getFactor() {
        return factor;
    }

    public Currency setFactor(float factor) {
        this.factor = factor;
        return this;
    }

    public String getTemplate() {
        return template;
    }

    public Currency setTemplate(String template) {
        this.template = template;
        return this;
    }

    /**
     * A setter despite its name: stores the flag and returns the stored value.
     */
    public boolean isDefault(boolean isDefault){
        this.is_default = isDefault;
        return this.is_default;
    }

    public boolean isDefault(){
        return this.is_default;
    }

    /**
     * Sets only the fields whose keys are present, so missing keys keep their defaults: 0 for id
     * and factor, null for strings, false for is_default. Conversion errors from Utils propagate,
     * and getCurrencies reports and skips such an entry. Returns this so it can follow the
     * constructor directly.
     */
    public Currency load(Map<String, Object> data) throws Exception {
        if (data.containsKey("id")) this.setID(Utils.toInt(data.get("id")));
        if (data.containsKey("gid")) this.setGUID(Utils.toString(data.get("gid")));
        if (data.containsKey("abbr")) this.setAbbr(Utils.toString(data.get("abbr")));
        if (data.containsKey("name")) this.setName(Utils.toString(data.get("name")));
        if (data.containsKey("factor")) this.setFactor(Utils.toFloat(data.get("factor")));
        if (data.containsKey("template")) this.setTemplate(Utils.toString(data.get("template")));
        if (data.containsKey("is_default")) this.isDefault(Utils.toBoolean(data.get("is_default")));

        return this;
    }
}
