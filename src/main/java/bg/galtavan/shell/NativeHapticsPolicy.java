package bg.galtavan.shell;

import java.util.ArrayDeque;

/**
 * Fixed WebView haptic capability and the rate limit applied before the main
 * thread touches the View.
 */
final class NativeHapticsPolicy {
  static final String CAPABILITY =
      "{\"protocol_version\":2,\"supported\":true,"
      + "\"system_controlled\":true,"
      + "\"kinds\":[\"selection\",\"confirm\",\"reject\","
      + "\"grab\",\"detent\",\"settle\"]}";

  private final ArrayDeque<Long> recent = new ArrayDeque<>();
  private long last = -1;
  private long lastStrong = -1;

  static boolean kind(String value) {
    return "selection".equals(value) || "confirm".equals(value)
        || "reject".equals(value) || "grab".equals(value)
        || "detent".equals(value) || "settle".equals(value);
  }

  /**
   * At least 45 ms between effects; kinds other than detent and settle also
   * need 120 ms since the last such kind; at most 4 effects per 2 seconds.
   * Rejected effects are dropped, not queued.
   */
  synchronized boolean take(String value, long elapsedMillis) {
    // Negative times are refused; -1 in the fields means no earlier effect.
    if (!kind(value) || elapsedMillis < 0) return false;
    boolean light = "detent".equals(value) || "settle".equals(value);
    // A time earlier than the last accepted effect is refused.
    if (last >= 0
        && (elapsedMillis < last || elapsedMillis - last < 45)) return false;
    // lastStrong holds the time of the last kind other than detent or settle.
    if (!light && lastStrong >= 0
        && elapsedMillis - lastStrong < 120) return false;
    // With effects accepted at 0, 100, 200 and 300 ms, a fifth is refused at 1999 ms. It is
    // accepted at 2000 ms, once the 0 entry ages out.
    while (!recent.isEmpty()
        && elapsedMillis - recent.peekFirst() >= 2000) recent.removeFirst();
    if (recent.size() >= 4) return false;
    // State changes only for accepted effects.
    recent.addLast(elapsedMillis);
    last = elapsedMillis;
    if (!light) lastStrong = elapsedMillis;
    return true;
  }

  synchronized void reset() {
    recent.clear();
    last = -1;
    lastStrong = -1;
  }
}
