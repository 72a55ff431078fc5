// Stand-in for the surface texture capture (see StandInFrameCapture).
package com.android.streamingengine.Bytedance;

import com.android.streamingengine.StreamManager.StreamNode;

public class SurfaceTextureCapture extends StandInFrameCapture {
    final StreamNode streamNode;

    public SurfaceTextureCapture(StreamNode streamNode) {
        this.streamNode = streamNode;
    }
}
