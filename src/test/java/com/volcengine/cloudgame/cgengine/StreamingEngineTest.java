/*
 * Checks that StreamingEngine.create keeps one engine until destroy. A second create returns the
 * same object whatever its config or extra argument. After destroy, the old engine refuses work
 * and create builds a new one. A null context or PodInfo gives null without dropping the current
 * engine, and tearDown destroys the engine so each test starts with none.
 */
package com.volcengine.cloudgame.cgengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.volcengine.cloudgame.BuildConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StreamingEngineTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        StreamingEngine.destroy();
    }

    @Test
    public void oneEngineUntilDestroyThenANewOne() {
        StreamingEngine engine = StreamingEngine.create(context, new PodInfo(), null, "cfg", null, null);
        // The second call, with another config and the extra int argument, still gets the first
        // engine back.
        assertSame(engine, StreamingEngine.create(context, new PodInfo(), null, "other", null, null, 7));
        assertEquals(BuildConfig.VERSION_NAME, StreamingEngine.version());

        StreamingEngine.destroy();
        // A destroyed engine answers dataUpload with RESULT_ERROR_NOT_EXIST instead of uploading.
        assertEquals(StreamingEngine.RESULT_ERROR_NOT_EXIST, engine.dataUpload("s", "local"));
        assertNotSame(engine, StreamingEngine.create(context, new PodInfo(), null, "cfg", null, null));
    }

    @Test
    public void nullContextOrPodGivesNullAndKeepsTheEngine() {
        assertNull(StreamingEngine.create(null, new PodInfo(), null, "cfg", null, null));
        StreamingEngine engine = StreamingEngine.create(context, new PodInfo(), null, "cfg", null, null);
        // A null PodInfo gives null even while an engine exists, and leaves that engine in place
        // for the later create.
        assertNull(StreamingEngine.create(context, null, null, "cfg", null, null, 1));
        assertNull(StreamingEngine.create(null, new PodInfo(), null, "cfg", null, null));
        assertSame(engine, StreamingEngine.create(context, new PodInfo(), null, "cfg", null, null));
    }
}
