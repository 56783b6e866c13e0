/*
 * Multi-line text editor field; its string is used unchanged as the stored value, the display form
 * and the code value.
 */
package com.tordefen.application.fieldeditor.types;

import com.tordefen.application.fieldeditor.BaseField;

public class TextareaField extends BaseField {
    private String value;

    @Override
    public String getValue() {
        return value;
    }
    public TextareaField setValue(String value) {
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
