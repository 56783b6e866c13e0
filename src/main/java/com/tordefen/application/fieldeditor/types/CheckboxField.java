/*
 * Editor field for a yes/no value: its display form is the literal Yes or No, and the code value
 * sent back is the Boolean itself.
 */
package com.tordefen.application.fieldeditor.types;

import com.tordefen.application.fieldeditor.BaseField;

public class CheckboxField extends BaseField {
    private Boolean value;

    @Override
    public Boolean getValue() {
        return value;
    }
    public CheckboxField setValue(Boolean value) {
        this.value = value;
        return this;
    }

    @Override
    public String getStringValue() {
        return this.value ? "Yes" : "No";
    }

    @Override
    public Object getCodeValue() {
        return value;
    }
}
