/*
 * Only nests EngineType, an enum that declares no constants.
 */
package com.android.streamingengine.StreamManager;

public class EngineFactory {
    public enum EngineType {
    }
}
