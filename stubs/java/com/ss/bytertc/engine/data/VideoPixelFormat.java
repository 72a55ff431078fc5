// Stand-in for the RTC SDK's pixel format, with the formats the code names.
package com.ss.bytertc.engine.data;

public enum VideoPixelFormat {
    RGBA,
    I420,
    NV12,
    NV21,
    TEXTURE_2D,
    TEXTURE_OES
}
