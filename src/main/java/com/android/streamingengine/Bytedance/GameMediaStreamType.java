package com.android.streamingengine.Bytedance;

/**
 * Another enum declaring no constants; only null can be assigned.
 */
public enum GameMediaStreamType {
}
