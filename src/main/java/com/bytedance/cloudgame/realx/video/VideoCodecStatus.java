/*
 * An enum with no constants; VideoDecoder.Callback receives it as a status.
 */
package com.bytedance.cloudgame.realx.video;

public enum VideoCodecStatus {
}
