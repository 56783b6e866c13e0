// Stand-in for WebRTC (org.webrtc, no native library here): the GL renderer of the video areas; it
// draws nothing, so the view is ready at once.
package org.webrtc;

import android.opengl.GLSurfaceView;

public class VideoRendererGui {

    public static void setView(GLSurfaceView surface, Runnable eglContextReadyCallback) {
        eglContextReadyCallback.run();
    }

    public static VideoRenderer.Callbacks create(int x, int y, int width, int height,
            RendererCommon.ScalingType scalingType, boolean mirror) {
        return new VideoRenderer.Callbacks() {
        };
    }
}
