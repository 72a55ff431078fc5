// Stand-in base of the RTC SDK's frame builders: the setters both builders share.
package com.ss.bytertc.engine.video.builder;

import com.ss.bytertc.engine.data.VideoPixelFormat;
import com.ss.bytertc.engine.data.VideoRotation;
import com.ss.bytertc.engine.video.VideoFrame;

import java.nio.ByteBuffer;

abstract class VideoFrameBuilder<B extends VideoFrameBuilder<B>> {
    final VideoFrame frame = new VideoFrame();

    VideoFrameBuilder(VideoPixelFormat pixelFormat) {
        frame.pixelFormat = pixelFormat;
    }

    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }

    public B setWidth(int width) {
        frame.width = width;
        return self();
    }

    public B setHeight(int height) {
        frame.height = height;
        return self();
    }

    public B setRotation(VideoRotation rotation) {
        frame.rotation = rotation;
        return self();
    }

    public B setTimeStampUs(long timestampUs) {
        frame.timestampUs = timestampUs;
        return self();
    }

    public B setExternalDataInfo(ByteBuffer externalDataInfo) {
        frame.externalDataInfo = externalDataInfo;
        return self();
    }

    public VideoFrame build() {
        return frame;
    }
}
