/*
 * Pure checks for native GPS: a reporting cadence and whether a telemetry lease from the page may
 * start the service.
 */
package bg.galtavan.shell;

import java.time.Instant;

final class NativeLocationPolicy {
  static int cadence(int displayInterval) {
    // Only 5000 is kept as it is; any other interval gives 3000.
    return displayInterval == 5000 ? 5000 : 3000;
  }

  static boolean valid(
      String configuredOrigin,
      String requestOrigin,
      String path,
      String leaseId,
      String token,
      String expiresAt,
      String requestId,
      long nowEpochMillis
  ) {
    try {
      return configuredOrigin.equals(OriginPolicy.origin(requestOrigin))
          && requestOrigin.equals(configuredOrigin)
          && "/api/native-gps/telemetry".equals(path)
          && leaseId != null
          && leaseId.matches("[A-Za-z0-9_-]{8,120}")
          && token != null
          && token.matches("[A-Za-z0-9_-]{32,256}")
          && requestId != null
          && requestId.matches("[A-Za-z0-9_-]{8,120}")
          && Instant.parse(expiresAt).toEpochMilli() > nowEpochMillis
          && Instant.parse(expiresAt).toEpochMilli()
              <= nowEpochMillis + 8L * 60L * 60L * 1000L + 60_000L;
    } catch (Exception ignored) {
      return false;
    }
  }
}
