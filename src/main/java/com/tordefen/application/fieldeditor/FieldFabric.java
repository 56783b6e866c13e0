/*
 * Turns one server field description, a map as parsed by Gson, into a typed editor field.
 * loadField derives a class name from field_type and creates that class by reflection. It then
 * fills the type-specific value, code and options from the map, and finally sets the common type,
 * name, gid and field key. Section.load calls it once per field and skips any field for which it
 * throws.
 */
package com.tordefen.application.fieldeditor;

import com.google.gson.internal.LinkedTreeMap;
import com.tordefen.application.Base;
import com.tordefen.application.fieldeditor.types.CheckboxField;
import com.tordefen.application.fieldeditor.types.MultiselectField;
import com.tordefen.application.fieldeditor.types.SelectField;
import com.tordefen.application.fieldeditor.types.TextField;
import com.tordefen.application.fieldeditor.types.TextareaField;
import com.tordefen.application.util.Utils;

import java.util.ArrayList;
import java.util.Map;

public class FieldFabric {
    /**
     * Создает типизированный элемент для редактора
     * @param item данные поля с сервера
     * @return
     * @throws Exception
     */
    public static BaseField loadField(Map<String, Object> item) throws Exception {
        String fieldType = Utils.toString(item.get("field_type"));
        BaseField field;

        try {
            // Upper-cases the first letter and appends Field: select gives SelectField,
            // multiselect gives MultiselectField, textarea gives TextareaField. An empty type
            // throws StringIndexOutOfBoundsException here; none of the catches below handles it,
            // so it propagates unchanged.
            String className = Character.toString(fieldType.charAt(0)).toUpperCase() + fieldType.substring(1) + "Field";
            // The class must be in the types package, extend BaseField and have an accessible
            // no-argument constructor. Otherwise one of the three exceptions below, or an uncaught
            // ClassCastException, is raised.
            field = (BaseField) Class.forName("com.tordefen.application.fieldeditor.types." + className).newInstance();
        } catch (InstantiationException e) {
            Base.reportCrash(e);
            throw new Exception(e.getMessage());
        } catch (IllegalAccessException e) {
            Base.reportCrash(e);
            throw new Exception(e.getMessage());
        } catch (ClassNotFoundException e) {
            Base.reportCrash(e);
            throw new Exception(e.getMessage());
        }

        // Only these five types get a value. Any other type whose class exists returns with just
        // the common properties set.
        switch (fieldType) {
            case "select":
                ((SelectField)field).setValue(Utils.toString(item.get("value")));

                // When value_int is sent, it is the numeric code and value is the display text.
                // Without it, value itself is parsed as the code.
                if (item.containsKey("value_int")) {
                    ((SelectField) field).setCode(Utils.toInt(item.get("value_int")));
                } else {
                    ((SelectField) field).setCode(Utils.toInt(item.get("value")));
                }

                // Задаем допустимые значения для выборы
                if (item.containsKey("options") && item.get("options") instanceof LinkedTreeMap && ((Map)item.get("options")).get("option") instanceof LinkedTreeMap) {
                    // Options are taken only when options is a Gson LinkedTreeMap whose option
                    // entry is also one. Any other shape leaves an empty map, so getOptions is
                    // non-null after loading.
                    @SuppressWarnings("unchecked")
                    Map<String, String> options = (Map<String, String>)((Map)item.get("options")).get("option");
                    ((SelectField) field).setOptions(options);
                } else {
                    ((SelectField) field).setOptions(new LinkedTreeMap<String, String>());
                }

                break;

            case "multiselect":

                // Gson parses numbers in untyped maps as Double, hence the Double list;
                // setValuesCode turns each one into an integer string. Without value_array the
                // codes start as an empty array.
                if (item.containsKey("value_array") && item.get("value_array") instanceof ArrayList) {
                    @SuppressWarnings("unchecked")
                    Double[] values_code = ((ArrayList<Double>) item.get("value_array")).toArray(new Double[0]);
                    ((MultiselectField) field).setValuesCode(values_code);
                } else {
                    ((MultiselectField) field).setValuesCode(new String[0]);
                }

                // A list under value replaces the codes just taken from value_array.
                if (item.containsKey("value") && item.get("value") instanceof ArrayList) {
                    @SuppressWarnings("unchecked")
                    Double[] valuesCode = ((ArrayList<Double>) item.get("value")).toArray(new Double[0]);
                    ((MultiselectField) field).setValuesCode(valuesCode);
                } else {
                    // Otherwise value is taken as an id-to-name map. When value is absent, the
                    // cast yields null and getStringValue falls back to the codes. A value of any
                    // other type throws ClassCastException to the caller.
                    @SuppressWarnings("unchecked")
                    Map<Integer, String> value = (Map<Integer, String>)item.get("value");
                    ((MultiselectField) field).setValue(value);
                }

                // value_dec becomes the code when present; otherwise the code is 0.
                if (item.containsKey("value_dec")) {
                    ((MultiselectField) field).setCode(Utils.toInt(item.get("value_dec")));
                } else {
                    ((MultiselectField) field).setCode(0);
                }

                // Задаем допустимые значения для выборы
                //noinspection unchecked
                if (item.containsKey("options") && item.get("options") instanceof LinkedTreeMap && ((Map)item.get("options")).get("option") instanceof LinkedTreeMap) {
                    // Same shape check as for select; anything else gives an empty options map.
                    @SuppressWarnings("unchecked")
                    Map<String, String> options = (Map<String, String>)((Map)item.get("options")).get("option");
                    ((MultiselectField) field).setOptions(options);
                } else {
                    ((MultiselectField) field).setOptions(new LinkedTreeMap<String, String>());
                }

                break;

            // Only an integer 1 means checked; any other value, for example 0, gives false.
            case "checkbox":
                ((CheckboxField)field).setValue(Utils.toInt(item.get("value")) == 1);
                break;

            case "text":
                ((TextField)field).setValue(Utils.toString(item.get("value")));
                break;

            case "textarea":
                ((TextareaField)field).setValue(Utils.toString(item.get("value")));
                break;
        }

        // The type is set after the switch, so a returned field's getType matches field_type.
        field.setType(fieldType);

        // Common properties are set only when their keys are present; missing ones stay null.
        if (item.containsKey("name")) {
            field.setName(Utils.toString(item.get("name")));
        }

        if (item.containsKey("gid")) {
            field.setGid(Utils.toString(item.get("gid")));
        }

        if (item.containsKey("field_name")) {
            field.setField(Utils.toString(item.get("field_name")));
        }

        return field;
    }
}
