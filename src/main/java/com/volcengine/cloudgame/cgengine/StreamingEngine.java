/*
 * Defines the abstract streaming engine API and manages one process-wide StreamingEngineImpl
 * behind it. Callers obtain the engine through create, which builds the implementation only on the
 * first call and hands back that same object until destroy shuts it down and clears it. The
 * abstract methods cover session start, ICE and port setup, local audio, and file download and
 * upload.
 */
package com.volcengine.cloudgame.cgengine;

import android.content.Context;

import com.android.streamingengine.StreamManager.ICEInfo;
import com.volcengine.cloudgame.BuildConfig;

import java.util.Vector;

public abstract class StreamingEngine {
    /**
     * Status codes: zero means success and each failure kind has its own negative value, so a
     * result below zero marks any of these failures.
     */
    public final static int RESULT_OK = 0;
    public final static int RESULT_ERROR_INVALID_PARAMS = -1;
    public final static int RESULT_ERROR_NOT_EXIST = -2;
    public final static int RESULT_ERROR_TRANS_FAILED = -3;
    public final static int RESULT_ERROR_TIME_OUT = -4;
    /**
     * Single shared engine, read and written only inside the static synchronized create and
     * destroy methods, so they never race on it.
     */
    private static StreamingEngineImpl instance = null;
    private static final String TAG = "StreamingEngine";

    public static synchronized StreamingEngine create(Context context, PodInfo podInfo,
                                                      IEngineEventHandle eventHandle, String configPath, VideoCaptureType videoCaptureType,
                                                      AudioCaptureType audioCaptureType) {
        // The engine id is the wall-clock time in milliseconds at this call; it is computed even
        // when an existing instance is returned, and is then discarded.
        long createEngineId = System.currentTimeMillis();
        if (context == null || podInfo == null)
            return null;
        // Only the first call with a non-null context and pod info builds the engine; later calls
        // get the same object and their arguments, including the id, are ignored until destroy
        // runs.
        if (instance == null)
            instance = new StreamingEngineImpl(context, podInfo, eventHandle, configPath,
                    videoCaptureType, audioCaptureType, createEngineId);
        return instance;
    }

    /**
     * Same as the other overload except that the caller supplies the engine id instead of the
     * current time.
     */
    public static synchronized StreamingEngine create(Context context, PodInfo podInfo,
                                                      IEngineEventHandle eventHandle, String configPath, VideoCaptureType videoCaptureType,
                                                      AudioCaptureType audioCaptureType, long createEngineId) {
        if (context == null || podInfo == null)
            return null;
        if (instance == null)
            instance = new StreamingEngineImpl(context, podInfo, eventHandle, configPath,
                    videoCaptureType, audioCaptureType, createEngineId);
        return instance;
    }

    public static synchronized void destroy() {
        if (instance != null) {
            // The engine is shut down before the reference is cleared, so the next create builds a
            // fresh one; System.gc only requests a collection.
            instance.destroyEngine();
            instance = null;
            System.gc();
        }
    }

    /**
     * Reports the library version name fixed at build time, not the host app's version.
     */
    public static String version() {
        return BuildConfig.VERSION_NAME;
    }

    public abstract IGameNotify startGameStreaming(String realRegion, String appName, String podId);

    public abstract IGameNotify startGameStreaming(String realRegion, String appName, String podId, String param);

    public abstract IGameNotify startGameStreaming(String realRegion, String appName, String podId, String sessionId, String podIp, String podPort);

    public abstract void setIceConnectPort(int iceConnectLocalPort, int isTest);

    public abstract void muteLocalStream(boolean mute);

    public abstract void setAudioParams(int channels, int sampleRate, int frames);

    public abstract void setP2SConnect(String dev, int port, int stream);

    public abstract void setIceConnectInfos(Vector<ICEInfo> iceInfos);

    public abstract int dataDownload(String sessionId, String remoteFile, int fileIndex, int tryTimes);

    public abstract void dataDownloadStop(int index);

    public abstract int dataUpload(String sessionId, String localFile);

    public abstract void setUserDataResultHandler(IUserDataResultHandle handler, long contextPtr);
}
