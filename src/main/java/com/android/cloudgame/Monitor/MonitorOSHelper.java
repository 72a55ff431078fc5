/*
 * Holds a session start time and shared extras for pod statistics and sends each caller-supplied
 * map as a pod_statistics event with the milliseconds elapsed since that start. initCommonInfo
 * must run first: it replaces all extras, and addExtraParams adds to them afterward.
 */
package com.android.cloudgame.Monitor;

import com.android.cloudgame.utils.log.ALogUtil;

import java.util.HashMap;
import java.util.Map;

public class MonitorOSHelper {

  private static final String TAG = "MonitorOSHelper";
  private static long sInitStartTime;
  private static final Map<String, Object> sCommonExtra = new HashMap<>();

  public static void addExtraParams(String key, String param){
    sCommonExtra.put(key, param);
  }

  public static void initCommonInfo(Map<String, Object> initExtras, long initStartTime) {
    if (initStartTime > 0) {
      sInitStartTime = initStartTime;
    } else {
      sInitStartTime = System.currentTimeMillis();
    }

    // Clearing here drops extras added earlier through addExtraParams.
    sCommonExtra.clear();

    for (Map.Entry<String, Object> entry : initExtras.entrySet()) {
      sCommonExtra.put(entry.getKey(), entry.getValue());
    }
  }

  public static void report(Map<String, Object> reportInfo) {
    ALogUtil.i(TAG, "Report:" + reportInfo);

    long currentTime = System.currentTimeMillis();
    MonitorEvent.create("pod_statistics")
        .putExtra("totol_elaesped", currentTime - sInitStartTime)
        .putExtra(sCommonExtra)
        .putExtra(reportInfo)
        .flush();
  }
}
