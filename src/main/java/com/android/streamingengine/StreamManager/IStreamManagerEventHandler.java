/*
 * Declares the callbacks a stream manager receives: encoded video frames, warnings and errors,
 * joining and leaving rooms, remote users and their messages, first-frame milestones, publish
 * changes, token expiry, clarity changes, free-form events and direct log reports. It largely
 * mirrors IStreamNodeEventHandler. Its user callbacks take the channel as an extra first argument,
 * and it adds onFirstVideoFramePushed, onFirstNoBlackFrame and onClarityChanged.
 */
package com.android.streamingengine.StreamManager;

import com.android.streamingengine.Bytedance.GameMediaStreamType;
import com.android.streamingengine.GameStreamInfo;

import java.nio.ByteBuffer;

import org.json.JSONObject;

public interface IStreamManagerEventHandler {
    enum GameFirstFrameSendState {
        FIRST_FRAME_SEND_STATE_SENDING(0),      //在发送第一帧
        FIRST_FRAME_SEND_STATE_SENT(1),         //第一帧完成发送
        FIRST_FRAME_SEND_STAT_END(2);           //第一帧发送失败、或者退房了

        /**
         * The initializer 0 is always replaced by the constructor argument, so value() gives 0 for
         * SENDING, 1 for SENT and 2 for END.
         */
        private int state = 0;
        GameFirstFrameSendState(int i) {
            this.state = i;
        }
        public int value(){
            return state;
        } 
    };

    void onEncodedVideoFrame(byte[] buffer,
                             long extra_bit_mask,
                             long description_mask,
                             int width, int height,
                             int is_key_frame, int codec,
                             int media_stream_type);
    void onWarning(int warning);
    void onError(int error);
    void onJoinRoomResult(String channel, String userId, int elapsed, int rejoin, int result);
    void onLeaveRoom();
    void onUserJoined(String channel, String userId, int elapsed);
    void onUserLeave(String channel, String userId, int reason);
    void onUserMessageReceived(String channel, String uid, String msg);
    /**
     * Takes the enum from IStreamNodeEventHandler, not the one declared above. The two are
     * separate types with the same constants, so a node-level state can be passed straight through
     * but a constant of this file's enum cannot.
     */
    void onAudioFrameSendStateChanged(String userId, IStreamNodeEventHandler.GameFirstFrameSendState state);
    void onStreamInfo(JSONObject obj);
    void onFirstVideoFrameSend(String channelId);
    void onFirstAudioFrameSend(String channelId);
    void onFirstVideoFramePushed();
    void onFirstNoBlackFrame();
    void onFirstRemoteVideoFrameDecoded(GameStreamInfo streamInfo);
    void onUserPublishStream(String channelId, GameMediaStreamType type);
    void onUserUnPublishStream(String channelId, GameMediaStreamType type, int reason);
    void onUserBinaryMessageReceived(String channelId, String uid, ByteBuffer msg);
    void onTokenWillExpire(); //token 即将过期回调事件
    void onClarityChanged(int oldClarityId, int newClarityId);
    void onEvent(String content);

    void onLogReportDirect(String cloudGameId,String localPath);
}
