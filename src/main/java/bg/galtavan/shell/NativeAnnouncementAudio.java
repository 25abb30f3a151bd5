/*
 * Plays a two-beep notification cue for each announcement id not among the last 256 heard. play
 * sounds the first beep at once and posts the second beep and the tone release on the main looper.
 * stop increments the generation counter, which makes pending callbacks from an earlier cue do
 * nothing. The allowed supplier is rechecked before each beep.
 */
package bg.galtavan.shell;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.function.BooleanSupplier;

/** Two-beep announcement cue, played at most once per recently heard id. */
final class NativeAnnouncementAudio {
  private final Handler main = new Handler(Looper.getMainLooper());
  private final BooleanSupplier allowed;
  /**
   * Insertion order makes the first key the oldest heard id.
   */
  private final LinkedHashMap<String, Boolean> heard = new LinkedHashMap<>();
  private ToneGenerator tone;
  private Runnable second;
  private Runnable finish;
  private long generation;

  NativeAnnouncementAudio(BooleanSupplier allowed) {
    this.allowed = allowed;
  }

  static boolean validId(String id) {
    return id != null && id.matches("[A-Za-z0-9_-]{1,120}");
  }

  boolean play(String id) {
    if (!validId(id) || !allowed.getAsBoolean() || heard.containsKey(id)) return false;
    stop();
    heard.put(id, true);
    // The 257th id evicts the oldest one, so a long-evicted id can play again.
    if (heard.size() > 256) heard.remove(heard.keySet().iterator().next());
    // Read after stop's increment, so only this cue's callbacks carry the current token.
    long token = generation;
    // The id stays marked as heard even when the first beep fails.
    if (!beep(token)) return false;
    second = () -> {
      if (token == generation && allowed.getAsBoolean()) beep(token);
    };
    finish = () -> {
      if (token == generation) release();
    };
    // The first 120 ms beep ends before the second starts at 260 ms; the tone is released at 420
    // ms, after the second ends at 380 ms.
    main.postDelayed(second, 260);
    main.postDelayed(finish, 420);
    return true;
  }

  private boolean beep(long token) {
    if (token != generation || !allowed.getAsBoolean()) return false;
    try {
      if (tone == null) {
        tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
      }
      tone.startTone(ToneGenerator.TONE_PROP_BEEP, 120);
      return true;
    } catch (RuntimeException error) {
      release();
      return false;
    }
  }

  private void release() {
    if (tone == null) return;
    try {
      tone.stopTone();
      tone.release();
    } catch (RuntimeException ignored) {}
    tone = null;
  }

  void stop() {
    // Bumping the generation also neutralises a callback that is already running and cannot be
    // removed.
    generation++;
    if (second != null) main.removeCallbacks(second);
    if (finish != null) main.removeCallbacks(finish);
    second = null;
    finish = null;
    release();
  }

  void reset() {
    stop();
    heard.clear();
  }
}
