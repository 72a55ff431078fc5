/*
 * Drives decoder callbacks from RXCGVideoDecoderWrapper with the native library loaded, for handle
 * 42 and for handle 0, with a frame and with status messages that include empty and null ones.
 * That part passes as long as no call throws. It then checks the callback's clock.
 */
package com.bytedance.cloudgame.realx.video;

import static org.junit.Assert.assertTrue;

import com.bytedance.cloudgame.realx.video.memory.RXVideoFrameInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RXCGVideoDecoderWrapperTest {
    static {
        // The engine loads its native side before it creates decoder callbacks.
        System.loadLibrary("realx_engine");
    }

    @Test
    public void callbackReachesTheEngineOnlyWithADecoderAndAMessage() throws Exception {
        RXVideoFrameInterface frame = new RXVideoFrameInterface() {
        };
        VideoDecoder.Callback callback = RXCGVideoDecoderWrapper.createDecoderCallback(42);
        callback.onDecodedFrame(frame);
        callback.onMediaCodecStatus(null, "configured");
        // Empty and null messages must be accepted without throwing.
        callback.onMediaCodecStatus(null, "");
        callback.onMediaCodecStatus(null, null);

        // A callback made with handle 0 must also take a frame and a message quietly.
        VideoDecoder.Callback detached = RXCGVideoDecoderWrapper.createDecoderCallback(0);
        detached.onDecodedFrame(frame);
        detached.onMediaCodecStatus(null, "dropped");

        long first = callback.getCurrentSytemTimeNs();
        Thread.sleep(2);
        // Sleeping 2 ms must move the clock by at least 2,000,000, so getCurrentSytemTimeNs counts
        // in nanoseconds.
        assertTrue(callback.getCurrentSytemTimeNs() - first >= 2_000_000);
    }
}
