/*
 * Feeds JankCalculator frame times at fixed spacing, starting from mNow 1000. The first onFrame in
 * each test only records a time and yields no interval.
 */
package com.android.cloudgame.statistics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JankCalculatorTest {
    private long mNow = 1000;

    private void frames(JankCalculator jank, int count, long interval) {
        for (int i = 0; i < count; i++) {
            mNow += interval;
            jank.onFrame(mNow);
        }
    }

    @Test
    public void steadyStreamHasNoJank() {
        JankCalculator jank = new JankCalculator();
        frames(jank, 20, 100); // over 84 ms, but not over twice the mean
        assertEquals(0, jank.getJankTimes());
        assertEquals(0, jank.getJankDuration());
        assertEquals(0.0, jank.getStall(60_000), 0);
    }

    @Test
    public void longGapsAreJanksAndStalls() {
        JankCalculator jank = new JankCalculator();
        // Nine 16 ms intervals fill the history. The 100 ms gap beats 84 and twice the mean of 32,
        // so it is a jank, but it is not over 125, so it is no stall.
        frames(jank, 10, 16);
        frames(jank, 1, 100);
        assertEquals(1, jank.getJankTimes());
        assertEquals(0.0, jank.getStall(60_000), 0);

        frames(jank, 3, 16);
        // 200 ms is both a jank and a stall. Duration is 100 + 200 = 300, the stall rate is 1 x
        // 600000 / 60000 = 10, and stutter is 300 / 60000 = 0.005; with a 200 ms window, 300 / 200
        // is capped at 1.
        frames(jank, 1, 200);
        assertEquals(2, jank.getJankTimes());
        assertEquals(300, jank.getJankDuration());
        assertEquals(10.0, jank.getStall(60_000), 1e-9);
        assertEquals(0.005, jank.getStutter(60_000), 1e-9);
        assertEquals(1.0, jank.getStutter(200), 0);
    }

    @Test
    public void clearZeroesCountsAndKeepsHistory() {
        JankCalculator jank = new JankCalculator();
        frames(jank, 10, 16);
        frames(jank, 1, 150);
        jank.clear();
        assertEquals(0, jank.getJankTimes());
        assertEquals(0.0, jank.getStutter(60_000), 0);

        // The history survives clear, and three 16 ms gaps bring the mean to 16, so 150 again
        // counts as a jank.
        frames(jank, 3, 16);
        frames(jank, 1, 150);
        assertEquals(1, jank.getJankTimes());
        assertEquals(150, jank.getJankDuration());
    }
}
