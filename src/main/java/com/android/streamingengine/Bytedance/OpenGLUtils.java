/*
 * Builds its EGL state in the constructor in a fixed order: get the default display, initialise
 * it, choose an RGB888 pbuffer-capable config, create a context for the requested client version,
 * then create a pbuffer surface from the same config. makeCurrent binds that surface and context
 * to the calling thread. release unbinds them, destroys both and terminates the display.
 */
package com.android.streamingengine.Bytedance;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * An EGL context of the given GLES version on a 1x1 pbuffer, for GL queries off screen.
 */
public class OpenGLUtils {
    private final EGLDisplay mDisplay;
    private final EGLContext mContext;
    private final EGLSurface mSurface;

    public OpenGLUtils(int glesVersion) {
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major and minor EGL versions land in version[0] and version[1]; nothing reads them
        // afterwards.
        EGL14.eglInitialize(mDisplay, version, 0, version, 1);
        // Any glesVersion of 3 or more asks for the ES3 renderable bit, and anything lower asks
        // for ES2.
        int renderable = glesVersion >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT;
        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, renderable,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only one matching config is requested, and configs[0] serves both the context and the
        // surface.
        EGL14.eglChooseConfig(mDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0);
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, glesVersion, EGL14.EGL_NONE};
        mContext = EGL14.eglCreateContext(mDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        int[] surfaceAttribs = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
        mSurface = EGL14.eglCreatePbufferSurface(mDisplay, configs[0], surfaceAttribs, 0);
    }

    /**
     * EGL contexts are current per thread, so later GL calls work only on the thread that called
     * this.
     */
    public boolean makeCurrent() {
        return EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
    }

    /**
     * Unbinding comes first so that the surface and context are not current while they are
     * destroyed.
     */
    public void release() {
        EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(mDisplay, mSurface);
        EGL14.eglDestroyContext(mDisplay, mContext);
        EGL14.eglTerminate(mDisplay);
    }
}
