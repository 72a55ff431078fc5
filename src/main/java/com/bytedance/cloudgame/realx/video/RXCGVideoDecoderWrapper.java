/*
 * Builds the Java callback that a native video decoder hands decoded frames and codec status to.
 * Each frame and status event goes to native code keyed by the native decoder handle; the time
 * query goes to native code without the handle.
 */
package com.bytedance.cloudgame.realx.video;

import com.bytedance.cloudgame.realx.base.CalledByNative;
import com.bytedance.cloudgame.realx.video.memory.RXVideoFrameInterface;

class RXCGVideoDecoderWrapper {
    @CalledByNative
    static VideoDecoder.Callback createDecoderCallback(final long nativeDecoder) {
        return new VideoDecoder.Callback() {
            @Override
            public void onDecodedFrame(RXVideoFrameInterface frame) {
                // A zero handle means there is no native decoder, so the frame is dropped.
                if (nativeDecoder != 0) nativeOnDecodedFrame(nativeDecoder, frame);
            }

            @Override
            public void onMediaCodecStatus(VideoCodecStatus type, String msg) {
                // Status events are also dropped when the message is null or empty, not only when
                // the handle is zero.
                if (nativeDecoder != 0 && msg != null && msg.length() != 0)
                    nativeOnMediaCodecStatus(nativeDecoder, type, msg);
            }

            @Override
            public long getCurrentSytemTimeNs() {
                return nativeGetCurrentSytemTimeNs();
            }
        };
    }

    private static native void nativeOnDecodedFrame(long nativeDecoder, RXVideoFrameInterface frame);

    private static native void nativeOnMediaCodecStatus(long nativeDecoder, VideoCodecStatus type, String msg);

    private static native long nativeGetCurrentSytemTimeNs();
}
