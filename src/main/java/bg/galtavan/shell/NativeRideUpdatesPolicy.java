/*
 * Stateless checks and text builders for ride updates: validating a start lease, deciding whether
 * a permission prompt is possible, judging freshness of server data against local time, retry
 * backoff, and building notification text. Each method depends only on its arguments.
 */
package bg.galtavan.shell;

import java.time.Instant;
import java.util.Locale;

final class NativeRideUpdatesPolicy {
  static final String POLL = "/api/native-updates/state";
  static final String REVOKE = "/api/native-updates/revoke";

  /**
   * Requires an exact match between the configured origin, the normalized lease origin and the raw
   * lease origin, the two fixed paths, id and token character sets and lengths, a known role equal
   * to this app's role, and an expiry in (now, now + 28,860,000 ms]. Example: now 0 accepts expiry
   * 28,860,000 and rejects 28,860,001. Any exception, such as an unparsable instant, yields false.
   */
  static boolean valid(
      String origin,
      String leaseOrigin,
      String poll,
      String revoke,
      String leaseId,
      String token,
      String expiresAt,
      String requestId,
      String role,
      String expectedRole,
      long now
  ) {
    try {
      return origin != null
          && origin.equals(OriginPolicy.origin(leaseOrigin))
          && leaseOrigin.equals(origin)
          && POLL.equals(poll)
          && REVOKE.equals(revoke)
          && leaseId != null && leaseId.matches("[A-Za-z0-9_-]{8,120}")
          && token != null && token.matches("[A-Za-z0-9_-]{32,256}")
          && requestId != null && requestId.matches("[A-Za-z0-9_-]{8,120}")
          && ("passenger".equals(role) || "driver".equals(role))
          && role.equals(expectedRole)
          && Instant.parse(expiresAt).toEpochMilli() > now
          && Instant.parse(expiresAt).toEpochMilli()
          <= now + 8 * 60 * 60 * 1000L + 60_000L;
    } catch (Exception ignored) {
      return false;
    }
  }

  static boolean sameRequest(String active, String requested) {
    // A null requested id matches any active request.
    return requested == null || requested.equals(active);
  }

  static boolean notificationCanRequest(
      int sdk,
      boolean granted,
      boolean asked,
      boolean rationale
  ) {
    // Example: SDK 34, not granted, already asked, no rationale gives false, since the system
    // would not show the dialog.
    return sdk >= 33 && !granted && (!asked || rationale);
  }

  static int cadence(int currentMillis) {
    // Only exactly 5000 keeps that interval; any other value becomes 3000.
    return currentMillis == 5000 ? 5000 : 3000;
  }

  static boolean response(
      String lease,
      String role,
      int version,
      String leaseId,
      String appRole
  ) {
    return version == 1
        && lease.equals(leaseId)
        && role.equals(appRole);
  }

  static boolean terminal(String role, String lifecycle, boolean gone) {
    // && binds tighter than ||, so a gone lease ends both roles, while these lifecycles end only
    // the passenger role.
    return gone || "passenger".equals(role) && ("completed".equals(lifecycle)
        || "cancelled".equals(lifecycle)
        || "idle".equals(lifecycle));
  }

  private static boolean freshAt(long observed, long now, long maximumAge) {
    // The observation must be positive, not in the future, and at most maximumAge old.
    return observed > 0 && observed <= now && now - observed <= maximumAge;
  }

  static boolean etaFresh(
      boolean available,
      long seconds,
      long etaObservation,
      long positionObservation,
      long now
  ) {
    // Seconds must lie in 0 to 86,400, the ETA observation be at most 120 s old and the position
    // at most 60 s old.
    return available
        && seconds >= 0
        && seconds <= 24 * 60 * 60L
        && freshAt(etaObservation, now, 120_000)
        && freshAt(positionObservation, now, 60_000);
  }

  static long conservativeServerTime(
      long serverTime,
      long requestStarted,
      long responseReceived
  ) {
    if (serverTime <= 0 || responseReceived < requestStarted) throw new IllegalArgumentException();
    // Adding the round trip to the server time keeps the estimate from running behind the server.
    // Example: server 1000, request 500 to 800 gives 1300; addExact throws on overflow.
    return Math.addExact(serverTime, responseReceived - requestStarted);
  }

  static boolean leaseFresh(
      long expiresAt,
      long earliest,
      long serverTime,
      long receivedAt,
      long now
  ) {
    return expiresAt > earliest && offerFresh(expiresAt, serverTime, receivedAt, now);
  }

  static boolean offerFresh(long expiresAt, long serverTime, long receivedAt, long now) {
    // Local time elapsed since receipt must stay below the lifetime the server reported. Example:
    // expires 10,000, server 4,000, received 100 leaves it fresh until now reaches 6,099.
    return expiresAt > serverTime
        && now >= receivedAt
        && now - receivedAt < expiresAt - serverTime;
  }

  static String etaText(long seconds) {
    // Rounds up to whole minutes with a floor of 1: 61 s gives 2, 0 s gives 1.
    return "≈ " + Math.max(1, (seconds + 59) / 60) + " мин";
  }

  static int journeyPhase(String lifecycle) {
    // Phases run 0 to 3 in ride order; any other lifecycle gives -1.
    if ("searching".equals(lifecycle)) return 0;
    if ("assigned".equals(lifecycle)) return 1;
    if ("waiting".equals(lifecycle)) return 2;
    return "in_progress".equals(lifecycle) ? 3 : -1;
  }

  static String distanceText(long meters) {
    if (meters < 0 || meters > 200_000) return "";
    if (meters < 10) return "под 10 м";
    // Rounded to tens below 995, so 994 shows 990 m while 995 switches to kilometres as 1,0 with
    // the Bulgarian decimal comma instead of showing 1000 m.
    if (meters < 995) return Math.round(meters / 10.0) * 10 + " м";
    return String.format(Locale.forLanguageTag("bg-BG"), "%.1f км", meters / 1000.0);
  }

  static String meetingAddress(String role, String value) {
    String address = clean(value);
    // Generic place labels are compared case-insensitively after clean and replaced by
    // role-specific wording.
    if (address.equalsIgnoreCase("Моето местоположение")
        || address.equalsIgnoreCase("Място за вземане")) {
      return "driver".equals(role) ? "Точката на клиента" : "Избраната точка за вземане";
    }
    return address;
  }

  static String stopLine(String lifecycle, String pickup, String destination) {
    if (!"searching".equals(lifecycle)
        && !"assigned".equals(lifecycle)
        && !"waiting".equals(lifecycle)
        && !"in_progress".equals(lifecycle)) return "";
    // Pickup is shown until the passenger is on board, then the destination; an empty address
    // gives an empty line.
    boolean onboard = "in_progress".equals(lifecycle);
    String address = onboard ? destination : pickup;
    return address.isEmpty() ? "" : (onboard ? "До " : "Вземане · ") + address;
  }

  static String join(String top, String bottom, String separator) {
    // The separator is added only when both parts are non-empty.
    return top.isEmpty() ? bottom : bottom.isEmpty() ? top : top + separator + bottom;
  }

  static String title(String role, String lifecycle) {
    if ("completed".equals(lifecycle)) return "Курсът приключи";
    if ("cancelled".equals(lifecycle)) return "Поръчката е отменена";
    if ("no_show".equals(lifecycle)) return "Клиентът не се яви";
    if ("driver".equals(role)) {
      return "waiting".equals(lifecycle)
          ? "На адреса"
          : "in_progress".equals(lifecycle)
            ? "В курс"
            : "assigned".equals(lifecycle) ? "Към клиента" : "Поръчки";
    }
    return "waiting".equals(lifecycle)
        ? "Таксито пристигна"
        : "in_progress".equals(lifecycle)
          ? "Пътувате"
          : "assigned".equals(lifecycle) ? "На път сме" : "Търсим такси";
  }

  static int retry(int failures) {
    // Backoff doubles from 3,000 ms: failures 1, 2, 3 and 4 or more give 3,000, 6,000, 12,000 and
    // 24,000; zero or negative gives 3,000.
    int exponent = Math.min(3, Math.max(0, failures - 1));
    return Math.min(30_000, 3_000 * (1 << exponent));
  }

  static String clean(String input) {
    if (input == null) return "";
    // Control characters other than newline become spaces before trimming, then the text is cut to
    // 180 characters.
    String value = input.replaceAll("[\\p{Cntrl}&&[^\\n]]", " ").trim();
    return value.length() > 180 ? value.substring(0, 180) : value;
  }
}
