// Stand-in for the dating site's REST backend, which can't be had here: a small working
// replacement on this machine. It answers the paths the app posts to (form fields, or multipart
// with files) with JSON computed from its state, started from the seed data in seed/. A path it
// does not know gets HTTP 404, an unknown token 401, a guest on a user's path 403.
// Beside it runs the video chat's signalling relay (SignalServer).
package com.tordefen.stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class BackendServer {

    /** One path's answer: the reply object, sent as JSON. */
    public interface Route {
        Object handle(Request request) throws Exception;
    }

    /** One named part of the polling path start/backend, chosen by its method. */
    public interface BackendMethod {
        Object handle(Request request, Map<String, Object> input) throws Exception;
    }

    /** A count of new things for the user, polled as an indicator such as new_messages. */
    public interface Indicator {
        int count(Map<String, Object> user);
    }

    /** Ends a request with an HTTP status. */
    public static class HttpError extends RuntimeException {
        final int status;

        public HttpError(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    public Data data;
    private final HttpServer http;
    private SignalServer signal;
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final Map<String, Route> prefixRoutes = new LinkedHashMap<>();
    final Map<String, BackendMethod> backendMethods = new LinkedHashMap<>();
    final Map<String, Indicator> indicators = new LinkedHashMap<>();

    public BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", this::serve);
        reset();
    }

    /** Starts again from the seed data, forgetting every change. */
    public synchronized void reset() {
        data = new Data();
        data.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        routes.clear();
        prefixRoutes.clear();
        backendMethods.clear();
        indicators.clear();
        CoreRoutes.register(this);
        ProfileRoutes.register(this);
        MediaRoutes.register(this);
        LikeMeRoutes.register(this);
        PaymentsRoutes.register(this);
        AccountRoutes.register(this);
        CountriesRoutes.register(this);
        ImRoutes.register(this);
        NearestUsersRoutes.register(this);
        MyGuestsRoutes.register(this);
        BlacklistRoutes.register(this);
        TicketsRoutes.register(this);
        KissesRoutes.register(this);
        FileUploadsRoutes.register(this);
        VideochatRoutes.register(this);
        UsersConnectionsRoutes.register(this);
        ServicesRoutes.register(this);
    }

    /**
     * Starts a server on the port (0: any free one), with the video chat's signalling relay on the
     * next port (or any free one) and its peer ids at peerjs/id on this one.
     */
    public static BackendServer start(int port) throws IOException {
        SignalServer signal = SignalServer.open(port == 0 ? 0 : port + 1);
        BackendServer server;
        try {
            server = new BackendServer(port);
        } catch (IOException e) {
            signal.close();
            throw e;
        }
        server.signal = signal;
        server.http.createContext("/peerjs/id", signal::serveId);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        signal.close();
    }

    /** The address the app's api_url points at, ending in /. */
    public String url() {
        return data.baseUrl;
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** The route of that path, or null; a module may wrap a route registered before it. */
    public Route routeOf(String path) {
        return routes.get(path);
    }

    /** A route for every path under prefix/; the rest of the path is in Request.rest. */
    public void routePrefix(String prefix, Route route) {
        prefixRoutes.put(prefix, route);
    }

    public void backendMethod(String method, BackendMethod part) {
        backendMethods.put(method, part);
    }

    public void indicator(String name, Indicator indicator) {
        indicators.put(name, indicator);
    }

    /** A reply with data. */
    public static Map<String, Object> reply(Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("data", data);
        return reply;
    }

    /** A reply with data and a success message. */
    public static Map<String, Object> success(Object data, String message) {
        Map<String, Object> reply = reply(data);
        reply.put("success", Arrays.asList(message));
        return reply;
    }

    /** A reply with error messages. */
    public static Map<String, Object> errors(String... messages) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("errors", Arrays.asList(messages));
        return reply;
    }

    /** A map of the given keys and values. */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            if (path.startsWith("files/")) {
                synchronized (this) {
                    body = data.file(path.substring("files/".length()));
                }
                if (body == null) {
                    throw new HttpError(404);
                }
                type = "application/octet-stream";
            } else {
                body = new Gson().toJson(answer(exchange, path)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (HttpError e) {
            status = e.status;
            body = "{}".getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = "{}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized Object answer(HttpExchange exchange, String path) throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, Request.Upload> files = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            parseForm(query, params);
        }
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (contentType.startsWith("multipart/form-data")) {
            parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), params, files);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }

        Route route = routes.get(path);
        List<String> rest = new ArrayList<>();
        if (route == null) {
            for (Map.Entry<String, Route> prefix : prefixRoutes.entrySet()) {
                if (path.startsWith(prefix.getKey() + "/")) {
                    route = prefix.getValue();
                    rest = new ArrayList<>(Arrays.asList(path.substring(prefix.getKey().length() + 1).split("/")));
                }
            }
        }
        if (route == null) {
            throw new HttpError(404);
        }
        Request request = new Request(data, path, params, files);
        request.rest = rest;
        if (!path.equals("get_token")) {
            request.session = data.sessions.get(request.param("token"));
            if (request.session == null) {
                throw new HttpError(401);
            }
        }
        return route.handle(request);
    }

    private static void parseForm(String form, Map<String, String> params) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (key.endsWith("[]")) {
                int index = 0;
                while (params.containsKey(key.substring(0, key.length() - 2) + "[" + index + "]")) {
                    index++;
                }
                key = key.substring(0, key.length() - 2) + "[" + index + "]";
            }
            params.put(key, value);
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, Request.Upload> files) {
        byte[] delimiter = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            if (fileName != null) {
                String contentType = "application/octet-stream";
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) {
                        contentType = line.substring(13).trim();
                    }
                }
                files.put(name, new Request.Upload(fileName, contentType, content));
            } else if (name != null) {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String headerValue(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + name + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int from = at + name.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the server on the port given (default 8089) until the process ends. */
    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Backend replacement at " + server.url() + ", signalling relay at ws://127.0.0.1:" + server.signal.getPort() + "/");
    }
}
