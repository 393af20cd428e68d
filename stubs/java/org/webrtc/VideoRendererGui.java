// Stands in for the old WebRTC call API's GL video view (org.webrtc.VideoRendererGui): a no-op view.
// The GL surface only clears to black; renderers get no frames, and layout updates change nothing.
package org.webrtc;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoRendererGui {

    private VideoRendererGui() {
    }

    /** Gives the view a renderer and runs onReady on the UI thread once the view is attached. */
    public static void setView(GLSurfaceView surface, Runnable onReady) {
        surface.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                gl.glClearColor(0f, 0f, 0f, 1f);
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            }
        });
        if (onReady != null) {
            surface.post(onReady);
        }
    }

    public static VideoRenderer.Callbacks create(int x, int y, int width, int height,
                                                 RendererCommon.ScalingType scalingType, boolean mirror) {
        return new VideoRenderer.Callbacks() {
        };
    }

    public static void setRendererEvents(VideoRenderer.Callbacks renderer,
                                         RendererCommon.RendererEvents events) {
    }

    public static void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height,
                              RendererCommon.ScalingType scalingType, boolean mirror) {
    }
}
