// Part of the stand-in for the dating site's backend (see BackendServer): profiles. Viewing a
// user (recorded as a guest visit), the sections of the site's field editor with each user's
// values (seed/profile.json), saving a section or the avatar, and activating an inactive profile.
package com.tordefen.stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.tordefen.stubs.server.BackendServer.errors;
import static com.tordefen.stubs.server.BackendServer.map;
import static com.tordefen.stubs.server.BackendServer.reply;
import static com.tordefen.stubs.server.CoreRoutes.text;

/**
 * Each user gets the values from seed/profile.json copied in once at registration, without
 * overwriting keys the user already has, so every route afterwards reads and writes field values
 * directly on the user maps held by Data. Sections are looked up by gid, and a private section
 * appears on users/view only to its owner. Viewing another user removes the viewer's earlier guest
 * entry and appends a new dated one, so each viewer appears once and the latest view comes last.
 * users/save checks required fields of the other types before changing anything, then applies all
 * changes at once. Activation takes the seed price from the account, and only when the user is
 * inactive and the account covers the price.
 */
@SuppressWarnings("unchecked")
class ProfileRoutes {

    static void register(BackendServer server) {
        Data data = server.data;
        Map<String, Object> seed = Data.seed("profile.json");
        List<Map<String, Object>> sections = (List<Map<String, Object>>) seed.get("sections");
        Map<String, Object> values = (Map<String, Object>) seed.get("values");
        for (Map<String, Object> user : data.users) {
            Object own = values.get(String.valueOf(user.get("id")));
            if (own != null) {
                ((Map<String, Object>) own).forEach(user::putIfAbsent);
            }
        }
        double price = Data.number(((Map<String, Object>) seed.get("activate_in_search")).get("price"));

        server.route("users/view", request -> {
            Map<String, Object> viewer = request.user();
            Map<String, Object> user = data.user(request.intParam("id", 0));
            if (user == null) {
                return errors(text(data, request, "error_user_not_found", "The user was not found"));
            }
            boolean own = user == viewer;
            if (!own) {
                List<Map<String, Object>> guests = (List<Map<String, Object>>) user.computeIfAbsent("guests", key -> new ArrayList<>());
                guests.removeIf(guest -> Data.number(guest.get("user_id")) == request.userId());
                guests.add(map("user_id", request.userId(), "date", Data.now()));
            }
            Map<String, Object> shown = new LinkedHashMap<>();
            for (Map<String, Object> section : sections) {
                if (own || !Boolean.TRUE.equals(section.get("private"))) {
                    shown.put((String) section.get("gid"), map("id", section.get("id"), "gid", section.get("gid"),
                            "name", section.get("name"), "editor_type_gid", section.get("editor_type_gid"),
                            "sorter", section.get("sorter"), "fields", fields(section, user)));
                }
            }
            return reply(map("user", own ? data.ownUser(user) : data.publicUser(user), "sections", shown));
        });

        server.route("users/profile", request -> {
            Map<String, Object> section = section(sections, request.param("section"));
            if (section == null) {
                return errors(text(data, request, "error_section", "Unknown section"));
            }
            return reply(map("fields_data", fields(section, request.user())));
        });

        server.route("users/save", request -> {
            Map<String, Object> user = request.user();
            Map<String, Object> section = section(sections, request.param("section"));
            if (section == null) {
                return errors(text(data, request, "error_section", "Unknown section"));
            }
            // A form sends every field of its section; a multiselect with nothing chosen sends nothing.
            Map<String, Object> changes = new LinkedHashMap<>();
            List<String> problems = new ArrayList<>();
            for (Map<String, Object> field : (List<Map<String, Object>>) section.get("fields")) {
                String name = (String) field.get("field_name");
                String value = request.param(name);
                switch ((String) field.get("field_type")) {
                    case "multiselect":
                        List<Integer> codes = new ArrayList<>();
                        for (String code : request.list(name)) {
                            codes.add((int) Data.number(code));
                        }
                        changes.put(name, codes);
                        break;
                    case "select":
                        if (request.params.containsKey(name)) {
                            changes.put(name, (int) Data.number(value));
                        }
                        break;
                    case "checkbox":
                        if (request.params.containsKey(name)) {
                            changes.put(name, value.equals("true") || value.equals("1"));
                        }
                        break;
                    default:
                        if (Boolean.TRUE.equals(field.get("required")) && request.params.containsKey(name) && value.trim().isEmpty()) {
                            problems.add(field.get("name") + ": " + text(data, request, "error_required", "the field is required"));
                        } else if (request.params.containsKey(name)) {
                            changes.put(name, value);
                        }
                }
            }
            if (!problems.isEmpty()) {
                return errors(problems.toArray(new String[0]));
            }
            user.putAll(changes);
            if (request.params.containsKey("id_country")) {
                AccountRoutes.place(user, request, "id_country", "id_region", "id_city");
            }
            if (request.param("user_icon_delete").equals("1")) {
                user.put("logo", "");
            } else if (request.files.containsKey("user_icon")) {
                user.put("logo", data.store(request.files.get("user_icon")));
            }
            return reply(map("user", data.ownUser(user)));
        });

        server.route("users/available_user_activate_in_search", request -> reply(activation(request.user(), price)));

        server.route("users/activate_user_activate_in_search", request -> {
            Map<String, Object> user = request.user();
            boolean active = "1".equals(String.valueOf(user.get("activity")));
            double account = Data.number(user.get("account"));
            if (!active && account >= price) {
                user.put("account", account - price);
                user.put("activity", "1");
            }
            return reply(activation(user, price));
        });
    }

    /**
     * Whether the site sells activation to this user (content_buy_block) and whether the user can
     * have it now (available): active already, or the account covers the price.
     */
    private static Map<String, Object> activation(Map<String, Object> user, double price) {
        boolean active = "1".equals(String.valueOf(user.get("activity")));
        return map("content_buy_block", price > 0 && !active,
                "available", active || Data.number(user.get("account")) >= price);
    }

    private static Map<String, Object> section(List<Map<String, Object>> sections, String gid) {
        for (Map<String, Object> section : sections) {
            if (section.get("gid").equals(gid)) {
                return section;
            }
        }
        return null;
    }

    /** The section's fields with the user's values, as the site's field editor sends them. */
    private static Map<String, Object> fields(Map<String, Object> section, Map<String, Object> user) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Map<String, Object> definition : (List<Map<String, Object>>) section.get("fields")) {
            Map<String, Object> field = map("gid", definition.get("gid"), "field_name", definition.get("field_name"),
                    "name", definition.get("name"), "field_type", definition.get("field_type"));
            Object value = user.get(definition.get("field_name"));
            Map<String, Object> options = (Map<String, Object>) definition.get("options");
            switch ((String) definition.get("field_type")) {
                case "select":
                    int code = (int) Data.number(value);
                    field.put("value", options.containsKey(String.valueOf(code)) ? options.get(String.valueOf(code)) : "");
                    field.put("value_int", code);
                    field.put("options", map("option", options));
                    break;
                case "multiselect":
                    List<Integer> codes = new ArrayList<>();
                    Map<String, Object> labels = new LinkedHashMap<>();
                    for (Object item : value == null ? new ArrayList<>() : (List<Object>) value) {
                        codes.add((int) Data.number(item));
                        labels.put(String.valueOf((int) Data.number(item)), options.get(String.valueOf((int) Data.number(item))));
                    }
                    field.put("value_array", codes);
                    field.put("value", labels);
                    field.put("options", map("option", options));
                    break;
                case "checkbox":
                    field.put("value", Boolean.TRUE.equals(value) ? 1 : 0);
                    break;
                default:
                    field.put("value", value == null ? "" : String.valueOf(value));
            }
            fields.put((String) definition.get("gid"), field);
        }
        return fields;
    }
}
