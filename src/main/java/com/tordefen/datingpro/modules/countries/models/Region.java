/*
 * Holds one region record with chainable setters; load fills it from a parsed map such as one
 * entry of the regions list.
 */
package com.tordefen.datingpro.modules.countries.models;

import com.tordefen.application.util.Utils;

import java.util.Map;

public class Region{
    private int id;
    private String code;
    private String name;
    private String countryCode;
    private int priority;
    private int sorted;

    public int getId() {
        return id;
    }

    public Region setId(int id) {
        this.id = id;
        return this;
    }

    public String getCode() {
        return code;
    }

    public Region setCode(String code) {
        this.code = code;
        return this;
    }

    public String getName() {
        return name;
    }

    public Region setName(String name) {
        this.name = name;
        return this;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public Region setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public Region setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public int getSorted() {
        return sorted;
    }

    public Region setSorted(int sorted) {
        this.sorted = sorted;
        return this;
    }

    /**
     * Reads only "id", "code" and "name". countryCode, priority and sorted keep their current
     * values, so on a fresh Region they stay null, 0 and 0 unless set afterwards. Absent keys
     * likewise leave their fields unchanged, and load returns this for inline use.
     */
    public Region load(Map<String, Object> data){
        if(data.containsKey("id")){
            setId(Utils.toInt(data.get("id")));
        }
        if(data.containsKey("code")){
            setCode(Utils.toString(data.get("code")));
        }
        if(data.containsKey("name")){
            setName(Utils.toString(data.get("name")));
        }
        return this;
    }

}
