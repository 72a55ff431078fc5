/*
 * Checks the TextureToYUV renderer's buffer contract without a real texture. A 4x2 I420 frame
 * needs 8 luma bytes plus two 2x1 chroma planes, 12 bytes in all.
 */
package com.android.cloudgame.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.streamingengine.Bytedance.GameVideoFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class TextureToYUVTest {

    @Test
    public void convertWritesBlackFrameUntilUninit() {
        TextureToYUV renderer = new TextureToYUV();
        ByteBuffer buffer = ByteBuffer.allocateDirect(12);

        assertEquals(0, renderer.InitContext(0, 4, 2, GameVideoFrame.PixelFormat.I420));
        assertEquals(0, renderer.TextureToYUV(1, buffer, 0f));
        byte[] frame = new byte[12];
        buffer.get(frame);
        // 16 luma and 128 chroma make black in limited-range YUV.
        assertArrayEquals(new byte[] {16, 16, 16, 16, 16, 16, 16, 16,
                (byte) 128, (byte) 128, (byte) 128, (byte) 128}, frame);
        // A buffer one byte short of 12 is expected to fail with a negative result.
        assertTrue(renderer.TextureToYUV(1, ByteBuffer.allocateDirect(11), 0f) < 0);

        renderer.UninitContext();
        // After UninitContext, even a correctly sized buffer is expected to fail.
        assertTrue(renderer.TextureToYUV(1, buffer, 0f) < 0);
    }
}
