/*
 * Runs ride updates end to end: a lease file feeds the backend, the bridge starts updates, the
 * test grants notification permission and runs the service by hand, then follows the notification
 * title, the stored config and the backend log through stop. Two small tests cover a start intent
 * with no configuration and publish with a session that is no longer live.
 */
package bg.galtavan.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeRideUpdatesTest {
  /**
   * The same value keys the lease in the file that lease() writes and travels as the token in the
   * start config, so the two match.
   */
  private static final String TOKEN = "ride_token_0123456789abcdefghijklmnopqrstu";
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @After
  public void stopBackend() {
    // Host.backend is static, so it is destroyed after every test; tests that never start a
    // backend leave it null.
    if (Host.backend != null) Host.backend.destroy();
  }

  /**
   * Overwrites the whole file on each call, which is how the test changes the ride status mid-run;
   * the one-hour expiry stays inside the eight-hour limit that PolicyTest checks.
   */
  private static void lease(File file, String status) throws Exception {
    Files.writeString(file.toPath(), new JSONObject().put(TOKEN, new JSONObject()
        .put("lease_id", "lease-ride-1").put("app_role", "passenger")
        .put("expires_at", Instant.now().plusSeconds(3600).toString())
        .put("ride", new JSONObject().put("id", "ride-1").put("status", status)
            .put("pickup_label", "ул. Главна 1").put("destination_label", "Гара Пловдив")
            .put("fleet_number", "42"))).toString());
  }

  private static String title() {
    Notification posted = shadowOf(Host.context().getSystemService(NotificationManager.class))
        .getNotification(NativeRideUpdates.RIDE_NOTIFICATION);
    // Null means nothing is posted under RIDE_NOTIFICATION, which is how the stop step shows the
    // notice was removed.
    return posted == null ? null : posted.extras.getString(Notification.EXTRA_TITLE);
  }

  private static String stored() {
    // Null means the persisted start config has been cleared.
    return Host.context().getSharedPreferences("native_ride_updates", Context.MODE_PRIVATE)
        .getString("config", null);
  }

  @Test
  public void rideUpdatesFollowTheRideAndRevokeOnStop() throws Exception {
    File leases = folder.newFile("leases.json");
    lease(leases, "assigned");
    String origin = Host.backend(leases);
    MainActivity activity = Host.launch(origin);
    NativeRideUpdatesBridge updates = Host.bridge(activity, "ZeleniNativeRideUpdatesInternal");
    String proof = Host.proof("ZeleniNativeRideUpdatesInternal");
    updates.start(proof, new JSONObject().put("protocol_version", 1).put("origin", origin)
        .put("poll_path", NativeRideUpdatesPolicy.POLL).put("revoke_path", NativeRideUpdatesPolicy.REVOKE)
        .put("lease_id", "lease-ride-1").put("token", TOKEN).put("request_id", "ride-request-1")
        .put("app_role", "passenger").put("expires_at", Instant.now().plusSeconds(3600).toString())
        .toString());
    Host.idle();
    // Start is expected to ask for notification permission with request code 46 before any service
    // runs.
    assertEquals(46, shadowOf(activity).getLastRequestedPermission().requestCode);
    // Permission is granted before the result is delivered, and the result carries empty arrays,
    // so the activity has to read the granted state itself for the service to be started.
    shadowOf(Host.context()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    activity.onRequestPermissionsResult(46, new String[0], new int[0]);
    Intent sent = shadowOf(Host.context()).getNextStartedService();
    // Robolectric records started services without running them, so the test builds the service
    // from the recorded intent and runs one start command.
    Robolectric.buildService(NativeRideUpdatesService.class, sent).create().startCommand(0, 1);

    // A poll posts the ride notice first and reports "active" after it.
    Host.await(() -> "active".equals(Host.last("zeleni:native-ride-updates").optString("status")));
    assertEquals("На път сме", title());
    assertTrue(stored().contains("lease-ride-1"));
    lease(leases, "in_progress");
    Host.await(() -> "Пътувате".equals(title()));

    updates.stop(proof, "ride-request-1");
    Host.idle();
    assertEquals("stopped", Host.last("zeleni:native-ride-updates").optString("status"));
    assertNull(title());
    assertNull(stored());
    // The revoke reaches the backend after stop returns, hence await rather than an immediate
    // check of the log.
    Host.await(() -> Host.log.contains("POST /api/native-updates/revoke 204"));
  }

  @Test
  public void aStartWithoutConfigurationEntersTheForegroundBeforeItStops() {
    NativeRideUpdatesService service = Robolectric.buildService(NativeRideUpdatesService.class,
        new Intent(Host.context(), NativeRideUpdatesService.class)).create().startCommand(0, 1).get();
    assertEquals(NativeRideUpdates.RIDE_NOTIFICATION, shadowOf(service).getLastForegroundNotificationId());
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void publishSkipsTheActionOnceTheSessionIsNoLongerLive() throws Exception {
    // A one-element array, because the lambda may only capture effectively final locals.
    boolean[] ran = {false};
    NativePublicationPolicy.publish(this, () -> false, () -> ran[0] = true);
    assertFalse(ran[0]);
  }
}
