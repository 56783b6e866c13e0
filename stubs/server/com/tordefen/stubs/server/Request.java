// Part of the stand-in for the dating site's backend (see BackendServer): one request, its form
// fields as the app's HTTP library sends them (nested names such as data[user][module]), its
// uploaded files and the session of its token.
package com.tordefen.stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Request {
    public final String path;
    /** The path segments after the route's prefix. */
    public List<String> rest = new ArrayList<>();
    public final Map<String, String> params;
    public final Map<String, Upload> files;
    public Session session;
    final Data data;

    public static class Upload {
        public final String fileName;
        public final String contentType;
        public final byte[] bytes;

        Upload(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    Request(Data data, String path, Map<String, String> params, Map<String, Upload> files) {
        this.data = data;
        this.path = path;
        this.params = params;
        this.files = files;
    }

    public String param(String name) {
        return param(name, "");
    }

    public String param(String name, String fallback) {
        String value = params.get(name);
        return value == null ? fallback : value;
    }

    public int intParam(String name, int fallback) {
        try {
            return (int) Double.parseDouble(param(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The values of name[0], name[1], ... (or name[]) in order. */
    public List<String> list(String name) {
        Object value = nested(name);
        List<String> result = new ArrayList<>();
        if (value instanceof Map) {
            for (Object item : ((Map<?, ?>) value).values()) {
                result.add(String.valueOf(item));
            }
        } else if (value != null) {
            result.add(String.valueOf(value));
        }
        return result;
    }

    /** The field of that name as a tree: a nested name becomes maps keyed by its brackets. */
    @SuppressWarnings("unchecked")
    public Object nested(String name) {
        Map<String, Object> root = new LinkedHashMap<>();
        for (Map.Entry<String, String> field : params.entrySet()) {
            String key = field.getKey();
            if (!key.equals(name) && !key.startsWith(name + "[")) {
                continue;
            }
            List<String> parts = new ArrayList<>();
            parts.add(name);
            String tail = key.substring(name.length());
            while (tail.startsWith("[")) {
                int end = tail.indexOf(']');
                parts.add(tail.substring(1, end));
                tail = tail.substring(end + 1);
            }
            Map<String, Object> node = root;
            for (int i = 0; i < parts.size() - 1; i++) {
                Object child = node.get(parts.get(i));
                if (!(child instanceof Map)) {
                    child = new LinkedHashMap<String, Object>();
                    node.put(parts.get(i), child);
                }
                node = (Map<String, Object>) child;
            }
            String last = parts.get(parts.size() - 1);
            node.put(last.isEmpty() ? String.valueOf(node.size()) : last, field.getValue());
        }
        return root.get(name);
    }

    /** The logged-in user; a guest gets HTTP 403, as the site answers. */
    public Map<String, Object> user() {
        if (session == null || session.userId == 0) {
            throw new BackendServer.HttpError(403);
        }
        return data.user(session.userId);
    }

    public int userId() {
        return session == null ? 0 : session.userId;
    }
}
