package com.android.streamingengine.Bytedance;

/**
 * An empty class carrying no fields or methods of its own.
 */
public class EncoderSetting {
}
