/*
 * Static JNI wrappers over the yuv-utils native library, loaded once when the class initializes,
 * for converting, rotating, scaling, padding, mirroring, inspecting and dumping RGBA, I420, NV12
 * and NV21 frames. Most methods forward their arguments and return the native int or boolean
 * unchanged. copySemiPlanarData, copyPlanarData and scaleSemiPlanarData first run checkDataValid;
 * on failure they log and return without calling native code, so callers get no error signal.
 */
package com.android.cloudgame.utils;

import android.hardware.HardwareBuffer;

import com.android.cloudgame.utils.log.ALogUtil;

import java.nio.ByteBuffer;

public class YuvUtils {

    static {
        System.loadLibrary("yuv-utils");
    }

    /**
     * Forwards directly; nothing on the Java side checks that the buffers are large enough for
     * width, height and dst_width.
     */
    public static int rgbaToI420(ByteBuffer rgba, int width, int height,
                                 int dst_width, ByteBuffer i420, boolean invert) {
        return nativeRGBAToI420(rgba, width, height, dst_width, i420, invert);
    }

    /**
     * The HardwareBuffer object itself is handed to native code; the destination buffer's size is
     * not checked here.
     */
    public static int hardwareBufferToI420(HardwareBuffer hardwareBuffer, ByteBuffer i420) {
        return nativeHardwareBufferToI420(hardwareBuffer, i420);
    }

    public static int NV21ToNV12(byte[] nv21, byte[] nv12, int width, int height) {
        return nativeNV21ToNV12(nv21, nv12, width, height);
    }

    public static int NV21ToI420(byte[] nv21, byte[] I420, int width, int height) {
        return nativeNV21ToI420(nv21, I420, width, height);
    }

    public static void dumpHardwareBuffer(HardwareBuffer hardwareBuffer, String fileName, boolean append) {
        nativeDumpHardwareBuffer(hardwareBuffer, fileName, append);
    }

    public static boolean isGrayFullBlack(byte[] gray, int width, int height, int algoType) {
        return nativeIsGrayFullBlack(gray, width, height, algoType);
    }

    public static boolean isRGBASingleColor(ByteBuffer rgba, int width, int height, int single_pixel) {
        return nativeIsRGBASingleColor(rgba, width, height, single_pixel);
    }

    public static int i420Mirror(ByteBuffer i420, byte[] out, int width, int height) {
        return nativeI420Mirror(i420, out, width, height);
    }

    /**
     * Three overloads follow: one contiguous I420 buffer, separate Y, U and V plane buffers, and
     * separate planes with per-plane strides; rotation_mod is passed through unchanged in all of
     * them.
     */
    public static int i420Rotate(ByteBuffer i420, ByteBuffer out, int width, int height, int rotation_mod) {
        return nativeI420Rotate(i420, out, width, height, rotation_mod);
    }

    public static int i420Rotate(ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer, ByteBuffer out,
                                 int width, int height, int rotation_mod) {
        return nativeI420RotateByteBuffer(yBuffer, uBuffer, vBuffer, out, width, height, rotation_mod);
    }

    public static int i420Rotate(ByteBuffer yBuffer, int yStride, ByteBuffer uBuffer, int uStride, ByteBuffer vBuffer, int vStride, ByteBuffer out,
                                 int width, int height, int rotation_mod) {
        return nativeI420RotateByteBufferWithStride(yBuffer, yStride, uBuffer, uStride, vBuffer, vStride, out, width, height, rotation_mod);
    }

    public static int i420Scale(ByteBuffer srcBuffer, ByteBuffer dstBuffer,
                                int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        return nativeI420Scale(srcBuffer, dstBuffer, srcWidth, srcHeight, dstWidth, dstHeight);
    }

    public static int i420Padding(ByteBuffer srcBuffer, ByteBuffer dstBuffer, int srcWidth,
                                  int srcHeight, int dstWidth, int dstHeight) {
        return nativeI420Padding(srcBuffer, dstBuffer, srcWidth, srcHeight, dstWidth, dstHeight);
    }

    public static int dumpByteBuffer(String fileName, ByteBuffer byteBuffer, long offset, long size, boolean append) {
        return nativeDumpByteBuffer(fileName, byteBuffer, offset, size, append);
    }

    public static int dumpImageBuffer(String fileName, ByteBuffer byteBuffer, int stride, int width, int height, boolean append) {
        return nativeDumpImageBuffer(fileName, byteBuffer, stride, width, height, append);
    }

    public static int rgbaToNV12(ByteBuffer rgba, int width, int height,
                                 int dst_width, ByteBuffer nv12, boolean invert) {
        return nativeRGBAToNV12(rgba, width, height, dst_width, nv12, invert);
    }

    public static int hardwareBufferToNV12(HardwareBuffer hardwareBuffer, ByteBuffer nv12) {
        return nativeHardwareBufferToNV12(hardwareBuffer, nv12);
    }

    /**
     * Rewinds srcBuffer to position 0 and clears dstBuffer (position 0, limit set to capacity,
     * contents untouched), so both buffers are reset to their start before native code receives
     * them.
     */
    public static void copySemiPlanarData(ByteBuffer dstBuffer, ByteBuffer srcBuffer, int width, int height, int srcStride, int dstStride) {
        if (!checkDataValid(dstBuffer, srcBuffer, width, height, srcStride)) {
            return;
        }

        srcBuffer.rewind();
        dstBuffer.clear();
        nativeCopySemiPlanarData(dstBuffer, srcBuffer, width, height, srcStride, dstStride);
    }

    /**
     * Same validation and buffer reset as copySemiPlanarData, for planar layouts.
     */
    public static void copyPlanarData(ByteBuffer dstBuffer, ByteBuffer srcBuffer, int width, int height, int srcStride, int dstStride) {
        if (!checkDataValid(dstBuffer, srcBuffer, width, height, srcStride)) {
            return;
        }

        srcBuffer.rewind();
        dstBuffer.clear();
        nativeCopyPlanarData(dstBuffer, srcBuffer, width, height, srcStride, dstStride);
    }

    /**
     * Validated twice, once for the source size and stride and once with the destination width,
     * height and stride in the same slots, so dstStride must also be at least dstWidth. Unlike the
     * copy methods, buffer positions are passed as they stand.
     */
    public static void scaleSemiPlanarData(ByteBuffer dstBuffer, ByteBuffer srcBuffer,
                                           int srcWidth, int srcHeight, int srcStride, int dstWidth, int dstHeight, int dstStride) {
        if (!checkDataValid(dstBuffer, srcBuffer, srcWidth, srcHeight, srcStride)) {
            return;
        }

        if (!checkDataValid(dstBuffer, srcBuffer, dstWidth, dstHeight, dstStride)) {
            return;
        }

        nativeScaleSemiPlanarData(dstBuffer, srcBuffer, srcWidth, srcHeight, srcStride, dstWidth, dstHeight, dstStride);
    }

    /**
     * Returns false, after logging, for a non-positive width or height, a stride smaller than the
     * width, or either buffer not being direct; e.g. width 1920 passes with stride 1920 and fails
     * with stride 1900. The direct check matters because JNI exposes a native address only for
     * direct buffers.
     */
    private static boolean checkDataValid(ByteBuffer dstBuffer, ByteBuffer srcBuffer, int width, int height, int srcStride) {
        if (width <= 0 || height <= 0) {
            ALogUtil.e(TAG, "checkDataValid but width = " + width + " height = " + height);
            return false;
        }

        if (srcStride < width) {
            ALogUtil.e(TAG, "checkDataValid but srcStride = " + srcStride);
            return false;
        }

        if (!dstBuffer.isDirect()) {
            ALogUtil.e(TAG, "checkDataValid dstBuffer must be a direct ByteBuffer");
            return false;
        }

        if (!srcBuffer.isDirect()) {
            ALogUtil.e(TAG, "checkDataValid srcBuffer must be a direct ByteBuffer");
            return false;
        }

        return true;
    }

    /**
     * JNI binds these declarations by name and signature to functions exported by yuv-utils, so
     * renaming one fails with UnsatisfiedLinkError at its first call.
     */
    private static native void nativeCopySemiPlanarData(ByteBuffer dstBuffer, ByteBuffer srcBuffer,
                                                        int width, int height, int srcStride, int dstStride);

    private static native void nativeCopyPlanarData(ByteBuffer dstBuffer, ByteBuffer srcBuffer,
                                                    int width, int height, int srcStride, int dstStride);

    private static native void nativeScaleSemiPlanarData(ByteBuffer dstBuffer, ByteBuffer srcBuffer,
                                                         int srcWidth, int srcHeight, int srcStride, int dstWidth, int dstHeight, int dstStride);

    private static native int nativeRGBAToI420(ByteBuffer rgba, int width, int height, int dst_width,
                                               ByteBuffer i420, boolean invert);

    private static native int nativeHardwareBufferToI420(HardwareBuffer hardwareBuffer, ByteBuffer i420);

    private static native int nativeNV21ToNV12(byte[] nv21, byte[] nv12, int width, int height);

    private static native int nativeNV21ToI420(byte[] nv21, byte[] I420, int width, int height);

    private static native void nativeDumpHardwareBuffer(HardwareBuffer hardwareBuffer, String fileName, boolean append);

    private static native boolean nativeIsGrayFullBlack(byte[] gray, int width, int height, int algoType);

    private static native boolean nativeIsRGBASingleColor(ByteBuffer rgba, int width, int height, int single_pixel);

    private static native int nativeI420Mirror(ByteBuffer yuvBuffer, byte[] out, int width, int height);

    private static native int nativeI420Rotate(ByteBuffer yuvBuffer, ByteBuffer out, int width, int height, int rotation_mod);

    private static native int nativeI420RotateByteBuffer(ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer, ByteBuffer out, int width, int height, int rotation_mod);

    private static native int nativeI420RotateByteBufferWithStride(ByteBuffer yBuffer, int yStride,
            ByteBuffer uBuffer, int uStride, ByteBuffer vBuffer, int vStride, ByteBuffer out,
            int width, int height, int rotation_mod);

    private static native int nativeI420Scale(ByteBuffer srcBuffer, ByteBuffer dstBuffer, int srcWidth, int srcHeight, int dstWidth, int dstHeight);

    private static native int nativeI420Padding(ByteBuffer srcBuffer, ByteBuffer dstBuffer, int srcWidth, int srcHeight, int dstWidth, int dstHeight);

    private static native int nativeDumpByteBuffer(String fileName, ByteBuffer byteBuffer, long offset, long size, boolean append);

    private static native int nativeDumpImageBuffer(String fileName, ByteBuffer byteBuffer, int stride, int width, int height, boolean append);

    private static native int nativeRGBAToNV12(ByteBuffer rgba, int width, int height, int dst_width,
                                               ByteBuffer nv12, boolean invert);

    private static native int nativeHardwareBufferToNV12(HardwareBuffer hardwareBuffer, ByteBuffer nv12);

    /**
     * Declared after its uses; as a compile-time constant it is inlined, so its position has no
     * effect.
     */
    private static final String TAG = "YuvUtils";
}
