/*
 * Sounds one offer id at a time by posting a beep runnable to the main thread that reschedules
 * itself until the deadline passes or stop removes it; all static state is read and changed under
 * the class lock.
 */
package bg.galtavan.shell;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/** Repeating alert for the driver offer on screen, until its time runs out or it is silenced. */
final class NativeOfferAudio {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Runnable repeat = NativeOfferAudio::beep;
    private static ToneGenerator tone;
    /**
     * "" in current means nothing sounds; silenced holds the id the user muted.
     */
    private static String current = "", silenced = "";
    /**
     * Deadline in elapsedRealtime milliseconds.
     */
    private static long until;

    /** A silenced id stays silent on later updates; a new id replaces the one sounding. */
    static synchronized void update(String id, long remainingMillis) {
        // update("a", 0) while "a" sounds stops it; a silenced id never restarts.
        if (id.equals(silenced) || remainingMillis <= 0) {
            if (id.equals(current)) stop();
            return;
        }
        // The deadline is refreshed on every update, so the same id with 30000 left extends the
        // alert without restarting it.
        until = SystemClock.elapsedRealtime() + remainingMillis;
        if (id.equals(current)) return;
        stop();
        current = id;
        main.post(repeat);
    }

    static synchronized void silence(String id) {
        silenced = id == null ? "" : id;
        if (silenced.equals(current)) stop();
    }

    static synchronized void clear() {
        silenced = "";
        stop();
    }

    static synchronized String currentId() {
        return current;
    }

    // Beeps of 400 ms every 1.5 s while the offer is open.
    private static synchronized void beep() {
        // A beep already queued when stop ran ends here.
        if (current.isEmpty()) return;
        if (SystemClock.elapsedRealtime() >= until) {
            stop();
            return;
        }
        try {
            if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 400);
        } catch (RuntimeException error) {
            // The failed generator is released, so the next beep creates a new one.
            release();
        }
        // Rescheduled even after a failed tone, so one error does not end the alert.
        main.postDelayed(repeat, 1_500);
    }

    /**
     * Called only from synchronized methods, so it runs under the class lock.
     */
    private static void stop() {
        current = "";
        main.removeCallbacks(repeat);
        release();
    }

    private static void release() {
        if (tone == null) return;
        try {
            tone.stopTone();
            tone.release();
        } catch (RuntimeException ignored) {}
        tone = null;
    }
}
