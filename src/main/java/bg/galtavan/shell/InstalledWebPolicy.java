package bg.galtavan.shell;

import java.net.URI;

/** Maps same-origin requests of an installed entry document to bundled asset paths. */
final class InstalledWebPolicy {
  private static final String GOOGLE_RETURN_QUERY =
      "native_identity=[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}"
          + "-[89ab][a-f0-9]{3}-[a-f0-9]{12}";

  /**
   * An entry URL needs the same origin and a raw path equal to entry. Its query must be absent,
   * only __app_version=V, or one marker optionally followed by &__app_version=V. With V=abc,
   * native_retry=2&__app_version=abc strips to native_retry=2 and passes. An empty webVersion
   * never counts.
   */
  static boolean entry(String origin, String url, String entry, String webVersion) {
    if (webVersion.isEmpty() || !OriginPolicy.same(origin, url)) return false;
    URI value = URI.create(url);
    if (!entry.equals(value.getRawPath())) return false;
    String query = value.getRawQuery();
    if (query == null || query.equals("__app_version=" + webVersion)) return true;
    String installedVersion = "&__app_version=" + webVersion;
    String sourceQuery =
        query.endsWith(installedVersion)
            ? query.substring(0, query.length() - installedVersion.length())
            : query;
    return sourceQuery.matches(
            "shell_version=[0-9.]{3,24}|native_retry=[1-9][0-9]{0,8}")
        // A single Google-return marker is accepted only on the root entry.
        || ("/".equals(entry)
            && sourceQuery.matches(GOOGLE_RETURN_QUERY));
  }

  /** Returns the bundled asset path for a same-origin GET from an installed entry document, or null. */
  static String asset(
      String origin,
      String entry,
      String webVersion,
      String documentUrl,
      String requestUrl,
      String method) {
    if (!"GET".equals(method)
        || !OriginPolicy.same(origin, requestUrl)
        || !entry(origin, documentUrl, entry, webVersion)) return null;
    URI value = URI.create(requestUrl);
    String path = value.getRawPath();
    // Rejects encoded characters, dot segments and empty segments before the path becomes an asset
    // name.
    if (!path.matches("/[A-Za-z0-9_./-]*") || path.contains("..") || path.contains("//")) {
      return null;
    }
    // The entry document itself maps to the app's index.html.
    if (entry(origin, requestUrl, entry, webVersion)) {
      return "/driver/".equals(entry) ? "driver/index.html" : "passenger/index.html";
    }
    String query = value.getRawQuery();
    // Only the build's own version query is accepted.
    if (query != null && !query.equals("v=" + webVersion)) return null;
    // Shared and Leaflet files keep their path minus the leading slash.
    if (path.startsWith("/shared/") || path.startsWith("/vendor/leaflet/")) {
      return path.substring(1);
    }
    if ("/driver/".equals(entry) && "/models/vehicle.glb".equals(path)) {
      return "driver/models/vehicle.glb";
    }
    // The driver entry serves only its own directory plus the model above.
    if ("/driver/".equals(entry)) {
      return path.startsWith("/driver/") ? path.substring(1) : null;
    }
    // Passenger paths outside /passenger/ are prefixed, so /app.js becomes passenger/app.js.
    return path.startsWith("/passenger/")
        ? path.substring(1)
        : "passenger" + path;
  }
}
