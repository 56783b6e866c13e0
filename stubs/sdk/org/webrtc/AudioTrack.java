// Stand-in for WebRTC (org.webrtc, no native library here): an audio track (no sound).
package org.webrtc;

public class AudioTrack {
}
