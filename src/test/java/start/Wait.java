package start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Runs the main looper while the app's background work (AsyncTasks, the SIP thread, the servers)
 * goes on: the device's clock advances with the real one.
 */
public final class Wait {

    private static final int STEP_MILLIS = 50;

    private Wait() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first non-null value, at most 30 seconds. */
    public static <T> T next(Callable<T> value) throws Exception {
        Object[] found = new Object[1];
        // The array carries the value out of the lambda.
        until(() -> (found[0] = value.call()) != null);
        @SuppressWarnings("unchecked") T result = (T) found[0];
        return result;
    }

    /** Until the condition holds, at most 30 seconds. */
    public static void until(Callable<Boolean> condition) throws Exception {
        // 600 steps. Each moves the looper's clock 50 ms and, while the condition fails, sleeps 50
        // ms of real time so background threads keep pace.
        for (int step = 0; step < 30000 / STEP_MILLIS; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
            if (condition.call()) {
                return;
            }
            Thread.sleep(STEP_MILLIS);
        }
        throw new AssertionError("condition not reached in time");
    }
}
