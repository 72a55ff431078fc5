/*
 * Checks that EncodedVideoFrameObserver hands local encoded frames on to the stream node's event
 * handler. The handler is a dynamic proxy that records each onEncodedVideoFrame call with its
 * calling thread, wrapped in a ByteRTCEngineImpl as the observer expects. Frames go through only
 * between start and pause or stop and only when non-empty, their data is copied at call time, and
 * delivery happens on one worker thread. `stopAndWait` waits for the stop callback, which lets the
 * tests read the results without racing that worker, and a dump config makes the observer append
 * the raw bitstream to a file.
 */
package com.android.streamingengine.StreamManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.android.streamingengine.FpsAnalyzer.FpsAnalyzeConfig;
import com.ss.bytertc.engine.data.VideoCodecType;
import com.ss.bytertc.engine.data.VideoPictureType;
import com.ss.bytertc.engine.data.VideoRotation;
import com.ss.bytertc.engine.mediaio.RTCEncodedVideoFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EncodedVideoFrameObserverTest {

    /** Each onEncodedVideoFrame the node handler gets: its arguments, then the calling thread. */
    private final List<Object[]> received = new CopyOnWriteArrayList<>();

    /**
     * The proxy answers every handler method with null and records only onEncodedVideoFrame calls.
     */
    private EncodedVideoFrameObserver observer(FpsAnalyzeConfig config) {
        IStreamNodeEventHandler handler = (IStreamNodeEventHandler) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IStreamNodeEventHandler.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onEncodedVideoFrame")) {
                        Object[] call = new Object[args.length + 1];
                        System.arraycopy(args, 0, call, 0, args.length);
                        // The calling thread is stored after the arguments, so a test can compare
                        // delivery threads.
                        call[args.length] = Thread.currentThread();
                        received.add(call);
                    }
                    return null;
                });
        return new EncodedVideoFrameObserver(new ByteRTCEngineImpl(handler), config);
    }

    private static RTCEncodedVideoFrame frame(byte... data) {
        // Each frame is 64x32 HEVC, a key frame, turned 90 degrees; the two 10s are not passed
        // through, as the handler sees 0 for both long arguments.
        return new RTCEncodedVideoFrame(ByteBuffer.wrap(data), 10, 10, 64, 32,
                VideoCodecType.VIDEO_CODEC_TYPE_BYTEVC1, VideoPictureType.KEY_FRAME, VideoRotation.VIDEO_ROTATION_90);
    }

    /** Stops the observer and waits until everything queued before the stop has run. */
    private static void stopAndWait(EncodedVideoFrameObserver observer) throws InterruptedException {
        CountDownLatch stopped = new CountDownLatch(1);
        // Set before stop, so the callback cannot be missed.
        observer.setStopCallback(stopped::countDown);
        observer.stop();
        // The callback firing shows that every frame queued before stop has been delivered.
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void startedFramesAreCopiedToTheNodeHandlerOnOneWorker() throws InterruptedException {
        EncodedVideoFrameObserver observer = observer(null);
        observer.start();
        RTCEncodedVideoFrame first = frame((byte) 1, (byte) 2);
        observer.onLocalEncodedVideoFrame(null, first);
        // Changing the source after the call must not reach the handler, so this shows the data
        // was copied when the frame arrived.
        first.buffer.put(0, (byte) 9);
        observer.onLocalEncodedVideoFrame(null, frame((byte) 3));
        stopAndWait(observer);

        assertEquals(2, received.size());
        Object[] call = received.get(0);
        assertArrayEquals(new byte[]{1, 2}, (byte[]) call[0]);
        // Arguments after the data are two longs of 0, width 64, height 32, then the codec,
        // picture-type and rotation values the observer passes on, here 1, 2 and 0.
        assertArrayEquals(new Object[]{0L, 0L, 64, 32, 1, 2, 0}, Arrays.copyOfRange(call, 1, 8));
        // Delivery runs off the caller's thread, and both frames arrive on the same worker.
        assertNotSame(Thread.currentThread(), call[8]);
        assertEquals(call[8], received.get(1)[8]);
    }

    @Test
    public void onlyNonEmptyFramesBetweenStartAndPauseOrStopGo() throws InterruptedException {
        EncodedVideoFrameObserver observer = observer(null);
        // Sent before start, so it is dropped.
        observer.onLocalEncodedVideoFrame(null, frame((byte) 1));
        observer.start();
        observer.pause();
        // Dropped while paused.
        observer.onLocalEncodedVideoFrame(null, frame((byte) 2));
        observer.start();
        // An empty frame is skipped even though the observer is running.
        observer.onLocalEncodedVideoFrame(null, frame());
        observer.onLocalEncodedVideoFrame(null, frame((byte) 3));
        stopAndWait(observer);
        // Sent after stop, so it is dropped as well.
        observer.onLocalEncodedVideoFrame(null, frame((byte) 4));

        assertEquals(1, received.size());
        assertArrayEquals(new byte[]{3}, (byte[]) received.get(0)[0]);
    }

    @Test
    public void dumpAppendsTheBitstreamUntilStop() throws Exception {
        File file = new File("/sdcard/tmp/cglog/dump/encoded.bitstream");
        FpsAnalyzeConfig config = new FpsAnalyzeConfig();
        config.dumpEnable.video = true;
        EncodedVideoFrameObserver observer = observer(config);
        try {
            // The dump file exists as soon as the observer is built, before start.
            assertTrue(file.exists());
            observer.start();
            observer.onLocalEncodedVideoFrame(null, frame((byte) 1, (byte) 2));
            observer.onLocalEncodedVideoFrame(null, frame((byte) 3));
            stopAndWait(observer);
            // Frame payloads are appended back to back with nothing in between.
            assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file.toPath()));
        } finally {
            // Leave no dump, nor directories this test made, behind.
            for (File f = file; f != null && f.delete(); f = f.getParentFile()) {
            }
        }
    }
}
