/*
 * Stand-in for the capture device behind FrameCaptureNative (libframe_capture.so), which is not
 * part of this slice. nativeStart makes a frame ready and calls back postEventFromNative;
 * nativeUpdateImage fills the GameVideoFrame once per ready frame with a plain grey I420 picture in
 * a direct buffer; a new size (updateResolution, changeOversize) makes a new frame ready.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>

#define PIXEL_FORMAT_I420 1
#define BLACK_LUMA 16

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject capture;     /* the FrameCaptureNative, to call back */
static jobject frameBuffer; /* direct ByteBuffer of the current frame */
static int width = 640, height = 360;
static int started, ready, rotation;

static void post_event(JNIEnv *env) {
    jobject target;
    pthread_mutex_lock(&lock);
    target = capture && started ? (*env)->NewLocalRef(env, capture) : NULL;
    ready = 1;
    pthread_mutex_unlock(&lock);
    if (target) {
        jclass cls = (*env)->GetObjectClass(env, target);
        jmethodID post = (*env)->GetMethodID(env, cls, "postEventFromNative", "()V");
        (*env)->CallVoidMethod(env, target, post);
    }
}

static jboolean resize(JNIEnv *env, jint w, jint h) {
    if (w <= 0 || h <= 0) return JNI_FALSE;
    pthread_mutex_lock(&lock);
    int changed = w != width || h != height;
    width = w;
    height = h;
    pthread_mutex_unlock(&lock);
    if (changed) post_event(env);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_android_streamingengine_Bytedance_FrameCaptureNative_nativeInit(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    if (capture) (*env)->DeleteGlobalRef(env, capture);
    capture = (*env)->NewGlobalRef(env, thiz);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_android_streamingengine_Bytedance_FrameCaptureNative_nativeStart(JNIEnv *env, jobject thiz) {
    started = 1;
    post_event(env);
}

JNIEXPORT void JNICALL
Java_com_android_streamingengine_Bytedance_FrameCaptureNative_nativeStop(JNIEnv *env, jobject thiz) {
    started = 0;
    ready = 0;
}

JNIEXPORT jlong JNICALL
Java_com_android_streamingengine_Bytedance_FrameCaptureNative_nativeGetContext(JNIEnv *env, jobject thiz) {
    return 0;
}

JNIEXPORT jboolean JNICALL
Java_com_android_streamingengine_Bytedance_FrameCaptureNative_nativeUpdateImage(JNIEnv *env, jobject thiz,
                                                                               jobject frame) {
    pthread_mutex_lock(&lock);
    int w = width, h = height, take = ready && started;
    ready = 0;
    pthread_mutex_unlock(&lock);
    if (!take) return JNI_FALSE;

    jlong size = (jlong) w * h * 3 / 2;
    if (!frameBuffer || (*env)->GetDirectBufferCapacity(env, frameBuffer) != size) {
        jclass byteBuffer = (*env)->FindClass(env, "java/nio/ByteBuffer");
        jmethodID allocate = (*env)->GetStaticMethodID(env, byteBuffer, "allocateDirect", "(I)Ljava/nio/ByteBuffer;");
        jobject buffer = (*env)->CallStaticObjectMethod(env, byteBuffer, allocate, (jint) size);
        if (frameBuffer) (*env)->DeleteGlobalRef(env, frameBuffer);
        frameBuffer = (*env)->NewGlobalRef(env, buffer);
    }
    unsigned char *data = (*env)->GetDirectBufferAddress(env, frameBuffer);
    memset(data, 0x80, (size_t) size);

    jclass cls = (*env)->GetObjectClass(env, frame);
    (*env)->SetIntField(env, frame, (*env)->GetFieldID(env, cls, "width", "I"), w);
    (*env)->SetIntField(env, frame, (*env)->GetFieldID(env, cls, "height", "I"), h);
    (*env)->SetIntField(env, frame, (*env)->GetFieldID(env, cls, "stride", "I"), w);
    (*env)->SetIntField(env, frame, (*env)->GetFieldID(env, cls, "planes", "I"), 3);
    (*env)->SetIntField(env, frame, (*env)->GetFieldID(env, cls, "format", "I"), PIXEL_FORMAT_I420);
    (*env)->SetObjectField(env, frame, (*env)->GetFieldID(env, cls, "buffer", "Ljava/nio/ByteBuffer;"),
                           frameBuffer);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_android_streamingengine_Bytedance_FrameCaptureNative_nativeEnableRotation(JNIEnv *env, jobject thiz,
                                                                                  jboolean enable) {
    rotation = enable;
}

JNIEXPORT void JNICALL
Java_com_android_streamingengine_Bytedance_FrameCaptureNative_nativeChangeOversize(JNIEnv *env, jobject thiz,
                                                                                  jint w, jint h, jint cropMode) {
    resize(env, w, h);
}

JNIEXPORT jboolean JNICALL
Java_com_android_streamingengine_Bytedance_FrameCaptureNative_nationUpdateResolution(JNIEnv *env, jobject thiz,
                                                                                    jint w, jint h) {
    return resize(env, w, h);
}

JNIEXPORT void JNICALL
Java_com_android_streamingengine_Bytedance_FrameCaptureNative_nativeRelease(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    started = 0;
    ready = 0;
    if (capture) (*env)->DeleteGlobalRef(env, capture);
    capture = NULL;
    pthread_mutex_unlock(&lock);
}

/* Black when every luma byte of the frame is at or below video black. */
JNIEXPORT jboolean JNICALL
Java_com_android_streamingengine_Bytedance_FrameCaptureNative_nativeIsBlackFrame(JNIEnv *env, jobject thiz,
                                                                                jobject frame) {
    jclass cls = (*env)->GetObjectClass(env, frame);
    jint w = (*env)->GetIntField(env, frame, (*env)->GetFieldID(env, cls, "width", "I"));
    jint h = (*env)->GetIntField(env, frame, (*env)->GetFieldID(env, cls, "height", "I"));
    jint stride = (*env)->GetIntField(env, frame, (*env)->GetFieldID(env, cls, "stride", "I"));
    jobject buffer = (*env)->GetObjectField(env, frame,
                                            (*env)->GetFieldID(env, cls, "buffer", "Ljava/nio/ByteBuffer;"));
    unsigned char *luma = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    if (!luma || w <= 0 || h <= 0 || stride < w) return JNI_FALSE;
    for (jint y = 0; y < h; y++)
        for (jint x = 0; x < w; x++)
            if (luma[y * stride + x] > BLACK_LUMA) return JNI_FALSE;
    return JNI_TRUE;
}
