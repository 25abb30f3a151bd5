/*
 * Runs the native location service against the external backend stub started by Host.backend. A
 * lease file maps one token to a lease, config builds the start JSON, and fix feeds a simulated
 * GPS fix through the shadow location manager. One test goes through the activity's bridge and
 * permission prompt into the service and checks that the stub stored the fix. The others start the
 * service directly to check expiry, a refused token and request ids. Each test gets a fresh stub
 * and lease file, and the stub process is destroyed afterwards.
 */
package bg.galtavan.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeLocationServiceTest {
  /**
   * Key of the only lease in the lease file; any other token is unknown to the stub.
   */
  private static final String TOKEN = "gps_token_0123456789abcdefghijklmnopqrstuv";
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private File leases;
  private String origin;

  @Before
  public void backend() throws Exception {
    leases = folder.newFile("leases.json");
    // The lease stays valid for an hour, longer than any test runs.
    Files.writeString(leases.toPath(), new JSONObject().put(TOKEN, new JSONObject()
        .put("lease_id", "lease-gps-1").put("app_role", "passenger")
        .put("expires_at", Instant.now().plusSeconds(3600).toString())).toString());
    origin = Host.backend(leases);
    shadowOf(Host.context()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  @After
  public void stopBackend() {
    Host.backend.destroy();
  }

  /**
   * seconds sets the session expiry relative to now; a negative value yields a session that has
   * already expired.
   */
  private String config(String request, String token, long seconds) throws Exception {
    return new JSONObject().put("origin", origin).put("ingest_path", "/api/native-gps/telemetry")
        .put("lease_id", "lease-gps-1").put("token", token).put("request_id", request)
        .put("expires_at", Instant.now().plusSeconds(seconds).toString()).toString();
  }

  private static void fix() {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(42.1354);
    location.setLongitude(24.7453);
    location.setAccuracy(8f);
    location.setTime(System.currentTimeMillis());
    // Delivered through the shadow, so listeners registered with the location manager receive it.
    shadowOf(Host.context().getSystemService(LocationManager.class)).simulateLocation(location);
  }

  private NativeLocationService start(String config) {
    Intent intent = new Intent(Host.context(), NativeLocationService.class)
        .putExtra("config", config).putExtra("configured_origin", origin);
    // create followed by startCommand mimics the system starting the service; the built service is
    // returned for shadow inspection.
    return Robolectric.buildService(NativeLocationService.class, intent).create().startCommand(0, 1).get();
  }

  @Test
  public void fixReachesTheBackendAndStopEndsSharing() throws Exception {
    // Launching with the stub's origin makes it the activity's configured origin.
    MainActivity activity = Host.launch(origin);
    NativeLocationBridge location = Host.bridge(activity, "ZeleniNativeLocationInternal");
    String proof = Host.proof("ZeleniNativeLocationInternal");
    location.start(proof, config("gps-request-1", TOKEN, 3600));
    Host.idle();
    // Starting first asks for location permission; the test grants it and replays the permission
    // result so the bridge goes on to start the service.
    assertEquals(44, shadowOf(activity).getLastRequestedPermission().requestCode);
    shadowOf(Host.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    activity.onRequestPermissionsResult(44, new String[0], new int[0]);
    Intent sent = shadowOf(activity.getApplication()).getNextStartedService();
    // The started service intent is only recorded, so the test builds and starts the service from
    // it.
    Robolectric.buildService(NativeLocationService.class, sent).create().startCommand(0, 1);
    fix();
    // The upload runs off the main thread, so await polls until the page sees the active status.
    Host.await(() -> "active".equals(Host.last("zeleni:native-location").optString("status")));
    // The stub appends each fix it receives to telemetry.jsonl next to the lease file.
    String kept = Files.readString(new File(leases.getParentFile(), "telemetry.jsonl").toPath());
    assertTrue(kept, kept.contains("\"latitude\":42.1354") && kept.contains("gps-request-1"));

    location.navigate(proof, "https://waze.com/ul?ll=42.1,24.7&navigate=yes&vehicle_type=taxi"
        + "&utm_source=zeleni_taxi", "w1");
    Host.idle();
    // While sharing is active, navigation reports background GPS as ready.
    assertTrue(Host.last("zeleni:native-location").getBoolean("background_gps_ready"));
    location.stop(proof, "gps-request-1");
    Host.idle();
    assertEquals("stopped", Host.last("zeleni:native-location").optString("status"));
    // Stopping with the same request id ends sharing.
    assertFalse(NativeLocationService.isActive());
  }

  @Test
  public void anExpiredStartEntersTheForegroundBeforeItStops() throws Exception {
    NativeLocationService service = start(config("gps-request-3", TOKEN, -60));
    // Even a start that has already expired posts the foreground notification, as a service
    // started in the foreground must, before it stops itself.
    assertEquals(NativeLocationService.NOTIFICATION, shadowOf(service).getLastForegroundNotificationId());
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void sessionEndsOnExpiryAndRefusalButNotOnAnotherRequestsStop() throws Exception {
    List<JSONObject> events = new ArrayList<>();
    NativeLocationService.observe(events::add);
    shadowOf(Host.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    NativeLocationService service = start(config("gps-request-2", TOKEN, 60));
    // A stop naming a different request id leaves the session running.
    NativeLocationService.stop(service, "gps-request-9");
    Host.idle();
    assertTrue(NativeLocationService.isActive());
    // Advancing the clock past the 60-second expiry ends the session with an expired event.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    assertEquals("expired", events.get(events.size() - 1).getString("status"));
    assertFalse(NativeLocationService.isActive());

    // Uses a token that is absent from the lease file; after the first fix, the session ends as
    // expired for that request id.
    start(config("gps-request-3", "refused_token_0123456789abcdefghijklmnop", 3600));
    fix();
    Host.await(() -> "expired".equals(events.get(events.size() - 1).optString("status")));
    assertEquals("gps-request-3", events.get(events.size() - 1).getString("request_id"));
    assertFalse(NativeLocationService.isActive());
  }
}
