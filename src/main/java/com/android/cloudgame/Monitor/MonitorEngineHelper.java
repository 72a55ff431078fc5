/*
 * Records the timing and context of a streaming session in static state and turns each lifecycle
 * step into a named MonitorEvent. initStreamSDK clears the state, stores the session start time
 * and the shared extras. initStreamEngine then stores a per-room start time and room identifiers,
 * keyed by room ID. Each report reads the current time and attaches the elapsed time since session
 * start and the shared extras before calling flush. Room-scoped reports also add the room's
 * identifiers and the time since that engine started. A few plugin and log reports skip the shared
 * state entirely.
 */
package com.android.cloudgame.Monitor;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.android.cloudgame.utils.log.ALogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class MonitorEngineHelper {

  private static final String TAG = "MonitorHelper";
  /**
   * Session start in epoch milliseconds; every totol_elaesped value is measured from it, and only
   * initStreamSDK sets it.
   */
  private static long sInitStartTime;
  /**
   * Time of the last client user join, or 0 when none is pending; reportStreamClientUserLeave
   * compares against it and then clears it.
   */
  private static long sUserJoinedTime;
  /**
   * Engine start times keyed by room ID, filled by initStreamEngine; a second call for the same
   * room overwrites the earlier time.
   */
  private static Map<String, Long> sEngineStartTimes = new HashMap<>();
  /**
   * Extras attached to most reports; addExtraParams and initStreamSDK fill it, and reset empties
   * it.
   */
  private static final Map<String, Object> sCommonExtra = new HashMap<>();
  /**
   * Per-room identifier maps keyed by room ID, which room-scoped reports attach as metrics.
   */
  private static final Map<String, Object> sEngineCommonExtras = new HashMap<>();

  /**
   * Adds or replaces one shared extra; because initStreamSDK calls reset first, anything added
   * before it is discarded.
   */
  public static void addExtraParams(String key, String param){
    sCommonExtra.put(key, param);
  }

  /**
   * 记录初始化SDK当前时间
   */
  public static void initStreamSDK(Map<String, Object> initExtras, long initStartTime) {
    // Clearing first drops every engine and extra registered earlier, so initStreamEngine must run
    // after this for its room to carry data.
    reset();
    // A non-positive start time falls back to now, so passing 0 makes later elapsed values count
    // from this call.
    if (initStartTime > 0) {
      sInitStartTime = initStartTime;
    } else {
      sInitStartTime = System.currentTimeMillis();
    }

    // A null initExtras throws NullPointerException here, after the reset has already emptied the
    // maps.
    for (Map.Entry<String, Object> entry : initExtras.entrySet()) {
      sCommonExtra.put(entry.getKey(), entry.getValue());
    }
  }

  /**
   * 记录初始化Engine当前时间
   */
  public static void initStreamEngine(
      String engineAppID,
      String engineRoomID,
      String podUserID
  ) {
    // Room-scoped reports must pass this same room ID to find this start time and the identifiers
    // stored below.
    sEngineStartTimes.put(engineRoomID, System.currentTimeMillis());

    Map<String, Object> engineCommonExtra = new HashMap<>();
    engineCommonExtra.put("engine_appp_id", engineAppID);
    engineCommonExtra.put("engine_room_id", engineRoomID);
    engineCommonExtra.put("pod_user_id", podUserID);

    sEngineCommonExtras.put(engineRoomID, engineCommonExtra);
  }

  /**
   * An unknown room gives an empty map, so room reports are still sent, just without identifiers.
   */
  private static Map<String, Object> getEngineCommonExtra(String roomId) {
    if (sEngineCommonExtras.containsKey(roomId)) {
      return (Map<String, Object>) sEngineCommonExtras.get(roomId);
    }
    return new HashMap<>();
  }

  /**
   * An unknown room gives 0, which makes engine_elaesped equal the current epoch time in
   * milliseconds.
   */
  private static Long getEngineStartTime(String roomId) {
    if (sEngineStartTimes.containsKey(roomId)) {
      return sEngineStartTimes.get(roomId);
    }
    return 0L;
  }

  /**
   * Clears the shared extras, all per-room data and the pending join time, but leaves
   * sInitStartTime as it was.
   */
  public static void reset(){
    sCommonExtra.clear();
    sEngineCommonExtras.clear();
    sEngineStartTimes.clear();
    sUserJoinedTime = 0;
  }

  public static void reportStreamCreate(int videoCaptureType, int audioCaptureType, String extra) {
    long currentTime = System.currentTimeMillis();
    // totol_elaesped is milliseconds since session start: with sInitStartTime at 1000 and now at
    // 4500 it is 3500, and before any initStreamSDK it equals the current epoch time because the
    // field is still 0.
    MonitorEvent.create("stream_create")
        .putExtra("totol_elaesped", currentTime - sInitStartTime)
        .putExtra(sCommonExtra)
        .putMetric("capture_video_type", videoCaptureType)
        .putMetric("capture_audio_type", audioCaptureType)
        .putMetric("extra", extra)
        .flush();
  }

  public static void reportStreamStart() {
    long currentTime = System.currentTimeMillis();

    MonitorEvent.create("stream_start")
        .putExtra("totol_elaesped", currentTime - sInitStartTime)
        .putExtra(sCommonExtra)
        .flush();
  }

  public static void reportStreamCreateEngine(String roomId) {
    long currentTime = System.currentTimeMillis();

    MonitorEvent.create("stream_create_engine")
        .putExtra("totol_elaesped", currentTime - sInitStartTime)
        .putExtra(sCommonExtra)
        .putMetric(getEngineCommonExtra(roomId))
        .putMetric("engine_elaesped", currentTime - getEngineStartTime(roomId))
        .flush();
  }

  /**
   * The result goes in as an extra named code, while the room data and engine time go in as
   * metrics.
   */
  public static void reportStreamCreateEngineCompleted(String roomId, int result) {
    long currentTime = System.currentTimeMillis();

    MonitorEvent.create("stream_create_engine_completed")
        .putExtra("totol_elaesped", currentTime - sInitStartTime)
        .putExtra("code", result)
        .putExtra(sCommonExtra)
        .putMetric(getEngineCommonExtra(roomId))
        .putMetric("engine_elaesped", currentTime - getEngineStartTime(roomId))
        .flush();
  }

  public static void reportStreamJoinRoom(String roomId) {
    long currentTime = System.currentTimeMillis();

    MonitorEvent.create("stream_join_room")
        .putExtra("totol_elaesped", currentTime - sInitStartTime)
        .putExtra(sCommonExtra)
        .putMetric(getEngineCommonExtra(roomId))
        .putMetric("engine_elaesped", currentTime - getEngineStartTime(roomId))
        .flush();
  }

  public static void reportStreamPodJoined(String roomId, int joinTime) {
    long currentTime = System.currentTimeMillis();

    ALogUtil.i(TAG, "GameStartup pod joined room success");

    // joined_elaesped comes from the caller's joinTime, not from the stored timestamps.
    MonitorEvent.create("stream_pod_joined")
        .putExtra("totol_elaesped", currentTime - sInitStartTime)
        .putExtra(sCommonExtra)
        .putMetric(getEngineCommonExtra(roomId))
        .putMetric("engine_elaesped", currentTime - getEngineStartTime(roomId))
        .putMetric("joined_elaesped", joinTime)
        .flush();
  }

  public static void reportStreamClientUserJoined(String roomId, String uid) {
    // Stored before reporting so that a later leave can tell how long the user stayed.
    sUserJoinedTime = System.currentTimeMillis();
    reportEngineInfo("stream_user_joined", roomId, uid);
  }

  public static void reportStreamFirstVideoFrame(String roomId, String uid) {
    reportEngineInfo("stream_push_first_video_frame", roomId, uid);
  }

  public static void reportStreamFirstAudioFrame(String roomId, String uid) {
    reportEngineInfo("stream_push_first_audio_frame", roomId, uid);
  }

  public static void reportStreamFirstVideoFrameSuccess(String roomId, String uid) {
    reportEngineInfo("stream_push_first_video_success", roomId, uid);
  }

  public static void reportStreamFirstAudioFrameSuccess(String roomId, String uid) {
    reportEngineInfo("stream_push_first_audio_success", roomId, uid);
  }

  public static void reportStreamClientStartUP(String roomId, String uid) {
    reportEngineInfo("stream_user_start_up", roomId, uid);
  }

  /**
   * Shared body for the user join and first-frame events: session elapsed time, shared extras, the
   * room's identifiers, time since the engine started and the client user ID.
   */
  private static void reportEngineInfo(String eventName, String roomId, String uid) {
    long currentTime = System.currentTimeMillis();
    MonitorEvent.create(eventName)
        .putExtra("totol_elaesped", currentTime - sInitStartTime)
        .putExtra(sCommonExtra)
        .putMetric(getEngineCommonExtra(roomId))
        .putMetric("engine_elaesped", currentTime - getEngineStartTime(roomId))
        .putMetric("client_user_id", uid)
        .flush();
  }

  public static void reportStreamClientUserLeave(String roomId, String uid, int reason) {
    long currentTime = System.currentTimeMillis();

    int tag = 0;
    // Example: a join at 10000 and a leave at 10600 give 600, under 1000, so the tag is -1; with
    // no recorded join sUserJoinedTime is 0, the gap is large and the tag stays 0.
    if (Math.abs(currentTime - sUserJoinedTime) < 1000){
      tag = -1; // 加入后不到1秒即离开，标记为异常
    }

    MonitorEvent.create("stream_user_leave")
        .putExtra("totol_elaesped", currentTime - sInitStartTime)
        .putExtra(sCommonExtra)
        .putMetric(getEngineCommonExtra(roomId))
        .putMetric("engine_elaesped", currentTime - getEngineStartTime(roomId))
        .putMetric("client_user_id", uid)
        .putMetric("client_user_exit_reason", reason)
        .putMetric("client_user_exit_tag", tag)
        .flush();

    // Cleared so that a later leave with no fresh join is not tagged.
    sUserJoinedTime = 0;
  }

  public static void reportStreamPodJoinFailed(String roomId, long joinFailedReason) {
    long currentTime = System.currentTimeMillis();

    ALogUtil.d(TAG, "GameStartup pod join failed: " + joinFailedReason);

    MonitorEvent.create("stream_pod_join_failed")
        .putExtra("totol_elaesped", currentTime - sInitStartTime)
        .putExtra(sCommonExtra)
        .putMetric(getEngineCommonExtra(roomId))
        .putMetric("engine_elaesped", currentTime - getEngineStartTime(roomId))
        .putMetric("join_failed_code", joinFailedReason)
        .flush();
  }

  public static void reportStreamUserJoinFailed(String roomId, int timeout) {
    long currentTime = System.currentTimeMillis();

    ALogUtil.d(TAG, "GameStartup user join timeout: " + timeout);

    MonitorEvent.create("streaming_user_join_failed")
        .putExtra("totol_elaesped", currentTime - sInitStartTime)
        .putExtra(sCommonExtra)
        .putMetric(getEngineCommonExtra(roomId))
        .putMetric("engine_elaesped", currentTime - getEngineStartTime(roomId))
        .putMetric("user_join_timeout", timeout)
        .flush();
  }

  public static void reportStreamUserNoAction(String roomId, long timeout) {
    long currentTime = System.currentTimeMillis();

    MonitorEvent.create("streaming_user_no_action")
        .putExtra("totol_elaesped", currentTime - sInitStartTime)
        .putExtra(sCommonExtra)
        .putMetric(getEngineCommonExtra(roomId))
        .putMetric("engine_elaesped", currentTime - getEngineStartTime(roomId))
        .putMetric("user_no_action_timeout", timeout)
        .flush();
  }

  public static void reportStreamEngineError(String roomId, int errorCode) {
    long currentTime = System.currentTimeMillis();

    MonitorEvent.create("stream_engine_error")
        .putExtra("totol_elaesped", currentTime - sInitStartTime)
        .putExtra(sCommonExtra)
        .putMetric(getEngineCommonExtra(roomId))
        .putMetric("engine_elaesped", currentTime - getEngineStartTime(roomId))
        .putMetric("engine_error_code", errorCode)
        .flush();
  }

  /**
   * 记录销毁SDK当前时间，并完成一次发送
   */
  public static void reportStreamDestroy(int exitReason) {
    long currentTime = System.currentTimeMillis();
    // Sends only session-level fields and the exit reason, with no room data; it does not call
    // reset, so state stays until the next initStreamSDK.
    MonitorEvent.create("stream_destory")
        .putExtra("totol_elaesped", currentTime - sInitStartTime)
        .putExtra(sCommonExtra)
        .putMetric("exit_reason", exitReason)
        .flush();
  }

  /**
   * 错误信息上报
   */
  public static void reportSdkError(String type, String errorMsg) {
    long currentTime = System.currentTimeMillis();
    MonitorEvent.create("stream_sdk_error")
        .putExtra("totol_elaesped", currentTime - sInitStartTime)
        .putExtra(sCommonExtra)
        .putMetric("type", type)
        .putMetric("message", errorMsg)
        .flush();
  }


  /**
   * Copies each top-level key of the JSON object into a new map, with nested objects kept as
   * org.json values; any exception prints its trace and yields null.
   */
  private static Map<String, Object> json2Map(JSONObject jsonObj) {
    try {
      Map<String, Object> afterMap = new HashMap<>();

      Iterator<String> iter = jsonObj.keys();
      while (iter.hasNext()) {
        String key = iter.next();
        afterMap.put(key, jsonObj.get(key));
      }
      return afterMap;
    }catch (Exception e){
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Text that is not valid JSON throws in the JSONObject constructor and is caught, so nothing is
   * reported; the event carries only the parsed fields, without session time or shared extras.
   */
  public static void reportStreamLlamaLog(String llamaLog) {
    JSONObject llamaLogJsonObj = null;
    Map<String, Object> llamaLogMap = null;
    try {
      llamaLogJsonObj = new JSONObject(llamaLog);
      llamaLogMap = json2Map(llamaLogJsonObj);
      MonitorEvent.create("llama_server")
          .putExtra(llamaLogMap)
          .flush();
    }catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Sends only the plugin info, without session timing or shared extras.
   */
  public static void reportPluginChange(String pluginInfo) {
    MonitorEvent monitorEvent = MonitorEvent.create("install_plugin_list")
        .putMetric("plugin_info", pluginInfo);
    monitorEvent.flush();
  }

  public static void reportRecordState(String stage, String type){
    // Short form with code 0, an empty message and duration 0, so the duration metric is left out.
    reportRecordState(stage, 0, "", 0, type);
  }

  public static void reportRecordState(String stage, int code, String msg, long duration, String type){
    MonitorEvent monitorEvent = MonitorEvent.create("record_state").putExtra("stage", stage)
        .putMetric("code", code)
        .putMetric("msg", msg)
        .putMetric("type", type)
        .putExtra(sCommonExtra);

    // A duration of 0 is treated as not measured and left out of the event.
    if (duration != 0) {
      monitorEvent.putMetric("duration", duration);
    }

    monitorEvent.flush();
    ALogUtil.i(TAG,  "reportRecordState stage= " + stage + "code= " + code +"msg=" + msg);
  }

  /**
   * Holds the fields for reportForwardState, which also logs it through toString; all fields are
   * public and only type has a default.
   */
  public static class ForwardInfo {
    @NonNull
    @Override
    public String toString() {
      return "ForwardInfo{" +
          "type='" + type + '\'' +
          ", roomId='" + roomId + '\'' +
          ", wtnStreamId='" + wtnStreamId + '\'' +
          ", msg='" + msg + '\'' +
          ", code=" + code +
          ", stage='" + stage + '\'' +
          ", duration=" + duration +
          '}';
    }

    /**
     * Sent as forward_rtc_type when the caller sets no type.
     */
    public String type = "unknown";
    public String roomId;
    public String wtnStreamId;
    public String msg;
    public int code;
    public String stage;
    public long duration;
  }

  public static void reportForwardState(ForwardInfo info){
    MonitorEvent monitorEvent = MonitorEvent.create("forward_state")
        .putExtra("stage", info.stage)
        .putMetric("duration", info.duration)
        .putMetric("code", info.code)
        .putMetric("msg", info.msg)
        .putMetric("forward_rtc_type", info.type)
        .putExtra(sCommonExtra);

    // Only one identifier is sent: the stream ID when it is non-null and non-empty, otherwise the
    // room ID, which may itself be null.
    if (!TextUtils.isEmpty(info.wtnStreamId)) {
      monitorEvent.putMetric("wtn_stream_id", info.wtnStreamId);
    } else {
      monitorEvent.putMetric("room_id", info.roomId);
    }

    monitorEvent.flush();
    ALogUtil.i(TAG,  "reportForwardState info = "+info);
  }


  public static void reportLLamPluginCreateFail(String llamaPluginVersion) {
    MonitorEvent monitorEvent = MonitorEvent.create("create_plugin_fail")
            .putExtra("plugin_version", llamaPluginVersion);
    monitorEvent.flush();
    ALogUtil.i(TAG,  "reportLLamPluginCreateFail = "+llamaPluginVersion);
  }

  /**
   * is_init goes in as a category rather than an extra or metric, alongside the shared extras.
   */
  public static void reportLLamaPluginGetListIsEmpty(boolean is_init) {
    MonitorEvent monitorEvent = MonitorEvent.create("plugin_list_get_empty")
            .putCategory("is_init", is_init)
            .putExtra(sCommonExtra);

    monitorEvent.flush();
  }
}
