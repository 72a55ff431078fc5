// Stand-in for the RTC SDK's video frame: answers back what its builder was given.
package com.ss.bytertc.engine.video;

import android.opengl.EGLContext;

import com.ss.bytertc.engine.data.VideoPixelFormat;
import com.ss.bytertc.engine.data.VideoRotation;

import java.nio.ByteBuffer;

public class VideoFrame {
    public VideoPixelFormat pixelFormat;
    public int width;
    public int height;
    public VideoRotation rotation;
    public long timestampUs;
    public ByteBuffer externalDataInfo;
    public ByteBuffer[] planeData = new ByteBuffer[0];
    public int[] planeStride = new int[0];
    public EGLContext eglContext;
    public int textureId;
    public float[] textureMatrix;
    public long glSync;
    public Runnable releaseCallback;

    public VideoPixelFormat getPixelFormat() {
        return pixelFormat;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public VideoRotation getRotation() {
        return rotation;
    }

    public long getTimeStampUs() {
        return timestampUs;
    }

    public ByteBuffer getExternalDataInfo() {
        return externalDataInfo;
    }

    public int getNumberOfPlanes() {
        return planeData.length;
    }

    public ByteBuffer getPlaneData(int plane) {
        return planeData[plane];
    }

    public int getPlaneStride(int plane) {
        return planeStride[plane];
    }

    public EGLContext getEGLContext() {
        return eglContext;
    }

    public int getTextureID() {
        return textureId;
    }

    public float[] getTextureMatrix() {
        return textureMatrix;
    }
}
