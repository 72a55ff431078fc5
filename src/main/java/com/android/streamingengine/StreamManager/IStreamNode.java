/*
 * Declares one streaming node bound to a room. init gives it a Context, a StreamingConfig, a
 * RoomInfo and whether it provides audio. createStreamingEngine builds an IStreamingEngine of the
 * chosen type, which getStreamEngine returns, and startPush and stopPush bracket pushing. Because
 * it extends IFrameAvailableListener, a node can take frames from an IFrameCapture. Many methods
 * repeat engine or capture calls under the same names, such as publish, sendMessage,
 * setVideoEncodeConfigure, changeRotation and requestKeyFrame.
 */
package com.android.streamingengine.StreamManager;

import android.content.Context;

import com.android.streamingengine.AudioFrameCapture.GameAudioChannel;
import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;
import com.android.streamingengine.AudioFrameCapture.GameAudioSampleRate;
import com.android.streamingengine.Bytedance.GameAudioSink;
import com.android.streamingengine.Bytedance.GameVideoSink;
import com.android.streamingengine.Bytedance.SurfaceChangeListener;
import com.android.streamingengine.CaptureConfigure;
import com.android.streamingengine.GameStreamInfo;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.List;

import org.json.JSONObject;

public interface IStreamNode extends IFrameAvailableListener {
    
    NodeType getNodeType();
    /**
     * RoomInfo bundles the room id, token, pod user id and app id with a list of client user ids.
     */
    boolean init(Context context, StreamingConfig streamingConfig, RoomInfo roomInfo,
            boolean isAudioProvider);
    boolean startPush();
    void stopPush();

    /**
     * Same shape as IStreamingEngine.renewToken: a new token goes in and an int result comes out.
     */
    int refreshToken(String token);
    void publish(boolean enable);
    long sendMessage(String uid, String msg, long flag);
    long sendBinaryMessage(String uid, byte[] msg);
    
    void setupRemoteVideoSink(GameStreamInfo node, GameVideoSink videoSink, int miniRenderMs);
    void setupAudioSink(GameAudioSink audioSink, GameAudioChannel gameAudioChannel,
            GameAudioSampleRate gameAudioSampleRate);

    boolean pushAudioFrame(GameAudioFrame audioFrame, long timestamp);
    int setVideoEncodeConfigure(List<CaptureConfigure.VideoStreamDescription> streamDescription);
    boolean muteStream(boolean isMute);
    boolean publishAudioStream(boolean isMute);
    
    void setRTCAudioEventListener(RTCAudioEventListener rtcAudioEventListener,
            GameAudioChannel gameAudioChannel, GameAudioSampleRate gameAudioSampleRate);
    void setRTCVideoEventListener(RTCVideoEventListener rtcVideoEventListener);

    boolean createStreamingEngine(EngineFactory.EngineType engineType);
    void destroyStreamingEngine();
    int pullExternalAudioFrame(GameAudioFrame audioFrame);
    IStreamingEngine getStreamEngine();
    void changeRotation(int rotation);
    void fixedRotation(boolean enabled);
    void enableRotation(boolean enabled);
    /**
     * Returns nothing, while IFrameCapture.updateResolution returns a boolean.
     */
    void updateResolution(int width, int height);
    /**
     * Takes only the two offsets, while IFrameCapture.changeOversize also takes needEven,
     * immediate and isRotated.
     */
    void changeOversize(int oversizeX,int oversizeY);
    RoomInfo getRoomInfo();
    ByteBuffer generateSei(DelayTest.TestCheckCmd cmd);
    boolean isMainRoom();
    boolean updateVideoProfile(int width,int height,int fps,int bitrate, boolean isLandScape);
    
    void sendToClient(String uid, int msgType, String msg);
    void dump(PrintWriter writer);
    void setRuntimeParameters(JSONObject object);

    void setAppSei(String appId);
    void onAppLaunched(String appId);
    void requestKeyFrame();
    /**
     * These three have the same signatures as the default methods in IFrameCapture, but they are
     * abstract here, so every node must implement all three.
     */
    void registerInputSurfaceCallback(SurfaceChangeListener callback);
    void unregisterInputSurfaceCallback(SurfaceChangeListener callback);
    void setDirectCaptureReady(boolean ready);
}
