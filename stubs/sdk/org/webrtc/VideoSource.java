// Stand-in for WebRTC (org.webrtc, no native library here): the camera source; it captures nothing.
package org.webrtc;

public class VideoSource {

    public void stop() {
    }

    public void restart() {
    }

    public void dispose() {
    }
}
