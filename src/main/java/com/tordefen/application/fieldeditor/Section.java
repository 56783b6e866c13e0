/*
 * Models one editor section received from the server: id, gid, name, editor type, sort order and
 * its fields. load copies only the keys present in the map over the defaults (0, empty strings and
 * an empty fields array). It builds the fields through FieldFabric and skips any entry that fails.
 */
package com.tordefen.application.fieldeditor;

import com.google.gson.internal.LinkedTreeMap;
import com.tordefen.application.Base;
import com.tordefen.application.util.Utils;

import java.util.ArrayList;
import java.util.Map;

public class Section {
    private int id = 0;
    private String gid = "";
    private String name = "";
    private String editorType = "";
    private int sorter = 0;
    /**
     * Starts as an empty array rather than null, so getFields can be iterated even when the server
     * sends no fields key.
     */
    private BaseField[] fields = {};

    public int getId() {
        return id;
    }
    public Section setId(int id) {
        this.id = id;
        return this;
    }

    public String getGid() {
        return gid;
    }
    public Section setGid(String gid) {
        this.gid = gid;
        return this;
    }

    public String getName() {
        return name;
    }
    public Section setName(String name) {
        this.name = name;
        return this;
    }

    public String getEditorType() {
        return editorType;
    }
    public Section setEditorType(String editorType) {
        this.editorType = editorType;
        return this;
    }

    public int getSorter() {
        return sorter;
    }
    public Section setSorter(int sorter) {
        this.sorter = sorter;
        return this;
    }

    public BaseField[] getFields() {
        return fields;
    }
    public Section setFields(BaseField[] fields) {
        this.fields = fields;
        return this;
    }


    /**
     * Загружает данные секции, полученные с сервера
     * @param data
     * @throws Exception
     */
    public Section load(Map<String, Object> data) throws Exception {
        // Each property is overwritten only when its key exists, so calling load again keeps
        // earlier values for keys that are missing.
        if (data.containsKey("id")) {
            setId(Utils.toInt(data.get("id")));
        }

        if (data.containsKey("gid")) {
            setGid(Utils.toString(data.get("gid")));
        }

        if (data.containsKey("name")) {
            setName(Utils.toString(data.get("name")));
        }

        if (data.containsKey("gid")) {
            setGid(Utils.toString(data.get("gid")));
        }

        if (data.containsKey("editor_type_gid")) {
            setEditorType(Utils.toString(data.get("editor_type_gid")));
        }

        if (data.containsKey("sorter")) {
            setSorter(Utils.toInt(data.get("sorter")));
        }

        // Without a fields key the current array is kept; with one, the array is rebuilt from
        // scratch.
        if (data.containsKey("fields")) {
            Map<String, Object> d;
            // A fields value that is not a Map throws ClassCastException at the cast. It is
            // reported and treated like null, which gives an empty fields array.
            try {
                //noinspection unchecked
                d = (Map<String, Object>)data.get("fields");
            } catch (Exception e) {
                Base.reportCrash(e);
                d = null;
            }

            if (d == null) {
                d = new LinkedTreeMap<>();
            }

            ArrayList<BaseField> fields = new ArrayList<>();
            // Map keys are ignored. Fields keep the map's iteration order, which for a Gson
            // LinkedTreeMap is the order the entries were sent.
            for (Map.Entry<String, Object>fieldEntry : d.entrySet()) {
                try {
                    // An entry that is not a map, or that FieldFabric rejects, is reported and
                    // skipped, so one bad field does not abort the section.
                    fields.add(FieldFabric.loadField(((Map<String, Object>)fieldEntry.getValue())));
                } catch (Exception e) {
                    Base.reportCrash(e);
                }
            }

            setFields(fields.toArray(new BaseField[0]));
        }

        // Returns this so load can be chained after construction.
        return this;
    }
}
