/*
 * Lets a test wait on work done off the main thread by sleeping in 25 ms steps and draining the
 * main looper between them, so callbacks posted back to it run.
 */
package com.brimevik;

import org.robolectric.shadows.ShadowLooper;

/** Runs the main looper while background work (AsyncTasks, local servers) finishes. */
public final class Wait {
    private Wait() {
    }

    public interface Condition {
        boolean done();
    }

    public static void until(Condition condition) throws InterruptedException {
        // Stops after 400 rounds, about ten seconds, without failing. The caller's own assertions
        // then report what never finished.
        for (int i = 0; i < 400 && !condition.done(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    public static void forBackground() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }
}
