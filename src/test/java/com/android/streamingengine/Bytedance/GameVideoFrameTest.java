/*
 * Verifies how GameVideoFrame turns into the RTC SDK's frame types and back. CPU frames in I420 or
 * NV12 are cut into plane views of one shared buffer whose position and limit are restored
 * afterwards, texture frames pass their id, matrix and EGL context through, and other formats are
 * refused. Encoded AVC or HEVC frames get the matching codec type and, only when extent data is
 * set, an SEI NAL placed in front. The last test pins the exact byte layout SeiUtils produces,
 * including emulation-prevention bytes and multi-byte sizes.
 */
package com.android.streamingengine.Bytedance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.opengl.EGLContext;

import com.ss.bytertc.engine.data.VideoCodecType;
import com.ss.bytertc.engine.data.VideoPixelFormat;
import com.ss.bytertc.engine.mediaio.RTCEncodedVideoFrame;
import com.ss.bytertc.engine.video.VideoFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GameVideoFrameTest {

    private static ByteBuffer direct(int... bytes) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        for (int b : bytes) {
            buffer.put((byte) b);
        }
        return buffer.rewind();
    }

    private static byte[] bytes(ByteBuffer buffer) {
        // Unlike the first file's helper, this reads only from position to limit, so each plane
        // view returns just its own bytes.
        byte[] out = new byte[buffer.remaining()];
        buffer.duplicate().get(out);
        return out;
    }

    private static byte[] bytes(int... values) {
        return bytes(direct(values));
    }

    /** A 4x2 frame with stride 4 whose buffer holds 0, 1, 2, ... with a stray position and limit. */
    private static GameVideoFrame cpuFrame(int format, int size) {
        GameVideoFrame frame = new GameVideoFrame();
        frame.format = format;
        frame.width = 4;
        frame.height = 2;
        frame.stride = 4;
        frame.buffer = ByteBuffer.allocateDirect(size);
        for (int i = 0; i < size; i++) {
            frame.buffer.put((byte) i);
        }
        // The stray position 3 and limit 5 check that conversion ignores them and puts the full
        // range back.
        frame.buffer.position(3).limit(5);
        return frame;
    }

    @Test
    public void cpuFramesAreCutIntoPlanesAndBufferRangeIsRestored() {
        GameVideoFrame i420 = cpuFrame(GameVideoFrame.PixelFormat.I420, 12);
        VideoFrame rtc = i420.getRtcVideoFrame();
        assertEquals(3, rtc.getNumberOfPlanes());
        // Luma is the first 4*2 = 8 bytes; U and V are 2x1 planes of two bytes each, at offsets 8
        // and 10.
        assertArrayEquals(bytes(0, 1, 2, 3, 4, 5, 6, 7), bytes(rtc.getPlaneData(0)));
        assertArrayEquals(bytes(8, 9), bytes(rtc.getPlaneData(1)));
        assertArrayEquals(bytes(10, 11), bytes(rtc.getPlaneData(2)));
        // Chroma strides are half the luma stride of 4.
        assertArrayEquals(new int[]{4, 2, 2}, new int[]{rtc.getPlaneStride(0), rtc.getPlaneStride(1), rtc.getPlaneStride(2)});
        assertEquals(0, i420.buffer.position());
        // Afterwards the buffer covers its full 12 bytes again, not the 3..5 window set before the
        // call.
        assertEquals(12, i420.buffer.limit());

        GameVideoFrame nv12 = cpuFrame(GameVideoFrame.PixelFormat.NV12, 12);
        rtc = nv12.getRtcVideoFrame();
        assertEquals(2, rtc.getNumberOfPlanes());
        assertArrayEquals(bytes(0, 1, 2, 3, 4, 5, 6, 7), bytes(rtc.getPlaneData(0)));
        // NV12 has a single interleaved chroma plane of four bytes whose stride equals the luma
        // stride.
        assertArrayEquals(bytes(8, 9, 10, 11), bytes(rtc.getPlaneData(1)));
        assertEquals(4, rtc.getPlaneStride(1));
        assertEquals(0, nv12.buffer.position());
        assertEquals(12, nv12.buffer.limit());
    }

    @Test
    public void textureFramesCarryTextureMatrixAndContext() {
        // The context is built by reflection around handle 7, which is enough for the identity
        // checks below.
        EGLContext context = ReflectionHelpers.callConstructor(EGLContext.class, ClassParameter.from(long.class, 7L));
        for (int format : new int[]{GameVideoFrame.PixelFormat.TEXTURE_OES, GameVideoFrame.PixelFormat.TEXTURE_2D}) {
            GameVideoFrame frame = new GameVideoFrame();
            frame.format = format;
            frame.textureId = 5;
            frame.transform = new float[16];
            frame.eglContext14 = context;
            VideoFrame rtc = frame.getRtcVideoFrame();
            assertEquals(format == GameVideoFrame.PixelFormat.TEXTURE_OES ? VideoPixelFormat.TEXTURE_OES : VideoPixelFormat.TEXTURE_2D, rtc.getPixelFormat());
            assertEquals(5, rtc.getTextureID());
            // The same matrix array and context object are passed through, not copies.
            assertSame(frame.transform, rtc.getTextureMatrix());
            assertSame(context, rtc.getEGLContext());
        }
    }

    @Test
    public void otherFormatsAreRejected() {
        for (int format : new int[]{GameVideoFrame.PixelFormat.RGBA, GameVideoFrame.PixelFormat.NV21,
                GameVideoFrame.PixelFormat.AVC, GameVideoFrame.PixelFormat.HEVC}) {
            GameVideoFrame frame = new GameVideoFrame();
            frame.format = format;
            // RGBA and NV21 are refused as raw frames, and the encoded formats are refused as raw
            // frames too.
            assertThrows(IllegalArgumentException.class, frame::getRtcVideoFrame);
        }
    }

    @Test
    public void encodedFramesGetCodecAndSeiOnlyWithExtentData() {
        GameVideoFrame frame = new GameVideoFrame();
        frame.format = GameVideoFrame.PixelFormat.AVC;
        frame.buffer = direct(0, 0, 0, 1, 0x65);
        RTCEncodedVideoFrame plain = frame.getRtcVideoEncodedFrame();
        assertEquals(VideoCodecType.VIDEO_CODEC_TYPE_H264, plain.videoCodecType);
        // With no extent data, the frame's own buffer is passed as is, with no SEI added.
        assertSame(frame.buffer, plain.buffer);

        frame.format = GameVideoFrame.PixelFormat.HEVC;
        frame.extentData = direct(9);
        RTCEncodedVideoFrame withSei = frame.getRtcVideoEncodedFrame();
        assertEquals(VideoCodecType.VIDEO_CODEC_TYPE_BYTEVC1, withSei.videoCodecType);
        // The result is a start code, the HEVC prefix SEI header 0x4E 0x01, payload type 5, size
        // 1, payload 9 and trailing 0x80, followed by the original NAL.
        assertArrayEquals(bytes(0, 0, 0, 1, 0x4E, 0x01, 5, 1, 9, 0x80, 0, 0, 0, 1, 0x65), bytes(withSei.buffer));
    }

    @Test
    public void rtcFrameIsCopiedBack() {
        GameVideoFrame source = cpuFrame(GameVideoFrame.PixelFormat.I420, 12);
        source.rotation = 90;
        VideoFrame rtc = source.getRtcVideoFrame();
        GameVideoFrame back = GameVideoFrame.getGameVideoFrame(rtc);
        assertEquals(GameVideoFrame.PixelFormat.I420, back.format);
        assertArrayEquals(new int[]{4, 2, 90, 3}, new int[]{back.width, back.height, back.rotation, back.planes});
        for (int i = 0; i < 3; i++) {
            // The frame read back shares the RTC frame's plane buffers instead of copying them.
            assertSame(rtc.getPlaneData(i), back.dataOfPlanes[i]);
            assertEquals(rtc.getPlaneStride(i), back.strideOfPlanes[i]);
        }
    }

    @Test
    public void seiNalLayout() {
        // H.264: start code, NAL type 6, payload type 5, size, payload with 00 00 0x escaped, trailing bits.
        ByteBuffer avc = SeiUtils.getAVCSei(direct(0, 0, 1, 0, 0, 3, 7), direct(0xAA));
        // The size byte is 7, the unescaped length; an emulation byte 3 is inserted before both
        // the 01 and the 03 that follow two zeros, and the second buffer, 0xAA, is appended after
        // the trailing bits.
        assertArrayEquals(bytes(0, 0, 0, 1, 6, 5, 7, 0, 0, 3, 1, 0, 0, 3, 3, 7, 0x80, 0xAA), bytes(avc));

        // A payload of 300 bytes has its size written as 0xFF then 45.
        byte[] big = new byte[300];
        Arrays.fill(big, (byte) 1);
        ByteBuffer hevc = SeiUtils.getHEVCSei(ByteBuffer.wrap(big), direct());
        // The size is written in 255 steps: 300 = 255 + 45.
        assertArrayEquals(bytes(0, 0, 0, 1, 0x4E, 0x01, 5, 0xFF, 45), Arrays.copyOf(bytes(hevc), 9));
        // Four start-code bytes, two header bytes, one type byte and two size bytes make 9, then
        // 300 payload bytes that need no escaping and one trailing byte; the empty second buffer
        // adds nothing.
        assertEquals(9 + 300 + 1, hevc.remaining());
    }
}
