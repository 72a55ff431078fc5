/*
 * Exercises the YuvUtils pixel routines on tiny hand-built frames whose expected bytes can be
 * worked out by hand: colour conversion, chroma reordering, rotation, mirroring, scaling, padding,
 * strided copies, black and single-colour checks, and file dumps. The helpers build direct buffers
 * from int lists and read them back whole, and `marked` makes an I420 frame with one bright luma
 * pixel, so each test only has to check where that pixel lands. The last test feeds each Java-side
 * routine one bad argument and checks that the zeroed destination stays untouched.
 */
package com.android.cloudgame.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class YuvUtilsTest {

    /**
     * Each int is cast to a byte, so 200 or 235 become negative Java bytes but keep their unsigned
     * value, and the buffer is rewound so reads start at index 0.
     */
    private static ByteBuffer direct(int... bytes) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        for (int b : bytes) {
            buffer.put((byte) b);
        }
        return buffer.rewind();
    }

    /**
     * Reads the whole capacity through a duplicate, so the result ignores the buffer's position
     * and limit and leaves the caller's buffer unmoved.
     */
    private static byte[] bytes(ByteBuffer buffer) {
        byte[] out = new byte[buffer.capacity()];
        buffer.duplicate().rewind().get(out);
        return out;
    }

    private static byte[] bytes(int... values) {
        return bytes(direct(values));
    }

    /** An I420 frame of the given size: luma 0 but one marked pixel of 200, chroma 128. */
    private static ByteBuffer marked(int width, int height, int x, int y) {
        // An I420 frame of w x h takes w*h*3/2 bytes; for 4x2 that is 12: eight luma bytes, then
        // two U and two V bytes.
        int[] frame = new int[width * height * 3 / 2];
        // Chroma starts right after the luma plane, at index width*height, and is filled to the
        // end.
        Arrays.fill(frame, width * height, frame.length, 128);
        // Luma is row-major with a stride equal to the width, so pixel (3, 0) of a 4-wide frame
        // sits at index 3.
        frame[y * width + x] = 200;
        return direct(frame);
    }

    @Test
    public void rgbaConvertsToI420AndNV12WithInvert() {
        // Two rows of two pixels: white on top, black below.
        ByteBuffer rgba = direct(255, 255, 255, 255, 255, 255, 255, 255, 0, 0, 0, 255, 0, 0, 0, 255);
        // Six bytes hold a 2x2 I420 frame: four luma bytes, one U and one V.
        ByteBuffer yuv = ByteBuffer.allocateDirect(6);

        // White maps to luma 235 and black to 16, the limited-range extremes, and grey has neutral
        // chroma of 128.
        assertEquals(0, YuvUtils.rgbaToI420(rgba, 2, 2, 2, yuv, false));
        assertArrayEquals(bytes(235, 235, 16, 16, 128, 128), bytes(yuv));
        // With invert set the rows are flipped, so the black row comes first; at 2x2 there is a
        // single UV pair, so NV12 has the same six-byte layout as I420.
        assertEquals(0, YuvUtils.rgbaToNV12(rgba, 2, 2, 2, yuv, true));
        assertArrayEquals(bytes(16, 16, 235, 235, 128, 128), bytes(yuv));
    }

    @Test
    public void nv21ChromaIsReordered() {
        // NV21 interleaves V before U, so here V is 90 and U is 30.
        byte[] nv21 = {1, 2, 3, 4, 90, 30};
        byte[] out = new byte[6];

        // NV12 puts U first, so the chroma pair swaps to 30, 90 while luma is copied as is.
        assertEquals(0, YuvUtils.NV21ToNV12(nv21, out, 2, 2));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 30, 90}, out);
        // At 2x2 the single U byte and single V byte of I420 fall in the same two places as the
        // NV12 pair, so the expected output is identical.
        assertEquals(0, YuvUtils.NV21ToI420(nv21, out, 2, 2));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 30, 90}, out);
    }

    @Test
    public void rotateMovesMarkedPixelInAllForms() {
        // 4x2, top-right marked; turned 90 degrees clockwise it is the bottom-right of 2x4.
        ByteBuffer frame = marked(4, 2, 3, 0);
        // Twelve bytes hold the rotated 2x4 I420 frame.
        ByteBuffer out = ByteBuffer.allocateDirect(12);

        // Turning 90 degrees clockwise maps (x, y) to (H-1-y, x): (3, 0) becomes (1, 3), which in
        // a 2-wide frame is index 3*2+1 = 7.
        assertEquals(0, YuvUtils.i420Rotate(frame, out, 4, 2, 90));
        assertEquals(200, out.get(7) & 0xff);

        // The mark is cleared so the next form has to write it again for the assert to pass.
        out.put(7, (byte) 0);
        ByteBuffer y = direct(0, 0, 0, 200, 0, 0, 0, 0);
        // The plane-by-plane form takes U and V separately; a 4x2 frame has 2x1 chroma planes,
        // hence two bytes each.
        assertEquals(0, YuvUtils.i420Rotate(y, direct(128, 128), direct(128, 128), out, 4, 2, 90));
        assertEquals(200, out.get(7) & 0xff);

        out.put(7, (byte) 0);
        // Luma rows here are five bytes apart and chroma rows three apart; the 9s are padding
        // bytes past each row's width that must not be copied.
        ByteBuffer strided = direct(0, 0, 0, 200, 9, 0, 0, 0, 0, 9);
        ByteBuffer chroma = direct(128, 128, 9);
        // The same chroma buffer serves as both U and V, which is enough because only positions
        // are being checked.
        assertEquals(0, YuvUtils.i420Rotate(strided, 5, chroma, 3, chroma, 3, out, 4, 2, 90));
        assertEquals(200, out.get(7) & 0xff);
        // Index 8 is the first U byte after the eight luma bytes; reading 128 there and not 9
        // shows the chroma stride was honoured.
        assertEquals(128, out.get(8) & 0xff);

        // An angle that is not a multiple of 90 is refused with a negative result.
        assertTrue(YuvUtils.i420Rotate(frame, out, 4, 2, 45) < 0);
    }

    @Test
    public void mirrorScaleAndPaddingMoveMarkedPixel() {
        byte[] mirrored = new byte[12];
        // Mirroring flips each row left to right, so (0, 0) of a 4-wide row moves to index 3.
        assertEquals(0, YuvUtils.i420Mirror(marked(4, 2, 0, 0), mirrored, 4, 2));
        assertEquals(200, mirrored[3] & 0xff);
        assertEquals(0, mirrored[0]);

        // Marked 2x2 block at (2, 2) of 8x8 averages into pixel (1, 1) of 4x4.
        ByteBuffer big = marked(8, 8, 2, 2);
        // Indices 19, 26 and 27 are (3, 2), (2, 3) and (3, 3) in an 8-wide frame; with 18 they
        // fill the whole 2x2 block, so any averaging of it still gives 200.
        big.put(19, (byte) 200).put(26, (byte) 200).put(27, (byte) 200);
        // Twenty-four bytes is a 4x4 I420 frame: 16 luma and 4 bytes each of U and V.
        ByteBuffer small = ByteBuffer.allocateDirect(24);
        assertEquals(0, YuvUtils.i420Scale(big, small, 8, 8, 4, 4));
        // Halving maps block (2..3, 2..3) to pixel (1, 1), which is index 1*4+1 = 5 in the 4-wide
        // result.
        assertEquals(200, small.get(5) & 0xff);
        // Pixel (0, 0) comes from an all-zero block, so it stays 0.
        assertEquals(0, small.get(0));

        // 2x2 with pixel (1, 1) marked and U 50, V 60, padded to 4x4: the rest is Y 16, U V 128.
        ByteBuffer padded = ByteBuffer.allocateDirect(24);
        // The source stays in the top-left corner; the padded luma gets 16 and padded chroma 128,
        // the values for black.
        assertEquals(0, YuvUtils.i420Padding(direct(0, 0, 0, 200, 50, 60), padded, 2, 2, 4, 4));
        assertArrayEquals(bytes(0, 0, 16, 16, 0, 200, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
                50, 128, 128, 128, 60, 128, 128, 128), bytes(padded));
        // A target smaller than the source is refused with a negative result.
        assertTrue(YuvUtils.i420Padding(padded, small, 4, 4, 2, 2) < 0);
    }

    @Test
    public void copiesAndScaleFollowStrides() {
        // 2x2 frames with source rows 4 bytes apart: luma 0 1 / 4 5, chroma on the row below.
        ByteBuffer src = direct(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
        // Six bytes make a tightly packed 2x2 frame: four luma bytes then two chroma bytes.
        ByteBuffer dst = ByteBuffer.allocateDirect(6);

        // Only the first two bytes of each four-byte source row are taken; for planar data the
        // expected output takes U from byte 8 and V from byte 10, half a row stride further on.
        YuvUtils.copyPlanarData(dst, src, 2, 2, 4, 2);
        assertArrayEquals(bytes(0, 1, 4, 5, 8, 10), bytes(dst));
        // The semi-planar copy takes the interleaved chroma pair as two adjacent bytes, 8 and 9.
        YuvUtils.copySemiPlanarData(dst, src, 2, 2, 4, 2);
        assertArrayEquals(bytes(0, 1, 4, 5, 8, 9), bytes(dst));

        // 4x4 NV12 with columns 100 100 200 200 halves into 2x2.
        ByteBuffer big = ByteBuffer.allocateDirect(24);
        for (int i = 0; i < 24; i++) {
            // Luma bytes (i < 16) are 100 in columns 0 and 1 and 200 in columns 2 and 3; chroma
            // bytes alternate 50 for U and 60 for V.
            big.put(i, (byte) (i >= 16 ? 50 + i % 2 * 10 : i % 4 < 2 ? 100 : 200));
        }
        // Each output pixel covers a 2x2 block of one colour, so the halved luma is 100, 200 per
        // row and the single UV pair stays 50, 60.
        YuvUtils.scaleSemiPlanarData(dst, big, 4, 4, 4, 2, 2, 2);
        assertArrayEquals(bytes(100, 200, 100, 200, 50, 60), bytes(dst));
    }

    @Test
    public void blackAndSingleColourAnswerFromPixels() {
        byte[] gray = new byte[16];
        Arrays.fill(gray, (byte) 16);
        // All sixteen pixels are 16, the limited-range black level.
        assertTrue(YuvUtils.isGrayFullBlack(gray, 4, 4, 0));
        gray[5] = 100;
        // The last argument works as a tolerance, as these checks bear out: one brighter pixel
        // fails with 0 but passes with 1, and two fail with 1.
        assertFalse(YuvUtils.isGrayFullBlack(gray, 4, 4, 0));
        assertTrue(YuvUtils.isGrayFullBlack(gray, 4, 4, 1));
        gray[6] = 100;
        assertFalse(YuvUtils.isGrayFullBlack(gray, 4, 4, 1));

        ByteBuffer rgba = direct(10, 20, 30, 255, 10, 20, 30, 255);
        // The colour packs alpha 0xff, then red 0x0a = 10, green 0x14 = 20 and blue 0x1e = 30,
        // which match both pixels' bytes.
        assertTrue(YuvUtils.isRGBASingleColor(rgba, 2, 1, 0xff0a141e));
        // Changing only the second pixel's red byte is enough to make the buffer count as more
        // than one colour.
        rgba.put(4, (byte) 11);
        assertFalse(YuvUtils.isRGBASingleColor(rgba, 2, 1, 0xff0a141e));
    }

    @Test
    public void dumpsWriteAndAppend() throws Exception {
        File file = File.createTempFile("yuv", ".bin");
        file.deleteOnExit();
        ByteBuffer buffer = direct(1, 2, 3, 4, 5, 6, 7, 8);

        // Offset 1 and length 3 write bytes 2, 3, 4, and the false flag starts the file afresh.
        assertEquals(0, YuvUtils.dumpByteBuffer(file.getPath(), buffer, 1, 3, false));
        // The image dump appends two rows of two bytes taken four bytes apart: 1, 2 and then 5, 6.
        assertEquals(0, YuvUtils.dumpImageBuffer(file.getPath(), buffer, 4, 2, 2, true));
        assertArrayEquals(new byte[] {2, 3, 4, 1, 2, 5, 6}, Files.readAllBytes(file.toPath()));
        // Writing again without append truncates the file, leaving only byte 8, the one at offset
        // 7.
        assertEquals(0, YuvUtils.dumpByteBuffer(file.getPath(), buffer, 7, 1, false));
        assertArrayEquals(new byte[] {8}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void javaChecksRefuseBadInputAndHardwareBuffersFailOnHost() {
        ByteBuffer src = direct(1, 2, 3, 4, 5, 6);
        ByteBuffer dst = ByteBuffer.allocateDirect(6);

        // Each of these four calls has one bad argument: zero width, a stride smaller than the
        // width, a heap buffer in place of a direct one, and a negative target size.
        YuvUtils.copyPlanarData(dst, src, 0, 2, 2, 2);
        YuvUtils.copySemiPlanarData(dst, src, 2, 2, 1, 2);
        YuvUtils.copyPlanarData(dst, ByteBuffer.wrap(bytes(src)), 2, 2, 2, 2);
        YuvUtils.scaleSemiPlanarData(dst, src, 2, 2, 2, 2, -1, 2);
        // The destination is still all zero, so none of the refused calls wrote anything.
        assertArrayEquals(new byte[6], bytes(dst));

        // Under the JVM test runner, a null hardware buffer gives -1 from both conversions.
        assertEquals(-1, YuvUtils.hardwareBufferToI420(null, dst));
        assertEquals(-1, YuvUtils.hardwareBufferToNV12(null, dst));
    }
}
