package com.android.streamingengine.Bytedance;

import com.android.cloudgame.utils.log.ALogUtil;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Pool of FrameInfo objects that reference-counts their buffers, so a buffer
 * shared by several consumers is only given back to the pool after the last
 * consumer has recycled it.
 * <p>
 * attach() registers a buffer with refCount=1, retain() adds a reference,
 * duplicate() adds a reference and returns a copy referencing the same buffer,
 * and recycle() drops a reference.
 */
public class FrameInfoManager {
    private static final String TAG = "FrameInfoManager";
    private final LinkedBlockingDeque<FrameInfo> frames;
    // Buffer reference tracking: ByteBuffer -> [FrameInfo, refCount].
    // Key by ByteBuffer reference (IdentityHashMap) instead of FrameInfo reference,
    // so a copied FrameInfo that reuses the same buffer still shares the refcount.
    private final IdentityHashMap<ByteBuffer, BufRef> refs = new IdentityHashMap<>();
    // ms when each buffer object entered refs, for aged leak reclaim.
    private final IdentityHashMap<ByteBuffer, Long> refCreateMs = new IdentityHashMap<>();
    // Owners already given back to the pool by evictOldestBuffer, so a late recycle of one by its
    // holder does not pool it a second time.
    private final Set<FrameInfo> evictedOwners = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Guards refs, refCreateMs, evictedOwners and released; the pool deque has its own locking.
     */
    private final Object mLock = new Object();
    private volatile boolean released = false;

    public FrameInfoManager(int size) {
        // Capacity bounds the pool; LinkedBlockingDeque rejects a size of 0 or less with
        // IllegalArgumentException.
        frames = new LinkedBlockingDeque<>(size);
    }

    /**
     * Get a FrameInfo from the pool. May return null if pool is empty.
     */
    public FrameInfo obtain() {
        return frames.poll();
    }

    /**
     * Register a new buffer with refCount=1.
     * <p>
     * For single-consumer paths where the same consumer that attached it
     * will call recycle(). No retain() needed.
     */
    public void attach(FrameInfo frame) {
        if (frame == null || frame.buffer == null) {
            return;
        }
        synchronized (mLock) {
            if (released) {
                return;
            }
            BufRef existing = refs.get(frame.buffer);
            if (existing != null) {
                // Buffer already tracked; increment refCount as safety net.
                ALogUtil.w(TAG, "attach on already-tracked buffer, count="
                        + existing.count);
                // The extra attach counts as one more reference; the owner stays the frame
                // attached first, and its age is not reset.
                existing.count++;
            } else {
                // Key by ByteBuffer so copies of the same FrameInfo share the refcount.
                refs.put(frame.buffer, new BufRef(frame));
                refCreateMs.put(frame.buffer, System.currentTimeMillis());
            }
        }
    }

    /**
     * Increment the reference count so the next recycle() does NOT free
     * the buffer. Accepts ANY FrameInfo referencing a registered buffer
     * — does not require the exact instance that was attached.
     */
    public void retain(FrameInfo frame) {
        if (frame == null || frame.buffer == null) {
            return;
        }
        synchronized (mLock) {
            BufRef r = refs.get(frame.buffer);
            if (r == null) {
                // Late retains after release() are silently ignored.
                if (released) {
                    return;
                }
                ALogUtil.e(TAG, "retain rejected: buffer not attached, frameIdx="
                        + frame.frameIndex + " pending=" + refs.size());
                return;
            }
            r.count++;
        }
    }

    /**
     * Atomically retain the source's buffer AND return a new FrameInfo copy
     * referencing the same buffer.
     * <p>
     * The caller must eventually call recycle() on the copy; recycle() only
     * decrements the buffer's refCount and frees the buffer when it reaches 0.
     *
     * @param src the FrameInfo whose buffer to retain
     * @return a newly allocated FrameInfo copy, or null if src has no buffer
     * or the manager was released while the buffer is untracked
     */
    public FrameInfo duplicate(FrameInfo src) {
        if (src == null || src.buffer == null) {
            return null;
        }
        synchronized (mLock) {
            BufRef r = refs.get(src.buffer);
            if (r == null) {
                // Buffer not tracked — auto-attach with count=2 (the source + the copy)
                // After release, no new refs are created.
                if (released) {
                    return null;
                }
                ALogUtil.w(TAG, "duplicate on un-attached buffer, auto attach");
                // Count 2 covers the source and the copy; the source becomes the owner returned to
                // the pool.
                refs.put(src.buffer, new BufRef(src, 2));
                refCreateMs.put(src.buffer, System.currentTimeMillis());
            } else {
                r.count++;
            }
        }
        // Create the returned copy outside the lock (no shared state modified)
        FrameInfo dup = new FrameInfo();
        dup.copyFrom(src);
        return dup;
    }

    /**
     * Recycle a FrameInfo back to the pool, decrementing its buffer's
     * reference count. The buffer is only truly released when refCount hits 0.
     *
     * @return {@code true} if reference-count bookkeeping and/or queue insertion
     * completed; {@code false} if pool insertion failed or the manager has
     * been released.
     */
    public boolean recycle(FrameInfo frame) {
        if (frame == null) {
            return false;
        }
        final FrameInfo ownerToPool;
        final boolean freeBufferOnly;
        synchronized (mLock) {
            final BufRef r = frame.buffer == null ? null : refs.get(frame.buffer);
            if (r == null) {
                // Buffer not tracked (attach() was never called, or fully
                // recycled already). After release(), untracked frames are
                // not put back into the pool.
                if (released) {
                    return false;
                }
                if (evictedOwners.remove(frame)) {
                    return true;
                }
                // Frames with a null buffer land here too; offer returns false and the frame is
                // dropped when the pool is full.
                return frames.offer(frame);
            }
            // Example: attach gives 1, duplicate gives 2; recycling the copy leaves 1 and returns
            // true, and recycling the original reaches 0 and pools the owner.
            r.count--;
            if (r.count > 0) {
                // Other consumers still hold this buffer, keep it
                return true;
            }
            // Removing the ByteBuffer key handles the last consumer cleanup.
            refs.remove(frame.buffer);
            refCreateMs.remove(frame.buffer);
            if (released) {
                freeBufferOnly = true;
                ownerToPool = null;
            } else {
                freeBufferOnly = false;
                // The pooled frame is the owner recorded when the buffer was first tracked, not
                // necessarily the argument; copies made by duplicate() are never put into the
                // pool.
                ownerToPool = r.owner;
            }
        }

        // Recycle outside the lock: mLock must not block other threads.
        if (freeBufferOnly) {
            // After release() the frame passed in has its buffers nulled and is not pooled, and
            // false is returned.
            releaseFrameInfo(frame);
            return false;
        }
        // The offer itself is under the lock, so an owner is not pooled after a release() that ran
        // since it was chosen.
        synchronized (mLock) {
            return !released && frames.offer(ownerToPool);
        }
    }

    /**
     * Return current pool size.
     */
    public int size() {
        return frames.size();
    }

    /**
     * Number of buffers currently tracked with a reference count.
     */
    public int pendingSize() {
        synchronized (mLock) {
            return refs.size();
        }
    }

    /**
     * Evict the oldest tracked buffer, optionally only among buffers with the
     * expected capacity, and return its owner FrameInfo to the pool.
     */
    public ByteBuffer evictOldestBuffer(int expectedCapacity) {
        synchronized (mLock) {
            if (released || refCreateMs.isEmpty()) {
                return null;
            }
            ByteBuffer oldestKey = null;
            long oldestMs = Long.MAX_VALUE;
            for (Map.Entry<ByteBuffer, Long> e : refCreateMs.entrySet()) {
                ByteBuffer buf = e.getKey();
                // An expectedCapacity of 0 or less disables the capacity filter.
                if (expectedCapacity > 0 && buf.capacity() != expectedCapacity) {
                    continue;
                }
                long t = e.getValue();
                // Strict less-than keeps the first of equal ages, and IdentityHashMap iteration
                // order is unspecified, so ties pick any one.
                if (t < oldestMs) {
                    oldestMs = t;
                    oldestKey = buf;
                }
            }
            if (oldestKey == null) {
                return null;
            }

            // Eviction ignores refCount. Later recycles of frames holding this buffer find it
            // untracked and offer those frames themselves to the pool, except the owner.
            BufRef r = refs.remove(oldestKey);
            refCreateMs.remove(oldestKey);
            long age = System.currentTimeMillis() - oldestMs;
            ALogUtil.w(TAG, "evictOldestBuffer: force reclaim age=" + age + "ms refCount="
                    + (r == null ? -1 : r.count) + " pending=" + refs.size());

            // Give the evicted buffer's owner FrameInfo back to the pool.
            if (r != null && r.owner != null) {
                // If the pool is full the owner is silently not pooled.
                if (frames.offer(r.owner)) {
                    evictedOwners.add(r.owner);
                }
            }
            return oldestKey;
        }
    }

    /**
     * Release all resources: clears the buffers of the pooled frames and
     * empties the pool. Buffers still tracked are freed by their last recycle().
     */
    public void release() {
        synchronized (mLock) {
            // refs is left intact so recycles still outstanding keep finding their counts; only
            // new tracking is blocked.
            released = true;
            if (frames != null) {
                for (FrameInfo iter : frames) {
                    releaseFrameInfo(iter);
                }
                frames.clear();
            }
            // Age entries are dropped, so evictOldestBuffer has nothing left to reclaim.
            refCreateMs.clear();
        }
    }

    private void releaseFrameInfo(FrameInfo frameInfo) {
        if (frameInfo != null) {
            frameInfo.buffer = null;
            frameInfo.extentBuffer = null;
        }
    }

    // ==================== Inner classes ====================

    /**
     * Buffer reference counting entry.
     * <p>
     * `owner` is the FrameInfo given back to the pool once the buffer is freed.
     */
    private static class BufRef {
        final FrameInfo owner;
        int count;

        BufRef(FrameInfo owner) {
            this.owner = owner;
            this.count = 1;
        }

        BufRef(FrameInfo owner, int initial) {
            this.owner = owner;
            this.count = initial;
        }
    }

    // ==================== FrameInfo ====================

    public static class FrameInfo {
        public ByteBuffer buffer;
        public int width;
        public int height;
        public int format;
        public int rotation;
        public long captureElapse;
        public long convertElapse;
        public long timeStamp;
        public int textureID;
        public int stride;
        public ByteBuffer extentBuffer;

        public long seiCheckId;
        public long seiOfferTimeNano;

        public long frameCaptureTimeNano;
        public long frameCaptureConvTimeNano;
        public long frameIndex;

        /**
         * Copy all fields from another FrameInfo.
         * Used by duplicate() to create a lightweight copy.
         */
        void copyFrom(FrameInfo o) {
            // Shares the buffer references rather than copying their contents, which is why
            // identity keying lets copies share one count.
            this.buffer = o.buffer;
            this.width = o.width;
            this.height = o.height;
            this.format = o.format;
            this.rotation = o.rotation;
            this.captureElapse = o.captureElapse;
            this.convertElapse = o.convertElapse;
            this.timeStamp = o.timeStamp;
            this.textureID = o.textureID;
            this.stride = o.stride;
            this.extentBuffer = o.extentBuffer;
            this.seiCheckId = o.seiCheckId;
            this.seiOfferTimeNano = o.seiOfferTimeNano;
            this.frameCaptureTimeNano = o.frameCaptureTimeNano;
            this.frameCaptureConvTimeNano = o.frameCaptureConvTimeNano;
            this.frameIndex = o.frameIndex;
        }

        @Override
        public String toString() {
            return "FrameInfo{" +
                    "buffer=" + buffer +
                    ", width=" + width +
                    ", height=" + height +
                    ", format=" + format +
                    ", rotation=" + rotation +
                    ", captureElapse=" + captureElapse +
                    ", convertElapse=" + convertElapse +
                    ", timeStamp=" + timeStamp +
                    ", textureID=" + textureID +
                    ", stride=" + stride +
                    '}';
        }
    }

    // ==================== FrameStatistics ====================

    public static class FrameStatistics {
        private final String name;
        private int frameCount;
        private int dropCount;
        private long lastTime;
        private long diffTime;
        private long currentTime;
        private double frequent;
        private String bufferType;

        public FrameStatistics(String name) {
            this.name = name;
            this.frameCount = 0;
            this.dropCount = 0;
            this.lastTime = 0L;
            this.diffTime = 0L;
            this.currentTime = 0L;
            this.frequent = 0;
        }

        public void setBufferType(String bufferType) {
            this.bufferType = bufferType;
        }

        public void reset() {
            frameCount = 0;
            dropCount = 0;
            lastTime = 0L;
            diffTime = 0L;
            currentTime = 0L;
            frequent = 0;
        }

        public void dropFrame() {
            dropCount += 1;
        }

        public int onFrame() {
            frameCount += 1;
            if (lastTime == 0) {
                lastTime = System.currentTimeMillis();
            } else {
                // The rate is computed once per 100 frames, e.g. 100 frames in 2000 ms give 100000
                // / 2000 = 50 fps; the counts then restart.
                if (frameCount == 100) {
                    currentTime = System.currentTimeMillis();
                    diffTime = currentTime - lastTime;
                    frequent = 100000.0 / diffTime;
                    lastTime = currentTime;
                    ALogUtil.d(TAG, name + " " + bufferType + " fps:" + frequent + " drops:" + dropCount);
                    frameCount = 0;
                    dropCount = 0;
                }
            }
            // Returns the last computed rate truncated to int, 0 until the first window completes.
            return (int) frequent;
        }
    }
}
