/*
 * Checks FrameInfoManager's reference counting of frame buffers. `attach` registers an owner;
 * `retain`, a second `attach` and `duplicate` each add a reference; `recycle` drops one; and when
 * the last reference goes, the owner enters a pool of bounded size that `obtain` draws from.
 * `pendingSize` counts buffers still being tracked and `size` counts pooled frames. The tests also
 * cover forced eviction of the oldest tracked buffer, behaviour after `release`, and the
 * frame-rate statistics helper.
 */
package com.android.streamingengine.Bytedance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.streamingengine.Bytedance.FrameInfoManager.FrameInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class FrameInfoManagerTest {

    /**
     * Heap buffers suffice here; the manager is only tested on references, not on pixel data.
     */
    private static FrameInfo frame(int capacity) {
        FrameInfo frame = new FrameInfo();
        frame.buffer = ByteBuffer.allocate(capacity);
        return frame;
    }

    @Test
    public void lastReferencePoolsTheOwner() {
        // Attach, retain and duplicate give the owner three references in all.
        FrameInfoManager manager = new FrameInfoManager(4);
        FrameInfo owner = frame(8);
        manager.attach(owner);
        manager.retain(owner);
        FrameInfo copy = manager.duplicate(owner);
        assertSame(owner.buffer, copy.buffer);

        // Two recycles leave one reference, so recycle reports true but nothing is pooled yet.
        assertTrue(manager.recycle(copy));
        assertTrue(manager.recycle(owner));
        assertEquals(0, manager.size());
        // Recycling the same copy again drops the last reference; the tracked buffer goes and the
        // owner, not the copy, enters the pool.
        assertTrue(manager.recycle(copy));
        assertEquals(0, manager.pendingSize());
        assertSame(owner, manager.obtain());
        // The pool held only the owner, so a second obtain finds nothing.
        assertNull(manager.obtain());
    }

    @Test
    public void referenceRules() {
        // A pool limit of 2 is what later refuses the third untracked frame.
        FrameInfoManager manager = new FrameInfoManager(2);
        // A buffer never attached: retain is ignored, duplicate tracks it for source and copy.
        FrameInfo source = frame(8);
        manager.retain(source);
        assertEquals(0, manager.pendingSize());
        FrameInfo copy = manager.duplicate(source);
        assertEquals(1, manager.pendingSize());
        manager.recycle(source);
        // The copy still holds a reference, so recycling the source alone pools nothing.
        assertEquals(0, manager.size());
        manager.recycle(copy);
        assertSame(source, manager.obtain());

        // A second attach counts as one more reference.
        FrameInfo twice = frame(8);
        manager.attach(twice);
        manager.attach(twice);
        manager.recycle(twice);
        // Two attaches minus one recycle leaves the buffer still tracked.
        assertEquals(1, manager.pendingSize());

        // Untracked frames go to the pool themselves until it is full.
        FrameInfo loose = frame(8);
        assertTrue(manager.recycle(loose));
        // A frame without a buffer is pooled too, filling the second and last slot.
        assertTrue(manager.recycle(new FrameInfo()));
        // The pool is at its limit of 2, so this frame is refused.
        assertFalse(manager.recycle(frame(8)));
        assertSame(loose, manager.obtain());
    }

    @Test
    public void evictOldestBufferReclaimsTheOldest() throws InterruptedException {
        FrameInfoManager manager = new FrameInfoManager(4);
        FrameInfo oldest = frame(8);
        FrameInfo newer = frame(8);
        FrameInfo other = frame(16);
        manager.attach(oldest);
        manager.retain(oldest);
        // The pause gives the oldest frame an earlier attach time than the other two.
        Thread.sleep(5);
        manager.attach(newer);
        manager.attach(other);

        // The argument picks buffers by capacity: of the two 8-byte buffers the older one is
        // returned, even though it still holds an extra reference.
        assertSame(oldest.buffer, manager.evictOldestBuffer(8));
        // Its holder recycling the owner late does not pool it a second time.
        assertTrue(manager.recycle(oldest));
        assertEquals(1, manager.size());
        assertSame(oldest, manager.obtain());
        // The only 16-byte buffer is returned although the 8-byte newer buffer was attached before
        // it.
        assertSame(other.buffer, manager.evictOldestBuffer(16));
        // With 0, the one buffer still tracked, the newer 8-byte one, is returned.
        assertSame(newer.buffer, manager.evictOldestBuffer(0));
        // Nothing is left to evict, so null comes back.
        assertNull(manager.evictOldestBuffer(0));
        assertEquals(0, manager.pendingSize());
    }

    @Test
    public void releaseStopsTrackingAndFreesBuffers() {
        FrameInfoManager manager = new FrameInfoManager(4);
        FrameInfo pooled = frame(8);
        FrameInfo held = frame(8);
        manager.recycle(pooled);
        manager.attach(held);

        // Release empties the pool and nulls the buffers of the frames it held.
        manager.release();
        assertNull(pooled.buffer);
        assertEquals(0, manager.size());
        FrameInfo late = frame(8);
        manager.attach(late);
        // After release, no duplicate is made, and one buffer is still reported pending.
        assertNull(manager.duplicate(late));
        assertEquals(1, manager.pendingSize());
        // A frame attached after release is not pooled on recycle.
        assertFalse(manager.recycle(late));
        assertNull(manager.evictOldestBuffer(0));

        // Recycling a frame attached before release is refused too but frees its buffer, leaving
        // nothing pending or pooled.
        assertFalse(manager.recycle(held));
        assertNull(held.buffer);
        assertEquals(0, manager.pendingSize());
        assertEquals(0, manager.size());
    }

    @Test
    public void statisticsGiveTheRateOncePer100Frames() throws InterruptedException {
        // The string only labels this statistics instance.
        FrameInfoManager.FrameStatistics statistics = new FrameInfoManager.FrameStatistics("test");
        for (int i = 0; i < 99; i++) {
            // The first 99 frames report 0, since no rate has been computed yet.
            assertEquals(0, statistics.onFrame());
            Thread.sleep(1);
        }
        // The 100th frame yields a rate; the 1 ms sleeps between frames keep it at or under 1000.
        int rate = statistics.onFrame();
        assertTrue(rate > 0 && rate <= 1000);
        for (int i = 0; i < 99; i++) {
            // The rate then stays fixed over the next 99 frames, until the next hundred is
            // complete.
            assertEquals(rate, statistics.onFrame());
        }
    }
}
