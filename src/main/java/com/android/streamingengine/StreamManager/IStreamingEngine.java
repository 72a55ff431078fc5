/*
 * Declares the streaming engine a node drives. init takes a Context, a lab id, a hardware device
 * context, the node-level event handler, an options map and a StreamingConfig, and unint is its
 * counterpart. joinRoom and leaveRoom handle room membership, pushVideoFrame and pushAudioFrame
 * feed media, and the mute, encode-config, rotation, token and message calls adjust a session.
 * Most calls report an int or long result.
 */
package com.android.streamingengine.StreamManager;

import android.content.Context;

import com.android.streamingengine.AudioFrameCapture.GameAudioChannel;
import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;
import com.android.streamingengine.AudioFrameCapture.GameAudioSampleRate;
import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.android.streamingengine.Bytedance.HWDeviceContext;
import com.android.streamingengine.CaptureConfigure;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface IStreamingEngine {
    /**
     * HWDeviceContext is also the type that IFrameCapture.getHwContext takes as its argument.
     */
    int init(Context context,
            String labId,
            HWDeviceContext hwDeviceContext,
            IStreamNodeEventHandler eventHandler,
            Map<String, Object> options,
            StreamingConfig streamingConfig);
    int unint();
    int joinRoom(String channelId, String token, String userInfo, boolean joinMicEnable, boolean streamEnabled);
    int leaveRoom();

    boolean pushVideoFrame(GameVideoFrame videoFrame);
    boolean pushAudioFrame(GameAudioFrame audioFrame);
    long sendMessage(String uid, String msg, long flag);

    int muteLocalVideoStream(boolean mute);
    int muteLocalAudioStream(boolean mute);
    int muteRemoteVideoStream(boolean mute);
    int muteRemoteAudioStream(boolean mute);
    int setVideoEncodeConfigure(List<CaptureConfigure.VideoStreamDescription> streamDescription);
   
    int renewToken(String newToken);
    void setMinRenderFps(int fps);
    void changeRotation(int rotation);
    void publish(boolean enable);

    void setRTCAudioEventListener(RTCAudioEventListener rtcAudioEventListener,
            GameAudioChannel gameAudioChannel, GameAudioSampleRate gameAudioSampleRate);
    void setRTCVideoEventListener(RTCVideoEventListener rtcVideoEventListener);
    void enableAutoSubscribe(boolean enable);
    /**
     * A generic entry point: a command string plus an Object array of arguments, with a long
     * result.
     */
    long callFun(String cmd, Object[] params);
    long sendBinaryMessage(String uid, byte[] msg);
    void setRuntimeParameters(JSONObject params);
    /**
     * Takes the SEI as a String, whereas IStreamNode.setAppSei takes an app id and
     * IStreamNode.generateSei returns a ByteBuffer.
     */
    void setSeiInfo(String sei);
    void requestKeyFrame();
}
