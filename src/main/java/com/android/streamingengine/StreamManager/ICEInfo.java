/*
 * An empty class; its instances carry no state of their own.
 */
package com.android.streamingengine.StreamManager;

public class ICEInfo {
}
