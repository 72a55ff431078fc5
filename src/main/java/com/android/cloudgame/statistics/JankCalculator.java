package com.android.cloudgame.statistics;

/**
 * Counts janks in a stream of frame times. A jank is a frame interval over 84 ms that is also over
 * twice the mean of the three intervals before it; a jank over 125 ms is also a stall.
 */
public class JankCalculator {
    private static final long JANK_MIN_MS = 84;
    private static final long STALL_MIN_MS = 125;
    private static final long TEN_MINUTES_MS = 10 * 60 * 1000;

    private final long[] mLastIntervals = new long[3];
    private int mIntervalCount = 0;
    private long mLastFrameMs = 0;

    private int mJankTimes = 0;
    private long mJankDuration = 0;
    private int mStallTimes = 0;

    public void onFrame(long nowMs) {
        if (mLastFrameMs != 0) {
            long interval = nowMs - mLastFrameMs;
            if (mIntervalCount >= mLastIntervals.length) {
                double mean = (mLastIntervals[0] + mLastIntervals[1] + mLastIntervals[2]) / 3.0;
                if (interval > JANK_MIN_MS && interval > 2 * mean) {
                    mJankTimes++;
                    mJankDuration += interval;
                    if (interval > STALL_MIN_MS) {
                        mStallTimes++;
                    }
                }
            }
            mLastIntervals[mIntervalCount++ % mLastIntervals.length] = interval;
        }
        mLastFrameMs = nowMs;
    }

    /**
     * Zeroes the counts; the interval history stays, so the next frame is judged as before.
     */
    public void clear() {
        mJankTimes = 0;
        mJankDuration = 0;
        mStallTimes = 0;
    }

    public int getJankTimes() {
        return mJankTimes;
    }

    public long getJankDuration() {
        return mJankDuration;
    }

    /**
     * Stalls per 10 minutes of the window.
     */
    public double getStall(long windowMs) {
        return windowMs > 0 ? mStallTimes * (double) TEN_MINUTES_MS / windowMs : 0;
    }

    /**
     * The share of the window spent in janks, 0 to 1.
     */
    public double getStutter(long windowMs) {
        return windowMs > 0 ? Math.min(1.0, (double) mJankDuration / windowMs) : 0;
    }
}
