/*
 * Holds one room's id, token, pod user id and app id, plus a list of client user ids. The id
 * setters are plain and unsynchronized. Each list method is synchronized on the instance, and both
 * constructors create the list, so it is never null.
 */
package com.android.streamingengine.StreamManager;

import java.util.Vector;

public class RoomInfo {
    private String roomId;
    private String token;
    private String podUserId;
    private String appId;
    /**
     * Private and changed only by the synchronized methods, so it holds each uid at most once.
     */
    private Vector<String> mClientUserList;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId){
        this.roomId = roomId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token){
        this.token = token;
    }

    public String getPodUserId() {
        return podUserId;
    }

    public void setPodUserId(String podUserId) {
        this.podUserId = podUserId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * The check and the add run under the same lock, so two calls with the same uid cannot both
     * add it. For example, adding "a" twice leaves ["a"].
     */
    public synchronized void addClientUser(String uid) {
        if (mClientUserList.contains(uid)) {
            return;
        }
        mClientUserList.add(uid);
    }

    public synchronized void removeClientUser(String uid) {
        // Removes the matching uid if present, and does nothing if the uid is absent.
        mClientUserList.remove(uid);
    }

    public synchronized void removeClientUserAll() {
        mClientUserList.clear();
    }

    /**
     * Returns a new Vector copy, so callers can iterate or modify it without affecting the room's
     * list or holding its lock.
     */
    public synchronized Vector<String> getClientUserList() {
        return new Vector<String>(mClientUserList);
    }

    public RoomInfo(String roomId, String token, String podUserId, String appId) {
        this.roomId = roomId;
        this.token = token;
        this.podUserId = podUserId;
        this.appId = appId;
        mClientUserList = new Vector<String>();
    }

    /**
     * The four string fields stay null until their setters are called.
     */
    public RoomInfo() {
        mClientUserList = new Vector<String>();
    }
}
