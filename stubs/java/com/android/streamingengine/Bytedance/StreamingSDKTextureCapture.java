// Stand-in for the streaming SDK texture capture (see StandInFrameCapture).
package com.android.streamingengine.Bytedance;

import com.android.streamingengine.StreamManager.StreamNode;

public class StreamingSDKTextureCapture extends StandInFrameCapture {
    final StreamNode streamNode;

    public StreamingSDKTextureCapture(StreamNode streamNode) {
        this.streamNode = streamNode;
    }
}
