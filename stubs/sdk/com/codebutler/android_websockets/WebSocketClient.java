// Stand-in for codebutler's android-websockets client (not served): the same calls, handed on to
// Java-WebSocket's client. The listener is called on the socket's own thread; a message sent while
// the socket is not open reaches the listener as an error, as the library reports a failed write.
package com.codebutler.android_websockets;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.handshake.ServerHandshake;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;

public class WebSocketClient {

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private final Listener listener;
    private final org.java_websocket.client.WebSocketClient socket;

    public WebSocketClient(URI uri, final Listener listener, List<BasicNameValuePair> extraHeaders) {
        this.listener = listener;
        socket = new org.java_websocket.client.WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                listener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                listener.onDisconnect(code, reason);
            }

            @Override
            public void onError(Exception error) {
                listener.onError(error);
            }
        };
        if (extraHeaders != null) {
            for (BasicNameValuePair header : extraHeaders) {
                socket.addHeader(header.getName(), header.getValue());
            }
        }
    }

    public void connect() {
        socket.connect();
    }

    public void send(String message) {
        if (socket.isOpen()) {
            socket.send(message);
        } else {
            listener.onError(new IOException("The socket is not open"));
        }
    }

    public void disconnect() {
        socket.close();
    }
}
