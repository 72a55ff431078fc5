/*
 * yuv-utils: the natives of com.android.cloudgame.utils.YuvUtils, over libyuv.
 *
 * Frames passed as one buffer are packed: the Y plane, then U (or interleaved UV for NV12), then V,
 * each chroma plane half the luma size rounded up. Java's RGBA byte order (R, G, B, A in memory) is
 * libyuv's "ABGR". Results are 0 on success and negative on failure, like libyuv. A buffer that is
 * not direct or is too small for the frame described is a failure.
 *
 * Black is video-range black, as libyuv's RGB conversions produce it: Y = 16, U = V = 128.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <libyuv.h>

#ifdef __ANDROID__
#include <android/hardware_buffer_jni.h>
#endif

#define HALF(x) (((x) + 1) / 2)
#define BLACK_Y 16
#define BLACK_UV 128
/* Luma below this counts as black in isGrayFullBlack: video-range black plus some noise. */
#define BLACK_THRESHOLD 24

#define YUV_FN(name) Java_com_android_cloudgame_utils_YuvUtils_##name

/* Bytes of a plane of h rows, of which only the first w bytes of the last row are used. */
static jlong plane_size(int stride, int w, int h) {
    return w <= 0 || h <= 0 || stride < w ? -1 : (jlong)stride * (h - 1) + w;
}

/* Bytes of a whole I420 (or NV12) frame whose luma rows are stride bytes apart. */
static jlong frame_size(int stride, int w, int h) {
    return w <= 0 || h <= 0 || stride < w ? -1 : (jlong)stride * h + 2LL * HALF(stride) * HALF(h);
}

/* Address of a direct buffer holding at least need bytes, else NULL. */
static uint8_t *buf_at(JNIEnv *env, jobject buf, jlong need) {
    uint8_t *p = buf && need >= 0 ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    return p && (*env)->GetDirectBufferCapacity(env, buf) >= need ? p : NULL;
}

/* Elements of a byte[] holding at least need bytes, else NULL; release with release_array. */
static uint8_t *array_at(JNIEnv *env, jbyteArray array, jlong need) {
    if (!array || need < 0 || (*env)->GetArrayLength(env, array) < need) {
        return NULL;
    }
    return (uint8_t *)(*env)->GetByteArrayElements(env, array, NULL);
}

static void release_array(JNIEnv *env, jbyteArray array, uint8_t *p, jint mode) {
    if (p) {
        (*env)->ReleaseByteArrayElements(env, array, (jbyte *)p, mode);
    }
}

static FILE *open_dump(JNIEnv *env, jstring name, jboolean append) {
    const char *path = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    FILE *f = path ? fopen(path, append ? "ab" : "wb") : NULL;
    if (path) {
        (*env)->ReleaseStringUTFChars(env, name, path);
    }
    return f;
}

/* dst_width is the destination's luma stride; invert flips rows (libyuv reads a negative height bottom-up). */
JNIEXPORT jint JNICALL YUV_FN(nativeRGBAToI420)(JNIEnv *env, jclass clazz, jobject rgba, jint width,
        jint height, jint dst_width, jobject i420, jboolean invert) {
    const uint8_t *src = buf_at(env, rgba, plane_size(width * 4, width * 4, height));
    uint8_t *y = buf_at(env, i420, frame_size(dst_width, width, height));
    if (!src || !y) {
        return -1;
    }
    uint8_t *u = y + (jlong)dst_width * height;
    uint8_t *v = u + (jlong)HALF(dst_width) * HALF(height);
    return ABGRToI420(src, width * 4, y, dst_width, u, HALF(dst_width), v, HALF(dst_width),
            width, invert ? -height : height);
}

JNIEXPORT jint JNICALL YUV_FN(nativeRGBAToNV12)(JNIEnv *env, jclass clazz, jobject rgba, jint width,
        jint height, jint dst_width, jobject nv12, jboolean invert) {
    const uint8_t *src = buf_at(env, rgba, plane_size(width * 4, width * 4, height));
    uint8_t *y = buf_at(env, nv12, frame_size(dst_width, width, height));
    if (!src || !y) {
        return -1;
    }
    return ABGRToNV12(src, width * 4, y, dst_width, y + (jlong)dst_width * height, 2 * HALF(dst_width),
            width, invert ? -height : height);
}

JNIEXPORT jint JNICALL YUV_FN(nativeNV21ToNV12)(JNIEnv *env, jclass clazz, jbyteArray nv21,
        jbyteArray nv12, jint width, jint height) {
    jlong size = frame_size(width, width, height);
    uint8_t *src = array_at(env, nv21, size);
    uint8_t *dst = array_at(env, nv12, size);
    int ret = -1;
    if (src && dst) {
        ret = NV21ToNV12(src, width, src + (jlong)width * height, 2 * HALF(width),
                dst, width, dst + (jlong)width * height, 2 * HALF(width), width, height);
    }
    release_array(env, nv21, src, JNI_ABORT);
    release_array(env, nv12, dst, 0);
    return ret;
}

JNIEXPORT jint JNICALL YUV_FN(nativeNV21ToI420)(JNIEnv *env, jclass clazz, jbyteArray nv21,
        jbyteArray i420, jint width, jint height) {
    jlong size = frame_size(width, width, height);
    uint8_t *src = array_at(env, nv21, size);
    uint8_t *dst = array_at(env, i420, size);
    int ret = -1;
    if (src && dst) {
        uint8_t *u = dst + (jlong)width * height;
        ret = NV21ToI420(src, width, src + (jlong)width * height, 2 * HALF(width),
                dst, width, u, HALF(width), u + (jlong)HALF(width) * HALF(height), HALF(width),
                width, height);
    }
    release_array(env, nv21, src, JNI_ABORT);
    release_array(env, i420, dst, 0);
    return ret;
}

/* Rotates by rotation_mod degrees (0, 90, 180 or 270) clockwise into a packed I420 frame at out. */
static jint rotate(const uint8_t *y, int y_stride, const uint8_t *u, int u_stride,
        const uint8_t *v, int v_stride, uint8_t *out, int width, int height, int rotation_mod) {
    int swap = rotation_mod == 90 || rotation_mod == 270;
    int dst_w = swap ? height : width, dst_h = swap ? width : height;
    uint8_t *dst_u = out + (jlong)dst_w * dst_h;
    uint8_t *dst_v = dst_u + (jlong)HALF(dst_w) * HALF(dst_h);
    return I420Rotate(y, y_stride, u, u_stride, v, v_stride, out, dst_w, dst_u, HALF(dst_w),
            dst_v, HALF(dst_w), width, height, (enum RotationMode)rotation_mod);
}

JNIEXPORT jint JNICALL YUV_FN(nativeI420Rotate)(JNIEnv *env, jclass clazz, jobject i420, jobject out,
        jint width, jint height, jint rotation_mod) {
    jlong size = frame_size(width, width, height);
    const uint8_t *y = buf_at(env, i420, size);
    uint8_t *dst = buf_at(env, out, size);
    if (!y || !dst) {
        return -1;
    }
    const uint8_t *u = y + (jlong)width * height;
    return rotate(y, width, u, HALF(width), u + (jlong)HALF(width) * HALF(height), HALF(width),
            dst, width, height, rotation_mod);
}

JNIEXPORT jint JNICALL YUV_FN(nativeI420RotateByteBufferWithStride)(JNIEnv *env, jclass clazz,
        jobject y_buf, jint y_stride, jobject u_buf, jint u_stride, jobject v_buf, jint v_stride,
        jobject out, jint width, jint height, jint rotation_mod) {
    const uint8_t *y = buf_at(env, y_buf, plane_size(y_stride, width, height));
    const uint8_t *u = buf_at(env, u_buf, plane_size(u_stride, HALF(width), HALF(height)));
    const uint8_t *v = buf_at(env, v_buf, plane_size(v_stride, HALF(width), HALF(height)));
    uint8_t *dst = buf_at(env, out, frame_size(width, width, height));
    if (!y || !u || !v || !dst) {
        return -1;
    }
    return rotate(y, y_stride, u, u_stride, v, v_stride, dst, width, height, rotation_mod);
}

JNIEXPORT jint JNICALL YUV_FN(nativeI420RotateByteBuffer)(JNIEnv *env, jclass clazz, jobject y_buf,
        jobject u_buf, jobject v_buf, jobject out, jint width, jint height, jint rotation_mod) {
    return YUV_FN(nativeI420RotateByteBufferWithStride)(env, clazz, y_buf, width, u_buf, HALF(width),
            v_buf, HALF(width), out, width, height, rotation_mod);
}

JNIEXPORT jint JNICALL YUV_FN(nativeI420Mirror)(JNIEnv *env, jclass clazz, jobject i420,
        jbyteArray out, jint width, jint height) {
    jlong size = frame_size(width, width, height);
    const uint8_t *y = buf_at(env, i420, size);
    uint8_t *dst = y ? array_at(env, out, size) : NULL;
    int ret = -1;
    if (dst) {
        jlong y_size = (jlong)width * height, uv_size = (jlong)HALF(width) * HALF(height);
        ret = I420Mirror(y, width, y + y_size, HALF(width), y + y_size + uv_size, HALF(width),
                dst, width, dst + y_size, HALF(width), dst + y_size + uv_size, HALF(width),
                width, height);
    }
    release_array(env, out, dst, 0);
    return ret;
}

JNIEXPORT jint JNICALL YUV_FN(nativeI420Scale)(JNIEnv *env, jclass clazz, jobject src_buf,
        jobject dst_buf, jint src_width, jint src_height, jint dst_width, jint dst_height) {
    const uint8_t *src = buf_at(env, src_buf, frame_size(src_width, src_width, src_height));
    uint8_t *dst = buf_at(env, dst_buf, frame_size(dst_width, dst_width, dst_height));
    if (!src || !dst) {
        return -1;
    }
    const uint8_t *src_u = src + (jlong)src_width * src_height;
    uint8_t *dst_u = dst + (jlong)dst_width * dst_height;
    return I420Scale(src, src_width, src_u, HALF(src_width),
            src_u + (jlong)HALF(src_width) * HALF(src_height), HALF(src_width), src_width, src_height,
            dst, dst_width, dst_u, HALF(dst_width),
            dst_u + (jlong)HALF(dst_width) * HALF(dst_height), HALF(dst_width), dst_width, dst_height,
            kFilterBox);
}

/* Copies the source frame into the top-left of the bigger destination frame, the rest black. */
JNIEXPORT jint JNICALL YUV_FN(nativeI420Padding)(JNIEnv *env, jclass clazz, jobject src_buf,
        jobject dst_buf, jint src_width, jint src_height, jint dst_width, jint dst_height) {
    const uint8_t *src = buf_at(env, src_buf, frame_size(src_width, src_width, src_height));
    uint8_t *dst = buf_at(env, dst_buf, frame_size(dst_width, dst_width, dst_height));
    if (!src || !dst || dst_width < src_width || dst_height < src_height) {
        return -1;
    }
    const uint8_t *src_u = src + (jlong)src_width * src_height;
    const uint8_t *src_v = src_u + (jlong)HALF(src_width) * HALF(src_height);
    uint8_t *dst_u = dst + (jlong)dst_width * dst_height;
    uint8_t *dst_v = dst_u + (jlong)HALF(dst_width) * HALF(dst_height);
    I420Rect(dst, dst_width, dst_u, HALF(dst_width), dst_v, HALF(dst_width),
            0, 0, dst_width, dst_height, BLACK_Y, BLACK_UV, BLACK_UV);
    return I420Copy(src, src_width, src_u, HALF(src_width), src_v, HALF(src_width),
            dst, dst_width, dst_u, HALF(dst_width), dst_v, HALF(dst_width), src_width, src_height);
}

/* Planar frames: Y rows stride apart, then U and V rows half that apart, each plane stride-sized. */
JNIEXPORT void JNICALL YUV_FN(nativeCopyPlanarData)(JNIEnv *env, jclass clazz, jobject dst_buf,
        jobject src_buf, jint width, jint height, jint src_stride, jint dst_stride) {
    const uint8_t *src = buf_at(env, src_buf, frame_size(src_stride, width, height));
    uint8_t *dst = buf_at(env, dst_buf, frame_size(dst_stride, width, height));
    if (!src || !dst) {
        return;
    }
    const uint8_t *src_u = src + (jlong)src_stride * height;
    uint8_t *dst_u = dst + (jlong)dst_stride * height;
    I420Copy(src, src_stride, src_u, HALF(src_stride), src_u + (jlong)HALF(src_stride) * HALF(height),
            HALF(src_stride), dst, dst_stride, dst_u, HALF(dst_stride),
            dst_u + (jlong)HALF(dst_stride) * HALF(height), HALF(dst_stride), width, height);
}

/* Semi-planar (NV12) frames: Y rows, then interleaved UV rows, all stride apart. */
JNIEXPORT void JNICALL YUV_FN(nativeCopySemiPlanarData)(JNIEnv *env, jclass clazz, jobject dst_buf,
        jobject src_buf, jint width, jint height, jint src_stride, jint dst_stride) {
    const uint8_t *src = buf_at(env, src_buf, frame_size(src_stride, width, height));
    uint8_t *dst = buf_at(env, dst_buf, frame_size(dst_stride, width, height));
    if (src && dst) {
        NV12Copy(src, src_stride, src + (jlong)src_stride * height, src_stride,
                dst, dst_stride, dst + (jlong)dst_stride * height, dst_stride, width, height);
    }
}

JNIEXPORT void JNICALL YUV_FN(nativeScaleSemiPlanarData)(JNIEnv *env, jclass clazz, jobject dst_buf,
        jobject src_buf, jint src_width, jint src_height, jint src_stride, jint dst_width,
        jint dst_height, jint dst_stride) {
    const uint8_t *src = buf_at(env, src_buf, frame_size(src_stride, src_width, src_height));
    uint8_t *dst = buf_at(env, dst_buf, frame_size(dst_stride, dst_width, dst_height));
    if (src && dst) {
        NV12Scale(src, src_stride, src + (jlong)src_stride * src_height, src_stride, src_width, src_height,
                dst, dst_stride, dst + (jlong)dst_stride * dst_height, dst_stride, dst_width, dst_height,
                kFilterBox);
    }
}

/* algoType 0: every pixel is below BLACK_THRESHOLD; any other: the mean is below it. */
JNIEXPORT jboolean JNICALL YUV_FN(nativeIsGrayFullBlack)(JNIEnv *env, jclass clazz, jbyteArray gray,
        jint width, jint height, jint algo_type) {
    jlong size = plane_size(width, width, height);
    uint8_t *p = array_at(env, gray, size);
    jboolean black = p != NULL;
    jlong sum = 0;
    for (jlong i = 0; black && i < size; i++) {
        sum += p[i];
        black = algo_type != 0 || p[i] < BLACK_THRESHOLD;
    }
    black = black && sum < (jlong)BLACK_THRESHOLD * size;
    release_array(env, gray, p, JNI_ABORT);
    return black;
}

/* single_pixel is the colour as an Android colour int, 0xAARRGGBB; true when every pixel has it. */
JNIEXPORT jboolean JNICALL YUV_FN(nativeIsRGBASingleColor)(JNIEnv *env, jclass clazz, jobject rgba,
        jint width, jint height, jint single_pixel) {
    jlong size = plane_size(width * 4, width * 4, height);
    const uint8_t *p = buf_at(env, rgba, size);
    const uint8_t color[4] = {single_pixel >> 16, single_pixel >> 8, single_pixel, single_pixel >> 24};
    for (jlong i = 0; p && i < size; i++) {
        if (p[i] != color[i % 4]) {
            return JNI_FALSE;
        }
    }
    return p != NULL;
}

/* Writes size bytes from offset, appending to or replacing the file. */
JNIEXPORT jint JNICALL YUV_FN(nativeDumpByteBuffer)(JNIEnv *env, jclass clazz, jstring file_name,
        jobject byte_buffer, jlong offset, jlong size, jboolean append) {
    const uint8_t *p = offset < 0 || size < 0 ? NULL : buf_at(env, byte_buffer, offset + size);
    FILE *f = p ? open_dump(env, file_name, append) : NULL;
    if (!f) {
        return -1;
    }
    int ok = fwrite(p + offset, 1, size, f) == (size_t)size;
    return fclose(f) == 0 && ok ? 0 : -1;
}

/* Writes height rows of width bytes, stride bytes apart. */
JNIEXPORT jint JNICALL YUV_FN(nativeDumpImageBuffer)(JNIEnv *env, jclass clazz, jstring file_name,
        jobject byte_buffer, jint stride, jint width, jint height, jboolean append) {
    const uint8_t *p = buf_at(env, byte_buffer, plane_size(stride, width, height));
    FILE *f = p ? open_dump(env, file_name, append) : NULL;
    if (!f) {
        return -1;
    }
    int ok = 1;
    for (int row = 0; ok && row < height; row++) {
        ok = fwrite(p + (jlong)row * stride, 1, width, f) == (size_t)width;
    }
    return fclose(f) == 0 && ok ? 0 : -1;
}

/*
 * HardwareBuffer entry points: the buffer must be RGBA_8888 (or RGBX_8888); the output is a packed
 * frame of its size. They need Android's AHardwareBuffer, so on other hosts they fail (-1) or, for
 * the dump, do nothing.
 */
#ifdef __ANDROID__
/* Locks the buffer for reading; on success the caller unlocks *ahb. */
static const uint8_t *lock_rgba(JNIEnv *env, jobject hardware_buffer, AHardwareBuffer **ahb,
        AHardwareBuffer_Desc *desc) {
    void *p = NULL;
    *ahb = hardware_buffer ? AHardwareBuffer_fromHardwareBuffer(env, hardware_buffer) : NULL;
    if (!*ahb) {
        return NULL;
    }
    AHardwareBuffer_describe(*ahb, desc);
    if (desc->format != AHARDWAREBUFFER_FORMAT_R8G8B8A8_UNORM
            && desc->format != AHARDWAREBUFFER_FORMAT_R8G8B8X8_UNORM) {
        return NULL;
    }
    return AHardwareBuffer_lock(*ahb, AHARDWAREBUFFER_USAGE_CPU_READ_OFTEN, -1, NULL, &p) == 0 ? p : NULL;
}
#endif

JNIEXPORT jint JNICALL YUV_FN(nativeHardwareBufferToI420)(JNIEnv *env, jclass clazz,
        jobject hardware_buffer, jobject i420) {
#ifdef __ANDROID__
    AHardwareBuffer *ahb;
    AHardwareBuffer_Desc desc;
    const uint8_t *src = lock_rgba(env, hardware_buffer, &ahb, &desc);
    if (!src) {
        return -1;
    }
    int w = desc.width, h = desc.height;
    uint8_t *y = buf_at(env, i420, frame_size(w, w, h));
    int ret = -1;
    if (y) {
        uint8_t *u = y + (jlong)w * h;
        ret = ABGRToI420(src, desc.stride * 4, y, w, u, HALF(w), u + (jlong)HALF(w) * HALF(h), HALF(w), w, h);
    }
    AHardwareBuffer_unlock(ahb, NULL);
    return ret;
#else
    return -1;
#endif
}

JNIEXPORT jint JNICALL YUV_FN(nativeHardwareBufferToNV12)(JNIEnv *env, jclass clazz,
        jobject hardware_buffer, jobject nv12) {
#ifdef __ANDROID__
    AHardwareBuffer *ahb;
    AHardwareBuffer_Desc desc;
    const uint8_t *src = lock_rgba(env, hardware_buffer, &ahb, &desc);
    if (!src) {
        return -1;
    }
    int w = desc.width, h = desc.height;
    uint8_t *y = buf_at(env, nv12, frame_size(w, w, h));
    int ret = y ? ABGRToNV12(src, desc.stride * 4, y, w, y + (jlong)w * h, 2 * HALF(w), w, h) : -1;
    AHardwareBuffer_unlock(ahb, NULL);
    return ret;
#else
    return -1;
#endif
}

/* Writes the buffer's pixels, height rows of width * 4 bytes. */
JNIEXPORT void JNICALL YUV_FN(nativeDumpHardwareBuffer)(JNIEnv *env, jclass clazz,
        jobject hardware_buffer, jstring file_name, jboolean append) {
#ifdef __ANDROID__
    AHardwareBuffer *ahb;
    AHardwareBuffer_Desc desc;
    const uint8_t *src = lock_rgba(env, hardware_buffer, &ahb, &desc);
    if (!src) {
        return;
    }
    FILE *f = open_dump(env, file_name, append);
    for (uint32_t row = 0; f && row < desc.height; row++) {
        fwrite(src + (size_t)row * desc.stride * 4, 4, desc.width, f);
    }
    if (f) {
        fclose(f);
    }
    AHardwareBuffer_unlock(ahb, NULL);
#endif
}
