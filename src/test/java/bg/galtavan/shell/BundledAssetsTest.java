/*
 * Checks that the WebView client serves packaged content itself and returns null for anything
 * else, so the WebView falls back to the network. Both tests launch the activity through Host and
 * call shouldInterceptRequest directly with synthetic requests.
 */
package bg.galtavan.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BundledAssetsTest {
  /**
   * Prefix of the installed map bundle; the second path segment is the same id that the metadata
   * response returns in its header below.
   */
  private static final String TILES = BuildConfig.ORIGIN + "/map-tiles/plovdiv/6048baf264537d7b/";

  @Test
  public void entryDocumentAndPlovdivTileComeFromAssets() throws Exception {
    MainActivity activity = Host.launch();
    WebViewClient client = Host.client(activity);
    // The entry request uses whatever URL the activity asked the WebView to load, so the test
    // follows the start URL the activity builds.
    String start = activity.web.getUrl();
    WebResourceResponse page = client.shouldInterceptRequest(activity.web,
        Host.request(start, "GET", true, false));
    assertEquals("text/html", page.getMimeType());
    assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<html"));

    WebResourceResponse tile = client.shouldInterceptRequest(activity.web,
        Host.request(TILES + "12/2329/1518.pbf", "GET", false, false));
    assertEquals("application/vnd.mapbox-vector-tile", tile.getMimeType());
    // Tiles carry a one-year immutable cache header, so the WebView can keep them without
    // revalidating.
    assertEquals("public, max-age=31536000, immutable", tile.getResponseHeaders().get("Cache-Control"));
    // The inflated tile is a vector tile with one layer named "plovdiv".
    byte[] layer = {0x1a, 0x0e, 0x78, 0x02, 0x0a, 0x07, 'p', 'l', 'o', 'v', 'd', 'i', 'v', 0x28,
        (byte) 0x80, 0x20};
    assertArrayEquals(layer, tile.getData().readAllBytes());

    WebResourceResponse meta = client.shouldInterceptRequest(activity.web,
        Host.request(TILES + "tilejson.json", "GET", false, false));
    assertEquals("6048baf264537d7b", meta.getResponseHeaders().get("X-Zeleni-Installed-Map"));
  }

  @Test
  public void refusedRequestsFallThroughToTheNetwork() {
    MainActivity activity = Host.launch();
    WebViewClient client = Host.client(activity);
    // Each row must be refused: a non-GET method, a tile the bundle lacks, the same tile path on
    // another host, and a same-origin file that is not packaged.
    for (String[] request : new String[][] {
        {TILES + "12/2329/1518.pbf", "POST"},
        {TILES + "12/4096/1518.pbf", "GET"},
        {"https://tiles.example/map-tiles/plovdiv/6048baf264537d7b/12/2329/1518.pbf", "GET"},
        {BuildConfig.ORIGIN + "/missing.js", "GET"}}) {
      // The URL is the assertion message, so a failure names the request that was answered.
      assertNull(request[0], client.shouldInterceptRequest(activity.web,
          Host.request(request[0], request[1], false, false)));
    }
  }
}
