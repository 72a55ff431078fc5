/*
 * A class with no members beyond those inherited from Object.
 */
package com.android.streamingengine;

public class GameStreamInfo {
}
