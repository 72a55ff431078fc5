/*
 * Stand-in for the GPU renderer behind com.android.cloudgame.utils.TextureToYUV. There is no GL
 * context or texture to read here, so init keeps the crop size and format behind mCppObject and each
 * conversion writes a plain black frame of that size and format. Black is video-range for YUV
 * (Y = 16, U = V = 128, as in yuv-utils) and opaque black (0, 0, 0, 255) for RGBA.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* GameVideoFrame.PixelFormat codes. */
#define FORMAT_RGBA 0
#define FORMAT_I420 1
#define FORMAT_NV12 2

typedef struct {
    int width;
    int height;
    int format;
} Renderer;

static jfieldID cpp_object(JNIEnv *env, jobject thiz) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mCppObject", "J");
}

static Renderer *renderer(JNIEnv *env, jobject thiz) {
    return (Renderer *)(intptr_t)(*env)->GetLongField(env, thiz, cpp_object(env, thiz));
}

JNIEXPORT jint JNICALL Java_com_android_cloudgame_utils_TextureToYUV_nativeInit(JNIEnv *env, jobject thiz,
        jlong share_context, jint crop_width, jint crop_height, jint format) {
    if (crop_width <= 0 || crop_height <= 0) {
        return -1;
    }
    Renderer *r = malloc(sizeof(*r));
    if (!r) {
        return -1;
    }
    r->width = crop_width;
    r->height = crop_height;
    r->format = format;
    free(renderer(env, thiz));
    (*env)->SetLongField(env, thiz, cpp_object(env, thiz), (jlong)(intptr_t)r);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_android_cloudgame_utils_TextureToYUV_nativeUninit(JNIEnv *env, jobject thiz) {
    free(renderer(env, thiz));
    (*env)->SetLongField(env, thiz, cpp_object(env, thiz), 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_android_cloudgame_utils_TextureToYUV_nativeTextureToYUV(JNIEnv *env,
        jobject thiz, jint texture_id, jobject yuv_buffer, jfloat sharpness) {
    Renderer *r = renderer(env, thiz);
    if (!r) {
        return -1;
    }
    jlong luma = (jlong)r->width * r->height;
    jlong size = r->format == FORMAT_RGBA ? luma * 4
            : luma + 2LL * ((r->width + 1) / 2) * ((r->height + 1) / 2);
    uint8_t *p = yuv_buffer ? (*env)->GetDirectBufferAddress(env, yuv_buffer) : NULL;
    if (!p || (*env)->GetDirectBufferCapacity(env, yuv_buffer) < size) {
        return -1;
    }
    if (r->format == FORMAT_RGBA) {
        for (jlong i = 0; i < luma; i++) {
            memcpy(p + i * 4, "\0\0\0\xff", 4);
        }
    } else if (r->format == FORMAT_I420 || r->format == FORMAT_NV12) {
        memset(p, 16, luma);
        memset(p + luma, 128, size - luma);
    } else {
        return -1;
    }
    return 0;
}
