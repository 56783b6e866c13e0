/*
 * Holds one city record: its id and code, the codes and id linking it to a country and region,
 * coordinates, and priority and sorted values. Every setter returns the same object so calls can
 * chain. load fills the fields from a parsed map, such as one entry of the cities list in an API
 * reply.
 */
package com.tordefen.datingpro.modules.countries.models;

import com.tordefen.application.util.Utils;

import java.util.Map;

public class City {
    private int id;
    private String code;
    private String name;
    private String countryCode;
    private String regionCode;
    private int regionId;
    /**
     * Coordinates are stored as float, so converted values keep only about seven significant
     * digits.
     */
    private float latitude;
    private float longitude;
    private int priority;
    private int sorted;

    public int getId() {
        return id;
    }

    public City setId(int id) {
        this.id = id;
        return this;
    }

    public String getCode() {
        return code;
    }

    public City setCode(String code) {
        this.code = code;
        return this;
    }

    public String getName() {
        return name;
    }

    public City setName(String name) {
        this.name = name;
        return this;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public City setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public City setRegionCode(String regionCode) {
        this.regionCode = regionCode;
        return this;
    }

    public int getRegionId() {
        return regionId;
    }

    public City setRegionId(int regionId) {
        this.regionId = regionId;
        return this;
    }

    public float getLatitude() {
        return latitude;
    }

    public City setLatitude(float latitude) {
        this.latitude = latitude;
        return this;
    }

    public float getLongitude() {
        return longitude;
    }

    public City setLongitude(float longitude) {
        this.longitude = longitude;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public City setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public int getSorted() {
        return sorted;
    }

    public City setSorted(int sorted) {
        this.sorted = sorted;
        return this;
    }

    /**
     * Copies only the keys that are present, converting each through Utils, and returns this so it
     * works inline as new City().load(map). Absent keys leave the field as it was, so on a fresh
     * City they stay 0, 0f or null. The region id is read from "id_region", not from "region_id",
     * the name the request parameter uses.
     */
    public City load(Map<String, Object> map) {
        if(map.containsKey("id")){
            setId(Utils.toInt(map.get("id")));
        }
        if(map.containsKey("code")){
            setCode(Utils.toString(map.get("code")));
        }
        if(map.containsKey("name")){
            setName(Utils.toString(map.get("name")));
        }
        if(map.containsKey("country_code")){
            setCountryCode(Utils.toString(map.get("country_code")));
        }
        if(map.containsKey("region_code")){
            setRegionCode(Utils.toString(map.get("region_code")));
        }
        if(map.containsKey("id_region")){
            setRegionId(Utils.toInt(map.get("id_region")));
        }
        if(map.containsKey("latitude")){
            setLatitude(Utils.toFloat(map.get("latitude")));
        }
        if(map.containsKey("longitude")){
            setLongitude(Utils.toFloat(map.get("longitude")));
        }
        if(map.containsKey("priority")){
            setPriority(Utils.toInt(map.get("priority")));
        }
        if(map.containsKey("sorted")){
            setSorted(Utils.toInt(map.get("sorted")));
        }
        return this;
    }
}
