/*
 * Single-line text editor field; the same string serves as the stored value, the display form and
 * the code value sent back to the server.
 */
package com.tordefen.application.fieldeditor.types;

import com.tordefen.application.fieldeditor.BaseField;

public class TextField extends BaseField {
    private String value;

    @Override
    public String getValue() {
        return value;
    }
    public TextField setValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public String getStringValue() {
        return this.value;
    }

    @Override
    public Object getCodeValue() {
        return this.value;
    }
}
