// Stand-in for the RTC SDK's builder of frames held in a GL texture.
package com.ss.bytertc.engine.video.builder;

import android.opengl.EGLContext;

import com.ss.bytertc.engine.data.VideoPixelFormat;

public class GLTextureVideoFrameBuilder extends VideoFrameBuilder<GLTextureVideoFrameBuilder> {
    public GLTextureVideoFrameBuilder(VideoPixelFormat pixelFormat) {
        super(pixelFormat);
    }

    public GLTextureVideoFrameBuilder setEGLContext(EGLContext eglContext) {
        frame.eglContext = eglContext;
        return this;
    }

    public GLTextureVideoFrameBuilder setTextureID(int textureId) {
        frame.textureId = textureId;
        return this;
    }

    public GLTextureVideoFrameBuilder setTextureMatrix(float[] textureMatrix) {
        frame.textureMatrix = textureMatrix;
        return this;
    }

    public GLTextureVideoFrameBuilder setGLSync(long glSync) {
        frame.glSync = glSync;
        return this;
    }
}
