/*
 * Hosts one WebView on a stored or built-in origin and registers eight native bridges in it as
 * JavaScript interfaces. onCreate picks the origin, stacks the recovery overlay above the WebView,
 * registers the bridges and loads the entry URL. Client serves requests from the installed-asset
 * and tile stores, sends dial links and off-origin links to other apps, and reports main-frame
 * failures to the overlay. Bridges answer the page through dispatch, which fires a CustomEvent
 * only while the page is still on the origin. The lifecycle methods keep resumed current, inject
 * the bridge wrappers again, and load a queued sign-in return once the page is idle and in the
 * foreground.
 */
package bg.galtavan.shell;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.FileOutputStream;

import org.json.JSONObject;

/** The launcher activity: one WebView on the configured origin, with every native bridge. */
public final class MainActivity extends Activity {
  /**
   * Preference key under which restore saves a chosen origin; onCreate reads it back on the next
   * launch.
   */
  private static final String ORIGIN = "origin";
  /**
   * Request code that capture starts the camera with and onActivityResult matches before answering
   * the chooser.
   */
  private static final int CAPTURE = 49;
  /**
   * Holds a sign-in return from returned until takeReturn can load it; both the queue calls and
   * take are passed the current origin.
   */
  private final IdentityHandoffPolicy.PendingReturn pendingReturn =
      new IdentityHandoffPolicy.PendingReturn();
  /**
   * Volatile because shouldInterceptRequest reads it off the UI thread while restore may replace
   * it.
   */
  private volatile String origin;
  /** The main-frame URL last started; read by request interception off the UI thread. */
  private volatile String page;
  /**
   * True from onResume until onPause; allowed() and takeReturn read it, so bridge calls and queued
   * returns depend on the foreground.
   */
  private boolean resumed;
  /**
   * Set before every loadUrl and in onPageStarted, and cleared in onPageFinished; takeReturn
   * passes it to pendingReturn.take.
   */
  private boolean loading;
  /**
   * Each retry sends a new marker, so the second retry loads "?native_retry=2&__app_version=…".
   */
  private int retries;
  /**
   * Referrer of the launching intent, or null; alternateSignedOrigin uses it to decide whether a
   * second origin is offered.
   */
  private String referrer;
  /**
   * URL of the last main-frame failure; onPageFinished compares it with the finished URL to decide
   * whether the overlay stays.
   */
  private String failedUrl;
  /**
   * Pending chooser callback from capture; it must get exactly one answer, null on cancel or
   * failure.
   */
  private ValueCallback<Uri[]> chooser;
  private InstalledWebAssets installed;
  private RegionalTileAssets tiles;
  private StartupRecoveryView recovery;
  private NativeDialBridge dial;
  private NativeHapticsBridge haptics;
  private NativeIdentityBridge identity;
  private NativeLocationBridge location;
  private NativeRideUpdatesBridge rideUpdates;
  private NativeSpeechBridge speech;
  private NativeTaximeterBridge taximeter;
  private NativeWalletBridge wallet;
  WebView web;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    // A stored value of "" means none is saved; a value that selected rejects with
    // IllegalArgumentException falls back to the built-in origin.
    try {
      origin = OriginPolicy.selected(
          BuildConfig.ORIGIN,
          getPreferences(MODE_PRIVATE).getString(ORIGIN, ""),
          BuildConfig.ORIGIN);
    } catch (IllegalArgumentException invalid) {
      origin = BuildConfig.ORIGIN;
    }
    Uri from = getReferrer();
    referrer = from == null ? null : from.toString();
    installed = new InstalledWebAssets(getAssets());
    // Tiles are stored as ".pbf.gzip", since aapt unpacks files ending in ".gz".
    tiles = new RegionalTileAssets(getAssets(), ".gzip");
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    // The three overlay actions are retry, restore to the built-in origin, and restore to the
    // alternate origin; restore ignores a null alternate.
    recovery = new StartupRecoveryView(this, this::retry,
        () -> restore(BuildConfig.ORIGIN),
        () -> restore(StartupRecoveryPolicy.alternateSignedOrigin(origin, referrer)));
    // Views added later draw on top, so the overlay covers the WebView while it is visible.
    FrameLayout root = new FrameLayout(this);
    root.addView(web);
    root.addView(recovery);
    setContentView(root);

    // Bridges get a supplier rather than the origin value, so a change made by restore is seen on
    // the next call.
    dial = new NativeDialBridge(this, () -> origin, this::allowed,
        value -> dispatch("zeleni:native-dial", value));
    haptics = new NativeHapticsBridge(this, () -> origin, () -> web, this::allowed);
    identity = new NativeIdentityBridge(this, () -> origin, this::allowed,
        value -> dispatch("zeleni:native-identity", value));
    location = new NativeLocationBridge(this, () -> origin, this::allowed,
        value -> dispatch("zeleni:native-location", value),
        url -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
    rideUpdates = new NativeRideUpdatesBridge(this, () -> origin, this::allowed, this::trusted,
        value -> dispatch("zeleni:native-ride-updates", value));
    speech = new NativeSpeechBridge(this, () -> origin, this::allowed,
        value -> dispatch("zeleni:native-speech", value));
    taximeter = new NativeTaximeterBridge(this,
        new NativeTaximeter(this, value -> dispatch("zeleni:taximeter", value)),
        () -> origin, this::allowed);
    wallet = new NativeWalletBridge(this, () -> origin, this::allowed,
        value -> dispatch("zeleni:native-wallet", value));
    web.addJavascriptInterface(dial, "ZeleniNativeDialInternal");
    web.addJavascriptInterface(haptics, "ZeleniHapticsInternal");
    web.addJavascriptInterface(identity, "ZeleniNativeIdentityInternal");
    web.addJavascriptInterface(location, "ZeleniNativeLocationInternal");
    web.addJavascriptInterface(rideUpdates, "ZeleniNativeRideUpdatesInternal");
    web.addJavascriptInterface(speech, "ZeleniNativeSpeechInternal");
    web.addJavascriptInterface(taximeter, "ZeleniTaximeterInternal");
    web.addJavascriptInterface(wallet, "ZeleniNativeWalletInternal");
    // These observers are static and outlive the activity, so onDestroy sets them back to null.
    NativeRideUpdates.observe(value -> dispatch("zeleni:native-ride-updates", value));
    NativeLocationService.observe(value -> dispatch("zeleni:native-location", value));

    web.setWebViewClient(new Client());
    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onShowFileChooser(
          WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Only camera-capture choosers are handled; false for any other leaves the request to the
        // WebView's default handling.
        return params.isCaptureEnabled() && capture(callback);
      }
    });
    // A sign-in return in the launch intent is queued before the first load, so onPageFinished can
    // take it.
    returned(getIntent());
    load("shell_version=" + BuildConfig.VERSION);
  }

  private final class Client extends WebViewClient {
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      // Installed assets are tried first, then tiles; null from both lets the WebView fetch from
      // the network.
      WebResourceResponse response =
          installed.intercept(request, origin, page, request.isForMainFrame());
      return response != null ? response : tiles.intercept(request, origin, page);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      String url = request.getUrl().toString();
      // tel: links never navigate the WebView: true is returned whether or not appDial lets the
      // dialer open.
      if (url.startsWith("tel:")) {
        if (OriginPolicy.appDial(origin, view.getUrl(), BuildConfig.ENTRY, url, request.hasGesture())) {
          open(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
        }
        return true;
      }
      // The WebView keeps the URL only when it is same-origin and is neither an identity handoff
      // nor the signed installer; everything else opens as a browsable intent.
      if (!IdentityHandoffPolicy.browserNavigation(origin, url)
          && !StartupRecoveryPolicy.signedInstaller(origin, view.getUrl(), BuildConfig.DRIVER, url)
          && OriginPolicy.same(origin, url)) return false;
      open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
      return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // page is updated before the bridges reset, so request interception already sees the new
      // main-frame URL.
      page = url;
      loading = true;
      dial.documentStarted();
      haptics.documentStarted();
      identity.documentStarted();
      location.documentStarted();
      rideUpdates.documentStarted();
      speech.documentStarted();
      taximeter.documentStarted();
      wallet.documentStarted();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      loading = false;
      // The overlay is hidden unless currentFailure reports that this finished load is the failure
      // being shown.
      if (!StartupRecoveryPolicy.currentFailure(recovery.getVisibility() == View.VISIBLE,
          origin, BuildConfig.ENTRY, failedUrl, url)) recovery.setVisibility(View.GONE);
      // Each new document lacks the wrappers, so they are injected again before any queued return
      // is taken.
      wrappers();
      takeReturn();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      // Errors of subresources are ignored; only the main frame can raise the overlay.
      if (request.isForMainFrame()) fail(request.getUrl().toString(), StartupRecoveryView.Failure.CONNECTION);
    }

    @Override
    public void onReceivedHttpError(
        WebView view, WebResourceRequest request, WebResourceResponse response) {
      // Only statuses that serverUnavailable accepts raise the overlay; any other error page is
      // shown as served.
      if (request.isForMainFrame() && StartupRecoveryPolicy.serverUnavailable(response.getStatusCode())) {
        fail(request.getUrl().toString(), StartupRecoveryView.Failure.SERVER);
      }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      // Cancelling rejects the certificate, so the load never continues past the error.
      handler.cancel();
      fail(error.getUrl(), StartupRecoveryView.Failure.CERTIFICATE);
    }
  }

  /** Allowed: the activity is in the foreground and the page is on the origin. */
  private boolean allowed() {
    // Both must hold: a page on the origin in the background fails, and so does a foreground page
    // elsewhere.
    return resumed && OriginPolicy.same(origin, web.getUrl());
  }

  /** Trusted: the page is the origin's root entry. */
  private boolean trusted() {
    return IdentityHandoffPolicy.entryContext(origin, web.getUrl(), BuildConfig.ENTRY);
  }

  private void load(String marker) {
    loading = true;
    // loading is set first, so takeReturn does not start a second load on top of this one.
    web.loadUrl(origin + BuildConfig.ENTRY + "?" + marker
        + "&__app_version=" + BuildConfig.WEB_VERSION);
  }

  private void retry() {
    recovery.retrying();
    // Pre-increment makes the first retry send 1.
    load("native_retry=" + ++retries);
  }

  private void restore(String value) {
    // alternateSignedOrigin returns null when there is no alternate; nothing changes then.
    if (value == null) return;
    // Saved before the reload, so the next launch starts on this origin too.
    getPreferences(MODE_PRIVATE).edit().putString(ORIGIN, value).apply();
    origin = value;
    retry();
  }

  private void fail(String url, StartupRecoveryView.Failure failure) {
    failedUrl = url;
    // Whether the alternate action is offered is recomputed on every failure.
    recovery.showProblem(failure,
        StartupRecoveryPolicy.alternateSignedOrigin(origin, referrer) != null);
  }

  private void open(Intent intent) {
    // A missing handler or other start failure is swallowed, leaving the page as it is.
    try {
      startActivity(intent);
    } catch (Exception ignored) {
    }
  }

  /** Page events are CustomEvents whose detail is the bridge's JSON, on the origin only. */
  private void dispatch(String name, JSONObject detail) {
    // quote turns both strings into JavaScript string literals, and detail is inserted as JSON
    // text; the origin test runs in the page, so an event is dropped if the page has left the
    // origin.
    String script = "if(location.origin===" + JSONObject.quote(origin)
        + ")window.dispatchEvent(new CustomEvent(" + JSONObject.quote(name)
        + ",{detail:" + detail + "}));";
    // Callers may be on other threads, so evaluation is posted to the UI thread.
    runOnUiThread(() -> web.evaluateJavascript(script, null));
  }

  private void wrappers() {
    // All wrapper scripts are joined into one evaluation.
    web.evaluateJavascript(dial.topFrameWrapper() + haptics.topFrameWrapper()
        + identity.topFrameWrapper() + location.topFrameWrapper()
        + rideUpdates.topFrameWrapper() + speech.topFrameWrapper()
        + taximeter.topFrameWrapper() + wallet.topFrameWrapper(), null);
  }

  /** The sign-in return arrives as galtavan://passenger/google-complete or google-error. */
  private void returned(Intent intent) {
    String url = intent.getDataString();
    if (url == null) return;
    // A URL with a proof queues success; any other data URL is queued as an error.
    String proof = IdentityHandoffPolicy.returnProof(url, BuildConfig.APP);
    if (proof != null) pendingReturn.queue(origin, proof);
    else pendingReturn.queueError(origin, url, BuildConfig.APP);
  }

  private void takeReturn() {
    // take yields a URL to load or null; the load is flagged as in progress first.
    String target = pendingReturn.take(origin, BuildConfig.ENTRY, loading, !resumed);
    if (target != null) {
      loading = true;
      web.loadUrl(target);
    }
  }

  private boolean capture(ValueCallback<Uri[]> callback) {
    // An earlier chooser is answered with null first, so no callback is left without an answer.
    if (chooser != null) chooser.onReceiveValue(null);
    chooser = callback;
    try {
      // The provider serves only an existing file, so an empty one is made for the camera.
      new FileOutputStream(PortraitCaptureProvider.file(this)).close();
      startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
          .putExtra(MediaStore.EXTRA_OUTPUT, PortraitCaptureProvider.uri(this))
          .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), CAPTURE);
    } catch (Exception error) {
      chooser = null;
      callback.onReceiveValue(null);
    }
    return true;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // A notification tap only brings the activity forward; the page keeps its state.
    returned(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Set before wrappers and takeReturn, which depend on the foreground state.
    resumed = true;
    NativeRideUpdates.foreground(true);
    location.resume();
    rideUpdates.resume();
    wrappers();
    takeReturn();
  }

  @Override
  protected void onPause() {
    // Cleared before super, so bridge calls fail allowed() from here on.
    resumed = false;
    NativeRideUpdates.foreground(false);
    rideUpdates.pause();
    wrappers();
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    // Results are routed by request code; any other code, the taximeter's 47 among them, is
    // ignored.
    if (code == 44 || code == 45) location.permissionResult();
    else if (code == 46) rideUpdates.permissionResult();
  }

  @Override
  protected void onActivityResult(int code, int result, Intent data) {
    if (code == NativeSpeechBridge.RESULT_REQUEST) {
      speech.result(result, data, trusted());
    } else if (code == CAPTURE && chooser != null) {
      // On RESULT_OK the capture URI is returned; otherwise null, and the field is cleared so only
      // one answer is sent.
      chooser.onReceiveValue(result == RESULT_OK
          ? new Uri[] {PortraitCaptureProvider.uri(this)} : null);
      chooser = null;
    }
  }

  @Override
  public void onBackPressed() {
    // Back goes through the WebView history before leaving the activity.
    if (web.canGoBack()) web.goBack();
    else super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    // Observers are cleared first, so later service events are not dispatched into the WebView,
    // which is destroyed last.
    NativeRideUpdates.observe(null);
    NativeLocationService.observe(null);
    dial.close();
    haptics.close();
    identity.close();
    location.close();
    rideUpdates.close();
    speech.close();
    taximeter.documentStarted();
    wallet.close();
    web.destroy();
    super.onDestroy();
  }
}
