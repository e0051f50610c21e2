package start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs the main looper while the app's background work (AsyncTasks, SIP thread, servers) goes on. */
public final class Wait {

    private Wait() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first non-null value, at most 20 seconds. */
    public static <T> T next(Callable<T> value) throws Exception {
        Object[] found = new Object[1];
        until(() -> (found[0] = value.call()) != null);
        @SuppressWarnings("unchecked") T result = (T) found[0];
        return result;
    }

    /** Until the condition holds, at most 20 seconds. */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            Thread.sleep(50);
        }
    }
}
