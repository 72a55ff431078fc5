// Stand-in for the RTC SDK's builder of frames held in memory planes.
package com.ss.bytertc.engine.video.builder;

import com.ss.bytertc.engine.data.VideoPixelFormat;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CpuBufferVideoFrameBuilder extends VideoFrameBuilder<CpuBufferVideoFrameBuilder> {
    public CpuBufferVideoFrameBuilder(VideoPixelFormat pixelFormat) {
        super(pixelFormat);
    }

    public CpuBufferVideoFrameBuilder setPlaneData(int plane, ByteBuffer data) {
        grow(plane);
        frame.planeData[plane] = data;
        return this;
    }

    public CpuBufferVideoFrameBuilder setPlaneStride(int plane, int stride) {
        grow(plane);
        frame.planeStride[plane] = stride;
        return this;
    }

    private void grow(int plane) {
        if (plane >= frame.planeData.length) {
            frame.planeData = Arrays.copyOf(frame.planeData, plane + 1);
            frame.planeStride = Arrays.copyOf(frame.planeStride, plane + 1);
        }
    }

    public CpuBufferVideoFrameBuilder setReleaseCallback(Runnable releaseCallback) {
        frame.releaseCallback = releaseCallback;
        return this;
    }
}
