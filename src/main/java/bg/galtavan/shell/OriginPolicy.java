/*
 * Reduces a server address to a bare https origin and uses that form to decide whether page and
 * request URLs belong to the server and whether a tel: link may be dialled.
 */
package bg.galtavan.shell;

import java.net.URI;
import java.util.Locale;

final class OriginPolicy {
    static String origin(String value) {
        try {
            URI uri = new URI(value.trim());
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                || uri.getUserInfo() != null || uri.getRawQuery() != null
                || uri.getFragment() != null
                || (uri.getPath() != null && !uri.getPath().isEmpty()
                && !uri.getPath().equals("/"))) {
                throw new IllegalArgumentException();
            }
            return new URI("https", null, uri.getHost().toLowerCase(Locale.ROOT),
                uri.getPort(), null, null, null).toASCIIString();
        } catch (Exception error) {
            throw new IllegalArgumentException("Въведете HTTPS адреса на сървъра, без допълнителен път.");
        }
    }

    /**
     * A non-empty current value that differs from existing wins and must be valid, otherwise this
     * throws. Else configured is used; if it is invalid, current is validated instead, or "" is
     * returned when current is empty.
     */
    static String selected(String configured, String current, String existing) {
        if (current != null && !current.isEmpty() && !current.equals(existing)) {
            return origin(current);
        }
        try {
            return origin(configured);
        } catch (Exception error) {
            return current == null || current.isEmpty() ? "" : origin(current);
        }
    }

    /**
     * Rebuilds the candidate from scheme, host and port alone, normalizes it and compares it
     * exactly with origin, so origin must already be in origin() form.
     */
    static boolean same(String origin, String candidate) {
        try {
            URI uri = new URI(candidate);
            return uri.getUserInfo() == null && "https".equalsIgnoreCase(uri.getScheme())
                && origin.equals(origin(new URI(uri.getScheme(), null, uri.getHost(),
                    uri.getPort(), null, null, null).toASCIIString()));
        } catch (Exception error) {
            return false;
        }
    }
    /**
     * Needs a user action, a same-origin page, "tel:+" with 9 to 15 digits, and a page whose raw
     * path is exactly "/driver/".
     */
    static boolean driverDial(String origin, String pageUrl, String pagePath, String target, boolean userInitiated) {
        if (!userInitiated || !same(origin, pageUrl) || target == null
            || !target.matches("tel:\\+\\d{9,15}")) return false;
        try {
            return "/driver/".equals(pagePath)
                && pagePath.equals(new URI(pageUrl).getRawPath());
        } catch (Exception ignored) {
            return false;
        }
    }
    /**
     * Stricter number, first digit 1 to 9, but allows the page path "/" as well as "/driver/".
     */
    static boolean appDial(String origin, String pageUrl, String pagePath, String target, boolean userInitiated) {
        if (!userInitiated || !same(origin, pageUrl) || target == null
            || !target.matches("tel:\\+[1-9][0-9]{8,14}")) return false;
        try {
            return ("/driver/".equals(pagePath) || "/".equals(pagePath))
                && pagePath.equals(new URI(pageUrl).getRawPath());
        } catch (Exception ignored) {
            return false;
        }
    }
}
