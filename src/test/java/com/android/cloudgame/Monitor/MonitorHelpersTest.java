/*
 * Drives the three monitor helpers and checks what they flush. It reads back the log lines
 * Robolectric records under the MonitorEvent tag and parses each one as the JSON object that
 * MonitorEvent.flush writes, with its event, metric and extra groups. Values passed to a helper's
 * init calls are expected in its later reports, so each test sets them up before reporting.
 */
package com.android.cloudgame.Monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MonitorHelpersTest {

    private static List<ShadowLog.LogItem> events() {
        return ShadowLog.getLogsForTag("MonitorEvent");
    }

    /**
     * Takes the newest line for the tag. A test that expects nothing to be sent compares counts
     * instead, because this would still return an older event.
     */
    private static JSONObject last() throws Exception {
        List<ShadowLog.LogItem> logs = events();
        return new JSONObject(logs.get(logs.size() - 1).msg);
    }

    @Test
    public void engineJoinRoomCarriesInitAndEngineFields() throws Exception {
        // The init time is set 5000 ms in the past, so totol_elaesped must reach at least 5000,
        // while engine_elaesped, expected to count from initStreamEngine, stays below it.
        MonitorEngineHelper.initStreamSDK(Map.of("sdk", "1.0"), System.currentTimeMillis() - 5000);
        MonitorEngineHelper.initStreamEngine("app", "room", "pod");
        MonitorEngineHelper.reportStreamJoinRoom("room");

        JSONObject event = last();
        assertEquals("stream_join_room", event.getString("event"));
        JSONObject extra = event.getJSONObject("extra");
        assertEquals("1.0", extra.getString("sdk"));
        assertTrue(extra.getLong("totol_elaesped") >= 5000);
        JSONObject metric = event.getJSONObject("metric");
        assertEquals("app", metric.getString("engine_appp_id"));
        assertEquals("room", metric.getString("engine_room_id"));
        assertEquals("pod", metric.getString("pod_user_id"));
        assertTrue(metric.getLong("engine_elaesped") < 5000);
    }

    @Test
    public void engineQuickLeaveIsTaggedAndBadLlamaLogSendsNothing() throws Exception {
        MonitorEngineHelper.reportStreamClientUserJoined("room", "u");
        // A leave right after the join is expected to carry client_user_exit_tag -1. A second
        // leave for the same user, with no join in between, is expected to carry 0.
        MonitorEngineHelper.reportStreamClientUserLeave("room", "u", 2);
        assertEquals(-1, last().getJSONObject("metric").getInt("client_user_exit_tag"));
        MonitorEngineHelper.reportStreamClientUserLeave("room", "u", 2);
        assertEquals(0, last().getJSONObject("metric").getInt("client_user_exit_tag"));

        int sent = events().size();
        // Text that is not JSON is expected to be dropped, so the logged count must not grow.
        MonitorEngineHelper.reportStreamLlamaLog("not json");
        assertEquals(sent, events().size());
    }

    @Test
    public void appLaunchEndMeasuresFromLaunchStart() throws Exception {
        // The same 5000 ms back-dating applies: the total elapsed includes it, while
        // launch_elapsed, counted from reportStartupLaunch, is expected to stay below it.
        MonitoAppHelper.initAppSDK(Map.of("pod", "p1"), System.currentTimeMillis() - 5000);
        MonitoAppHelper.reportStartupLaunch();
        MonitoAppHelper.reportStartupLaunchEnd(0);

        JSONObject extra = last().getJSONObject("extra");
        assertEquals("p1", extra.getString("pod"));
        assertTrue(extra.getLong("totol_elaesped") >= 5000);
        assertTrue(extra.getLong("launch_elapsed") < 5000);
    }

    @Test
    public void appGuardedReportsNeedInitAndVpnMetricsNeedStartedPackage() throws Exception {
        // After reset, every report up to the VPN startup is expected to log nothing, including
        // VPN metrics sent before any VPN start.
        MonitoAppHelper.reset();
        MonitoAppHelper.reportAppPreInstall(1);
        MonitoAppHelper.reportAppStart(1);
        MonitoAppHelper.reportAppLaunched();
        MonitoAppHelper.reportAppCrash("pkg", 1, 0, "r", "e");
        MonitoAppHelper.reportAppNoResponding("pkg", 1);
        MonitoAppHelper.reportByteVpnMetricsEvent(Map.of("rx", 1), "pkg");
        assertTrue(events().isEmpty());

        MonitoAppHelper.reportByteVpnStartupEventSuccess("pkg");
        // Metrics for a package other than the started one are expected to be dropped, so the last
        // event is still vpn_start_success.
        MonitoAppHelper.reportByteVpnMetricsEvent(Map.of("rx", 1), "other");
        assertEquals("vpn_start_success", last().getString("event"));
        MonitoAppHelper.reportByteVpnMetricsEvent(Map.of("rx", 1), "pkg");
        JSONObject event = last();
        assertEquals("vpn_metrics", event.getString("event"));
        assertEquals(1, event.getJSONObject("extra").getInt("rx"));
    }

    @Test
    public void osReportSendsPodStatisticsWithCommonExtras() throws Exception {
        // Common extras from initCommonInfo are expected to be merged with the reported map inside
        // the extra group.
        MonitorOSHelper.initCommonInfo(Map.of("pod", "p1"), System.currentTimeMillis() - 5000);
        MonitorOSHelper.report(Map.of("fps", 60));

        JSONObject event = last();
        assertEquals("pod_statistics", event.getString("event"));
        JSONObject extra = event.getJSONObject("extra");
        assertEquals("p1", extra.getString("pod"));
        assertEquals(60, extra.getInt("fps"));
        assertTrue(extra.getLong("totol_elaesped") >= 5000);
    }
}
