/*
 * Tests FrameCaptureFactory's static API: which capture each type constant yields, factories
 * registered per type that allocate and release by session id, and how selectCaptureType picks a
 * type. The choice combines the requested type, an externally set capture type, a board flag, and
 * the system properties for container encoding and a forced type. The factory state is static, so
 * tearDown clears both properties and the external type after each test.
 */
package com.android.streamingengine.StreamManager;

import static com.android.streamingengine.StreamManager.FrameCaptureFactory.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.android.streamingengine.Bytedance.BytedanceFrameCapture;
import com.android.streamingengine.Bytedance.FrameCaptureNative;
import com.android.streamingengine.Bytedance.StreamingSDKCapture;
import com.android.streamingengine.Bytedance.StreamingSDKTextureCapture;
import com.android.streamingengine.Bytedance.SurfaceTexture2DCapture;
import com.android.streamingengine.Bytedance.SurfaceTextureCapture;
import com.android.streamingengine.Bytedance.SurfaceTextureDirectCapture;
import com.android.streamingengine.Bytedance.SurfaceTextureEncoder;
import com.android.streamingengine.Bytedance.SurfaceTextureToYUVCapture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameCaptureFactoryTest {

    @After
    public void tearDown() {
        // Clearing these properties and the external type keeps one test's choices from steering
        // the next.
        SystemProperties.set("debug.capture.type", null);
        SystemProperties.set("debug.capture.container_encode", null);
        setExCaptureType(0);
    }

    private static IFrameCapture get(int type) {
        // The session id is fixed and the third argument is left null.
        return getFrameCapture(type, "s", null);
    }

    @Test
    public void getFrameCaptureGivesEachTypesCapture() {
        // This type returns the process-wide singleton.
        assertSame(BytedanceFrameCapture.getInstance(), get(TYPE_BYTEDANCE_IMAGE));
        FrameCaptureNative nativeCapture = FrameCaptureNative.getInstance();
        assertSame(nativeCapture, get(TYPE_NVHWCCLIENT_RGBA));
        // This test fetched the shared native capture, so it releases it to leave it free for
        // others.
        nativeCapture.release();
        assertSame(SurfaceTexture2DCapture.getInstance(), get(TYPE_SURFACE_TEXTURE_2D));
        // No capture is given for this type.
        assertNull(get(TYPE_BYTEDANCE_TEXTURE));
        // For these types only the class of the returned capture is checked.
        assertTrue(get(TYPE_SURFACE_TEXTURE) instanceof SurfaceTextureCapture);
        assertTrue(get(TYPE_SURFACE_TEXTURE_TO_YUV) instanceof SurfaceTextureToYUVCapture);
        assertTrue(get(TYPE_SURFACE_TEXTURE_ENCODER) instanceof SurfaceTextureEncoder);
        assertTrue(get(TYPE_STEAMING_SDK) instanceof StreamingSDKCapture);
        assertTrue(get(TYPE_STREAMING_SDK_TEXTURE) instanceof StreamingSDKTextureCapture);
        assertTrue(get(TYPE_SURFACE_TEXTURE_DIRECT) instanceof SurfaceTextureDirectCapture);
    }

    @Test
    public void registeredFactoryServesAndReleasesItsType() {
        IFrameCapture capture = new SurfaceTextureEncoder();
        List<String> calls = new ArrayList<>();
        // A registered factory takes over its type, and the calls it receives are recorded in
        // order.
        setFrameCapture(TYPE_GAME_SURFACE, new IFactoryFrameCapture() {
            @Override
            public IFrameCapture allocFrameCapture(String sessionId) {
                calls.add("alloc " + sessionId);
                return capture;
            }

            @Override
            public void releaseFrameCapture(String sessionId) {
                calls.add("release " + sessionId);
            }
        });
        assertSame(capture, getFrameCapture(TYPE_GAME_SURFACE, "s1", null));
        // Release passes the session id on to the factory that allocated it.
        FrameCaptureFactory.releaseFrameCapture("s1", TYPE_GAME_SURFACE);
        // Unregistering keeps this factory from leaking into later tests.
        setFrameCapture(TYPE_GAME_SURFACE, null);
        assertEquals(List.of("alloc s1", "release s1"), calls);
    }

    @Test
    public void selectCaptureTypeFollowsPropertyBoardCardAndContainer() {
        // With no external type set and the flag false, the requested type comes back as is.
        assertEquals(TYPE_SURFACE_TEXTURE, selectCaptureType(TYPE_SURFACE_TEXTURE, false));
        int[][] exToType = {{1, TYPE_SURFACE_TEXTURE_2D}, {2, TYPE_SURFACE_TEXTURE_ENCODER},
                {3, TYPE_SURFACE_TEXTURE}, {4, TYPE_SURFACE_TEXTURE_DIRECT}, {10, TYPE_STEAMING_SDK},
                {11, TYPE_STREAMING_SDK_TEXTURE}, {5, TYPE_SURFACE_TEXTURE_TO_YUV}};
        for (int[] pair : exToType) {
            setExCaptureType(pair[0]);
            // With the flag true, each external type maps to its capture type, overriding the
            // requested one.
            assertEquals(pair[1], selectCaptureType(TYPE_BYTEDANCE_IMAGE, true));
        }

        SystemProperties.set("debug.capture.container_encode", "1");
        // The external type is still 5 from the loop, yet container encoding wins and picks the
        // RGBA native capture.
        assertEquals(TYPE_NVHWCCLIENT_RGBA, selectCaptureType(TYPE_SURFACE_TEXTURE, true));
        SystemProperties.set("debug.capture.container_encode", "true");
        // The property also accepts "true", and it applies with the flag false as well.
        assertEquals(TYPE_NVHWCCLIENT_RGBA, selectCaptureType(TYPE_SURFACE_TEXTURE, false));

        SystemProperties.set("debug.capture.type", "12");
        // A forced type of 12 wins even though container encoding is still on, and it names the
        // direct surface-texture capture.
        assertEquals(TYPE_SURFACE_TEXTURE_DIRECT, selectCaptureType(TYPE_SURFACE_TEXTURE, true));
    }
}
