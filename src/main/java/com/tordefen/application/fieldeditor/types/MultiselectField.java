/*
 * Editor field for choosing several options, plus the map of allowed options. It keeps three views
 * of the selection: an id-to-name map for display, a string array of codes returned as the code
 * value, and a single integer code. FieldFabric fills these from the server map.
 */
package com.tordefen.application.fieldeditor.types;

import android.text.TextUtils;

import com.tordefen.application.fieldeditor.BaseField;
import com.tordefen.application.util.Utils;

import java.util.Map;

public class MultiselectField extends BaseField {
    private Map<Integer, String> value;
    private int code;
    private String[] valuesCode;
    private Map<String, String> options;

    @Override
    public Map<Integer, String> getValue() {
        return value;
    }

    public MultiselectField setValue(Map<Integer, String> value) {
        this.value = value;
        return this;
    }

    public int getCode() {
        return code;
    }

    public MultiselectField setCode(int code) {
        this.code = code;
        return this;
    }

    public String[] getValuesCode() {
        return valuesCode;
    }

    /**
     * Gson delivers numbers as Double. Each one is converted through Utils.toInt and then
     * Utils.toString, so the stored codes are integer strings.
     */
    public MultiselectField setValuesCode(Double[] valuesCode) {
        String[] codes = new String[valuesCode.length];
        for (int i = 0; i < valuesCode.length; i++) {
            codes[i] = Utils.toString(Utils.toInt(valuesCode[i]));
        }
        this.valuesCode = codes;
        return this;
    }
    /**
     * Stores the given array as is; FieldFabric uses this for the empty default.
     */
    public MultiselectField setValuesCode(String[] valuesCode) {
        this.valuesCode = valuesCode;
        return this;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public MultiselectField setOptions(Map<String, String> options) {
        this.options = options;
        return this;
    }

    @Override
    public String getStringValue() {
        String strValue;

        // Prefers the names, then the codes, then a placeholder. A value map {1=Red, 2=Blue} gives
        // "Red, Blue"; no map with codes [3, 5] gives "3, 5"; neither gives "...".
        if (this.value != null) {
            strValue = TextUtils.join(", ", this.value.values());
        } else {
            if (this.valuesCode.length > 0) {
                strValue = TextUtils.join(", ", this.valuesCode);
            } else {
                strValue = "...";
            }
        }
        return strValue;
    }

    @Override
    public Object getCodeValue() {
        return valuesCode;
    }
}
