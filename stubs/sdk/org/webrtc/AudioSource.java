// Stand-in for WebRTC (org.webrtc, no native library here): the microphone source (no sound).
package org.webrtc;

public class AudioSource {
}
