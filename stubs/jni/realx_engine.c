/*
 * Stand-in for the native side of the realx client engine, which is not part of this slice: it
 * takes the decoder callbacks of RXCGVideoDecoderWrapper, prints the frame and status it is given,
 * and reads the monotonic clock. Whoever plays the engine's part loads it (librealx_engine.so).
 */
#include <jni.h>
#include <stdio.h>
#include <time.h>

JNIEXPORT void JNICALL
Java_com_bytedance_cloudgame_realx_video_RXCGVideoDecoderWrapper_nativeOnDecodedFrame(
        JNIEnv *env, jclass clazz, jlong decoder, jobject frame) {
    fprintf(stderr, "realx decoder %lld: decoded frame %p\n", (long long) decoder, (void *) frame);
    fflush(stderr);
}

JNIEXPORT void JNICALL
Java_com_bytedance_cloudgame_realx_video_RXCGVideoDecoderWrapper_nativeOnMediaCodecStatus(
        JNIEnv *env, jclass clazz, jlong decoder, jobject type, jstring msg) {
    const char *text = (*env)->GetStringUTFChars(env, msg, NULL);
    fprintf(stderr, "realx decoder %lld: status %s\n", (long long) decoder, text);
    fflush(stderr);
    (*env)->ReleaseStringUTFChars(env, msg, text);
}

JNIEXPORT jlong JNICALL
Java_com_bytedance_cloudgame_realx_video_RXCGVideoDecoderWrapper_nativeGetCurrentSytemTimeNs(
        JNIEnv *env, jclass clazz) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return (jlong) now.tv_sec * 1000000000LL + now.tv_nsec;
}
