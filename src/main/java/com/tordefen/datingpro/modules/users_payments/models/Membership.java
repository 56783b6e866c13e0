/*
 * Holds one membership's fields, filled by load from a key-value map whose values are converted
 * through Utils. The constructor reads the current language id from Settings before load runs,
 * because load uses it to pick the localized name and description keys. Every setter returns the
 * object for chaining. setPurchased also raises the shared MembershipsFragment.isPurchasedGroup
 * flag.
 */
package com.tordefen.datingpro.modules.users_payments.models;

import com.tordefen.application.models.Settings;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.users_payments.MembershipsFragment;

import java.util.Date;
import java.util.Map;

public class Membership {

    private boolean enabled;
    private Date created;
    private int id;
    /**
     * The purchase and default flags are kept as strings; isPurchased starts as "false" and
     * isDefault as empty.
     */
    private String isPurchased = "false";
    private String isDefault = "";
    private String gid;
    private String name = "";
    private String description = "";
    private int periodCount;
    private String periodType;
    private double price;


    /**
     * Suffix for the localized map keys; the constructor replaces this "1".
     */
    private String currentLangId = "1";


    // Initialize Membership
    public Membership() {
        currentLangId = Settings.getInstance().getLanguage().get("id");
    }


    // Load Membership
    public Membership load(Map<String, Object> data) {
        // Only keys present in the map are copied, so missing ones keep their earlier values, such
        // as the empty name or the "false" purchase flag.
        if (data.containsKey("id"))
            this.setId(Utils.toInt(data.get("id")));

        if (data.containsKey("gid"))
            this.setGid(Utils.toString(data.get("gid")));

        if (data.containsKey("is_purchased"))
            this.setPurchased(Utils.toString(data.get("is_purchased")));

        if (data.containsKey("is_default"))
            this.setDefault(Utils.toString(data.get("is_default")));

        // Localized fields are read under the language id suffix: with currentLangId "2", the name
        // comes from "name_2", and a bare "name" key is ignored.
        if (data.containsKey("name_" + currentLangId))
            this.setName(Utils.toString(data.get("name_" + currentLangId)));

        if (data.containsKey("description_" + currentLangId))
            this.setDescription(Utils.toString(data.get("description_" + currentLangId)));

        if (data.containsKey("price"))
            this.setPrice(Utils.toDouble(data.get("price")));

        if (data.containsKey("period_count"))
            this.setPeriodCount(Utils.toInt(data.get("period_count")));

        if (data.containsKey("period_type"))
            this.setPeriodType(Utils.toString(data.get("period_type")));

        return this;
    }


    // Getters & Setters
    public int getId() { return id; }

    public Membership setId(int id) {
        this.id = id;
        return this;
    }

    public String getGid() { return gid; }

    public Membership setGid(String gid) {
        this.gid = gid;
        return this;
    }

    public String getPurchased() {
        return isPurchased;
    }

    public Membership setPurchased(String purchased) {
        isPurchased = purchased;
        // The comparison is exact and case-sensitive, so only "true" sets the static flag. Nothing
        // here sets it back to false, so it stays true after any purchased membership is loaded.
        if (purchased.equals("true"))
            MembershipsFragment.isPurchasedGroup = true;

        return this;
    }

    public String getDefault() {
        return isDefault;
    }

    public Membership setDefault(String aDefault) {
        isDefault = aDefault;
        return this;
    }

    public String getName() { return name; }

    public Membership setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() { return description; }

    public Membership setDescription(String description) {
        this.description = description;
        return this;
    }

    public int getPeriodCount() { return periodCount; }

    public Membership setPeriodCount(int periodCount) {
        this.periodCount = periodCount;
        return this;
    }

    public String getPeriodType() { return periodType; }

    public Membership setPeriodType(String periodType) {
        this.periodType = periodType;
        return this;
    }

    public boolean isEnabled() { return enabled; }

    public Membership setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public Date getDateCreated() { return created; }

    public Membership setDateCreated(Date dateCreated) {
        this.created = dateCreated;
        return this;
    }

    public double getPrice() { return price; }

    public Membership setPrice(double price) {
        this.price = price;
        return this;
    }

}
