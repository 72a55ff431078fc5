package com.android.streamingengine.Bytedance;

/**
 * An interface declaring no methods, so implementers supply no code.
 */
public interface GameVideoFrameRecycle {
}
