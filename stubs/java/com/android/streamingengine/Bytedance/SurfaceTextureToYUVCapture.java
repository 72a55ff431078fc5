// Stand-in for the surface texture to YUV capture (see StandInFrameCapture).
package com.android.streamingengine.Bytedance;

import com.android.streamingengine.StreamManager.StreamNode;

public class SurfaceTextureToYUVCapture extends StandInFrameCapture {
    final StreamNode streamNode;
    final boolean zeroCopy;
    final int yuvBufferSize;

    public SurfaceTextureToYUVCapture(StreamNode streamNode, boolean zeroCopy, int yuvBufferSize) {
        this.streamNode = streamNode;
        this.zeroCopy = zeroCopy;
        this.yuvBufferSize = yuvBufferSize;
    }
}
