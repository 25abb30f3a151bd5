/*
 * Sounds an alarm on the main thread while armed and the latest poll's sos object is active; begin
 * arms, close disarms, and all static state changes under the class lock.
 */
package bg.galtavan.shell;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/** Alarm for an active SOS in the driver's session; armed by begin and disarmed by close. */
final class NativeSosAudio {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Runnable repeat = NativeSosAudio::beep;
    private static ToneGenerator tone;
    /**
     * armed gates update; sounding records whether the repeating beep should run.
     */
    private static boolean armed, sounding;

    static synchronized void begin(Context context, String origin, String subjectId, String scopeId) {
        armed = true;
    }

    /** Sounds while the poll carries an active sos object, and stops once it is gone. */
    static synchronized void update(JSONObject sos) {
        boolean active = armed && sos != null && sos.optBoolean("active");
        // Acts only on a change, so two active polls in a row post one loop.
        if (active == sounding) return;
        sounding = active;
        if (active) main.post(repeat);
        else stop();
    }

    static synchronized void close(Context context) {
        armed = false;
        sounding = false;
        stop();
    }

    // An alarm tone of 800 ms every 2 s.
    private static synchronized void beep() {
        // After stop or close, a beep still queued ends here without rescheduling.
        if (!sounding) return;
        try {
            if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            tone.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 800);
        } catch (RuntimeException error) {
            // A failed generator is released so the next beep creates a fresh one.
            release();
        }
        main.postDelayed(repeat, 2_000);
    }

    private static void stop() {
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
