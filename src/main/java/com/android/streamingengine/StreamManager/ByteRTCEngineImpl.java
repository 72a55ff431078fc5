package com.android.streamingengine.StreamManager;

/**
 * The RTC engine side of the encoded-frame path: hands each frame on to the node's event handler.
 */
public class ByteRTCEngineImpl {
    private static final int KEY_FRAME = 1;
    private final IStreamNodeEventHandler mEventHandler;

    public ByteRTCEngineImpl(IStreamNodeEventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * The frame carries no extra bits, description or media stream type, so those go as 0.
     */
    public void onEncodedVideoFrame(byte[] data, long ptsUs, long dtsUs, int width, int height,
                                    int codec, int pictureType, int rotation) {
        mEventHandler.onEncodedVideoFrame(data, 0, 0, width, height,
                pictureType == KEY_FRAME ? 1 : 0, codec, 0);
    }
}
