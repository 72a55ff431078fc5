/*
 * Declares the callbacks at node level, and IStreamingEngine.init takes an object of this type as
 * its event handler. Compared with IStreamManagerEventHandler, user callbacks leave out the
 * channel and onEvent adds a type string. It also adds onEncoderParameter and onCaptureConfig and
 * drops onFirstVideoFramePushed, onFirstNoBlackFrame and onClarityChanged.
 */
package com.android.streamingengine.StreamManager;

import com.android.streamingengine.Bytedance.EncoderSetting;
import com.android.streamingengine.Bytedance.GameMediaStreamType;
import com.android.streamingengine.GameStreamInfo;

import java.nio.ByteBuffer;

import org.json.JSONObject;

public interface IStreamNodeEventHandler {
    enum GameFirstFrameSendState {
        FIRST_FRAME_SEND_STATE_SENDING(0),      //在发送第一帧
        FIRST_FRAME_SEND_STATE_SENT(1),         //第一帧完成发送
        FIRST_FRAME_SEND_STAT_END(2);           //第一帧发送失败、或者退房了

        /**
         * Each constant passes its number to the constructor, so value() gives 0, 1 or 2 in
         * declaration order. The initializer 0 is always overwritten.
         */
        private int state = 0;
        GameFirstFrameSendState(int i) {
            this.state = i;
        }
        public int value(){
            return state;
        } 
    };

    void onWarning(int warning);
    void onError(int error);
    void onJoinRoomResult(String channel, String userId, int elapsed, int rejoin, int result);
    void onLeaveRoom();
    void onUserJoined(String uid, int elapsed);
    void onUserLeave(String uid, int reason);
    void onUserMessageReceived(String uid, String msg);
    void onAudioFrameSendStateChanged(String userId, GameFirstFrameSendState state);
    void onStreamInfo(JSONObject obj);
    void onFirstVideoFrameSend(String channelId);
    void onFirstAudioFrameSend(String channelId);
    void onFirstRemoteVideoFrameDecoded(GameStreamInfo streamInfo);
    void onUserPublishStream(String channelId, GameMediaStreamType type);
    void onUserUnPublishStream(String channelId, GameMediaStreamType type, int reason);
    void onUserBinaryMessageReceived(String uid, ByteBuffer msg);
    void onTokenWillExpire();
    void onEvent(String content, String type);
    /**
     * Carries the same EncoderSetting type that IFrameCapture.setEncoderParameter accepts.
     */
    void onEncoderParameter(EncoderSetting encoderSetting); 
    void onCaptureConfig(int width, int height, int orientation); 

    void onEncodedVideoFrame(byte[] buffer,
                             long extra_bit_mask,
                             long description_mask,
                             int width, int height,
                             int is_key_frame, int codec,
                             int media_stream_type);

    /**
     * The second String is named appId here but localPath in the manager-level handler.
     */
    void onLogReportDirect(String cloudGameId, String appId);
}
