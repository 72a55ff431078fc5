/*
 * Declares a frame capture source that is set up with init, run with start and stop, and torn down
 * with release. Captured frames go to the IFrameAvailableListener passed to init. The other
 * methods adjust rotation, sharpening, encoder settings, oversize and output resolution, and
 * isBlackFrame tests one GameVideoFrame.
 */
package com.android.streamingengine.StreamManager;

import android.content.Context;

import com.android.cloudgame.statistics.StreamStatistics;
import com.android.streamingengine.Bytedance.EncoderSetting;
import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.android.streamingengine.Bytedance.HWDeviceContext;
import com.android.streamingengine.Bytedance.SurfaceChangeListener;

public interface IFrameCapture {
    /**
     * IStreamNode extends IFrameAvailableListener, so a stream node can be passed here as the
     * listener.
     */
    boolean init(Context vrService, IFrameAvailableListener rtcPusher);
    void start();
    void stop();
    void release();
    void getHwContext(HWDeviceContext txContext);
    void setStreamStatistics(StreamStatistics streamStatistics);
    void enableRotation(boolean enable);
    void enableSharpen(boolean enable, String value);
    void setEncoderParameter(EncoderSetting encoderSetting);
    void fixedRotation(boolean enabled);
    void changeOversize(int oversizeX, int oversizeY, int needEven,
            boolean immediate, boolean isRotated);
    boolean updateResolution(int width, int height);
    boolean isEnableRotation();
    boolean isBlackFrame(GameVideoFrame frame);

    /**
     * The three default methods have empty bodies, so a capture with no input surface or
     * direct-capture path can leave them out.
     */
    default void registerInputSurfaceCallback(SurfaceChangeListener callback) {
    }

    default void unregisterInputSurfaceCallback(SurfaceChangeListener callback) {
    }

    default void setDirectCaptureReady(boolean ready) { }
}
