/*
 * Drives the FrameCaptureNative singleton from init through start, resolution and rotation
 * changes, stop and release, observing it only through the frames its listener receives. The
 * listener copies each pushed frame into a queue, then scribbles on the shared frame and blocks on
 * the current `gate`, so a test can both check that fields are reset on the next push and hold the
 * push thread in place. Time-based repeats are driven by advancing Robolectric's shadow clock,
 * while `next()` waits in real time for the push thread. Because the capture is a process-wide
 * singleton, `tearDown` undoes every setting a test may have changed.
 */
package com.android.streamingengine.Bytedance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemProperties;

import com.android.cloudgame.utils.ContextHolder;
import com.android.cloudgame.utils.ScreenUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FrameCaptureNativeTest {
    /**
     * The same instance is shared by every test, which is why each setting changed here is reset
     * after each test.
     */
    private final FrameCaptureNative capture = FrameCaptureNative.getInstance();
    /**
     * Holds copies, not the pushed frame, because the capture reuses that frame from push to push.
     */
    private final BlockingQueue<GameVideoFrame> frames = new LinkedBlockingQueue<>();
    /**
     * Written on the push thread and read by the test thread, hence volatile.
     */
    private volatile Thread pushThread;
    /** Each push, once recorded, waits on the gate it found, so a test can hold the push thread. */
    private volatile CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void setUp() {
        // The context holder is filled before init, since the capture is given the same
        // application.
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.setContext(app);
        // The listener keeps a copy, then marks the shared frame so a repeat shows its SEI reset.
        capture.init(app, frame -> {
            GameVideoFrame copy = new GameVideoFrame();
            copy.width = frame.width;
            copy.height = frame.height;
            copy.format = frame.format;
            copy.rotation = frame.rotation;
            copy.timestamp = frame.timestamp;
            // Only the buffer reference is copied, so the copy still points at the capture's frame
            // memory.
            copy.buffer = frame.buffer;
            copy.mSeiDetectId = frame.mSeiDetectId;
            copy.mPodRecvDetectNano = frame.mPodRecvDetectNano;
            frame.mSeiDetectId = 7;
            frame.mPodRecvDetectNano = 8;
            pushThread = Thread.currentThread();
            // The gate is read before the copy is queued, so once a test sees a frame, that push
            // is already bound to the gate it will wait on; a gate swapped in afterwards affects
            // only later pushes.
            CountDownLatch held = gate;
            frames.add(copy);
            try {
                // With the default gate of count 0 this returns at once; a gate of count 1 parks
                // the push thread until the test counts it down.
                held.await();
            } catch (InterruptedException e) {
                // An interrupt is turned into an unchecked exception, since the listener cannot
                // throw checked ones.
                throw new IllegalStateException(e);
            }
        });
    }

    @After
    public void tearDown() {
        // Frees any held push first, so stop and release do not wait on a parked push thread.
        gate.countDown();
        capture.enableRotation(false);
        capture.fixedRotation(false);
        capture.stop();
        // Puts back the 640x360 size the other tests expect from a fresh start.
        capture.updateResolution(640, 360);
        capture.release();
        // Clearing the property turns black-frame detection back off for the next test.
        SystemProperties.set("debug.game.encode.blackframedetect", null);
    }

    private GameVideoFrame next() throws InterruptedException {
        // A two-second real-time wait; a missing frame fails the test, not just returns null.
        GameVideoFrame frame = frames.poll(2, TimeUnit.SECONDS);
        assertNotNull(frame);
        return frame;
    }

    @Test
    public void startPushesFrameThenRepeatsEvery50Ms() throws Exception {
        capture.start();
        GameVideoFrame first = next();
        assertEquals(GameVideoFrame.PixelFormat.I420, first.format);
        assertEquals(640, first.width);
        assertEquals(360, first.height);
        // An I420 frame of 640x360 needs 640*360*3/2 = 345600 bytes.
        assertEquals(640 * 360 * 3 / 2, first.buffer.capacity());

        // At 49 ms of shadow time no repeat is due, and the 100 ms real-time poll checks that none
        // slips through.
        ShadowSystemClock.advanceBy(Duration.ofMillis(49));
        assertNull(frames.poll(100, TimeUnit.MILLISECONDS));
        // One more millisecond reaches the 50 ms repeat interval and a repeat is pushed.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        GameVideoFrame repeat = next();
        assertTrue(repeat.timestamp > first.timestamp);
        // The listener set the SEI fields to 7 and 8 on the shared frame, so reading 0 here shows
        // they are cleared before each repeat.
        assertEquals(0, repeat.mSeiDetectId);
        assertEquals(0, repeat.mPodRecvDetectNano);
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        assertEquals(0, next().mSeiDetectId);
    }

    @Test
    public void rotationFollowsEnableAndFixed() throws Exception {
        capture.start();
        assertEquals(0, next().rotation);
        capture.enableRotation(true);
        capture.fixedRotation(true);
        // A resolution change returns true and pushes a new frame at the new size.
        assertTrue(capture.updateResolution(320, 180));
        GameVideoFrame fixed = next();
        assertEquals(320, fixed.width);
        // With rotation enabled and fixed, the frame carries 270 whatever the screen says.
        assertEquals(270, fixed.rotation);
        capture.fixedRotation(false);
        capture.updateResolution(640, 360);
        // Once fixed rotation is off, the frame follows the RTC rotation reported by ScreenUtils.
        assertEquals(ScreenUtils.getRtcRotation(), next().rotation);
    }

    @Test
    public void hwContextOversizeAndBlackFrameReachNative() throws Exception {
        HWDeviceContext ctx = new HWDeviceContext();
        ctx.cuCtx = 5;
        // On the host the call resets the field to 0, overwriting the 5 set above.
        capture.getHwContext(ctx);
        assertEquals(0, ctx.cuCtx);

        capture.start();
        next();
        // The oversize call triggers a fresh push whose height follows the requested 240.
        capture.changeOversize(320, 240, 0, false, false);
        GameVideoFrame frame = next();
        assertEquals(240, frame.height);

        frame.stride = frame.width;
        // A zero-filled direct buffer of the same size gives the black check an all-zero frame.
        frame.buffer = ByteBuffer.allocateDirect(frame.buffer.capacity());
        // Without the debug property, even an all-zero frame is not reported black.
        assertFalse(capture.isBlackFrame(frame));
        SystemProperties.set("debug.game.encode.blackframedetect", "true");
        assertTrue(capture.isBlackFrame(frame));
        // A single non-zero byte is enough for the frame to no longer count as black.
        frame.buffer.put(0, (byte) 0x80);
        assertFalse(capture.isBlackFrame(frame));
    }

    @Test
    public void stopEndsRepeats() throws Exception {
        capture.start();
        next();
        // The push thread is held in a push, so the next capture is still queued when stop() is
        // called from another thread.
        gate = new CountDownLatch(1);
        // This push blocks on the new gate, so the push thread stays busy inside the listener.
        capture.updateResolution(320, 180);
        next();
        // A further capture is requested while the push thread is still held.
        capture.updateResolution(640, 360);
        Thread stopper = new Thread(capture::stop);
        stopper.start();
        // Waits until the stopper thread has parked, so stop() is already underway before the held
        // push is released.
        while (stopper.getState() != Thread.State.WAITING) {
            Thread.sleep(1);
        }
        gate.countDown();
        stopper.join(2000);
        // Drops anything pushed before stop took effect, so only later frames are counted.
        frames.clear();
        // Two hundred milliseconds covers four repeat intervals, so an empty queue shows repeats
        // have ended.
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        assertNull(frames.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void releaseEndsThreadAndInitWorksAgain() throws Exception {
        capture.start();
        next();
        Thread first = pushThread;
        // Release must end the push thread; the join below would otherwise time out and the check
        // would fail.
        capture.release();
        first.join(2000);
        assertFalse(first.isAlive());

        // Init is run again on the same singleton to show it works after release.
        setUp();
        capture.start();
        next();
        // A fresh start after re-init runs on a new push thread.
        assertNotSame(first, pushThread);
    }
}
