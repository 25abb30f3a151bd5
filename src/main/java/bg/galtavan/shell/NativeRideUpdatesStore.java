/*
 * Saves or removes one config string in a private preferences file; apply changes the in-memory
 * value at once and writes to disk later.
 */
package bg.galtavan.shell;

import android.content.Context;

/** Keeps the running ride-update session's configuration in private preferences. */
final class NativeRideUpdatesStore {
    private static final String PREFERENCES = "native_ride_updates";
    private static final String CONFIG = "config";

    static void save(Context context, String config) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(CONFIG, config).apply();
    }

    static void clear(Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove(CONFIG).apply();
    }
}
