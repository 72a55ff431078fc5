// Stand-in for the direct surface texture capture (see StandInFrameCapture).
package com.android.streamingengine.Bytedance;

import com.android.streamingengine.StreamManager.StreamNode;

public class SurfaceTextureDirectCapture extends StandInFrameCapture {
    final StreamNode streamNode;

    public SurfaceTextureDirectCapture(StreamNode streamNode) {
        this.streamNode = streamNode;
    }
}
