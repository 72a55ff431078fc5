package com.android.streamingengine.FpsAnalyzer;

public class FpsAnalyzeConfig {
    public final DumpEnable dumpEnable = new DumpEnable();

    public static class DumpEnable {
        /**
         * Turns on the encoded bitstream dump of EncodedVideoFrameObserver.
         */
        public boolean video = false;
    }
}
