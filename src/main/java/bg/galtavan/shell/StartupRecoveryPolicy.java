/*
 * Decides when the shell's startup-recovery screen applies and which URLs it may act on, using
 * OriginPolicy for origin checks and raw URI parts for path and query checks. currentFailure
 * builds on startupPage. signedInstaller admits only the two fixed installer paths.
 * serverUnavailable and alternateSignedOrigin are standalone helpers.
 */
package bg.galtavan.shell;

import java.net.URI;
import java.util.Objects;

final class StartupRecoveryPolicy {
    private static final String ACCESS = "/_preview/access";

    /**
     * True when url shares the origin and its raw path is either the start path or the access
     * page.
     */
    static boolean startupPage(String origin, String startPath, String url) {
        if (!OriginPolicy.same(origin, url)) return false;
        String path = URI.create(url).getRawPath();
        return startPath.equals(path) || ACCESS.equals(path);
    }

    /**
     * Reports whether currentUrl is still showing the failed startup load, so recovery should stay
     * on screen.
     */
    static boolean currentFailure(boolean enabled, String origin, String startPath,
            String lastFailedUrl, String currentUrl) {
        if (!enabled || !startupPage(origin, startPath, currentUrl)) return false;
        URI current = URI.create(currentUrl);
        // With no recorded failure, only the start path itself counts; the access page alone does
        // not.
        if (lastFailedUrl == null) return startPath.equals(current.getRawPath());
        if (!startupPage(origin, startPath, lastFailedUrl)) return false;
        URI failed = URI.create(lastFailedUrl);
        // Same page: the raw queries must match too, and two absent queries compare equal.
        if (failed.getRawPath().equals(current.getRawPath())) {
            return Objects.equals(failed.getRawQuery(), current.getRawQuery());
        }
        // Otherwise the start page failed and the access page now carries it in the decoded
        // returnTo query. For example, with start "/app" and failed "/app?a=1", the current query
        // must read "returnTo=/app?a=1".
        String query = failed.getRawQuery();
        return startPath.equals(failed.getRawPath()) && ACCESS.equals(current.getRawPath()) &&
            ("returnTo=" + startPath + (query == null ? "" : "?" + query)).equals(current.getQuery());
    }

    /**
     * Both the requesting page and the download must share the origin. The query is optional but,
     * if present, must be exactly build= plus 16 lowercase hex digits, since matches tests the
     * whole string.
     */
    static boolean signedInstaller(String origin, String requestingPage, boolean driver, String url) {
        if (!OriginPolicy.same(origin, requestingPage) || !OriginPolicy.same(origin, url)) return false;
        URI uri = URI.create(url);
        String path = driver ? "/install/Zeleni-Driver.apk" : "/install/Zeleni-Passenger.apk";
        String query = uri.getRawQuery();
        return path.equals(uri.getRawPath()) && uri.getRawFragment() == null &&
            (query == null || query.matches("build=[0-9a-f]{16}"));
    }

    static boolean serverUnavailable(int statusCode) {
        return statusCode >= 500 && statusCode < 600;
    }

    /**
     * Returns the referrer's origin only when it differs from the current one, and null when they
     * match or the referrer is rejected.
     */
    static String alternateSignedOrigin(String currentOrigin, String referrer) {
        try {
            String origin = OriginPolicy.origin(referrer);
            return origin.equals(currentOrigin) ? null : origin;
        } catch (IllegalArgumentException unsafe) {
            return null;
        }
    }
}
