/*
 * Sends custom JSON log events through an SDKMonitor instance and supplies the device id stamped
 * on each one. The constructor keeps a caller-given id only if it is all digits, and init
 * configures the monitor's URLs and marks it ready. getSladarDid settles the id: first the
 * configured one, then a stored one, then a new random one that it saves. monitorCommonLog adds
 * that id to each event, drops events while the monitor is not initialised, and sends an empty id
 * until getSladarDid has run.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bytedance.cloudgame.realx.base.RXCGContextUtils;
import com.bytedance.framwork.core.sdkmonitor.SDKMonitor;
import com.bytedance.framwork.core.sdkmonitor.SDKMonitorUtils;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LMSDKMonitor {
    public static final String TAG = "LMSDKMonitor";
    private static final String SDK_MONITOR_AID = "<SDK_MONITOR_AID>";
    private final String PREFERENCE_FILE_NAME = "llamaSDK";
    public static final String PREFERENCE_DID = "device_id";

    private SDKMonitor sdkMonitor = null;
    private final String configUrl = "https://monitor.example/monitor/appmonitor/v2/settings";
    private final String reportUrl = "https://monitor.example/monitor/collect/";
    private Context mContext;

    private final Object initLock = new Object();
    private boolean isInit = false;
    private String mConfigDeviceId = "";
    private String sdkMonitorDeviceId = "";

    /**
     * A null configDid throws; an empty or non-numeric one is logged and ignored, which leaves the
     * configured id empty.
     */
    public LMSDKMonitor(String configDid) {
        mContext = RXCGContextUtils.getApplicationContext();
        if (configDid.isEmpty() || !configDid.matches("\\d+")){
            Log.w(TAG, "LMSDKMonitor: configDeviceId is not all number: " + configDid);
        }else {
            mConfigDeviceId = configDid;
        }
        Log.i(TAG, "mConfigDeviceId: " + mConfigDeviceId);
    }

    /**
     * Returns early, without marking the monitor ready, when no application context was found.
     * isInit is set under the lock only after sdkMonitor is assigned, so a log call that sees the
     * flag also sees the instance.
     */
    public void init(@NonNull Map<String, String> initParams) {
        Log.i(TAG, "init initParams: " + initParams);
        if (mContext == null) {
            Log.e(TAG, "context is null");
            return;
        }
        List<String> configUrlList = Arrays.asList(configUrl);
        List<String> reportUrlList = Arrays.asList(reportUrl);
        JSONObject jObj = new JSONObject(initParams);

        SDKMonitorUtils.setConfigUrl(SDK_MONITOR_AID, configUrlList);
        SDKMonitorUtils.setDefaultReportUrl(SDK_MONITOR_AID, reportUrlList);

        SDKMonitorUtils.initMonitor(mContext.getApplicationContext(), SDK_MONITOR_AID, jObj, new SDKMonitor.IGetExtendParams() {
            @Override
            public String getSessionId() {
                return null;
            }

            @Override
            public Map<String, String> getCommonParams() {
                return new ArrayMap<>();
            }
        });

        sdkMonitor = SDKMonitorUtils.getInstance(SDK_MONITOR_AID);
        synchronized (initLock) {
            isInit = true;
        }
    }

    /**
     * extra must parse as a JSON object; otherwise a RuntimeException is thrown even when the
     * monitor is not initialised.
     */
    public void monitorCommonLog(String logType, String extra) {
        JSONObject jsonData = null;
        try {
            jsonData = new JSONObject(extra);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        synchronized (initLock) {
            if (!isInit) {
                return;
            }
        }
        try {
            // sdkMonitorDeviceId holds whatever getSladarDid last set.
            jsonData.put("sdk_monitor_did", sdkMonitorDeviceId);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        sdkMonitor.monitorCommonLog(logType, jsonData);
    }

    /**
     * Only clears the ready flag, so later log calls return without sending.
     */
    public void deInit() {
        synchronized (initLock) {
            isInit = false;
        }
    }

    public String getSladarDid() {
        if (!TextUtils.isEmpty(mConfigDeviceId)){
            sdkMonitorDeviceId = mConfigDeviceId;
            return mConfigDeviceId;
        }

        if (mContext == null) {
            Log.e(TAG, "context is null");
            return "";
        }

        // The id is stored in a private preferences file, so it survives restarts; apply writes it
        // asynchronously.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        String did = sharedPreferences.getString(PREFERENCE_DID, "");

        if (TextUtils.isEmpty(did)) {
            did = generateRandomDid();
            sharedPreferences.edit().putString(PREFERENCE_DID, did).apply();
        }
        sdkMonitorDeviceId = did;
        Log.i(TAG, "getSladarDid: " + sdkMonitorDeviceId);
        return did;
    }

    /**
     * Builds a 16-digit string whose first digit is 1 to 9 and whose other digits are 0 to 9. It
     * has no leading zero and passes the same all-digits rule as a configured id; for example, "4"
     * followed by 15 random digits.
     */
    private String generateRandomDid() {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        sb.append(1 + random.nextInt(9));
        for (int i = 1; i < 16; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

}
