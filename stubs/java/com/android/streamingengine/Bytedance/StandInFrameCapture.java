// Shared base of the screen-capture stand-ins: the display and GPU capture paths they stand for are
// not part of this slice, so a stand-in keeps its settings and hands on no frames.
package com.android.streamingengine.Bytedance;

import android.content.Context;

import com.android.cloudgame.statistics.StreamStatistics;
import com.android.streamingengine.StreamManager.IFrameAvailableListener;
import com.android.streamingengine.StreamManager.IFrameCapture;

public abstract class StandInFrameCapture implements IFrameCapture {
    protected IFrameAvailableListener listener;
    protected boolean enableRotation;

    @Override
    public boolean init(Context context, IFrameAvailableListener listener) {
        this.listener = listener;
        return true;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void release() {
        listener = null;
    }

    @Override
    public void getHwContext(HWDeviceContext context) {
    }

    @Override
    public void setStreamStatistics(StreamStatistics streamStatistics) {
    }

    @Override
    public void enableRotation(boolean enable) {
        enableRotation = enable;
    }

    @Override
    public void enableSharpen(boolean enable, String value) {
    }

    @Override
    public void setEncoderParameter(EncoderSetting encoderSetting) {
    }

    @Override
    public void fixedRotation(boolean enabled) {
    }

    @Override
    public void changeOversize(int oversizeX, int oversizeY, int needEven, boolean immediate,
                               boolean isRotated) {
    }

    @Override
    public boolean updateResolution(int width, int height) {
        return false;
    }

    @Override
    public boolean isEnableRotation() {
        return enableRotation;
    }

    @Override
    public boolean isBlackFrame(GameVideoFrame frame) {
        return false;
    }
}
