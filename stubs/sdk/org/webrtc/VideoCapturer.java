// Stand-in for WebRTC (org.webrtc, no native library here): a camera capturer for the device name
// asked for; no camera is opened.
package org.webrtc;

public class VideoCapturer {

    public static VideoCapturer create(String deviceName) {
        return new VideoCapturer();
    }
}
