// Stands in for the old WebRTC call API's renderer types (org.webrtc.RendererCommon); the stand-in
// renderers draw nothing and raise no renderer event.
package org.webrtc;

public class RendererCommon {

    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL
    }

    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }
}
