/*
 * Test helper that alternates a 10 ms real sleep with a 50 ms advance of the main looper's clock.
 * advance runs a fixed number of these steps. until checks a condition on the test thread before
 * each step and fails by assertion once a real-time limit passes.
 */
package com.su.music;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Moves Robolectric's clock in short steps with short real sleeps, so that the app's background
 * threads (network, AsyncTask, ExoPlayer) get to run and post their results to the main looper.
 */
public final class Waits {
    private static final long STEP_MS = 50;

    private Waits() {
    }

    /** Advances the clock by about the given time. */
    public static void advance(long ms) {
        // Rounds up to whole steps: 120 ms runs t = 0, 50 and 100, which is three steps and 150 ms
        // of clock. A value of 0 runs no steps.
        for (long t = 0; t < ms; t += STEP_MS) step();
    }

    /** Advances the clock until the condition holds; fails after 20 s of real time. */
    public static void until(String what, BooleanSupplier condition) {
        // The limit is real time, not Robolectric time, so a condition that never holds fails
        // after about 20 s, however much clock has passed. A condition already true returns
        // without any step.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            step();
        }
    }

    private static void step() {
        try {
            // The real pause gives background threads time to post to the main looper. An
            // interrupt is restored rather than swallowed, and the clock still moves.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // idleFor runs every main-looper task due within the next 50 ms of clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
    }
}
