// Stand-in for the monitoring SDK's entry: one monitor per aid once initMonitor has run.
package com.bytedance.framwork.core.sdkmonitor;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class SDKMonitorUtils {
    private static final Map<String, SDKMonitor> sMonitors = new ConcurrentHashMap<>();

    public static void setConfigUrl(String aid, List<String> configUrls) {
    }

    public static void setDefaultReportUrl(String aid, List<String> reportUrls) {
    }

    public static void initMonitor(Context context, String aid, JSONObject headerInfo,
                                   SDKMonitor.IGetExtendParams extendParams) {
        sMonitors.put(aid, new SDKMonitor(aid, extendParams));
    }

    /**
     * Null until initMonitor has run for the aid.
     */
    public static SDKMonitor getInstance(String aid) {
        return sMonitors.get(aid);
    }
}
