// Stand-in for the streaming SDK capture (see StandInFrameCapture).
package com.android.streamingengine.Bytedance;

import com.android.streamingengine.StreamManager.StreamNode;

public class StreamingSDKCapture extends StandInFrameCapture {
    final StreamNode streamNode;
    final boolean zeroCopy;

    public StreamingSDKCapture(StreamNode streamNode, boolean zeroCopy) {
        this.streamNode = streamNode;
        this.zeroCopy = zeroCopy;
    }
}
