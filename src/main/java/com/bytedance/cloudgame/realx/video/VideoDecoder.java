/*
 * Defines only the nested Callback, which receives decoded frames and codec status messages and
 * answers getCurrentSytemTimeNs with a long.
 */
package com.bytedance.cloudgame.realx.video;

import com.bytedance.cloudgame.realx.video.memory.RXVideoFrameInterface;

public interface VideoDecoder {
    interface Callback {
        void onDecodedFrame(RXVideoFrameInterface frame);

        void onMediaCodecStatus(VideoCodecStatus type, String msg);

        long getCurrentSytemTimeNs();
    }
}
