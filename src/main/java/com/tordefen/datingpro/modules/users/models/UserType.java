/*
 * Pairs a type code (guid) with its display name; both fields are public and start empty, and
 * getCode returns guid.
 */
package com.tordefen.datingpro.modules.users.models;

/**
 * UserType help model class
 */
public class UserType {

    public String guid = "";
    public String name = "";

    public UserType() {}

    public UserType(String guid, String name) {
        this.guid = guid;
        this.name = name;
    }

    public String getCode() {
        return guid;
    }

    public String getName() {
        return name;
    }

}
