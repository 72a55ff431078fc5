/*
 * Collects streaming metrics for one instance and turns them into a key/value report. The metrics
 * cover video capture, conversion and push, plus audio capture. The frame callbacks post their
 * updates to the supplied Handler, so the sample lists, frame counters and jank calculators change
 * on that handler's thread, while onDuplicateFrame and onInputMessage count directly on the
 * caller's thread. getReport converts counters into per-second rates over the window since the
 * previous report or since init, and summarises each non-empty list by average, minimum and
 * maximum, adding standard deviation for interval lists. It then queues clear() and starts the
 * next window, so init should run before the first getReport to set the starting timestamp.
 */
package com.android.cloudgame.statistics;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StreamStatistics {
    public final String mRoomId; //用来标识上报指标所属的实例
    /**
     * Size cap for each sample list: clearList empties a list only when it holds more than this
     * many entries, so with 512 a list grows to 513 samples and the next sample starts it over at
     * one.
     */
    public static int kMaxListSize = 512;
    /**
     * Bucket length in milliseconds used for elapsed_period in getReport; 35000 ms since launch
     * yields bucket 3.
     */
    public static int STARTUP_INTERVAL = 10 * 1000; //启动时长的统计周期（10s）
    private int mCaptureType; //采集类型
    private Handler mHandler;

    int mCaptureWidth, mCaptureHeight;
    int mPushWidth, mPushHeight;
    int mTargetWidth, mTargetHeight;
    int mTargetBitrate;
    int mTargetMinBitrate;
    int mTargetFps;
    int mCaptureFrames = 0; //采集帧
    int mPushFrames = 0; //发送帧
    int mDuplicatedFrames = 0; //重复帧
    int mInputMessages = 0; //屏幕操作事件
    long mCaptureFrameTs = 0; //捕获最新一帧的时间戳
    long mPushFrameTs = 0; //发送最新一帧的时间戳
    long mConvertFrameTs = 0; //转换最新一帧的时间戳
    long mReportTs = 0; //上次上报指标的时间戳

    int mAudioFrames = 0; //音频采集帧
    long mCaptureAudioFrameTs = 0; //捕获最新一帧音频的时间戳


    long mAppLaunchTs = 0; //应用启动时间戳

    /**
     * Receives the timestamp of every captured or pushed frame through onFrame; getReport reads
     * its jank counts, stall and stutter, and clear() resets it.
     */
    JankCalculator mCaptureJankCalculator = new JankCalculator();
    JankCalculator mPushJankCalculator = new JankCalculator();
    /**
     * Interval lists hold wall-clock gaps in milliseconds between successive
     * System.currentTimeMillis() readings; elapsed lists hold the durations passed in by callers,
     * accumulated since the last report.
     */
    ArrayList<Long> mCaptureIntervalList = new ArrayList<Long>(); //采集帧间隔集合
    ArrayList<Long> mCaptureElapsedList = new ArrayList<Long>(); //采集帧耗时集合
    ArrayList<Long> mConvertElapsedList = new ArrayList<Long>(); //转换帧耗时集合
    ArrayList<Long> mPushElapsedList = new ArrayList<Long>(); //发送帧耗时集合
    ArrayList<Long> mPushIntervalList = new ArrayList<Long>(); //发送帧间隔集合
    ArrayList<Long> mAudioIntervalList = new ArrayList<Long>(); //音频采集帧间隔集合

    /**
     * Every posted statistic update and clear() runs on this handler, so it must be non-null
     * before any frame callback is made.
     */
    public StreamStatistics(String roomId, int capture_type, Handler handler) {
        mRoomId = roomId;
        mCaptureType = capture_type;
        mHandler = handler;
    }


    /**
     * 初始化捕获的视频信息
     */
    public void init(int capture_type, int width, int height) {
        mCaptureType = capture_type;
        mCaptureWidth = width;
        mCaptureHeight = height;
        // Starts the first reporting window; if init is never called mReportTs stays 0 and the
        // first rates are divided by the full epoch time in milliseconds.
        mReportTs = System.currentTimeMillis();
    }

    /**
     * 应用启动
     */
    public void onAppLaunched() {
        // Only the first call records the time, so later calls do not restart the elapsed_period
        // count.
        if (mAppLaunchTs == 0) {
            mAppLaunchTs = System.currentTimeMillis();
        }
    }

    /**
     * 捕获视频帧时间统计
     */
    public void onCaptureFrame(long capture_elapsed, int width, int height) {
        mHandler.post(()->{
            // Trimming happens before the new sample is added, so a list past the cap is emptied
            // and then receives this frame's value.
            clearList(mCaptureElapsedList);
            clearList(mCaptureIntervalList);
            mCaptureWidth = width;
            mCaptureHeight = height;
            mCaptureElapsedList.add(capture_elapsed);
            long now = System.currentTimeMillis();
            // The very first frame has no predecessor and adds no interval; clear() never resets
            // mCaptureFrameTs, so the gap across a report boundary is still recorded.
            if (mCaptureFrameTs != 0) {
                long interval = now - mCaptureFrameTs;
                mCaptureIntervalList.add(interval);
            }
            mCaptureJankCalculator.onFrame(now);
            mCaptureFrameTs = now;

            mCaptureFrames++;
        });
    }

    /**
     * 转换视频帧时间统计
     */
    public void onConvertFrame(long convert_elapsed) {
        mHandler.post(()->{
            clearList(mConvertElapsedList);
            mConvertElapsedList.add(convert_elapsed);
        });
    }

    /**
     * 发送视频帧统计
     */
    public void onPushFrame(int width, int height, long elapsed) {
        mHandler.post(()->{
            clearList(mPushIntervalList);
            clearList(mPushElapsedList);
            mPushElapsedList.add(elapsed);
            mPushWidth = width;
            mPushHeight = height;
            long now = System.currentTimeMillis();
            if (mPushFrameTs != 0) {
                long interval = now - mPushFrameTs;
                mPushIntervalList.add(interval);
            }
            mPushJankCalculator.onFrame(now);
            mPushFrameTs = now;
            mPushFrames++;
        });
    }

    /**
     * 重复帧统计
     */
    public void onDuplicateFrame() {
        // Unlike the frame callbacks, this counter and mInputMessages are incremented on the
        // caller's thread without going through the handler.
        mDuplicatedFrames++;
    }

    /**
     * 点击事件统计
     */
    public void onInputMessage() {
        mInputMessages++;
    }

    /**
     * 捕获音频帧时间统计
     */
    public void onCaptureAudioFrame() {
        mHandler.post(()->{
            clearList(mAudioIntervalList);
            long now = System.currentTimeMillis();

            // As with video, the first audio frame only sets the timestamp, and the gap counts
            // from the last audio frame even across reports.
            if (mCaptureAudioFrameTs != 0) {
                long interval = now - mCaptureAudioFrameTs;
                mAudioIntervalList.add(interval);
            }

            mCaptureAudioFrameTs = now;
            mAudioFrames++;
        });
    }

    /**
     * Resets counters, lists and jank calculators on the handler thread; last-frame timestamps and
     * mReportTs are left untouched so intervals and the report window keep running.
     */
    public void clear() {
        mHandler.post(()->{
            mCaptureFrames = 0;
            mPushFrames = 0;
            mDuplicatedFrames = 0;
            mInputMessages = 0;
            mAudioFrames = 0;
            mCaptureJankCalculator.clear();
            mPushJankCalculator.clear();
            mCaptureIntervalList.clear();
            mCaptureElapsedList.clear();
            mConvertElapsedList.clear();
            mPushElapsedList.clear();
            mPushIntervalList.clear();
            mAudioIntervalList.clear();
        });
    }

    /**
     * 获取自上次上报以来统计的指标数据
     */
    public Map<String, Object> getReport() {
        long now = System.currentTimeMillis();
        long interval = now - mReportTs;
        // Rates are events per second over a window in milliseconds: 300 frames in a 10000 ms
        // window give 30 fps, with any fraction truncated by integer division.
        int capture_fps = (int) (mCaptureFrames * 1000L / interval);
        int push_fps = (int) (mPushFrames * 1000L / interval);
        int audio_fps = (int) (mAudioFrames * 1000L / interval);
        Map<String, Object> reportMap = new HashMap<>();
        reportMap.put("capture_type", mCaptureType);
        reportMap.put("capture_room_id", mRoomId);
        // message_qps is present only when at least one input message arrived in the window.
        if (mInputMessages != 0) {
            reportMap.put("message_qps", mInputMessages * 1000L / interval);
        }
        reportMap.put("capture_width", mCaptureWidth);
        reportMap.put("capture_height", mCaptureHeight);
        reportMap.put("push_width", mPushWidth);
        reportMap.put("push_height", mPushHeight);
        reportMap.put("target_width", mTargetWidth);
        reportMap.put("target_height", mTargetHeight);
        reportMap.put("target_bitrate", mTargetBitrate);
        reportMap.put("target_min_bitrate", mTargetMinBitrate);
        reportMap.put("target_fps", mTargetFps);
        reportMap.put("capture_fps", capture_fps);
        reportMap.put("push_fps", push_fps);
        reportMap.put("duplicate_frames", mDuplicatedFrames);
        reportMap.put("audio_fps", audio_fps);
        // Each summary block is added only when its list has samples, so keys for stages that
        // produced nothing are absent rather than zero.
        if (!mCaptureElapsedList.isEmpty()) {
            reportMap.put("capture_elapsed_avg", calculateAverage(mCaptureElapsedList));
            reportMap.put("capture_elapsed_min", calculateMinimum(mCaptureElapsedList));
            reportMap.put("capture_elapsed_max", calculateMaximum(mCaptureElapsedList));
        }
        if (!mCaptureIntervalList.isEmpty()) {
            reportMap.put("capture_interval_avg", calculateAverage(mCaptureIntervalList));
            reportMap.put("capture_interval_min", calculateMinimum(mCaptureIntervalList));
            reportMap.put("capture_interval_max", calculateMaximum(mCaptureIntervalList));
            reportMap.put("capture_smooth", calculateStandardDeviation(mCaptureIntervalList));
            reportMap.put("capture_jank_times", mCaptureJankCalculator.getJankTimes());
            reportMap.put("capture_jank_duration", mCaptureJankCalculator.getJankDuration());
            // getStall and getStutter receive the same window length in milliseconds that the
            // frame rates above are divided by.
            reportMap.put("capture_stall_count", mCaptureJankCalculator.getStall(interval));
            reportMap.put("capture_stutter", mCaptureJankCalculator.getStutter(interval));
        }
        if (!mConvertElapsedList.isEmpty()) {
            reportMap.put("convert_elapsed_avg", calculateAverage(mConvertElapsedList));
            reportMap.put("convert_elapsed_min", calculateMinimum(mConvertElapsedList));
            reportMap.put("convert_elapsed_max", calculateMaximum(mConvertElapsedList));
        }
        if (!mPushElapsedList.isEmpty()) {
            reportMap.put("push_elapsed_avg", calculateAverage(mPushElapsedList));
            reportMap.put("push_elapsed_min", calculateMinimum(mPushElapsedList));
            reportMap.put("push_elapsed_max", calculateMaximum(mPushElapsedList));
        }
        if (!mPushIntervalList.isEmpty()) {
            reportMap.put("push_interval_avg", calculateAverage(mPushIntervalList));
            reportMap.put("push_interval_min", calculateMinimum(mPushIntervalList));
            reportMap.put("push_interval_max", calculateMaximum(mPushIntervalList));
            reportMap.put("push_smooth", calculateStandardDeviation(mPushIntervalList));
            reportMap.put("push_jank_times", mPushJankCalculator.getJankTimes());
            reportMap.put("push_jank_duration", mPushJankCalculator.getJankDuration());
            reportMap.put("push_stall_count", mPushJankCalculator.getStall(interval));
            reportMap.put("push_stutter", mPushJankCalculator.getStutter(interval));
        }
        if (!mAudioIntervalList.isEmpty()) {
            reportMap.put("audio_interval_avg", calculateAverage(mAudioIntervalList));
            reportMap.put("audio_interval_min", calculateMinimum(mAudioIntervalList));
            reportMap.put("audio_interval_max", calculateMaximum(mAudioIntervalList));
            reportMap.put("audio_smooth", calculateStandardDeviation(mAudioIntervalList));
        }

        // If onAppLaunched was never called the duration is 0, so elapsed_period is 0;
        // Math.toIntExact throws ArithmeticException if the bucket count exceeds the int range.
        long duration = now - (mAppLaunchTs == 0 ? now : mAppLaunchTs);
        int startupDuration = Math.toIntExact(duration / STARTUP_INTERVAL);
        reportMap.put("elapsed_period", startupDuration);
        // clear() is only posted, so the counters reset on the handler thread after this method
        // returns, while mReportTs moves to now immediately and starts the next window.
        clear();
        mReportTs = now;
        return reportMap;
    }

    public void onStreamInfo() {
    }


    /**
     * Returns 0 for a null or empty list instead of letting Collections.max throw
     * NoSuchElementException; calculateMinimum does the same for Collections.min.
     */
    public long calculateMaximum(ArrayList<Long> list) {
        if (null == list || list.isEmpty()) {
            return 0;
        }

        return Collections.max(list);
    }

    public long calculateMinimum(ArrayList<Long> list) {
        if (null == list || list.isEmpty()) {
            return 0;
        }

        return Collections.min(list);
    }

    public double calculateAverage(ArrayList<Long> list) {
        if (null == list || list.isEmpty()) {
            return 0;
        }

        return list.stream().mapToDouble(Long::doubleValue).average().orElse(0);
    }

    /**
     * Population variance as mean of squares minus square of the mean: samples 10, 20, 30 give sum
     * 60, squareSum 1400, mean 20, so 1400/3 - 400 ≈ 66.7.
     */
    public double calculateVariance(ArrayList<Long> list) {
        if (null == list || list.isEmpty()) {
            return 0;
        }

        int n = list.size();
        double sum = 0;
        double squareSum = 0;

        for (long num : list) {
            sum += num;
            squareSum += num * num;
        }

        double mean = sum / n;
        return squareSum / n - mean * mean;
    }

    /**
     * getReport publishes this as the smooth metric for interval lists; for 10, 20, 30 it is about
     * 8.16.
     */
    public double calculateStandardDeviation(ArrayList<Long> list) {
        double variance = calculateVariance(list);
        return Math.sqrt(variance);
    }

    /**
     * Stores configured encoder targets that getReport echoes unchanged in every report; clear()
     * does not reset them.
     */
    public void setTargetInfo(int width, int height, int bitrate, int minbitrate, int fps) {
        mTargetWidth = width;
        mTargetHeight = height;
        mTargetBitrate = bitrate;
        mTargetMinBitrate = minbitrate;
        mTargetFps = fps;
    }

    private void clearList(ArrayList<Long> arrayList) {
        // The test is strictly greater than, so a list may reach kMaxListSize + 1 entries before
        // it is emptied.
        if (arrayList.size() > kMaxListSize) {
            arrayList.clear();
        }
    }
}
