/*
 * Captures game frames through a native library and hands them to an IFrameAvailableListener, all
 * from one dedicated handler thread. A message on that thread makes nativeUpdateImage fill the
 * single shared GameVideoFrame, which is then stamped with a microsecond timestamp and a rotation
 * and pushed. Each push schedules a repeat 50 ms later, so while no new frame arrives the last one
 * is pushed again with fresh timing fields. The native init, start, stop and release calls are
 * posted to the same thread, so they never overlap a capture.
 */
package com.android.streamingengine.Bytedance;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemProperties;

import com.android.cloudgame.statistics.StreamStatistics;
import com.android.cloudgame.utils.BlockingRunnable;
import com.android.cloudgame.utils.ScreenUtils;
import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.StreamManager.IFrameAvailableListener;
import com.android.streamingengine.StreamManager.IFrameCapture;

@TargetApi(21)
public class FrameCaptureNative implements IFrameCapture {

    private static FrameCaptureNative mInstance;
    private static final String TAG = "FrameCaptureNative";
    private Context mContext;
    private IFrameAvailableListener mFrameAvailableListener;
    /**
     * The one frame object given to the listener on every push; its fields are overwritten by the
     * next capture or repeat.
     */
    private GameVideoFrame mGameFrame = new GameVideoFrame();
    private StreamStatistics mStreamStatistics;
    private boolean mIsEnableRotation = false;
    private boolean mIsFixedRotation;
    /**
     * Started in the constructor and set to null by release, so init can tell that it must build a
     * new thread.
     */
    private HandlerThread mPushFrameThread = new HandlerThread("pushFrameThread");
    private Handler mHandler;

    private FrameCaptureNative() {
        mPushFrameThread.start();
        mHandler = new Handler(mPushFrameThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A false result means no frame was produced, so nothing is pushed and any pending
                // repeat stays scheduled.
                if (nativeUpdateImage(mGameFrame)) {
                    if (mStreamStatistics != null) {
                        mStreamStatistics.onCaptureFrame(mGameFrame.captureElapse, mGameFrame.width, mGameFrame.height);
                    }
                    // Microseconds from nanoTime, e.g. 1,500,000,000 ns becomes 1,500,000.
                    mGameFrame.timestamp = System.nanoTime() / 1000;
                    // With fixed rotation on, an enabled rotation is always 270; otherwise the
                    // current RTC rotation is used. A disabled rotation gives 0 in both cases.
                    if (mIsFixedRotation) {
                        mGameFrame.rotation = mIsEnableRotation ? 270 : 0;
                    } else {
                        mGameFrame.rotation = mIsEnableRotation ? ScreenUtils.getRtcRotation() : 0;
                    }
                    // false keeps the timing fields the native capture just wrote.
                    pushVideoFrame(mGameFrame, false);
                }
            }
        };
    }

    /**
     * Every message on the push thread triggers a capture, whatever its code. A failed send is
     * logged, not thrown.
     */
    private void postEventFromNative() {
        try {
            mHandler.sendEmptyMessage(0);
        } catch (Exception exception) {
            ALogUtil.e(TAG, "postEventFromNative " + exception.toString());
        }
    }

    /**
     * Repeat delay in ms: with no new frames, the last frame is re-pushed about every 50 ms.
     */
    private static long UPDATE_SCREEN_PERIOD = 50;

    static {
        // Loads the native library when the class is initialized, before any native method here
        // can be called.
        System.loadLibrary("frame_capture");
    }

    /**
     * Double-checked locking creates at most one instance and one push thread for all callers.
     */
    public static FrameCaptureNative getInstance() {
        if (null == mInstance) {
            synchronized (FrameCaptureNative.class) {
                if (null == mInstance) {
                    mInstance = new FrameCaptureNative();
                }
            }
        }
        return mInstance;
    }

    @Override
    public boolean init(Context context, IFrameAvailableListener listener) {
        this.mContext = context;
        this.mFrameAvailableListener = listener;

        // Only true after release(). This rebuilds the thread and a handler with the same capture
        // logic, so the singleton can be reused.
        if (mPushFrameThread == null) {
            ALogUtil.i(TAG, "will start push frame thread");
            mPushFrameThread = new HandlerThread("pushFrameThread");
            mPushFrameThread.start();
            mHandler = new Handler(mPushFrameThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (nativeUpdateImage(mGameFrame)) {
                        if (mStreamStatistics != null) {
                            mStreamStatistics.onCaptureFrame(mGameFrame.captureElapse, mGameFrame.width, mGameFrame.height);
                        }
                        mGameFrame.timestamp = System.nanoTime() / 1000;
                        if (mIsFixedRotation) {
                            mGameFrame.rotation = mIsEnableRotation ? 270 : 0;
                        } else {
                            mGameFrame.rotation = mIsEnableRotation ? ScreenUtils.getRtcRotation() : 0;
                        }
                        pushVideoFrame(mGameFrame, false);
                    }
                }
            };
        }

        BlockingRunnable blockingRunnable = new BlockingRunnable(new Runnable() {
            @Override
            public void run() {
                nativeInit();
            }
        });
        // Runs nativeInit on the push thread, in order with any capture already queued there.
        blockingRunnable.postAndWait(mHandler, 0);
        return true;
    }

    @Override
    public void start() {
        BlockingRunnable blockingRunnable = new BlockingRunnable(new Runnable() {
            @Override
            public void run() {
                nativeStart();
            }
        });
        blockingRunnable.postAndWait(mHandler, 0);

    }

    @Override
    public void getHwContext(HWDeviceContext ctx) {
        if (ctx != null) {
            ctx.cuCtx = nativeGetContext();
        }
    }


    @Override
    public void stop() {
        BlockingRunnable blockingRunnable = new BlockingRunnable(new Runnable() {
            @Override
            public void run() {
                nativeStop();
                // Drops the pending repeat on the push thread, after any capture queued before
                // the stop has run and while no repeat is running, so none is posted again.
                mHandler.removeCallbacks(mRefreshRunnable);
            }
        });
        blockingRunnable.postAndWait(mHandler, 0);
    }

    @Override
    public void changeOversize(int width, int height, int cropMode, boolean lockOrientation, boolean forceRotation0) {
        int nativeWidth = width;
        int nativeHeight = height;

        // If either size is 0, both come from the override size, e.g. (0, 720) becomes the
        // override x and y, not (x, 720).
        if (0 == nativeWidth || 0 == nativeHeight) {
            nativeWidth = ScreenUtils.getOverrideSize().x;
            nativeHeight = ScreenUtils.getOverrideSize().y;
        }
        nativeChangeOversize(nativeWidth, nativeHeight, cropMode);
    }

    @Override
    public boolean updateResolution(int width, int height) {
        return nationUpdateResolution(width, height);
    }

    @Override
    public void enableRotation(boolean enable) {
        ALogUtil.d(TAG, "enableRotation = " + enable);
        mIsEnableRotation = enable;
        nativeEnableRotation(enable);
    }

    @Override
    public boolean isEnableRotation() {
        return mIsEnableRotation;
    }

    @Override
    public void enableSharpen(boolean enable, String parm) {

    }

    @Override
    public void setEncoderParameter(EncoderSetting setting) {

    }

    @Override
    public void release() {
        BlockingRunnable blockingRunnable = new BlockingRunnable(new Runnable() {
            @Override
            public void run() {
                nativeRelease();
            }
        });
        // Cancels the repeat before the release task is queued, so no stale frame is pushed while
        // the native side shuts down.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRefreshRunnable);
        }
        blockingRunnable.postAndWait(mHandler, 0);

        // quitSafely still runs the messages already due, then the looper exits; nulling the field
        // makes the next init start a fresh thread.
        if (mPushFrameThread != null) {
            ALogUtil.i(TAG, "will quit push frame thread");
            mPushFrameThread.quitSafely();
            mPushFrameThread = null;
        }
    }

    @Override
    public boolean isBlackFrame(GameVideoFrame videoFrame) {
        // The && short-circuits, so nativeIsBlackFrame only runs when the debug property is true.
        boolean ret = SystemProperties.getBoolean("debug.game.encode.blackframedetect", false) && nativeIsBlackFrame(videoFrame);
        ALogUtil.d(TAG, "isBlackFrame\uff1fret = " + ret);
        return ret;
    }

    @Override
    public void fixedRotation(boolean fixed) {
        ALogUtil.d(TAG, "fixedRotation fixed = " + fixed);
        mIsFixedRotation = fixed;
    }


    @Override
    public void setStreamStatistics(StreamStatistics streamStatistics) {
        mStreamStatistics = streamStatistics;
    }

    /**
     * isOld marks a repeat of the last frame: it gets a fresh timestamp, its SEI and pod receive
     * ids are zeroed, and all of its capture and conversion times are set to one current nanoTime
     * value.
     */
    private void pushVideoFrame(GameVideoFrame frame, boolean isOld) {
        if (isOld) {
            frame.timestamp = System.nanoTime() / 1000;
            frame.mSeiDetectId = 0;
            frame.mPodRecvDetectNano = 0;
            frame.mPodCapFrameNano = System.nanoTime();
            frame.mPodRgb2YuvBeginNano = frame.mPodCapFrameNano;
            frame.mPodRgb2YuvEndNano = frame.mPodCapFrameNano;
        }
        // Removing before posting keeps a single pending repeat, so each push moves the next
        // repeat 50 ms after itself.
        mHandler.removeCallbacks(mRefreshRunnable);
        mHandler.postDelayed(mRefreshRunnable, UPDATE_SCREEN_PERIOD);
        mFrameAvailableListener.onFrameAvailable(frame);
    }

    /**
     * Runs on the push thread when no capture arrived within the period and re-delivers mGameFrame
     * as an old frame.
     */
    private Runnable mRefreshRunnable = new Runnable() {

        @Override
        public void run() {
            pushVideoFrame(mGameFrame, true);
            mHandler.postDelayed(mRefreshRunnable, UPDATE_SCREEN_PERIOD);
        }
    };

    public native void nativeInit();

    public native void nativeStart();

    public native void nativeStop();

    public native long nativeGetContext();

    public native boolean nativeUpdateImage(GameVideoFrame videoFrame);

    public native void nativeEnableRotation(boolean rotation);

    public native void nativeChangeOversize(int oversize_w, int oversize_h, int cropmode);

    public native boolean nationUpdateResolution(int width, int height);

    public native void nativeRelease();

    public native boolean nativeIsBlackFrame(GameVideoFrame videoFrame);
}
