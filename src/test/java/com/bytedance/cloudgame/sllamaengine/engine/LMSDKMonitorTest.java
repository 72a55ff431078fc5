/*
 * Checks LMSDKMonitor against an SDKMonitor that writes each log to Android's log under the tag
 * "SDKMonitor", where ShadowLog captures it. Logs are dropped before init and after deInit, and
 * between those calls they pass through with the device id. Also checks how getSladarDid picks an
 * id: the constructor's id "42" wins, while "dev-1" and "" fall back to an id stored in the
 * llamaSDK preferences, and then to a new one that gets stored.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LMSDKMonitorTest {

    private static List<ShadowLog.LogItem> monitorLogs() {
        return ShadowLog.getLogsForTag("SDKMonitor");
    }

    @Test
    public void logsReachMonitorOnlyWhileInitialised() {
        LMSDKMonitor monitor = new LMSDKMonitor("42");
        monitor.monitorCommonLog("before", "{}");
        assertTrue(monitorLogs().isEmpty());

        // The test expects the id "42" to show up as sdk_monitor_did in the logged parameters
        // after init.
        monitor.getSladarDid();
        monitor.init(Map.of("app", "1"));
        monitor.monitorCommonLog("fps", "{\"fps\":60}");
        // Exactly one line, because the log sent before init left nothing.
        assertEquals(1, monitorLogs().size());
        String log = monitorLogs().get(0).msg;
        // Passing the log text as the assertion message shows the whole line when the check fails.
        assertTrue(log, log.contains("type=fps") && log.contains("\"fps\":60")
                && log.contains("\"sdk_monitor_did\":\"42\""));

        monitor.deInit();
        monitor.monitorCommonLog("after", "{}");
        // Still one line, so logs after deInit are dropped again.
        assertEquals(1, monitorLogs().size());
        // Text that is not JSON must throw even after deInit, so the body is parsed whether or not
        // the monitor is initialised.
        assertThrows(RuntimeException.class, () -> monitor.monitorCommonLog("bad", "not json"));
    }

    @Test
    public void sladarDidPrefersConfigThenStoredThenNewStoredId() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("llamaSDK", Context.MODE_PRIVATE);
        // commit writes synchronously, unlike apply, so the stored id is in place before
        // LMSDKMonitor reads it.
        prefs.edit().putString(LMSDKMonitor.PREFERENCE_DID, "777").commit();
        assertEquals("42", new LMSDKMonitor("42").getSladarDid());
        assertEquals("777", new LMSDKMonitor("dev-1").getSladarDid());

        prefs.edit().clear().commit();
        String did = new LMSDKMonitor("").getSladarDid();
        // A new id is 16 digits with no leading zero, and that same value is then stored under
        // PREFERENCE_DID.
        assertTrue(did, did.matches("[1-9]\\d{15}"));
        assertEquals(did, prefs.getString(LMSDKMonitor.PREFERENCE_DID, null));
    }
}
