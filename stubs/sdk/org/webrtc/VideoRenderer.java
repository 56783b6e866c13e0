// Stand-in for WebRTC (org.webrtc, no native library here): a renderer of a track's frames (there
// are none).
package org.webrtc;

public class VideoRenderer {

    /** Where frames are drawn. */
    public interface Callbacks {
    }

    public VideoRenderer(Callbacks callbacks) {
    }
}
