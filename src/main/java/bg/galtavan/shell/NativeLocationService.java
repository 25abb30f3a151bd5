/*
 * Runs a foreground service that shares GPS fixes for one session at a time. onStartCommand checks
 * the config extra, replaces any running session, enters the foreground, schedules expiry at
 * expires_at and subscribes to GPS on the main looper. Each fix is posted as JSON by one sender
 * thread, and the response code returns to the main thread, where it marks the session active or
 * offline, or ends it. The static active and observer fields let other code query the session and
 * receive status events; end tears a session down and, when last, stops the service.
 */
package bg.galtavan.shell;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Foreground service that shares GPS fixes for one validated lease. Fixes are posted to the
 * lease's ingest path; status events go to the observer on the main thread.
 */
public final class NativeLocationService extends Service implements LocationListener {
  interface Events {
    void emit(JSONObject value);
  }

  /**
   * Both startForeground calls use this id, so the failure notification replaces the starting one.
   */
  static final int NOTIFICATION = 4107;
  /**
   * Set by the activity and read inside a main-thread runnable at the moment each event is
   * delivered.
   */
  private static volatile Events observer;
  /** The service whose session is running, or null. */
  private static volatile NativeLocationService active;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One thread sends posts one at a time in the order the fixes arrived.
   */
  private final ExecutorService sender = Executors.newSingleThreadExecutor();
  /**
   * Posted for expires_at and removed by end.
   */
  private final Runnable expiry = () -> end("expired", "GPS връзката изтече. Отворете приложението.", true);
  /** The running session's config; a post whose config is no longer current is discarded. */
  private volatile JSONObject config;
  /**
   * True once a 2xx arrives for the current config; end resets it.
   */
  private volatile boolean accepted;
  /**
   * Last status sent; "" means none yet, so the first emit of a session always reports.
   */
  private String status = "";
  /**
   * Kept for stopSelf(startId), which stops the service only if no later start has arrived.
   */
  private int startId;

  static void observe(Events value) {
    observer = value;
  }

  static boolean isActive() {
    return active != null;
  }

  /** Another app may navigate only once the server has accepted a fix of this session. */
  static boolean navigationReady() {
    // The static is read once into a local, so a concurrent clear cannot change it between the two
    // checks.
    NativeLocationService value = active;
    return value != null && value.accepted;
  }

  static void stop(Context context, String requestId) {
    NativeLocationService value = active;
    JSONObject current = value == null ? null : value.config;
    // Only a stop whose request id matches by sameRequest ends the session.
    if (current != null
        && NativeRideUpdatesPolicy.sameRequest(current.optString("request_id"), requestId)) {
      value.end("stopped", null, true);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    JSONObject value = null;
    try {
      // A missing or malformed config, or a missing key in getString, throws and takes the error
      // path below.
      value = new JSONObject(intent.getStringExtra("config"));
      // The config arrives as an intent extra, so it is validated again here.
      if (!NativeLocationPolicy.valid(
          intent.getStringExtra("configured_origin"),
          value.getString("origin"),
          value.getString("ingest_path"),
          value.getString("lease_id"),
          value.getString("token"),
          value.getString("expires_at"),
          value.getString("request_id"),
          System.currentTimeMillis())) throw new IllegalArgumentException();
      // A newer start replaces the running session without ending the driver's ride updates.
      end("stopped", null, false);
      NativeRideUpdates.channels(this);
      Notification initial = NativeRideUpdates.notification(
          this, "Зелени такси", "Споделяне на местоположението…", false);
      // From API 29 the foreground type argument is passed; older releases use the two-argument
      // form.
      if (Build.VERSION.SDK_INT >= 29) {
        startForeground(NOTIFICATION, initial, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      } else {
        startForeground(NOTIFICATION, initial);
      }
      this.startId = startId;
      config = value;
      active = this;
      emit("starting", null);
      // The delay is expires_at minus now, so a lease ending 90 s ahead fires in 90000 ms.
      main.postDelayed(expiry,
          Instant.parse(value.getString("expires_at")).toEpochMilli() - System.currentTimeMillis());
      // Minimum distance 0 means fixes arrive by time alone, at the interval cadence derives from
      // display_interval_ms, which is 0 when absent.
      getSystemService(LocationManager.class).requestLocationUpdates(
          LocationManager.GPS_PROVIDER,
          NativeLocationPolicy.cadence(value.optInt("display_interval_ms")),
          0f,
          this,
          Looper.getMainLooper());
    } catch (Exception error) {
      // A bad config is reported with its ids; any running session ends with the same error.
      if (value != null && value != config) report(value, "error", "GPS услугата не може да стартира.");
      // Every start by startForegroundService must reach startForeground, even one that fails.
      NativeRideUpdates.channels(this);
      startForeground(NOTIFICATION, NativeRideUpdates.notification(
          this, "Зелени такси", "GPS услугата не може да стартира.", false));
      // If no session became current, end returns at once and stopSelf below still stops the
      // start.
      end("error", "GPS услугата не може да стартира.", true);
      stopSelf(startId);
    }
    // Not sticky: the system does not recreate the service after killing it.
    return START_NOT_STICKY;
  }

  @Override
  public void onLocationChanged(Location location) {
    // Read once; after end it is null and the fix is dropped.
    JSONObject current = config;
    if (current == null) return;
    try {
      JSONObject fix = new JSONObject()
          .put("lease_id", current.getString("lease_id"))
          .put("request_id", current.getString("request_id"))
          .put("latitude", location.getLatitude())
          .put("longitude", location.getLongitude())
          .put("accuracy_m", location.hasAccuracy() ? location.getAccuracy() : JSONObject.NULL)
          .put("recorded_at", Instant.ofEpochMilli(location.getTime()).toString());
      // The config captured here travels with the post, so its reply can be matched to the
      // session.
      sender.execute(() -> post(current, fix));
    } catch (Exception ignored) {
    }
  }

  // Abstract below API 30 (minSdk is 28): without these, a GPS switch there throws AbstractMethodError.
  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }

  @Override
  public void onProviderEnabled(String provider) {
  }

  @Override
  public void onProviderDisabled(String provider) {
  }

  /** Runs on the sender thread. Redirects are not followed. */
  private void post(JSONObject current, JSONObject fix) {
    int code;
    try {
      HttpURLConnection client = (HttpURLConnection) new URL(
          current.getString("origin") + current.getString("ingest_path")).openConnection();
      // Redirects are not followed, so a 3xx reply is treated as offline.
      client.setInstanceFollowRedirects(false);
      client.setConnectTimeout(4_000);
      client.setReadTimeout(4_000);
      client.setRequestMethod("POST");
      client.setRequestProperty("Authorization", "Bearer " + current.getString("token"));
      client.setRequestProperty("Content-Type", "application/json");
      client.setDoOutput(true);
      byte[] body = fix.toString().getBytes(StandardCharsets.UTF_8);
      // Fixed length sends the body with a Content-Length instead of chunked.
      client.setFixedLengthStreamingMode(body.length);
      try (OutputStream stream = client.getOutputStream()) {
        stream.write(body);
      }
      try {
        code = client.getResponseCode();
      } finally {
        client.disconnect();
      }
    } catch (Exception failure) {
      // Any failure to connect, send or read maps to -1, which reports offline.
      code = -1;
    }
    int result = code;
    main.post(() -> {
      // A reply for a replaced or ended session is dropped; a 401 arriving after a new start
      // leaves the new session running.
      if (config != current) return;
      // These statuses end the session; any other non-2xx only reports offline.
      if (result == 401 || result == 403 || result == 409 || result == 410) {
        end("expired", "Достъпът е прекратен. Отворете приложението.", true);
      } else if (result >= 200 && result < 300) {
        accepted = true;
        emit("active", null);
      } else {
        emit("offline", "Няма връзка със сървъра.");
      }
    });
  }

  /** Emits a status only when it changes; the observer is read on the main thread. */
  private void emit(String value, String message) {
    JSONObject current = config;
    // Repeated statuses are sent once: ten offline replies in a row give one event.
    if (current == null || value.equals(status)) return;
    status = value;
    report(current, value, message);
  }

  private void report(JSONObject current, String value, String message) {
    try {
      JSONObject event = new JSONObject()
          .put("status", value)
          .put("request_id", current.optString("request_id"))
          .put("lease_id", current.optString("lease_id"));
      if (message != null) event.put("message", message);
      main.post(() -> {
        Events callback = observer;
        if (callback != null) callback.emit(event);
      });
    } catch (Exception ignored) {
    }
  }

  /**
   * Ends the running session, if any. Only a last end stops the service and the driver's ride
   * updates; a replacement keeps both.
   */
  private void end(String value, String message, boolean last) {
    // Nothing running makes this a no-op, so onDestroy after an earlier end does nothing more.
    if (config == null) return;
    // Emitted before config is cleared, since emit reads it.
    emit(value, message);
    main.removeCallbacks(expiry);
    getSystemService(LocationManager.class).removeUpdates(this);
    config = null;
    accepted = false;
    status = "";
    // A replacement returns here, keeping the service, its foreground state and the driver's ride
    // updates.
    if (!last) return;
    active = null;
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf(startId);
    NativeRideUpdates.stopDriver(this);
  }

  @Override
  public void onDestroy() {
    end("stopped", null, true);
    // Interrupts a post in flight; any reply still posted finds config null and is dropped.
    sender.shutdownNow();
    super.onDestroy();
  }
}
