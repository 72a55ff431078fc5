/*
 * Holds build-time feature switches and the SDK version string as compile-time constants. Each is
 * a static final primitive or String with a constant initializer, so Java copies its value into
 * the classes that read it, and changing one needs those classes rebuilt too.
 */
package com.bytedance.cloudgame.sllamaengine;

public class LlamaConfig {

    /**
     * Of the four scene flags, only the default scene is true here.
     */
    public static final boolean LLAMA_SCENE_DEFAULT = true;
    public static final boolean LLAMA_SCENE_DOUYIN = false;
    public static final boolean LLAMA_SCENE_SCREEN_MIRROR = false;
    public static final boolean LLAMA_SCENE_CLOUD_PHONE = false;

    public static final boolean LLAMA_ENABLE_LOG = true;

    /**
     * Of the two engine type flags, only the SLLAMA one is true in this build.
     */
    public static final boolean LLAMA_ENGINE_TYPE_CLLAMA = false;
    public static final boolean LLAMA_ENGINE_TYPE_SLLAMA = true;

    public static final boolean LLAMA_ENABLE_MIN_SIZE = false;

    public static final boolean LLAMA_ENABLE_CAMERA_CAPTURE = true;
    public static final boolean LLAMA_ENABLE_SCREEN_VIDEO_CAPTURE = true;
    public static final boolean LLAMA_ENABLE_SEND_VIDEO = true;
    public static final boolean LLAMA_ENABLE_RENDER_LOCAL_VIDEO = true;
    public static final boolean LLAMA_ENABLE_MICROPHONE_CAPTURE = true;
    public static final boolean LLAMA_ENABLE_SCREEN_AUDIO_CAPTURE = true;
    public static final boolean LLAMA_ENABLE_SEND_AUDIO = true;

    /**
     * Media dumping is on here, while the auto-test and Android async render switches are off.
     */
    public static final boolean LLAMA_ENABLE_DUMP_MEDIA = true;
    public static final boolean LLAMA_AUTO_TEST_ENABLE = false;
    public static final boolean LLAMA_ENABLE_ANDROID_EXT_ASYNC_RENDER=false;

    public static final boolean LLAMA_ENABLE_EXTERNAL_HTTP_SERVICE = false;

    // 是否打开静态RealX的上行日志相关开关
    public static final boolean LLAMA_ENABLE_STATIC_REALX = true;
    /**
     * These per-category RealX stat flags follow the static RealX switch; of the five, only the
     * multilink stats flag is false.
     */
    public static final boolean LLAMA_ENABLE_REALX_NETWORK_STAT = true;
    public static final boolean LLAMA_ENABLE_REALX_MIC_STATS = true;
    public static final boolean LLAMA_ENABLE_REALX_MEDIA_STAT_UP_VIDEO = true;
    public static final boolean LLAMA_ENABLE_REALX_MEDIA_STAT_UP_AUDIO = true;
    public static final boolean LLAMA_ENABLE_REALX_MULTILINK_STATS = false;
    // 上报老版本上报的一些字段的总开关。这些日志已经不使用了
    public static final boolean REALX_UNUSED_STATS = false;

    /**
     * The TCP, token update, client license and media-callback-on-RealX-thread switches are all
     * off in this build.
     */
    public static final boolean LLAMA_ENABLE_TCP = false;
    public static final boolean LLAMA_ENABLE_UPDATE_TOKEN = false;
    public static final boolean LLAMA_ENABLE_CLIENT_LICENSE = false;
    public static final boolean LLAMA_ENABLE_CALLBACK_MEDIA_IN_REALX_THREAD = false;

    // 是否打开traceroute功能
    public static final boolean LLAMA_ENABLE_TRACEROUTE = false;

    public static final boolean LLAMA_ENABLE_FULL_LINK_SEI_UP = true;
    // 是否打开静态WebRTC
    public static final boolean LLAMA_ENABLE_WEBRTC = true;
    // 是否上报全部音频路数日志
    public static final boolean LLAMA_ENABLE_REALX_MEDIA_STAT_UP_AUDIO_ALL = true;

    public static final boolean LLAMA_ENABLE_COMMAND_STATISTICS = true;

    // 是否开服务端license
    public static final boolean LLAMA_ENABLE_SERVER_LICENSE = false;
    // 是否支持统一Trace
    public static final boolean LLAMA_ENABLE_EVENT_SDK = true;
    // 判断是从源码还是aar集成的 源码：true  aar: false
    public static final boolean LLAMA_BUILD_FROM_SOURCE = false;
    // SDK版本
    public static final String LLAMA_SDK_VERSION = "";


}
