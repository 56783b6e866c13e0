/*
 * Editor field for one choice among options. getStringValue returns the display text kept in
 * value, while getCodeValue returns the numeric code boxed as an Integer. options maps allowed
 * keys to labels exactly as FieldFabric received them.
 */
package com.tordefen.application.fieldeditor.types;

import com.tordefen.application.fieldeditor.BaseField;

import java.util.Map;

public class SelectField extends BaseField {
    private String value;
    private int code;
    private Map<String, String> options;

    @Override
    public String getValue() {
        return value;
    }

    public SelectField setValue(String value) {
        this.value = value;
        return this;
    }

    public int getCode() {
        return code;
    }

    public SelectField setCode(int code) {
        this.code = code;
        return this;
    }

    public Map<String, String> getOptions() {
        return options;
    }
    public SelectField setOptions(Map<String, String> options) {
        this.options = options;
        return this;
    }

    @Override
    public String getStringValue() {
        return this.value;
    }

    @Override
    public Object getCodeValue() {
        return this.code;
    }
}
