/*
 * Only nests VideoStreamDescription, which itself declares no members.
 */
package com.android.streamingengine;

public class CaptureConfigure {
    public static class VideoStreamDescription {
    }
}
