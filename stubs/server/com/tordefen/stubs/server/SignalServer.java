// Stand-in for the video chat's signalling server (a PeerJS-style server, which can't be had here):
// a small replacement on this machine. It hands out peer ids (GET <key>/id, served on the backend
// replacement's port) and relays the JSON messages of the sockets opened at peerjs?id=<peer id> on
// its own port: a message with dst goes to that peer with src added (held until the peer's socket
// opens); the hang-up, {"type":"bye"} without dst, goes to the peer the sender last exchanged
// messages with, the other side of its chat.
package com.tordefen.stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

class SignalServer extends WebSocketServer {

    private final CompletableFuture<Void> started = new CompletableFuture<>();
    private final Map<String, WebSocket> peers = new HashMap<>();
    /** Messages for peers whose socket is not open yet. */
    private final Map<String, List<String>> waiting = new HashMap<>();
    /** Each peer's other side: the peer it last sent a message to or got one from. */
    private final Map<String, String> partners = new HashMap<>();

    private SignalServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /** Starts a relay on the port (0: any free one) and waits until it listens. */
    static SignalServer open(int port) throws IOException {
        SignalServer server = new SignalServer(port);
        server.start();
        try {
            server.started.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
        } catch (Exception e) {
            throw new IOException(e);
        }
        return server;
    }

    void close() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** GET <key>/id: a new peer id, as plain text. */
    void serveId(HttpExchange exchange) throws IOException {
        byte[] id = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, id.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(id);
        }
    }

    @Override
    public void onStart() {
        started.complete(null);
    }

    @Override
    public synchronized void onOpen(WebSocket socket, ClientHandshake handshake) {
        String id = null;
        String query = URI.create(handshake.getResourceDescriptor()).getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("id=")) {
                id = pair.substring(3);
            }
        }
        if (id == null || id.isEmpty()) {
            socket.close(1008, "No peer id");
            return;
        }
        socket.setAttachment(id);
        peers.put(id, socket);
        for (String message : waiting.getOrDefault(id, new ArrayList<>())) {
            socket.send(message);
        }
        waiting.remove(id);
    }

    @Override
    public synchronized void onMessage(WebSocket socket, String text) {
        String src = socket.getAttachment();
        JsonObject message = JsonParser.parseString(text).getAsJsonObject();
        String dst = message.has("dst") ? message.get("dst").getAsString() : null;
        if (dst == null && message.has("type") && message.get("type").getAsString().equalsIgnoreCase("bye")) {
            dst = partners.get(src);
        }
        if (dst == null) {
            return;
        }
        partners.put(src, dst);
        partners.put(dst, src);
        message.addProperty("src", src);
        WebSocket peer = peers.get(dst);
        if (peer != null && peer.isOpen()) {
            peer.send(message.toString());
        } else {
            waiting.computeIfAbsent(dst, key -> new ArrayList<>()).add(message.toString());
        }
    }

    @Override
    public synchronized void onClose(WebSocket socket, int code, String reason, boolean remote) {
        if (socket.getAttachment() != null) {
            peers.remove((String) socket.getAttachment(), socket);
        }
    }

    @Override
    public void onError(WebSocket socket, Exception error) {
        if (socket == null) {
            started.completeExceptionally(error);
        }
    }
}
