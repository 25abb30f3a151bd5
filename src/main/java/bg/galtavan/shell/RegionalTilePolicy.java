/*
 * Decides which map requests may be answered from bundled assets and maps each allowed URL to its
 * asset path.
 */
package bg.galtavan.shell;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RegionalTilePolicy {
    /**
     * Version of 16 lowercase hex digits, zoom 10 to 14, and x and y of up to five digits.
     */
    private static final Pattern TILE = Pattern.compile(
        "^/map-tiles/plovdiv/([a-f0-9]{16})/(1[0-4])/([0-9]{1,5})/([0-9]{1,5})\\.pbf$");
    private static final Pattern META = Pattern.compile(
        "^/map-tiles/plovdiv/([a-f0-9]{16})/(tilejson\\.json|road-structures\\.geojson)$");

    /**
     * Probes with the version's tilejson URL and returns the version only if that request would be
     * served in this page context, else ""; it does not check the asset exists.
     */
    static String availableVersion(String origin, String pageOrigin, String pageUrl,
                                   String basePath, String version) {
        return assetPath(origin, pageOrigin, pageUrl, basePath,
            origin + "/map-tiles/plovdiv/" + version + "/tilejson.json", "GET",
            false, version) == null ? "" : version;
    }

    static String assetPath(String origin, String pageOrigin, String pageUrl,
                            String basePath, String request, String method,
                            boolean mainFrame, String version) {
        // Only non-main-frame GETs from a page on the same non-empty origin, with a well-formed
        // version, go further.
        if (mainFrame || !"GET".equals(method) || origin == null || origin.isEmpty()
            || !origin.equals(pageOrigin) || version == null
            || !version.matches("[a-f0-9]{16}")) return null;
        try {
            URI page = new URI(pageUrl);
            URI url = new URI(request);
            // The page must be exactly at basePath and the request same-origin with no query or
            // fragment.
            if (!OriginPolicy.same(origin, pageUrl) || !basePath.equals(page.getRawPath())
                || !OriginPolicy.same(origin, request) || url.getRawQuery() != null
                || url.getRawFragment() != null) return null;
            String path = url.getRawPath();
            Matcher meta = META.matcher(path);
            // Metadata is served only for the current version.
            if (meta.matches() && version.equals(meta.group(1))) {
                return "maptiles/plovdiv/" + version + "/" + meta.group(2);
            }
            Matcher tile = TILE.matcher(path);
            if (!tile.matches() || !version.equals(tile.group(1))) return null;
            int z = Integer.parseInt(tile.group(2));
            int x = Integer.parseInt(tile.group(3));
            int y = Integer.parseInt(tile.group(4));
            // Coordinates must fit the zoom grid, e.g. z=10 gives 1024, so x=1023 passes and
            // x=1024 is rejected.
            int size = 1 << z;
            if (x >= size || y >= size) return null;
            return "maptiles/plovdiv/" + version + "/" + z + "/" + x + "/" + y + ".pbf.gz";
        } catch (Exception ignored) {
            return null;
        }
    }
}
