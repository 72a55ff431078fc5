// Stand-in for the native cloud-game engine, which is not part of this library: it keeps what it is
// given and answers with StreamingEngine's RESULT_ codes; destroyEngine() ends it.
package com.volcengine.cloudgame.cgengine;

import android.content.Context;

import com.android.streamingengine.StreamManager.ICEInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

class StreamingEngineImpl extends StreamingEngine {
    final long engineId;
    final Map<String, Object> settings = new HashMap<>();
    private boolean destroyed = false;

    StreamingEngineImpl(Context context, PodInfo podInfo, IEngineEventHandle eventHandle,
                        String configPath, VideoCaptureType videoCaptureType,
                        AudioCaptureType audioCaptureType, long createEngineId) {
        engineId = createEngineId;
        settings.put("pod", podInfo);
        settings.put("eventHandle", eventHandle);
        settings.put("configPath", configPath);
        settings.put("videoCaptureType", videoCaptureType);
        settings.put("audioCaptureType", audioCaptureType);
    }

    void destroyEngine() {
        destroyed = true;
        settings.clear();
    }

    private IGameNotify start(String podId, Object... streaming) {
        if (destroyed || podId == null || podId.isEmpty()) {
            return null;
        }
        settings.put("streaming", streaming);
        return new IGameNotify() {
        };
    }

    private int keep(String key, Object value) {
        if (destroyed) {
            return RESULT_ERROR_NOT_EXIST;
        }
        settings.put(key, value);
        return RESULT_OK;
    }

    @Override
    public IGameNotify startGameStreaming(String realRegion, String appName, String podId) {
        return start(podId, realRegion, appName, podId);
    }

    @Override
    public IGameNotify startGameStreaming(String realRegion, String appName, String podId, String param) {
        return start(podId, realRegion, appName, podId, param);
    }

    @Override
    public IGameNotify startGameStreaming(String realRegion, String appName, String podId,
                                          String sessionId, String podIp, String podPort) {
        return start(podId, realRegion, appName, podId, sessionId, podIp, podPort);
    }

    @Override
    public void setIceConnectPort(int iceConnectLocalPort, int isTest) {
        keep("iceConnectPort", new int[]{iceConnectLocalPort, isTest});
    }

    @Override
    public void muteLocalStream(boolean mute) {
        keep("mute", mute);
    }

    @Override
    public void setAudioParams(int channels, int sampleRate, int frames) {
        keep("audioParams", new int[]{channels, sampleRate, frames});
    }

    @Override
    public void setP2SConnect(String dev, int port, int stream) {
        keep("p2sConnect", new Object[]{dev, port, stream});
    }

    @Override
    public void setIceConnectInfos(Vector<ICEInfo> iceInfos) {
        keep("iceInfos", iceInfos);
    }

    @Override
    public int dataDownload(String sessionId, String remoteFile, int fileIndex, int tryTimes) {
        if (sessionId == null || remoteFile == null || tryTimes <= 0) {
            return RESULT_ERROR_INVALID_PARAMS;
        }
        return keep("download" + fileIndex, remoteFile);
    }

    @Override
    public void dataDownloadStop(int index) {
        if (!destroyed) {
            settings.remove("download" + index);
        }
    }

    @Override
    public int dataUpload(String sessionId, String localFile) {
        if (sessionId == null || localFile == null) {
            return RESULT_ERROR_INVALID_PARAMS;
        }
        return keep("upload", localFile);
    }

    @Override
    public void setUserDataResultHandler(IUserDataResultHandle handler, long contextPtr) {
        keep("userDataResultHandler", handler);
    }

    @Override
    public String toString() {
        return "StreamingEngineImpl{id=" + engineId + ", destroyed=" + destroyed + "}";
    }
}
