/*
 * Checks one report window of StreamStatistics on the Robolectric main looper. Frames with known
 * elapsed times go in, and shadowOf(...).idle() runs whatever was posted to that looper. getReport
 * is expected to return the window's figures, and after the next idle an emptied window.
 */
package com.android.cloudgame.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StreamStatisticsTest {

    @Test
    public void reportsSamplesOfTheWindowThenStartsAgain() throws InterruptedException {
        StreamStatistics stats = new StreamStatistics("room1", 1, new Handler(Looper.getMainLooper()));
        stats.init(2, 720, 1280);
        stats.setTargetInfo(720, 1280, 4000, 1000, 60);
        Thread.sleep(5);
        // Elapsed 4, 6 and 8 give a capture average of 6.0 and a minimum of 4. Convert receives 2,
        // 3 and 4, for a minimum of 2. Push receives 5, 7 and 9, for a maximum of 9.
        for (long elapsed : new long[] {4, 6, 8}) {
            stats.onCaptureFrame(elapsed, 720, 1280);
            stats.onConvertFrame(elapsed / 2);
            stats.onPushFrame(540, 960, elapsed + 1);
            stats.onCaptureAudioFrame();
        }
        stats.onInputMessage();
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, Object> report = stats.getReport();
        assertEquals("room1", report.get("capture_room_id"));
        assertEquals(2, report.get("capture_type"));
        assertEquals(540, report.get("push_width"));
        assertEquals(4000, report.get("target_bitrate"));
        assertTrue((int) report.get("capture_fps") > 0);
        assertTrue(report.containsKey("message_qps"));
        assertEquals(6.0, report.get("capture_elapsed_avg"));
        assertEquals(4L, report.get("capture_elapsed_min"));
        assertEquals(9L, report.get("push_elapsed_max"));
        assertEquals(2L, report.get("convert_elapsed_min"));
        assertEquals(0, report.get("capture_jank_times"));
        assertEquals(0.0, report.get("push_stutter"));
        assertTrue(report.containsKey("audio_smooth"));

        // After this idle and a short sleep, the window is expected to start over: capture_fps
        // reads 0 and the elapsed and qps keys are gone.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(2);
        report = stats.getReport();
        assertEquals(0, report.get("capture_fps"));
        assertFalse(report.containsKey("capture_elapsed_avg"));
        assertFalse(report.containsKey("message_qps"));
    }
}
