// Stand-in for WebRTC (org.webrtc, no native library here): a video track; there are no frames to
// render.
package org.webrtc;

public class VideoTrack {

    public void addRenderer(VideoRenderer renderer) {
    }

    public void dispose() {
    }
}
