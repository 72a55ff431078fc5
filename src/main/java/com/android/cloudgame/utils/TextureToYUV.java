/*
 * Java handle for the render_yuv native library, loaded once when the class initializes:
 * InitContext sets up native state from a shared context handle, crop size and format,
 * TextureToYUV writes a texture into the caller's ByteBuffer, and UninitContext tears that state
 * down.
 */
package com.android.cloudgame.utils;

import java.nio.ByteBuffer;

public class TextureToYUV {
    private static final String TAG = "TextureToYUV";

    static{
        System.loadLibrary("render_yuv");
    }
    public int InitContext(long share_context_, int crop_width, int crop_height, int format){
        return nativeInit(share_context_, crop_width, crop_height, format);
    }

    public int UninitContext(){
        // mCppObject is zeroed whatever nativeUninit returns.
        int ret = nativeUninit();
        mCppObject = 0;
        return ret;
    }

    public int TextureToYUV(int textureid, ByteBuffer yuvbuffer, float sharpness){
        return nativeTextureToYUV(textureid, yuvbuffer, sharpness);
    }

    private native int nativeInit(long share_context_, int crop_width, int crop_height, int format);
    private native int nativeUninit();
    private native int nativeTextureToYUV(int textureid, ByteBuffer yuvbuffer, float sharpness);

    private long mCppObject;
}
