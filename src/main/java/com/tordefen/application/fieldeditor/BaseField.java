/*
 * Holds the properties every editor field shares: display name, gid, field key, type string and a
 * generic value, each with a chainable setter. getCodeValue gives the server-side form of the
 * value and getStringValue the display form; subclasses override both, and here both return an
 * empty string. FieldFabric builds instances and Section holds them.
 */
package com.tordefen.application.fieldeditor;

public class BaseField {
    private String name;
    private String gid;
    private String field;
    private String type;
    /**
     * Each subclass declares its own private value field and getValue. This one is only reached
     * through the Object overload of setValue.
     */
    private Object value;

    public String getName() {
        return name;
    }
    public BaseField setName(String name) {
        this.name = name;
        return this;
    }

    public String getGid() {
        return gid;
    }
    public BaseField setGid(String gid) {
        this.gid = gid;
        return this;
    }

    public String getField() {
        return field;
    }
    public BaseField setField(String field) {
        this.field = field;
        return this;
    }

    public String getType() {
        return type;
    }
    public BaseField setType(String type) {
        this.type = type;
        return this;
    }

    public Object getValue() {
        return value;
    }
    public BaseField setValue(Object value) {
        this.value = value;
        return this;
    }

    /**
     * Возвращает представление поля в типе данных отправленному с сервера
     * @return
     */
    public Object getCodeValue() {
        return "";
    }

    /**
     * Возвращает представление поля в строке
     * @return
     */
    public String getStringValue() {
        return "";
    }
}
