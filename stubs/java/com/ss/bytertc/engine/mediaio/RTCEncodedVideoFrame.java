// Stand-in for the RTC SDK's encoded video frame: the fields and constructor the code uses.
package com.ss.bytertc.engine.mediaio;

import com.ss.bytertc.engine.data.VideoCodecType;
import com.ss.bytertc.engine.data.VideoPictureType;
import com.ss.bytertc.engine.data.VideoRotation;

import java.nio.ByteBuffer;

public class RTCEncodedVideoFrame {
    public ByteBuffer buffer;
    public long timestampUs;
    public long timestampDtsUs;
    public int width;
    public int height;
    public VideoCodecType videoCodecType;
    public VideoPictureType videoPictureType;
    public VideoRotation videoRotation;

    public RTCEncodedVideoFrame(ByteBuffer buffer, long timestampUs, long timestampDtsUs,
                                int width, int height, VideoCodecType videoCodecType,
                                VideoPictureType videoPictureType, VideoRotation videoRotation) {
        this.buffer = buffer;
        this.timestampUs = timestampUs;
        this.timestampDtsUs = timestampDtsUs;
        this.width = width;
        this.height = height;
        this.videoCodecType = videoCodecType;
        this.videoPictureType = videoPictureType;
        this.videoRotation = videoRotation;
    }
}
