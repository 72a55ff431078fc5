/*
 * An empty interface; Callback.onDecodedFrame takes values of this type.
 */
package com.bytedance.cloudgame.realx.video.memory;

public interface RXVideoFrameInterface {
}
