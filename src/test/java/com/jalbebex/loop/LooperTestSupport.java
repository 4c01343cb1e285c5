package com.jalbebex.loop;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Waits for the app: runs the main looper (where background threads post their results) until a condition holds. */
public final class LooperTestSupport {
    private LooperTestSupport() {
    }

    /** Runs the main looper until the condition holds, at most 60 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        await(() -> shadowOf(Looper.getMainLooper()).idle(), condition);
    }

    /** As await(condition), letting the app's clock run by step at each turn. */
    public static void await(Duration step, BooleanSupplier condition) throws InterruptedException {
        await(() -> shadowOf(Looper.getMainLooper()).idleFor(step), condition);
    }

    private static void await(Runnable turn, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            turn.run();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }
}
