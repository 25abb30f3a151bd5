/*
 * Answers WebView subresource requests for bundled Plovdiv map data from app assets. intercept
 * asks RegionalTilePolicy for an asset path, and a null return lets the WebView load the request
 * normally. Tiles are stored gzip-compressed under another extension and decompressed here before
 * being served; metadata files are served as stored JSON.
 */
package bg.galtavan.shell;

import android.content.res.AssetManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

final class RegionalTileAssets {
    private final AssetManager assets;
    private final String gzipExtension;
    RegionalTileAssets(AssetManager assets, String gzipExtension) {
        this.assets = assets;
        this.gzipExtension = gzipExtension;
    }
    WebResourceResponse intercept(WebResourceRequest request, String pageOrigin, String pageUrl) {
        if (request == null) return null;
        // The origin, base path "/" and tile version come from BuildConfig, so only the installed
        // version is ever served.
        String asset = RegionalTilePolicy.assetPath(BuildConfig.ORIGIN, pageOrigin,
            pageUrl, "/", request.getUrl().toString(), request.getMethod(),
            request.isForMainFrame(), BuildConfig.MAP_TILE_VERSION);
        if (asset == null) return null;
        try {
            boolean gzip = asset.endsWith(".pbf.gz");
            // ".gz" is stripped and gzipExtension appended, e.g.
            // "maptiles/plovdiv/V/14/1/2.pbf.gz" opens "maptiles/plovdiv/V/14/1/2.pbf" plus
            // gzipExtension.
            String source = gzip ? asset.substring(0, asset.length() - 3) + gzipExtension : asset;
            InputStream raw = assets.open(source, AssetManager.ACCESS_STREAMING);
            // The body is decompressed here and no Content-Encoding header is set, so the page
            // receives raw tile bytes.
            InputStream body = gzip ? new GZIPInputStream(raw) : raw;
            WebResourceResponse response = new WebResourceResponse(
                gzip ? "application/vnd.mapbox-vector-tile" : "application/json",
                gzip ? null : "UTF-8", body);
            response.setStatusCodeAndReasonPhrase(200, "OK");
            HashMap<String, String> headers = new HashMap<>();
            // Every served path contains the 16-hex version, which is what the year-long immutable
            // caching relies on.
            headers.put("Cache-Control", "public, max-age=31536000, immutable");
            if (asset.endsWith("/tilejson.json")) {
                headers.put("X-Zeleni-Installed-Map", BuildConfig.MAP_TILE_VERSION);
            }
            response.setResponseHeaders(headers);
            return response;
        } catch (IOException ignored) {
            // A missing asset or a bad gzip header ends in null, falling back to a normal load.
            return null;
        }
    }
}
