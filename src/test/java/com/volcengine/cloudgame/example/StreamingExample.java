/*
 * Runs the path once from start to end. ContextHolder gets the application. StreamingEngine is
 * created and asked to start streaming. FrameCaptureFactory picks a capture type and builds the
 * capture. The capture is driven through init, start, stop and release, its first frame is turned
 * into an RTC VideoFrame and printed, and the engine is destroyed last.
 */
package com.volcengine.cloudgame.example;

import android.app.Application;

import com.android.cloudgame.utils.ContextHolder;
import com.android.streamingengine.Bytedance.FrameCaptureNative;
import com.android.streamingengine.StreamManager.FrameCaptureFactory;
import com.android.streamingengine.StreamManager.IFrameCapture;
import com.android.streamingengine.StreamManager.StreamNode;
import com.ss.bytertc.engine.video.VideoFrame;
import com.volcengine.cloudgame.cgengine.PodInfo;
import com.volcengine.cloudgame.cgengine.StreamingEngine;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the app's part: creates the engine, captures one frame and turns it into an RTC frame.
 * Run: mvn -B test -Dtest=StreamingExample
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set first, so that any code reading the context from ContextHolder during create finds
        // the application.
        ContextHolder.setContext(app);

        StreamingEngine engine = StreamingEngine.create(app, new PodInfo(), null, "", null, null);
        engine.startGameStreaming("region", "game", "pod-1");
        System.out.println("engine: " + engine + ", version " + StreamingEngine.version());

        // The printed line shows the type chosen for this request and the class built from it.
        int type = FrameCaptureFactory.selectCaptureType(FrameCaptureFactory.TYPE_NVHWCCLIENT_RGBA, false);
        IFrameCapture capture = FrameCaptureFactory.getFrameCapture(type, "session-1", new StreamNode());
        System.out.println("capture type: " + type + " (" + capture.getClass().getSimpleName() + ")");

        CompletableFuture<VideoFrame> firstFrame = new CompletableFuture<>();
        // The cast expects the chosen type to give a FrameCaptureNative; any other class would
        // throw ClassCastException here.
        FrameCaptureNative frameCapture = (FrameCaptureNative) capture;
        // The listener may fire for every frame, but only the first one completes the future and
        // later ones are ignored.
        frameCapture.init(app, frame -> {
            if (!firstFrame.isDone()) {
                firstFrame.complete(frame.getRtcVideoFrame());
            }
        });
        frameCapture.start();
        // Waits at most five seconds; if no frame arrives, get throws TimeoutException and the run
        // fails.
        VideoFrame rtcFrame = firstFrame.get(5, TimeUnit.SECONDS);
        System.out.println("frame: " + rtcFrame.getWidth() + "x" + rtcFrame.getHeight() + " "
                + rtcFrame.getPixelFormat() + " in " + rtcFrame.getNumberOfPlanes() + " planes");

        // Stops before releasing, then destroys the engine so that a later create in the same JVM
        // builds a new one.
        frameCapture.stop();
        frameCapture.release();
        StreamingEngine.destroy();
    }
}
