package com.android.streamingengine.StreamManager;

import com.android.streamingengine.Bytedance.GameVideoFrame;

/**
 * Receives captured frames; the library's caller hands it to IFrameCapture.init.
 */
public interface IFrameAvailableListener {
    void onFrameAvailable(GameVideoFrame frame);
}
