// Stand-in for the image reader capture (see StandInFrameCapture).
package com.android.streamingengine.Bytedance;

public class BytedanceFrameCapture extends StandInFrameCapture {
    private static final BytedanceFrameCapture sInstance = new BytedanceFrameCapture();

    public static BytedanceFrameCapture getInstance() {
        return sInstance;
    }
}
