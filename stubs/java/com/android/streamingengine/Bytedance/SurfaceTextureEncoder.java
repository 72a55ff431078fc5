// Stand-in for the surface texture encoder capture (see StandInFrameCapture).
package com.android.streamingengine.Bytedance;

public class SurfaceTextureEncoder extends StandInFrameCapture {
}
