/*
 * Shared test plumbing that drives MainActivity without a real WebView. launch builds the
 * activity, clears the recorded scripts and replays one page load, while the Scripts shadow
 * records every evaluateJavascript call so that proof, events and last can parse them afterwards.
 * Tests get the client and bridges from the WebView shadow, build requests with request, and use
 * idle or await to flush main-looper work. backend starts an external HTTPS stub process and
 * points the JVM's default HTTPS connections at its certificate. controller, backend, log and the
 * script list are static and shared by all calls within a test.
 */
package bg.galtavan.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Plays the host's part: starts MainActivity, plays page loads and reads what the page got. */
public final class Host {
  /** Keeps every script evaluated in a WebView; registered in robolectric.properties. */
  @Implements(WebView.class)
  public static final class Scripts extends ShadowWebView {
    /**
     * Static so it outlives a single WebView; launch clears it, so it holds only the scripts since
     * the last launch, oldest first.
     */
    static final List<String> all = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      all.add(script);
      // Delegates after recording, so the default shadow behaviour and callbacks are kept.
      super.evaluateJavascript(script, callback);
    }
  }

  /**
   * JavaScript interface names that every launch must register; the start test checks that each
   * has both an object and a proof wrapper.
   */
  static final String[] BRIDGES = {"ZeleniNativeDialInternal", "ZeleniHapticsInternal",
      "ZeleniNativeIdentityInternal", "ZeleniNativeLocationInternal",
      "ZeleniNativeRideUpdatesInternal", "ZeleniNativeSpeechInternal", "ZeleniTaximeterInternal",
      "ZeleniNativeWalletInternal"};
  /**
   * Controller of the most recent launch; deliver and the tests that pause use it, so it always
   * refers to the activity launched last.
   */
  static ActivityController<MainActivity> controller;
  static Process backend;
  /** What the stub printed after starting: one line per request. */
  static final List<String> log = java.util.Collections.synchronizedList(new ArrayList<>());

  static Application context() {
    return RuntimeEnvironment.getApplication();
  }

  static Intent launcher() {
    return context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
  }

  /** Starts MainActivity from its launcher intent and plays the start page's load. */
  static MainActivity launch() {
    return launch(launcher());
  }

  static MainActivity launch(Intent intent) {
    Scripts.all.clear();
    // setup runs the activity through create, start and resume, so the WebView and its client
    // exist before load replays the page.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    load(controller.get());
    return controller.get();
  }

  /** Points the shell's origin setting at the given origin, then launches. */
  static MainActivity launch(String origin) {
    // commit rather than apply puts the value on disk before the activity reads it during launch;
    // the recovery test reads the same key back through activity.getPreferences.
    context().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
        .edit().putString("origin", origin).commit();
    return launch();
  }

  /** Delivers an intent to the running activity as Android does: paused, then resumed. */
  static void deliver(Intent intent) {
    controller.pause().newIntent(intent).resume();
  }

  /** Plays the load of the URL the WebView was last asked to load. */
  static void load(MainActivity activity) {
    WebViewClient client = client(activity);
    String url = activity.web.getUrl();
    // Robolectric runs no network, so the start and finish callbacks are invoked by hand, in a
    // real load's order, with the current URL.
    client.onPageStarted(activity.web, url, null);
    client.onPageFinished(activity.web, url);
  }

  static WebResourceRequest request(String url, String method, boolean mainFrame, boolean gesture) {
    // Synthetic request that is never a redirect and has no headers; only the URL, method,
    // main-frame flag and gesture vary.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return gesture; }
      public String getMethod() { return method; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  static WebViewClient client(MainActivity activity) {
    // Read from the shadow, which keeps the client that the activity installed.
    return shadowOf(activity.web).getWebViewClient();
  }

  /** The proof in the last evaluated wrapper for that interface. */
  static String proof(String internal) {
    // Matches an argument pair such as (window.Name,"…") in which the proof is exactly 43
    // characters from letters, digits, underscore and dash; the interface name is inserted into
    // the pattern unescaped.
    Pattern pattern = Pattern.compile("\\(window\\." + internal + ",\"([A-Za-z0-9_-]{43})\"\\)");
    // Searched newest first, so after a reload the current proof wins over revoked ones.
    for (int index = Scripts.all.size() - 1; index >= 0; index--) {
      Matcher matcher = pattern.matcher(Scripts.all.get(index));
      if (matcher.find()) return matcher.group(1);
    }
    throw new AssertionError("No wrapper for " + internal);
  }

  @SuppressWarnings("unchecked")
  static <T> T bridge(MainActivity activity, String internal) {
    return (T) shadowOf(activity.web).getJavascriptInterface(internal);
  }

  /** Details of every page event of that name so far. */
  static List<JSONObject> events(String name) {
    idle();
    // The name is quoted with JSONObject.quote, so only scripts that write it in exactly that form
    // are matched.
    String prefix = "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(name) + ",{detail:";
    List<JSONObject> found = new ArrayList<>();
    for (String script : Scripts.all) {
      int at = script.indexOf(prefix);
      if (at < 0) continue;
      try {
        // The detail JSON runs from the end of the prefix to four characters before the end of the
        // script, so every dispatch script must close with exactly four characters after the
        // detail. A parse failure fails the test and shows the script.
        found.add(new JSONObject(script.substring(at + prefix.length(), script.length() - 4)));
      } catch (Exception error) {
        throw new AssertionError(script, error);
      }
    }
    return found;
  }

  static JSONObject last(String name) {
    List<JSONObject> found = events(name);
    // An empty object when no event exists lets await conditions call optString without a null
    // check; it then yields an empty string, which never matches a status.
    return found.isEmpty() ? new JSONObject() : found.get(found.size() - 1);
  }

  static void idle() {
    // Robolectric's main looper runs queued tasks only when told, so this runs everything posted
    // so far.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds, for work done on other threads. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    // Polls every 20 ms for up to 15 seconds and idles the looper on each pass, so results posted
    // from other threads are delivered before the condition is checked.
    for (long end = System.nanoTime() + 15_000_000_000L; System.nanoTime() < end; Thread.sleep(20)) {
      idle();
      if (condition.getAsBoolean()) return;
    }
    throw new AssertionError("Timed out");
  }

  /**
   * Starts stubs/BackendStub.java on the lease file, trusts its certificate and returns its
   * origin. The stub keeps posted fixes in telemetry.jsonl beside the lease file.
   */
  static String backend(File leases) throws Exception {
    log.clear();
    backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "stubs/BackendStub.java", leases.getAbsolutePath(), "0").redirectErrorStream(true).start();
    BufferedReader output = new BufferedReader(
        new InputStreamReader(backend.getInputStream(), StandardCharsets.UTF_8));
    String port = null, store = null;
    // Reads the startup lines until the telemetry= line or end of stream, picking out port= and
    // truststore=. If the stream ends first, the missing values raise the error below.
    for (String line; (line = output.readLine()) != null && !line.startsWith("telemetry="); ) {
      if (line.startsWith("port=")) port = line.substring(5);
      if (line.startsWith("truststore=")) store = line.substring(11);
    }
    if (port == null || store == null) throw new IllegalStateException("Stub did not start");
    // The remaining output is drained into log on a daemon thread, so the stub never blocks on a
    // full pipe and the thread does not keep the JVM alive.
    Thread drain = new Thread(() -> output.lines().forEach(log::add));
    drain.setDaemon(true);
    drain.start();
    KeyStore trusted = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream(store)) {
      trusted.load(input, "changeit".toCharArray());
    }
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(trusted);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(null, trust.getTrustManagers(), null);
    // Sets the process-wide default, so every later HttpsURLConnection in this JVM that does not
    // set its own factory accepts the stub's certificate.
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    return "https://localhost:" + port;
  }
}
