/*
 * An empty interface; implementers need to provide no methods.
 */
package com.android.streamingengine.StreamManager;

public interface RTCVideoEventListener {
}
