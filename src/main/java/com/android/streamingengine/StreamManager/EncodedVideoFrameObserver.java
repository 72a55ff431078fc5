/*
 * Receives locally encoded video frames from the RTC engine, copies each payload on the callback
 * thread and hands it to one worker thread. The worker forwards the frame to
 * ByteRTCEngineImpl.onEncodedVideoFrame and, when the config enables video dump, appends it to a
 * bitstream file. The volatile mStarted flag, set by start, pause and stop, gates the callback,
 * and after construction only the worker touches the file channel. stop queues the file close
 * behind pending frames and then shuts the worker down, so it is one-way; setStopCallback only
 * takes effect if called before it.
 */
package com.android.streamingengine.StreamManager;

import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.FpsAnalyzer.FpsAnalyzeConfig;
import com.ss.bytertc.engine.data.StreamIndex;
import com.ss.bytertc.engine.mediaio.ILocalEncodedVideoFrameObserver;
import com.ss.bytertc.engine.mediaio.RTCEncodedVideoFrame;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EncodedVideoFrameObserver implements ILocalEncodedVideoFrameObserver {
    private static final String TAG = "EncodedVideoFrameObserver";

    /** 单消费者任务队列上限，防止 RTC 速度超过消费速度时无界增长。 */
    private static final int MAX_PENDING_FRAMES = 16;

    /**
     * Fixed dump location; the constructor creates the directory if it is missing and opens
     * ENCODED_STREAM_NAME inside it.
     */
    private static final String DEFAULT_DUMP_DIR = "/sdcard/tmp/cglog/dump/";
    private static final String ENCODED_STREAM_NAME = "encoded.bitstream";

    private final ByteRTCEngineImpl mEngine;
    private final ThreadPoolExecutor mDispatcher;

    /**
     * Read on the RTC callback thread and written by start, pause and stop from other threads,
     * hence volatile.
     */
    private volatile boolean mStarted = false;
    /**
     * Set only in the constructor, and true only when the dump channel opened.
     */
    private boolean mDumpToFile = false;
    private FileChannel mEncodedFileChannel = null;
    private CompletableFuture<Void> mStopFuture;
    private Runnable mStopCallback;

    public EncodedVideoFrameObserver(ByteRTCEngineImpl engine, FpsAnalyzeConfig fpsAnalyzeConfig) {
        mEngine = engine;
        mDispatcher = createDispatcher();
        
        // A null config or disabled video dump skips file setup; frames are still forwarded to the
        // engine.
        boolean videoDumpEnable = (fpsAnalyzeConfig != null && fpsAnalyzeConfig.dumpEnable.video);

        if (!videoDumpEnable) {
            mDumpToFile = false;
            ALogUtil.i(TAG, "video dump disabled by config");
            return;
        }

        try {
            File dirFile = new File(DEFAULT_DUMP_DIR);
            // A failed mkdirs is only logged; the FileOutputStream below then throws, and the
            // catch turns dumping off.
            if (!dirFile.exists() && !dirFile.mkdirs()) {
                ALogUtil.w(TAG, "mkdir failed: " + DEFAULT_DUMP_DIR);
            }
            File file = new File(dirFile, ENCODED_STREAM_NAME);
            // FileOutputStream opened without append truncates any earlier dump, so each observer
            // starts a fresh file.
            mEncodedFileChannel = new FileOutputStream(file).getChannel();
            mDumpToFile = true;
            ALogUtil.i(TAG, "encoded stream dump to: " + file.getAbsolutePath());
        } catch (Exception e) {
            mDumpToFile = false;
            ALogUtil.w(TAG, "open dump file failed: " + e.getMessage());
        }
    }

    /** 单线程、有界队列；队列满时丢最老帧，避免阻塞回调线程或无界堆积。 */
    private static ThreadPoolExecutor createDispatcher() {
        // Runs on the submitting thread. It removes the queue head, the oldest pending frame, then
        // submits again; once the dispatcher is shut down the frame is rejected instead.
        RejectedExecutionHandler dropOldest = (r, exec) -> {
            if (exec.isShutdown()) {
                throw new RejectedExecutionException("dispatcher shut down");
            }
            Runnable dropped = exec.getQueue().poll();
            if (dropped != null) {
                ALogUtil.w(TAG, "frame queue full, drop oldest");
            }
            // After poll the queue has room, so this normally enqueues; if another submitter fills
            // the queue first, the handler runs again.
            exec.execute(r);
        };
        // One worker plus at most 16 queued tasks, so a submission that finds 16 already waiting
        // triggers dropOldest. Because of allowCoreThreadTimeOut below, the worker exits after 30
        // s idle and a new one is created for the next frame.
        ThreadPoolExecutor exec = new ThreadPoolExecutor(
                1, 1,
                30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(MAX_PENDING_FRAMES),
                r -> {
                    Thread t = new Thread(r, "EncFrameDispatcher");
                    // Daemon, so an idle or running worker does not keep the process alive.
                    t.setDaemon(true);
                    return t;
                },
                dropOldest
        );
        exec.allowCoreThreadTimeOut(true);
        return exec;
    }

    public void start() {
        mStarted = true;
        ALogUtil.i(TAG, "EncodedVideoFrameObserver start");
    }

    public void pause() {
        mStarted = false;
        ALogUtil.i(TAG, "EncodedVideoFrameObserver pause");
    }

    /** 停止采集并关闭 dump；在分发线程上异步执行。 */
    public void stop() {
        // Clearing mStarted first makes callbacks that arrive afterwards return early. A stop after
        // pause(), or without start(), still closes the dump and shuts the worker down.
        if (mDispatcher.isShutdown()) return;
        mStarted = false;

        // Queued behind any pending frames, so those are dispatched and dumped before the channel
        // closes.
        mStopFuture = CompletableFuture.runAsync(() -> {
            closeQuietly(mEncodedFileChannel);
            mEncodedFileChannel = null;
            ALogUtil.i(TAG, "EncodedVideoFrameObserver stop");
        }, mDispatcher);
        if (mStopCallback != null) {
            // thenRun runs the callback on the worker after the close, or on this thread if the
            // close has already finished.
            mStopFuture.thenRun(mStopCallback);
        }
        // shutdown lets queued tasks, including the close, run but rejects new ones; frames
        // submitted later are rejected and logged in onLocalEncodedVideoFrame.
        mDispatcher.shutdown();
    }

    public void setStopCallback(Runnable stopCallback) {
        mStopCallback = stopCallback;
    }

    @Override
    public void onLocalEncodedVideoFrame(StreamIndex streamIndex, RTCEncodedVideoFrame encodedVideoFrame) {
        // Paused or stopped observers, and frames without a buffer, are ignored.
        if (!mStarted || encodedVideoFrame == null || encodedVideoFrame.buffer == null) return;

        ByteBuffer src = encodedVideoFrame.buffer;
        int len = src.remaining();
        if (len <= 0) return;

        // 在回调线程内先拷贝数据，再交给分发线程处理。
        byte[] data = new byte[len];
        // duplicate() has its own position, so the engine's buffer keeps its position and limit;
        // the private copy lets the task outlive the callback.
        src.duplicate().get(data);

        // Missing enum fields are sent to the engine as 0.
        final int codec = encodedVideoFrame.videoCodecType != null ? encodedVideoFrame.videoCodecType.value() : 0;
        final int pic = encodedVideoFrame.videoPictureType != null ? encodedVideoFrame.videoPictureType.value() : 0;
        final int rot = encodedVideoFrame.videoRotation != null ? encodedVideoFrame.videoRotation.value() : 0;
        final long ptsUs = encodedVideoFrame.timestampUs;
        final long dtsUs = encodedVideoFrame.timestampDtsUs;
        final int w = encodedVideoFrame.width;
        final int h = encodedVideoFrame.height;

        try {
            mDispatcher.execute(() -> dispatchAndDump(data, ptsUs, dtsUs, w, h, codec, pic, rot));
        } catch (Throwable t) {
            ALogUtil.w(TAG, "dispatch reject: " + t.getMessage());
        }
    }

    /** 仅在单线程内被调用，无需加锁。 */
    private void dispatchAndDump(byte[] data, long ptsUs, long dtsUs, int w, int h,
                                 int codec, int pic, int rot) {
        try {
            // Engine failures are logged here so that the dump still happens and the worker
            // survives for later frames.
            mEngine.onEncodedVideoFrame(data, ptsUs, dtsUs, w, h, codec, pic, rot);
        } catch (Throwable t) {
            ALogUtil.w(TAG, "engine.onEncodedVideoFrame failed: " + t.getMessage());
        }

        if (!mDumpToFile) return;
        try {
            // Null once the stop task has run.
            if (mEncodedFileChannel != null && mEncodedFileChannel.isOpen()) {
                mEncodedFileChannel.write(ByteBuffer.wrap(data));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignores null and swallows close errors, so stop always goes on to clear the channel
     * reference.
     */
    private static void closeQuietly(FileChannel ch) {
        if (ch == null) return;
        try { ch.close(); } catch (Exception e) { /* ignore */ }
    }
}
