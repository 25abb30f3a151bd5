package bg.galtavan.shell;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

final class WazePolicy {
    static boolean navigation(String rawUrl) {
        try {
            URI uri = new URI(rawUrl);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null ||
                    uri.getPort() != -1 || uri.getFragment() != null ||
                    !("waze.com".equalsIgnoreCase(uri.getHost()) || "www.waze.com".equalsIgnoreCase(uri.getHost())) ||
                    !"/ul".equals(uri.getPath()) || uri.getRawQuery() == null) return false;

            Map<String, String> allowed = new HashMap<>();
            // A pair without "=" (including an empty pair from "&&") is rejected. A repeated or
            // unknown key also fails at once.
            for (String pair : uri.getRawQuery().split("&")) {
                String[] encoded = pair.split("=", 2);
                if (encoded.length != 2) return false;
                // URLDecoder turns "+" into a space, and a malformed percent escape throws, which
                // the catch below turns into false.
                String key = URLDecoder.decode(encoded[0], "UTF-8");
                String value = URLDecoder.decode(encoded[1], "UTF-8");
                if (allowed.put(key, value) != null ||
                        !(key.equals("ll") || key.equals("navigate") || key.equals("vehicle_type") || key.equals("utm_source")))
                    return false;
            }
            // The -1 limit keeps trailing empty parts, so "42.7," splits into two parts and then
            // fails in parseDouble rather than slipping through.
            String[] coordinates = allowed.getOrDefault("ll", "").split(",", -1);
            if (coordinates.length != 2 || !"yes".equals(allowed.get("navigate")) ||
                    !"taxi".equals(allowed.get("vehicle_type")) || !"zeleni_taxi".equals(allowed.get("utm_source")))
                return false;
            double latitude = Double.parseDouble(coordinates[0]);
            double longitude = Double.parseDouble(coordinates[1]);
            // parseDouble accepts "NaN" and "Infinity", so finiteness is checked before the range.
            // "42.69,23.32" passes, while a latitude of 91 fails.
            return Double.isFinite(latitude) && Double.isFinite(longitude) &&
                Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
        } catch (Exception rejected) {
            return false;
        }
    }
}
