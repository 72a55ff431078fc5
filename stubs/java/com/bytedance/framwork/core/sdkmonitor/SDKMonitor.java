// Stand-in for the monitoring SDK's monitor: there is no monitoring service here, so each log is
// written to the log with the monitor's aid and common params.
package com.bytedance.framwork.core.sdkmonitor;

import android.util.Log;

import org.json.JSONObject;

public class SDKMonitor {
    private static final String TAG = "SDKMonitor";
    private final String mAid;
    private final IGetExtendParams mExtendParams;

    public interface IGetExtendParams {
        String getSessionId();

        java.util.Map<String, String> getCommonParams();
    }

    SDKMonitor(String aid, IGetExtendParams extendParams) {
        mAid = aid;
        mExtendParams = extendParams;
    }

    public void monitorCommonLog(String logType, JSONObject logExtr) {
        Log.i(TAG, "aid=" + mAid + " type=" + logType + " log=" + logExtr
                + " common=" + mExtendParams.getCommonParams());
    }
}
