/*
 * An enum with no constants, so values() yields an empty array.
 */
package com.volcengine.cloudgame.cgengine;

public enum AudioCaptureType {
}
