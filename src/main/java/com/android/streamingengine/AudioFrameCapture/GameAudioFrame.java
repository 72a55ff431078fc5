/*
 * A class with no members beyond those inherited from Object.
 */
package com.android.streamingengine.AudioFrameCapture;

public class GameAudioFrame {
}
