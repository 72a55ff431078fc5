/*
 * Keeps one process-wide monitoring context and turns lifecycle points into MonitorEvent records
 * that are flushed immediately. initAppSDK sets a baseline time and a map of shared extras. Most
 * report methods then attach "totol_elaesped" (now minus that baseline) and the shared extras. Two
 * timestamps pair calls: reportStartupLaunch feeds reportStartupLaunchEnd, and reportAppStart
 * feeds reportAppLaunched and reportAppBlackFrame. VPN metrics are only sent for the package
 * recorded by reportByteVpnStartupEventSuccess, so that call must come first.
 */
package com.android.cloudgame.Monitor;

import android.text.TextUtils;

import com.android.cloudgame.utils.log.ALogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MonitoAppHelper {
    private static final String TAG = "MonitoAppHelper";
    //建立连接建立阶段传入的时间
    private static long sInitStartTime;
    //应用初次启动启动时间
    private static long sAppStartTime;
    //发送拉起应用通知时间
    private static long sLaunchStartTime;
    /**
     * Shared extras merged into nearly every event. ConcurrentHashMap rejects null keys and values
     * with a NullPointerException, so callers of addExtraParams must pass non-null arguments.
     */
    private static final Map<String, Object> sCommonExtra = new ConcurrentHashMap<>();

    /**
     * Package whose VPN metrics are accepted. It is set only by reportByteVpnStartupEventSuccess
     * and is not cleared by reset, so it carries over into a new initAppSDK session.
     */
    private static String sCurrentPackageName;
    /**
     * extra must be non-null because its entries are iterated directly. A startMillis of 0 or less
     * falls back to the current time. For example, startMillis 1000 followed by a report at 4500
     * gives a totol_elaesped of 3500.
     */
    public static void initAppSDK(Map<String, Object> extra, long startMillis) {
        // Reset runs first so extras and timestamps from an earlier session never leak into this
        // one.
        reset();
        if (startMillis > 0) {
            sInitStartTime = startMillis;
        } else {
            sInitStartTime = System.currentTimeMillis();
        }
        for (Map.Entry<String, Object> entry : extra.entrySet()) {
            // Null keys or values are skipped rather than inserted, since the concurrent map would
            // throw on them.
            if (entry.getKey() == null || entry.getValue() == null) {
                ALogUtil.w(TAG, "Ignore null monitor extra, key=" + entry.getKey());
                continue;
            }
            sCommonExtra.put(entry.getKey(), entry.getValue());
        }
    }

    public static void addExtraParams(String key, String value) {
        sCommonExtra.put(key, value);
    }

    /**
     * Returns the live map, not a snapshot, so changes made by a caller show up in every later
     * event.
     */
    public static Map<String, Object> getCommonExtras() {
        return sCommonExtra;
    }

    /**
     * Zeroing sInitStartTime disables the guarded reports, which check for a baseline above 0,
     * until initAppSDK runs again.
     */
    public static void reset() {
        sCommonExtra.clear();
        sInitStartTime = 0;
        sAppStartTime = 0;
        sLaunchStartTime = 0;
    }

    // 容器启动
    public static void reportPaasStart(String paasInfo) {
        // This call has no baseline guard. Before initAppSDK the baseline is 0, so totol_elaesped
        // is the raw epoch time in milliseconds.
        long curMillis = System.currentTimeMillis();
        MonitorEvent.create("paas_start").putExtra("totol_elaesped",
                curMillis - sInitStartTime).putExtra(sCommonExtra).putMetric("paas_extra",
                paasInfo).flush();
    }

    //收到通知
    public static void reportPaasStartup(String paasInfo) {
        long curMillis = System.currentTimeMillis();
        ALogUtil.d(TAG, "GameStartup receive start signal");
        MonitorEvent.create("startup_pod_receive_start").putExtra("totol_elaesped",
                curMillis - sInitStartTime).putExtra(sCommonExtra).putMetric("paas_extra",
                paasInfo).flush();
    }

    //收到通知后，解析结束
    public static void reportPaasStartupParseEnd() {
        long curMillis = System.currentTimeMillis();
        ALogUtil.d(TAG, "GameStartup parse start signal end");
        MonitorEvent.create("startup_pod_parse_start_end").putExtra("totol_elaesped",
                curMillis - sInitStartTime).putExtra(sCommonExtra).flush();
    }

    //拉起应用
    public static void reportStartupLaunch() {
        ALogUtil.i(TAG, "GameStartup launch start");
        long curMillis = System.currentTimeMillis();
        // Remembered so reportStartupLaunchEnd can measure how long the launch took.
        sLaunchStartTime = curMillis;
        MonitorEvent.create("startup_launch_start").putExtra("totol_elaesped",
                curMillis - sInitStartTime).putExtra(sCommonExtra).flush();
    }

    //拉起应用结束
    public static void reportStartupLaunchEnd(int result) {
        long curMillis = System.currentTimeMillis();
        ALogUtil.i(TAG, "GameStartup launch end, result: " + result + " launchElapsed:" +
                (curMillis - sLaunchStartTime) + "ms");
        // launch_elapsed is measured from the matching launch start. For example, a launch at 2000
        // ending at 2600 reports 600. If reportStartupLaunch was not called first, the start is 0
        // and the value equals the current epoch time.
        MonitorEvent.create("startup_launch_end").putExtra("totol_elaesped",
                curMillis - sInitStartTime).putExtra("launch_elapsed",
                curMillis - sLaunchStartTime).putExtra("result", result).putExtra(
                sCommonExtra).flush();
        // Cleared so that a repeated end call is not measured against a stale start.
        sLaunchStartTime = 0;
    }

    //应用退出
    public static void reportPaasStop(String paasInfo) {
        long curMillis = System.currentTimeMillis();
        MonitorEvent.create("paas_stop").putExtra("totol_elaesped",
                curMillis - sInitStartTime).putExtra(sCommonExtra).putMetric("paas_extra",
                paasInfo).flush();
    }

    //应用预安装耗时
    public static void reportAppPreInstall(long elapsed) {
        // Dropped silently when no session baseline exists, whether initAppSDK has not run yet or
        // reset has run since.
        if (sInitStartTime > 0) {
            long curMillis = System.currentTimeMillis();
            MonitorEvent.create("app_preinstall").putExtra("totol_elaesped",
                    curMillis - sInitStartTime).putExtra(sCommonExtra).putExtra(
                    "elapsed", elapsed).flush();
        }
    }

    //启动应用
    public static void reportAppStart(long elapsed) {
        if (sInitStartTime > 0) {
            long curMillis = System.currentTimeMillis();
            // Recorded only when the guard passes. Later reportAppLaunched and reportAppBlackFrame
            // calls measure their elapsed time from here.
            sAppStartTime = curMillis;
            MonitorEvent.create("app_start").putExtra("totol_elaesped",
                    curMillis - sInitStartTime).putExtra(sCommonExtra).putExtra(
                    "elapsed", elapsed).flush();
        }
    }

    //应用加载
    public static void reportAppLaunched() {
        if (sInitStartTime > 0) {
            long curMillis = System.currentTimeMillis();
            // elapsed is the time since reportAppStart, or 0 if no start was recorded. For
            // example, a start at 5000 and a launch at 7200 give 2200.
            MonitorEvent.create("app_launched").putExtra("totol_elaesped",
                    curMillis - sInitStartTime).putExtra(sCommonExtra).putExtra(
                    "elapsed", (sAppStartTime > 0 ? (curMillis - sAppStartTime) : 0)).flush();
        }
    }

    //应用启动失败
    public static void reportAppLaunchFailed(long elapsed) {
        // Unlike the guarded app reports, this is sent even without a baseline.
        long curMillis = System.currentTimeMillis();
        MonitorEvent.create("app_launch_failed").putExtra("totol_elaesped",
                curMillis - sInitStartTime).putExtra(sCommonExtra).putExtra("elapsed",
                elapsed).flush();
    }

    //备份还原成功
    public static void reportAppRestoreSuccess(long elapsed) {
        long curMillis = System.currentTimeMillis();
        MonitorEvent.create("app_restore_succeed").putExtra("totol_elaesped",
                curMillis - sInitStartTime).putExtra(sCommonExtra).putExtra("elapsed",
                elapsed).flush();
    }

    //备份还原失败
    public static void reportAppRestoreFailed(long elapsed, String url, int error) {
        long curMillis = System.currentTimeMillis();
        MonitorEvent.create("app_restore_failed").putExtra("totol_elaesped",
                curMillis - sInitStartTime).putExtra(sCommonExtra).putExtra("elapsed",
                elapsed).putMetric("url", url).putMetric("error", error).flush();
    }

    //备份结果
    public static void reportAppBackUpStatus(boolean result, long elapsed, String userId, String packageName, String app_instanceId, String path, String url) {
        long curMillis = System.currentTimeMillis();
        // The boolean result picks between the success and failure event names. Both variants
        // carry the same fields.
        MonitorEvent.create(result ? "app_backup_succeed" : "app_backup_failed").putExtra("totol_elaesped",
                curMillis - sInitStartTime).putExtra(sCommonExtra).putExtra("elapsed",
                elapsed).putMetric("client_user_id", userId).putMetric("app_package_name", packageName)
                .putMetric("app_instance_id", app_instanceId).putMetric("app_path", path).putMetric("url", url)
                .flush();
    }

    //备份或还原后校验
    public static void reportAppRestoreBackUpCheck(boolean isRestoreCheck, boolean successCheck, String mdStatus) {
        long curMillis = System.currentTimeMillis();
        // isRestoreCheck selects the restore or backup event name, and successCheck is sent as
        // app_check_success.
        MonitorEvent.create(isRestoreCheck ? "app_restore_check" : "app_backup_check").putExtra("totol_elaesped",
                curMillis - sInitStartTime).putExtra(sCommonExtra).putExtra("app_check_success",
                successCheck).putMetric("app_md5", mdStatus).flush();
    }

    //获取到第一帧
    public static void reportAppBlackFrame() {
        long curMillis = System.currentTimeMillis();
        // There is no baseline guard here, but elapsed still falls back to 0 when reportAppStart
        // has not set a start time.
        MonitorEvent.create("startup_first_video_frame_ready").putExtra("totol_elaesped",
                curMillis - sInitStartTime).putExtra(sCommonExtra).putExtra(
                "elapsed", (sAppStartTime > 0 ? curMillis - sAppStartTime : 0)).flush();
    }

    public static void reportAppCrash(String packageName, int pid, long timeStamp, String
            reason, String error) {
        // Crash reports need an active session, so crashes before initAppSDK are not reported.
        if (sInitStartTime > 0) {
            long curMillis = System.currentTimeMillis();
            MonitorEvent.create("app_crash").putExtra("totol_elaesped",
                    curMillis - sInitStartTime).putExtra(sCommonExtra).putExtra(
                    "time_stamp_ms", timeStamp).putMetric("app_package_name",
                    packageName).putMetric("app_pid", pid).putMetric("message",
                    reason).putMetric("long_message", error).flush();
        }
    }

    public static void reportAppNoResponding(String packageName, int pid) {
        // Like crash reports, these are skipped until a baseline exists.
        if (sInitStartTime > 0) {
            long curMillis = System.currentTimeMillis();
            MonitorEvent.create("app_not_responding").putExtra("totol_elaesped",
                    curMillis - sInitStartTime).putExtra(sCommonExtra).putMetric(
                    "app_package_name", packageName).putMetric("app_pid", pid).flush();
        }
    }

    //应用预热
    public static void reportAppPreheat(String imageId, String reason, String longReason,
                                        long elapsed) {
        // Carries no totol_elaesped, so it does not depend on initAppSDK having run. The shared
        // extras are added last.
        MonitorEvent.create("app_preheat").putExtra("game_image", imageId).putExtra("message",
                reason).putExtra("long_message", longReason).putExtra("elapsed",
                elapsed).putExtra(sCommonExtra).flush();
    }

    //应用预启动
    public static void reportAppPrelaunch(String error, String longError) {
        // Sends the error texts as message and long_message and does not depend on any session
        // timing.
        MonitorEvent.create("app_prelaunch").putExtra("message", error).putExtra(
                "long_message", longError).putExtra(sCommonExtra).flush();
    }

    //会话超时打点
    public static void reportAppSessionTimeout(long elapsed) {
        // The caller supplies elapsed; nothing is derived from the stored timestamps.
        MonitorEvent.create("app_session_timeout").putExtra("elapsed", elapsed).putExtra(
                sCommonExtra).flush();
    }

    //错误打点
    public static void reportAppError(int error, String errorMsg) {
        // Always sent, whatever the session state.
        MonitorEvent.create("app_error").putExtra("error", error).putExtra("message",
                errorMsg).putExtra(sCommonExtra).flush();
    }

    //上传文件
    public static void reportLocalFileEvent(String pkgName, int state, int fileType) {
        // The numeric file type is sent as a string under message, and state is sent under the
        // error key.
        MonitorEvent.create("local_file_upload").putExtra("message", String.valueOf(
                fileType)).putExtra("error", state).putExtra("app_package_name",
                pkgName).putExtra(sCommonExtra).flush();
    }

    //fuse 打点
    public static void reportFuseEvent( String extra) {
        // The caller's extra string is added after the shared extras under its own fuse_extra key.
        MonitorEvent event = MonitorEvent.create("fuse_metrics").putExtra(sCommonExtra).putExtra("fuse_extra", extra);
        event.flush();
    }

    //上报vpn 打点数据
    public static void reportByteVpnMetricsEvent( Map<String, Object> extra, String pkg) {
        // Reports are dropped unless a VPN start has succeeded for this same package. pkg must be
        // non-null once a package is recorded, because equals is called on it.
        if (TextUtils.isEmpty(sCurrentPackageName) || !pkg.equals(sCurrentPackageName)) {
            ALogUtil.d(TAG, "ignore report for " + pkg + " current: " + sCurrentPackageName);
            return;
        }
        // The caller's extra map is added after the shared extras and the package name.
        MonitorEvent event = MonitorEvent.create("vpn_metrics").putExtra(sCommonExtra).putExtra("app_package_name", pkg).putExtra(extra);
        event.flush();
        ALogUtil.d(TAG, "report vpn metrics event for " + pkg + " completed");
    }

    public static void reportByteVpnStartupEvent( String pkg) {
        // Reports a start attempt only. The accepted package does not change until success is
        // reported.
        MonitorEvent event = MonitorEvent.create("vpn_start").putExtra(sCommonExtra).putExtra("app_package_name",pkg);
        event.flush();
    }

    public static void reportByteVpnStartupEventSuccess(String pkg) {
        // Switches the metrics filter to this package, so metrics for any package recorded earlier
        // are ignored from now on.
        sCurrentPackageName = pkg;
        MonitorEvent event = MonitorEvent.create("vpn_start_success").putExtra(sCommonExtra).putExtra("app_package_name", pkg);
        event.flush();
    }

    public static void reportByteVpnServiceError(String pkg, int error, String message) {
        // Carries the package, error code and message alongside the shared extras. It is not gated
        // by the recorded package.
        MonitorEvent event = MonitorEvent.create("vpn_service_err").putExtra(sCommonExtra).putExtra("app_package_name", pkg).putExtra("error", error).putExtra("message", message);
        event.flush();
    }
}
