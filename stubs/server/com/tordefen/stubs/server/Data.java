// Part of the stand-in for the dating site's backend (see BackendServer): its state in memory,
// started from the seed data files: users, sessions, languages, translations, properties and the
// files it serves.
package com.tordefen.stubs.server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unchecked")
public class Data {
    public final List<Map<String, Object>> users;
    public final List<Map<String, Object>> languages;
    public final Map<String, Map<String, Object>> translations;
    public final Map<String, Object> properties;
    public final Map<String, Object> modules;
    /** The site's administration settings (seed/site.json), such as user_confirm for sign-ups. */
    public final Map<String, Object> site = seed("site.json");
    /** E-mails the site has sent, each with to, subject and text. */
    public final List<Map<String, Object>> mails = new ArrayList<>();
    public final Map<String, Session> sessions = new HashMap<>();
    /** Files sent to the server, served beside the seed files. */
    public final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();
    /** Card tokens the card service issued and nobody has charged yet (tests add them). */
    public final Set<String> cardTokens = ConcurrentHashMap.newKeySet();
    String baseUrl = "";

    Data() {
        Map<String, Object> seed = seed("seed.json");
        users = (List<Map<String, Object>>) seed.get("users");
        languages = (List<Map<String, Object>>) seed.get("languages");
        translations = (Map<String, Map<String, Object>>) seed.get("translations");
        properties = (Map<String, Object>) seed.get("properties");
        modules = (Map<String, Object>) seed.get("modules");
        for (Map<String, Object> user : users) {
            user.put("id", (int) number(user.get("id")));
        }
    }

    /** A seed data file, read from seed/ on the class path. */
    public static Map<String, Object> seed(String name) {
        try (InputStream in = Data.class.getResourceAsStream("/seed/" + name)) {
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A file the server serves: an upload, else a seed file; null when there is none. */
    public byte[] file(String name) throws IOException {
        if (uploads.containsKey(name)) {
            return uploads.get(name);
        }
        try (InputStream in = Data.class.getResourceAsStream("/seed/files/" + name)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Keeps a file sent to the server under a new name, which it returns. */
    public String store(Request.Upload file) {
        String name = "upload" + nextId("upload", 1) + file.fileName.replaceAll("^[^.]*", "");
        uploads.put(name, file.bytes);
        return name;
    }

    public String fileUrl(String name) {
        return baseUrl + "files/" + name;
    }

    /** The next id of a kind of record, counting from the given start. */
    public int nextId(String kind, int start) {
        int id = counters.containsKey(kind) ? counters.get(kind) + 1 : start;
        counters.put(kind, id);
        return id;
    }

    /** One page (from 1; a lower one counts as 1) of the list, perPage long or shorter. */
    public static <T> List<T> page(List<T> list, int page, int perPage) {
        int from = Math.min(list.size(), (Math.max(1, page) - 1) * perPage);
        return list.subList(from, Math.min(list.size(), from + perPage));
    }

    public Session newSession(int userId) {
        String languageId = "1";
        for (Map<String, Object> language : languages) {
            if ("1".equals(language.get("is_default"))) {
                languageId = (String) language.get("id");
            }
        }
        Session session = new Session(UUID.randomUUID().toString(), userId, languageId);
        sessions.put(session.token, session);
        return session;
    }

    public Map<String, Object> user(int id) {
        for (Map<String, Object> user : users) {
            if (number(user.get("id")) == id) {
                return user;
            }
        }
        return null;
    }

    public Map<String, Object> userByEmail(String email) {
        for (Map<String, Object> user : users) {
            if (email.equalsIgnoreCase(String.valueOf(user.get("email")))) {
                return user;
            }
        }
        return null;
    }

    public static double number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The time now as the site writes it, yyyy-MM-dd HH:mm:ss. */
    public static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    public static int age(Map<String, Object> user) {
        return Period.between(LocalDate.parse((String) user.get("birth_date")), LocalDate.now()).getYears();
    }

    public String userTypeName(Object userType) {
        Map<String, Object> options = (Map<String, Object>) ((Map<String, Object>) properties.get("userTypes")).get("option");
        Object name = options.get(String.valueOf(userType));
        return name == null ? String.valueOf(userType) : String.valueOf(name);
    }

    /** The user as the site shows it to others: ids as strings, the logo's sizes as addresses. */
    public Map<String, Object> publicUser(Map<String, Object> user) {
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("id", String.valueOf(user.get("id")));
        view.put("nickname", user.get("nickname"));
        view.put("output_name", user.get("nickname"));
        view.put("age", String.valueOf(age(user)));
        view.put("user_type", user.get("user_type"));
        view.put("user_type_str", userTypeName(user.get("user_type")));
        view.put("looking_user_type", user.get("looking_user_type"));
        view.put("looking_user_type_str", userTypeName(user.get("looking_user_type")));
        view.put("id_country", user.get("id_country"));
        view.put("id_region", String.valueOf((int) number(user.get("id_region"))));
        view.put("id_city", String.valueOf((int) number(user.get("id_city"))));
        view.put("location", user.get("location"));
        boolean online = Boolean.TRUE.equals(user.get("online"));
        view.put("online-status-code", online ? "online" : "offline");
        view.put("online-status-name", online ? "Online" : "Offline");
        view.put("is_highlight_in_search", Boolean.TRUE.equals(user.get("highlight")) ? "1" : "0");
        view.put("activity", String.valueOf(user.get("activity")));
        String logo = (String) user.get("logo");
        view.put("user_logo", logo == null ? "" : logo);
        view.put("user_logo_moderation", "");
        // The site shows its default logo for a user without a photo.
        String shown = logo == null || logo.isEmpty() ? "logo_default.png" : logo;
        Map<String, Object> thumbs = new LinkedHashMap<>();
        for (String size : new String[]{"small", "middle", "big", "great", "grand"}) {
            thumbs.put(size, fileUrl(shown));
        }
        Map<String, Object> userLogo = new LinkedHashMap<>();
        userLogo.put("thumbs", thumbs);
        userLogo.put("file_url", fileUrl(shown));
        view.put("media", BackendServer.map("user_logo", userLogo));
        return view;
    }

    /** The user as they see themselves: with e-mail and account balance. */
    public Map<String, Object> ownUser(Map<String, Object> user) {
        Map<String, Object> view = publicUser(user);
        view.put("email", user.get("email"));
        view.put("fname", user.get("fname"));
        view.put("sname", user.get("sname"));
        view.put("birth_date", user.get("birth_date"));
        view.put("account", number(user.get("account")));
        return view;
    }

    public List<Map<String, Object>> publicUsers(List<Map<String, Object>> list) {
        List<Map<String, Object>> views = new ArrayList<>();
        for (Map<String, Object> user : list) {
            views.add(publicUser(user));
        }
        return views;
    }
}
