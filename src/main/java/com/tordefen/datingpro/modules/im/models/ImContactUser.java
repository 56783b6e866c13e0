/*
 * Holds the other user's profile details shown for a contact: id, display name, age, location and
 * link. fromApiResponse fills these from a response map, and ImBackendRequest reads the display
 * name for notifications.
 */
package com.tordefen.datingpro.modules.im.models;

import com.tordefen.application.util.Utils;

import java.util.ArrayList;
import java.util.Map;

public class ImContactUser {
    private int id;
    private String outputName;
    private int age;
    private String location;
    /**
     * fromApiResponse never fills this list; only setThumbs does, so it stays null otherwise.
     */
    private ArrayList thumbs;
    private String link;

    public ImContactUser() {}

    public int getId() {
        return id;
    }

    public ImContactUser setId(int id) {
        this.id = id;
        return this;
    }

    public String getOutputName() {
        return outputName;
    }

    public ImContactUser setOutputName(String outputName) {
        this.outputName = outputName;
        return this;
    }

    public int getAge() {
        return age;
    }

    public ImContactUser setAge(int age) {
        this.age = age;
        return this;
    }

    public String getLocation() {
        return location;
    }

    public ImContactUser setLocation(String location) {
        this.location = location;
        return this;
    }

    public ArrayList getThumbs() {
        return thumbs;
    }

    public ImContactUser setThumbs(ArrayList thumbs) {
        this.thumbs = thumbs;
        return this;
    }

    public String getLink() {
        return link;
    }

    public ImContactUser setLink(String link) {
        this.link = link;
        return this;
    }

    /**
     * Unlike the load methods of the other models, this does not check containsKey: each field is
     * assigned, and a missing key passes null to the Utils converters. The response map is raw, so
     * values are read as Object.
     */
    public ImContactUser fromApiResponse(Map response) {
        setId(Utils.toInt(response.get("id")));
        setOutputName(Utils.toString(response.get("output_name")));
        setAge(Utils.toInt(response.get("age")));
        setLocation(Utils.toString(response.get("location")));
        setLink(Utils.toString(response.get("link")));

        return this;
    }
}
