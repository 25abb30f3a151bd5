/*
 * Answers WebView requests with bundled files instead of network responses. The constructor loads
 * a newline-separated index of allowed asset paths. intercept maps each request through
 * InstalledWebPolicy.asset, using the request URL itself as the document for main-frame loads. It
 * serves the asset as a 200 no-store response only when the mapped path appears in that index, and
 * returns null in every other case.
 */
package bg.galtavan.shell;

import android.content.res.AssetManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class InstalledWebAssets {
  private final AssetManager assets;
  private final Set<String> files;

  InstalledWebAssets(AssetManager assets) {
    this.assets = assets;
    // A missing index fails construction with IllegalStateException rather than leaving an empty
    // allow-list.
    try (InputStream input = assets.open("installed-web/files")) {
      // Entries must match mapped paths exactly, e.g. "passenger/index.html"; a trailing newline
      // adds only an empty entry, which no mapped path equals.
      files = new HashSet<>(Arrays.asList(new String(read(input), "UTF-8").split("\n")));
    } catch (IOException error) {
      throw new IllegalStateException("Missing signed static asset index", error);
    }
  }

  private static byte[] read(InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    // Copies 4096-byte chunks until read returns -1 at end of stream.
    for (int count; (count = input.read(buffer)) >= 0; ) output.write(buffer, 0, count);
    return output.toByteArray();
  }

  WebResourceResponse intercept(
      WebResourceRequest request,
      String documentOrigin,
      String topFrameUrl,
      boolean mainFrame) {
    // Nothing is served for documents outside the build's origin.
    if (!OriginPolicy.same(BuildConfig.ORIGIN, documentOrigin)) return null;
    String url = request.getUrl().toString();
    String relative = InstalledWebPolicy.asset(
        documentOrigin,
        BuildConfig.ENTRY,
        BuildConfig.WEB_VERSION,
        request.isForMainFrame() ? url : topFrameUrl,
        url,
        request.getMethod());
    if (relative == null || !files.contains(relative)) return null;
    try {
      // A few extensions get fixed types; others are guessed from the name, and octet-stream is
      // the fallback when the guess is null.
      String type = relative.endsWith(".js") || relative.endsWith(".mjs")
          ? "text/javascript"
          : relative.endsWith(".webp")
          ? "image/webp"
          : relative.endsWith(".svg")
          ? "image/svg+xml"
          : relative.endsWith(".json")
          ? "application/json"
          : URLConnection.guessContentTypeFromName(relative);
      type = type == null ? "application/octet-stream" : type;
      // The opened stream is handed to the response for the WebView to read, so it is not closed
      // here.
      InputStream input = assets.open("installed-web/" + relative, AssetManager.ACCESS_STREAMING);
      // A charset is given only for text types and JSON.
      String charset = type.startsWith("text/") || type.equals("application/json") ? "UTF-8" : null;
      return new WebResourceResponse(
          type,
          charset,
          200,
          "OK",
          Collections.singletonMap("Cache-Control", "no-store"),
          input);
    } catch (IOException error) {
      return null;
    }
  }
}
