// Part of the stand-in for the dating site's backend (see BackendServer): tokens, the mobile
// start-up data and language change, the polling path start/backend and the user search.
package com.tordefen.stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.tordefen.stubs.server.BackendServer.errors;
import static com.tordefen.stubs.server.BackendServer.map;
import static com.tordefen.stubs.server.BackendServer.reply;

@SuppressWarnings("unchecked")
class CoreRoutes {

    static void register(BackendServer server) {
        Data data = server.data;

        server.route("get_token", request -> {
            String email = request.param("email");
            String password = request.param("password");
            int userId = 0;
            if (!email.isEmpty() || !password.isEmpty()) {
                Map<String, Object> user = data.userByEmail(email);
                if (user == null || !password.equals(user.get("password"))) {
                    return errors(text(data, null, "error_login", "Wrong e-mail or password"));
                }
                userId = (int) Data.number(user.get("id"));
            }
            return reply(map("token", data.newSession(userId).token));
        });

        server.route("mobile/init", request -> {
            Map<String, Object> languages = new LinkedHashMap<>();
            Map<String, Object> current = null;
            for (Map<String, Object> language : data.languages) {
                Map<String, Object> entry = new LinkedHashMap<>(language);
                boolean chosen = language.get("id").equals(request.session.languageId);
                entry.put("is_default", chosen ? "1" : "0");
                languages.put((String) language.get("id"), entry);
                if (chosen) {
                    current = entry;
                }
            }
            Map<String, Object> user = data.user(request.userId());
            return reply(map(
                    "l", data.translations.get(request.session.languageId),
                    "language", current,
                    "languages", languages,
                    "userData", user == null ? false : data.ownUser(user),
                    "properties", data.properties,
                    "modules", data.modules));
        });

        server.route("mobile/changeLanguage", request -> {
            String languageId = request.param("lang_id");
            if (!data.translations.containsKey(languageId)) {
                return errors(text(data, request, "error_language", "Unknown language"));
            }
            request.session.languageId = languageId;
            return reply(map("lang_id", languageId));
        });

        server.backendMethod("get_indicators", (request, input) -> {
            Map<String, Object> counts = new LinkedHashMap<>();
            for (String name : listOf(input.get("indicators"))) {
                String key = "";
                for (String word : name.split("_")) {
                    key += key.isEmpty() ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1);
                }
                BackendServer.Indicator indicator = server.indicators.get(name);
                counts.put(key, indicator == null ? 0 : indicator.count(request.user()));
            }
            return counts;
        });

        server.backendMethod("get_account", (request, input) ->
                map("getAccount", map("account", Data.number(request.user().get("account")))));

        server.route("start/backend", request -> {
            Map<String, Object> answers = new LinkedHashMap<>();
            Object input = request.nested("data");
            if (input instanceof Map) {
                for (Map.Entry<String, Object> part : ((Map<String, Object>) input).entrySet()) {
                    Map<String, Object> partInput = (Map<String, Object>) part.getValue();
                    BackendServer.BackendMethod method = server.backendMethods.get(String.valueOf(partInput.get("method")));
                    // A guest (a poll still on its way after a logout) gets no answer about a user.
                    if (method != null && request.userId() != 0) {
                        answers.put(part.getKey(), method.handle(request, partInput));
                    }
                }
            }
            return reply(answers);
        });

        server.route("users/search", request -> {
            int page = request.intParam("page", 1);
            int perPage = Math.max(1, request.intParam("items_on_page", 12));
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> user : data.users) {
                if (Data.number(user.get("id")) == request.userId() || !"1".equals(String.valueOf(user.get("activity")))
                        || !matches(request, user)) {
                    continue;
                }
                found.add(user);
            }
            List<Map<String, Object>> users = data.publicUsers(Data.page(found, page, perPage));
            return reply(map("users", users, "page_data", map("total_rows", found.size())));
        });
    }

    /** Whether the user passes the search filters of the request. */
    private static boolean matches(Request request, Map<String, Object> user) {
        String userType = request.param("user_type");
        if (!userType.isEmpty() && !userType.equals(user.get("user_type"))) {
            return false;
        }
        int age = Data.age(user);
        if (age < request.intParam("age_min", 0) || age > request.intParam("age_max", Integer.MAX_VALUE)) {
            return false;
        }
        String[][] places = {{"id_country", "id_country"}, {"id_region", "id_region"}, {"id_city", "id_city"}};
        for (String[] place : places) {
            String wanted = request.param(place[0]);
            if (!wanted.isEmpty() && !wanted.equals("0") && !wanted.equals(String.valueOf(user.get(place[1])).replaceAll("\\.0$", ""))) {
                return false;
            }
        }
        return !request.param("online_status").equals("1") || Boolean.TRUE.equals(user.get("online"));
    }

    /** The values of a field sent as name[0], name[1], ... */
    static List<String> listOf(Object field) {
        List<String> values = new ArrayList<>();
        if (field instanceof Map) {
            for (Object value : ((Map<String, Object>) field).values()) {
                values.add(String.valueOf(value));
            }
        }
        return values;
    }

    /** A translation of the session's language (or the default one), else the fallback text. */
    static String text(Data data, Request request, String key, String fallback) {
        Map<String, Object> texts = data.translations.get(request == null ? "1" : request.session.languageId);
        Object text = texts == null ? null : texts.get(key);
        return text == null ? fallback : String.valueOf(text);
    }
}
