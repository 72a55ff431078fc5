/*
 * Holds one public long, cuCtx, which is 0 until something assigns it.
 */
package com.android.streamingengine.Bytedance;

public class HWDeviceContext {
    public long cuCtx;
}
