// Stand-in for the 2D surface texture capture (see StandInFrameCapture).
package com.android.streamingengine.Bytedance;

public class SurfaceTexture2DCapture extends StandInFrameCapture {
    private static final SurfaceTexture2DCapture sInstance = new SurfaceTexture2DCapture();

    public static SurfaceTexture2DCapture getInstance() {
        return sInstance;
    }
}
