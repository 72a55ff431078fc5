// Stand-in for the RTC SDK's observer of locally encoded video frames.
package com.ss.bytertc.engine.mediaio;

import com.ss.bytertc.engine.data.StreamIndex;

public interface ILocalEncodedVideoFrameObserver {
    void onLocalEncodedVideoFrame(StreamIndex streamIndex, RTCEncodedVideoFrame encodedVideoFrame);
}
