/*
 * Checks live and runs the action inside one lock, so code ending the session under that lock
 * cannot interleave.
 */
package bg.galtavan.shell;

import java.util.function.BooleanSupplier;

/** Runs a publication step only while its session is still live, under the session lock. */
final class NativePublicationPolicy {
    interface Action {
        void run() throws Exception;
    }

    static void publish(Object lock, BooleanSupplier live, Action action) throws Exception {
        synchronized (lock) {
            if (live.getAsBoolean()) action.run();
        }
    }
}
