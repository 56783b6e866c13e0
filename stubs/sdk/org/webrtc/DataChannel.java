// Stand-in for WebRTC (org.webrtc, no native library here): a data channel that carries nothing.
package org.webrtc;

public class DataChannel {

    public static class Init {
    }

    public void close() {
    }

    public void dispose() {
    }
}
