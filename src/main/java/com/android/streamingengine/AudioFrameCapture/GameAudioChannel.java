/*
 * Declares an enum with no constants, so only null fits it.
 */
package com.android.streamingengine.AudioFrameCapture;

public enum GameAudioChannel {
}
