/*
 * Exercises MainActivity through Host. Each test launches it, drives its WebView client, chrome
 * client or JavaScript bridges directly, and asserts on the URL loaded, the activities started and
 * the events the page received. Bridge calls pass the proof that Host parses from the latest
 * wrapper script. Most outcomes arrive asynchronously, so tests idle the looper before reading
 * events or started intents. Fake apps are added through the shadow package manager so that
 * intents resolve, and find and shown inspect the recovery screen by its visible text.
 */
package bg.galtavan.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslError;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Expected start URL: the origin with the shell version and web version as query parameters.
   */
  private static final String START =
      BuildConfig.ORIGIN + "/?shell_version=1.1.224&__app_version=" + BuildConfig.WEB_VERSION;

  /**
   * Depth-first search of the view tree for the first TextView whose text equals the string
   * exactly; returns null when none matches.
   */
  private static View find(View view, String text) {
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        View found = find(((ViewGroup) view).getChildAt(index), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  private static boolean shown(Activity activity, String text) {
    View view = find(activity.getWindow().getDecorView(), text);
    // isShown also requires every ancestor to be visible, so views inside a hidden recovery panel
    // count as not shown even though they still exist.
    return view != null && view.isShown();
  }

  /** Installs an app whose activity answers the filter. */
  private static void resolves(String app, IntentFilter filter) throws Exception {
    // The component's class name is derived from the package name; only the package and the filter
    // matter for resolution.
    ComponentName component = new ComponentName(app, app + ".Main");
    ShadowPackageManager packages = shadowOf(Host.context().getPackageManager());
    // Registers the component so the filter has an activity to attach to.
    packages.addActivityIfNotPresent(component);
    packages.addIntentFilterForActivity(component, filter);
  }

  private static IntentFilter filter(String action, String category) {
    IntentFilter filter = new IntentFilter(action);
    filter.addCategory(category);
    return filter;
  }

  @Test
  public void startOpensTheOriginWithEveryBridge() {
    MainActivity activity = Host.launch();
    assertEquals(START, activity.web.getUrl());
    // The start URL must also pass the installed-content policy's entry check for the root path
    // and the current web version.
    assertTrue(InstalledWebPolicy.entry(BuildConfig.ORIGIN, START, "/", BuildConfig.WEB_VERSION));
    for (String name : Host.BRIDGES) {
      assertNotNull(name, Host.bridge(activity, name));
      // Every bridge needs both a registered object and a proof taken from a wrapper evaluated
      // during launch.
      assertNotNull(Host.proof(name));
    }
    assertTrue(activity.web.getSettings().getJavaScriptEnabled());
  }

  @Test
  public void aNewDocumentRevokesTheProof() {
    MainActivity activity = Host.launch();
    NativeHapticsBridge haptics = Host.bridge(activity, "ZeleniHapticsInternal");
    String proof = Host.proof("ZeleniHapticsInternal");
    assertEquals(NativeHapticsPolicy.CAPABILITY, haptics.capability(proof));
    // A second onPageStarted stands for a new document; the earlier proof no longer unlocks the
    // bridge, which then reports itself unsupported instead of failing.
    Host.client(activity).onPageStarted(activity.web, START, null);
    assertEquals("{\"supported\":false}", haptics.capability(proof));
  }

  @Test
  public void startupRecoveryShowsRetriesAndHides() {
    // The referrer extra supplies a second origin, which the recovery screen later offers as the
    // installation-address button.
    MainActivity activity = Host.launch(Host.launcher()
        .putExtra(Intent.EXTRA_REFERRER_NAME, "https://install.ride-shell.example"));
    WebViewClient client = Host.client(activity);
    // A main-frame error with no error object, followed by the finish callback, is enough to show
    // the connection failure panel.
    client.onReceivedError(activity.web, Host.request(START, "GET", true, false), null);
    client.onPageFinished(activity.web, START);
    assertTrue(shown(activity, StartupRecoveryView.Failure.CONNECTION.heading));
    assertTrue(shown(activity, "Адрес от инсталацията"));

    // Retry reloads the same origin with native_retry=1; the counter grows with each retry and
    // reaches 2 and then 3 below.
    find(activity.getWindow().getDecorView(), "Опитай отново").performClick();
    String retry = BuildConfig.ORIGIN + "/?native_retry=1&__app_version=" + BuildConfig.WEB_VERSION;
    assertEquals(retry, activity.web.getUrl());
    assertTrue(shown(activity, "Свързване…"));
    // A 503 on the retried main-frame request switches the panel to the server failure heading.
    client.onReceivedHttpError(activity.web, Host.request(retry, "GET", true, false),
        new android.webkit.WebResourceResponse("text/html", "UTF-8", 503, "Unavailable",
            java.util.Map.of(), null));
    assertTrue(shown(activity, StartupRecoveryView.Failure.SERVER.heading));

    boolean[] cancelled = {false};
    // Only cancel is overridden and records the call; the test proves that the activity cancels
    // certificate errors rather than proceeding, and then shows the certificate heading.
    client.onReceivedSslError(activity.web, new SslErrorHandler() {
      @Override
      public void cancel() {
        cancelled[0] = true;
      }
    }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, START));
    assertTrue(cancelled[0]);
    assertTrue(shown(activity, StartupRecoveryView.Failure.CERTIFICATE.heading));

    // Choosing the installation address loads it as the second retry and saves it under the origin
    // preference key.
    find(activity.getWindow().getDecorView(), "Адрес от инсталацията").performClick();
    assertTrue(activity.web.getUrl().startsWith("https://install.ride-shell.example/?native_retry=2&"));
    assertEquals("https://install.ride-shell.example",
        activity.getPreferences(Activity.MODE_PRIVATE).getString("origin", null));
    // Choosing the system address goes back to the built-in origin as the third retry.
    find(activity.getWindow().getDecorView(), "Адрес на системата").performClick();
    assertTrue(activity.web.getUrl().startsWith(BuildConfig.ORIGIN + "/?native_retry=3&"));
    // A completed load hides the recovery screen.
    Host.load(activity);
    assertFalse(shown(activity, "Опитай отново"));
  }

  @Test
  public void recoveryIgnoresSubresourcesAndClientErrors() {
    MainActivity activity = Host.launch();
    WebViewClient client = Host.client(activity);
    // An error on a subresource is ignored, and a 404 on the main frame is not treated as either a
    // connection failure or a server failure.
    client.onReceivedError(activity.web,
        Host.request(BuildConfig.ORIGIN + "/app.js", "GET", false, false), null);
    client.onReceivedHttpError(activity.web, Host.request(START, "GET", true, false),
        new android.webkit.WebResourceResponse("text/html", "UTF-8", 404, "Not Found",
            java.util.Map.of(), null));
    assertFalse(shown(activity, StartupRecoveryView.Failure.CONNECTION.heading));
    assertFalse(shown(activity, StartupRecoveryView.Failure.SERVER.heading));
  }

  @Test
  public void dialOpensTheDialerFromTheBridgeAndFromLinks() {
    MainActivity activity = Host.launch();
    ShadowActivity shadow = shadowOf(activity);
    NativeDialBridge dial = Host.bridge(activity, "ZeleniNativeDialInternal");
    // The bridge call only accepts the request; the dialer intent and the opened event appear
    // after the looper runs.
    assertTrue(dial.openDialer(Host.proof("ZeleniNativeDialInternal"), "+359888123456", "d1"));
    Host.idle();
    Intent opened = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, opened.getAction());
    assertEquals("tel:+359888123456", opened.getDataString());
    assertEquals("opened", Host.last("zeleni:native-dial").optString("status"));

    WebViewClient client = Host.client(activity);
    // A tel: link without a user gesture is swallowed: reported as handled, but no activity
    // starts. With a gesture, the same link opens the dialer.
    assertTrue(client.shouldOverrideUrlLoading(activity.web,
        Host.request("tel:+359888123456", "GET", true, false)));
    assertNull(shadow.getNextStartedActivity());
    assertTrue(client.shouldOverrideUrlLoading(activity.web,
        Host.request("tel:+359888123456", "GET", true, true)));
    assertEquals(Intent.ACTION_DIAL, shadow.getNextStartedActivity().getAction());
  }

  @Test
  public void bridgesRefuseWorkOnceTheActivityIsPaused() {
    MainActivity activity = Host.launch();
    NativeDialBridge dial = Host.bridge(activity, "ZeleniNativeDialInternal");
    String proof = Host.proof("ZeleniNativeDialInternal");
    // Pausing sends the page a pause event, which is the last script evaluated.
    Host.controller.pause();
    assertTrue(Host.Scripts.all.get(Host.Scripts.all.size() - 1).contains("zeleni-native-pause"));
    // The call is still accepted, but by the time the queued work runs the activity has paused, so
    // nothing starts and the page receives DIAL_CONTEXT_CHANGED.
    assertTrue(dial.openDialer(proof, "+359888123456", "d2"));
    Host.idle();
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertEquals("DIAL_CONTEXT_CHANGED", Host.last("zeleni:native-dial").optString("code"));
  }

  @Test
  public void hapticsPerformOnTheWebView() {
    MainActivity activity = Host.launch();
    // Gives the window focus before the haptic call, as it would have on screen.
    Host.controller.windowFocusChanged(true);
    NativeHapticsBridge haptics = Host.bridge(activity, "ZeleniHapticsInternal");
    haptics.perform(Host.proof("ZeleniHapticsInternal"), "confirm");
    Host.idle();
    // Checks which feedback constant the WebView received for the confirm kind.
    assertEquals(16, shadowOf(activity.web).lastHapticFeedbackPerformed());
  }

  @Test
  public void googleSignInOpensTheBrowserAndItsReturnReachesThePage() throws Exception {
    MainActivity activity = Host.launch();
    // Registers a browsable https handler so the sign-in page has a browser to open in.
    IntentFilter browser = filter(Intent.ACTION_VIEW, Intent.CATEGORY_BROWSABLE);
    browser.addCategory(Intent.CATEGORY_DEFAULT);
    browser.addDataScheme("https");
    resolves("browser.example", browser);
    NativeIdentityBridge identity = Host.bridge(activity, "ZeleniNativeIdentityInternal");
    String proof = Host.proof("ZeleniNativeIdentityInternal");
    String ticket = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";
    assertTrue(identity.available(proof));
    // available is true once a browser resolves; open then starts the browser at the origin's
    // sign-in path, with the ticket as a query parameter.
    assertTrue(identity.open(proof, "g1", ticket));
    Host.idle();
    assertEquals(BuildConfig.ORIGIN + "/api/auth/passenger/google/browser?ticket=" + ticket,
        shadowOf(activity).getNextStartedActivity().getDataString());
    assertEquals("opened", Host.last("zeleni:native-identity").optString("status"));

    // The custom-scheme return link arrives as a new intent; the activity reloads the origin with
    // a fresh 36-character native_identity value and puts the ticket in the fragment.
    Host.deliver(new Intent(Intent.ACTION_VIEW,
        Uri.parse("galtavan://passenger/google-complete?proof=" + ticket)));
    assertTrue(activity.web.getUrl().matches(
        "https://app\\.ride-shell\\.example/\\?native_identity=[-a-f0-9]{36}#google_complete=" + ticket));
    // Replays the load so the activity is on a finished page before the cancellation return
    // arrives; that return ends the URL with the reason in the fragment.
    Host.load(activity);
    Host.deliver(new Intent(Intent.ACTION_VIEW,
        Uri.parse("galtavan://passenger/google-error?reason=cancelled")));
    assertTrue(activity.web.getUrl().endsWith("#google_error=cancelled"));
  }

  @Test
  public void wazeOpensOnlyApprovedLinks() {
    MainActivity activity = Host.launch();
    NativeLocationBridge location = Host.bridge(activity, "ZeleniNativeLocationInternal");
    String proof = Host.proof("ZeleniNativeLocationInternal");
    String waze = "https://waze.com/ul?ll=42.1354,24.7453&navigate=yes&vehicle_type=taxi"
        + "&utm_source=zeleni_taxi";
    // A link on a host other than the approved navigation service is refused at once with false.
    assertFalse(location.navigate(proof, "https://maps.example/ul?ll=1,2", "w0"));
    assertTrue(location.navigate(proof, waze, "w1"));
    Host.idle();
    // Approved links are opened unchanged.
    assertEquals(waze, shadowOf(activity).getNextStartedActivity().getDataString());
    JSONObject event = Host.last("zeleni:native-location");
    assertEquals("opened", event.optString("navigation_status"));
    // The default of true makes a missing key fail; with no location sharing running, background
    // GPS is reported as not ready.
    assertFalse(event.optBoolean("background_gps_ready", true));
  }

  @Test
  public void speechResultComesBackAsAnEvent() throws Exception {
    MainActivity activity = Host.launch();
    // Registers a speech recognizer so the recognition intent resolves before capability is
    // checked.
    resolves("speech.example",
        filter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, Intent.CATEGORY_DEFAULT));
    NativeSpeechBridge speech = Host.bridge(activity, "ZeleniNativeSpeechInternal");
    String proof = Host.proof("ZeleniNativeSpeechInternal");
    assertTrue(speech.capability(proof).contains("\"supported\":true"));
    assertTrue(speech.start(proof, "s1"));
    Host.idle();
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
    // Delivers the recognizer's result as the system would; the transcript becomes the event's
    // text.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
        .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
            new ArrayList<>(Arrays.asList("Чакам пред входа"))));
    JSONObject event = Host.last("zeleni:native-speech");
    assertEquals("result", event.optString("status"));
    assertEquals("Чакам пред входа", event.optString("text"));
  }

  @Test
  public void walletLaunchesGoogleWallet() throws Exception {
    MainActivity activity = Host.launch();
    // Registers a launcher entry for the wallet package so available returns true and open can
    // start it.
    resolves(NativeWalletBridge.PACKAGE, filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER));
    NativeWalletBridge wallet = Host.bridge(activity, "ZeleniNativeWalletInternal");
    String proof = Host.proof("ZeleniNativeWalletInternal");
    assertTrue(wallet.available(proof));
    assertTrue(wallet.open(proof, "p1"));
    Host.idle();
    assertEquals(NativeWalletBridge.PACKAGE,
        shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    assertEquals("opened", Host.last("zeleni:native-wallet").optString("status"));
  }

  @Test
  public void portraitCaptureReturnsTheCameraPhoto() throws Exception {
    MainActivity activity = Host.launch();
    // The array holder lets the lambda record what the chooser returns.
    Uri[][] chosen = {null};
    ValueCallback<Uri[]> callback = value -> chosen[0] = value;
    WebChromeClient chrome = shadowOf(activity.web).getWebChromeClient();
    // createIntent returns null here, so the capture intent asserted below is built by the
    // activity itself.
    assertTrue(chrome.onShowFileChooser(activity.web, callback, new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return new String[] {"image/*"}; }
      public boolean isCaptureEnabled() { return true; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return null; }
    }));
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
    // The camera writes to the EXTRA_OUTPUT URI supplied by the activity and must be granted write
    // access to it.
    Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertTrue((started.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
    try (OutputStream camera = activity.getContentResolver().openOutputStream(output)) {
      // The test plays the camera by writing three bytes into that URI.
      camera.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF});
    }
    // A camera that wrote to EXTRA_OUTPUT may return no data intent; the callback still receives
    // the output URI.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
    assertEquals(output, chosen[0][0]);
    // Querying the same URI reports a size of 3, showing that the provider serves the file that
    // was written.
    try (Cursor cursor = activity.getContentResolver().query(output, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      assertEquals(3, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
    }
  }

  @Test
  public void linksOpenOutsideUnlessSameOriginPages() {
    MainActivity activity = Host.launch();
    WebViewClient client = Host.client(activity);
    String installer = BuildConfig.ORIGIN + "/install/Zeleni-Passenger.apk";
    // Installer downloads, the auth API path and other hosts all leave the WebView: the client
    // returns true and starts a viewer with the exact URL.
    for (String url : new String[] {installer, BuildConfig.ORIGIN + "/api/auth/passenger/google",
        "https://elsewhere.example/"}) {
      assertTrue(url, client.shouldOverrideUrlLoading(activity.web, Host.request(url, "GET", true, true)));
      assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
    }
    // An ordinary same-origin page stays in the WebView.
    assertFalse(client.shouldOverrideUrlLoading(activity.web,
        Host.request(BuildConfig.ORIGIN + "/rides", "GET", true, true)));
  }

  @Test
  public void notificationTapBringsTheRunningActivityForward() {
    MainActivity activity = Host.launch();
    // Builds the ride notification only to read its tap intent; the title and text do not matter
    // here.
    PendingIntent tap = NativeRideUpdates.notification(activity, "Зелени такси", "x", false).contentIntent;
    Intent intent = shadowOf(tap).getSavedIntent();
    assertEquals("bg.galtavan.OPEN_CURRENT_RIDE", intent.getAction());
    assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    // Pushing a history entry moves the WebView to /rides. After the tap intent is delivered the
    // URL is still /rides, so the running page is kept rather than reloaded at the start URL.
    shadowOf(activity.web).pushEntryToHistory(BuildConfig.ORIGIN + "/rides");
    Host.deliver(intent);
    assertEquals(BuildConfig.ORIGIN + "/rides", activity.web.getUrl());
  }
}
