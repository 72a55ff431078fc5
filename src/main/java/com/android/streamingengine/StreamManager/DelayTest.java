/*
 * Only nests TestCheckCmd, a static class with no members.
 */
package com.android.streamingengine.StreamManager;

public class DelayTest {
    public static class TestCheckCmd {
    }
}
