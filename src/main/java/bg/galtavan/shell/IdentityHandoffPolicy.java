/*
 * Static checks for the passenger sign-in handoff between the web page, the browser and the app's
 * custom-scheme return link. The token check accepts only canonical base64url spellings of 32
 * bytes, and it gates both the browser ticket and the returned proof. browserUrl, entryContext and
 * browserNavigation tie URLs to a canonical https origin. PendingReturn holds a success or error
 * fragment until take sees the canonical root; take then yields the navigation target once and
 * forgets it.
 */
package bg.galtavan.shell;

import java.net.URI;
import java.util.Base64;
import java.util.UUID;

/** Pure identity-boundary rules. */
final class IdentityHandoffPolicy {
  static boolean passenger(String app) {
    return "passenger".equals(app);
  }

  static boolean token(String value) {
    // 43 unpadded characters carry 258 bits, but 32 bytes need only 256.
    if (value == null || !value.matches("[A-Za-z0-9_-]{43}")) return false;
    try {
      // Re-encoding and comparing rejects spellings whose two spare bits are non-zero, so each
      // 32-byte value has exactly one accepted form.
      byte[] decoded = Base64.getUrlDecoder().decode(value);
      return decoded.length == 32 && Base64.getUrlEncoder().withoutPadding()
          .encodeToString(decoded).equals(value);
    } catch (IllegalArgumentException error) {
      return false;
    }
  }

  static boolean canonicalOrigin(String origin) {
    try {
      URI value = new URI(origin);
      // The string must equal OriginPolicy.origin's result for itself and use https. An explicitly
      // written port 443 is rejected, because getPort is -1 only when no port is written.
      return origin.equals(OriginPolicy.origin(origin))
          && "https".equals(value.getScheme())
          && value.getPort() != 443;
    } catch (Exception error) {
      return false;
    }
  }

  static String browserUrl(String origin, String ticket, String app) {
    // Returns null unless the app, the origin and the ticket all pass, so no URL is ever built
    // from unchecked parts.
    if (!passenger(app) || !canonicalOrigin(origin) || !token(ticket)) return null;
    return origin + "/api/auth/passenger/google/browser?ticket=" + ticket;
  }

  /** Only the exact same-origin root entry URL counts as an identity context. */
  static boolean entryContext(String origin, String url, String entry) {
    try {
      // Only the root entry "/" qualifies; the raw path of the URL must equal it exactly.
      return "/".equals(entry)
          && canonicalOrigin(origin)
          && OriginPolicy.same(origin, url)
          && entry.equals(new URI(url).getRawPath());
    } catch (Exception error) {
      return false;
    }
  }

  static boolean browserNavigation(String origin, String url) {
    try {
      // Uses the decoded path. "/api/auth/passenger/google" and anything below it match, but
      // "/api/auth/passenger/googleX" does not.
      String path = new URI(url).getPath();
      return OriginPolicy.same(origin, url) && path != null
          && (path.equals("/api/auth/passenger/google")
              || path.startsWith("/api/auth/passenger/google/"));
    } catch (Exception error) {
      return false;
    }
  }

  static String returnProof(String rawUrl, String app) {
    if (!passenger(app) || rawUrl == null) return null;
    try {
      URI value = new URI(rawUrl);
      String query = value.getRawQuery();
      // Scheme, authority and path are compared raw; any fragment or a query not starting with
      // "proof=" rejects the link.
      if (!"galtavan".equals(value.getScheme())
          || !"passenger".equals(value.getRawAuthority())
          || !"/google-complete".equals(value.getRawPath())
          || value.getRawFragment() != null
          || query == null || !query.startsWith("proof=")) return null;
      String proof = query.substring("proof=".length());
      return token(proof)
          && rawUrl.equals("galtavan://passenger/google-complete?proof=" + proof)
              ? proof : null;
    } catch (java.net.URISyntaxException error) {
      return null;
    }
  }

  /** Holds the terminal fragment until the home entry can be navigated. */
  static final class PendingReturn {
    private String origin;
    private String fragment;

    void clear() {
      origin = null;
      fragment = null;
    }

    boolean queue(String targetOrigin, String proof) {
      // Clearing first means a failed queue leaves nothing pending, rather than an older fragment.
      clear();
      if (!canonicalOrigin(targetOrigin) || !token(proof)) return false;
      origin = targetOrigin;
      fragment = "#google_complete=" + proof;
      return true;
    }

    boolean queueError(String targetOrigin, String rawUrl, String app) {
      // Unlike queue, this does not clear first, so a non-matching link leaves any earlier pending
      // value in place.
      if (!passenger(app) || !canonicalOrigin(targetOrigin)) return false;
      // Only the two exact error links match; any other reason or extra query returns false.
      for (String reason : new String[] {"cancelled", "failed"}) {
        if (("galtavan://passenger/google-error?reason=" + reason)
            .equals(rawUrl)) {
          origin = targetOrigin;
          fragment = "#google_error=" + reason;
          return true;
        }
      }
      return false;
    }

    String take(String candidateOrigin, String path, boolean reloading, boolean backgrounded) {
      if (fragment == null) return null;
      // A take for a different origin or a non-root path discards the pending value instead of
      // keeping it.
      if (!origin.equals(candidateOrigin)
          || !"/".equals(path)
          || !canonicalOrigin(candidateOrigin)) {
        clear();
        return null;
      }
      // While reloading or backgrounded, the value stays pending for a later call.
      if (reloading || backgrounded) return null;
      // Gives e.g. origin + "/?native_identity=<uuid>#google_complete=<proof>". randomUUID yields
      // a lowercase version-4 UUID, which is the form InstalledWebPolicy's return-marker pattern
      // accepts. Clearing afterwards makes the target single-use.
      String target = origin + path + "?native_identity=" + UUID.randomUUID() + fragment;
      clear();
      return target;
    }
  }
}
