// Stand-in for the RTC SDK's codec type, with the codecs the code names.
package com.ss.bytertc.engine.data;

public enum VideoCodecType {
    VIDEO_CODEC_TYPE_H264(1),
    VIDEO_CODEC_TYPE_BYTEVC1(2);

    private final int value;

    VideoCodecType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
