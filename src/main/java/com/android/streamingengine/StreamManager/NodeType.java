/*
 * An enum with no constants, so values() returns an empty array.
 */
package com.android.streamingengine.StreamManager;

public enum NodeType {
}
