/*
 * Exposes ride-update controls to a web page through a JavaScript interface, where calls carry a
 * proof string that the document policy must still accept. topFrameWrapper issues that proof and
 * returns a script that captures it in a frozen wrapper, installed only in the top frame at the
 * configured origin and path "/". Most calls are checked on the calling thread, then rerun on the
 * UI thread and checked again, because documentStarted may invalidate the proof in between. A
 * start request is validated, may be parked in pending while notification permission is asked, and
 * is later replayed by resume or permissionResult into a foreground service start. Status and
 * permission changes go out through the events sink.
 */
package bg.galtavan.shell;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONObject;

final class NativeRideUpdatesBridge {
  private final Activity activity;
  private final Supplier<String> origin;
  private final BooleanSupplier allowed;
  private final BooleanSupplier trusted;
  private final NativeRideUpdates.Events events;
  private final NativeAnnouncementAudio messageAudio;
  /**
   * Shared by every proof check; capability also uses it as its lock, so two concurrent capability
   * calls cannot both create an installation id.
   */
  private final NativeBridgeDocumentPolicy document = new NativeBridgeDocumentPolicy();
  /**
   * Configuration text waiting on the notification permission answer; set by begin, consumed by
   * resume or permissionResult, and dropped by clear, a matching stop, a failed begin or a new
   * document.
   */
  private String pending;
  NativeRideUpdatesBridge(
      Activity activity,
      Supplier<String> origin,
      BooleanSupplier allowed,
      BooleanSupplier trusted,
      NativeRideUpdates.Events events
  ) {
    this.activity = activity;
    this.origin = origin;
    this.allowed = allowed;
    this.trusted = trusted;
    this.events = events;
    messageAudio = new NativeAnnouncementAudio(this::messageAllowed);
  }

  private boolean messageAllowed() {
    return false;
  }

  @JavascriptInterface
  public String capability(String proof) {
    synchronized (document) {
      if (!document.accepts(proof)) return "{\"supported\":false}";
      JSONObject value = NativeRideUpdates.capability();
      try {
      // The installation id is created once and persisted; an empty stored value counts as
      // missing.
      SharedPreferences preferences = activity.getPreferences(Activity.MODE_PRIVATE);
      String installation = preferences.getString("native_updates_installation", "");
      if (installation.isEmpty()) {
        installation = UUID.randomUUID().toString();
        preferences.edit().putString("native_updates_installation", installation).apply();
      }
      // On SDK 33+ without the runtime grant, the state is "prompt" until the app has asked once
      // and "denied" afterwards; otherwise it reflects whether notifications are allowed. Example:
      // SDK 34, not granted, never asked gives "prompt".
      String permission = NativeRideUpdates.notificationsAllowed(activity) ? "granted" : "denied";
      if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
          != PackageManager.PERMISSION_GRANTED) {
        permission = activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("native_updates_notifications_asked", false)
            ? "denied" : "prompt";
      }
      value.put("protocol_version", 1)
          .put("supported", true)
          .put("app_role", BuildConfig.APP)
          .put("installation_id", installation)
          .put("notification_permission", permission)
          .put("notification_can_request", NativeRideUpdatesPolicy.notificationCanRequest(
              Build.VERSION.SDK_INT,
              Build.VERSION.SDK_INT < 33 || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                  == PackageManager.PERMISSION_GRANTED,
              activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("native_updates_notifications_asked", false),
              Build.VERSION.SDK_INT >= 33
                  && activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)))
          .put("driver_gps_required", false)
          .put("driver_gps_active", false);
      } catch (Exception ignored) {
      }
      // If any step above threw, the partly filled object from NativeRideUpdates.capability is
      // still returned.
      return value.toString();
    }
  }

  private void messageBeepAction(String proof, String id) {
    if (document.accepts(proof) && allowed.getAsBoolean() && trusted.getAsBoolean()) {
      messageAudio.play(id);
    }
  }

  @JavascriptInterface
  public boolean messageBeep(String proof, String id) {
    return false;
  }

  @JavascriptInterface
  public void stopMessageBeep(String proof) {
    if (!document.accepts(proof)) return;
    // The proof is checked again on the UI thread because a new document may have invalidated it
    // after this run was queued.
    activity.runOnUiThread(() -> {
      if (document.accepts(proof)) messageAudio.stop();
    });
  }

  @JavascriptInterface
  public void silenceOffer(String proof, String offerId) {
    if (!document.accepts(proof)) return;
    activity.runOnUiThread(() -> {
      // Silencing an offer also needs trusted, which is read when the UI-thread run executes.
      if (document.accepts(proof) && trusted.getAsBoolean()) NativeRideUpdates.silenceOffer(offerId);
    });
  }

  @JavascriptInterface
  public void start(String proof, String configuration) {
    if (!document.accepts(proof)) return;
    activity.runOnUiThread(() -> {
      // start does not check trusted; begin checks allowed and reports failures as events.
      if (document.accepts(proof)) begin(configuration);
    });
  }

  @JavascriptInterface
  public void stop(String proof, String requestId) {
    if (!document.accepts(proof)) return;
    activity.runOnUiThread(() -> {
      if (document.accepts(proof) && trusted.getAsBoolean()) {
        // Dropping a parked configuration with the same request id first keeps resume or
        // permissionResult from starting it again after the stop.
        cancelPending(requestId);
        NativeRideUpdates.stop(activity, requestId, "stopped", null);
      }
    });
  }

  @JavascriptInterface
  public void clear(String proof) {
    if (!document.accepts(proof)) return;
    activity.runOnUiThread(() -> {
      if (document.accepts(proof) && trusted.getAsBoolean()) {
        // Unlike stop, this drops any pending configuration regardless of request id and stops
        // with a null id.
        pending = null;
        messageAudio.reset();
        NativeRideUpdates.stop(activity, null, "stopped", null);
      }
    });
  }

  @JavascriptInterface
  public boolean openSettings(String proof) {
    // The result only reports that the proof was accepted; the settings screen opens later and is
    // skipped if allowed is false by then.
    if (!document.accepts(proof)) return false;
    activity.runOnUiThread(() -> {
      if (!document.accepts(proof) || !allowed.getAsBoolean()) return;
      Intent details = new Intent(
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.fromParts("package", activity.getPackageName(), null)
      );
      Intent notification = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
      try {
        // App notification settings are tried first, then the app details page if no activity
        // handles that action.
        activity.startActivity(notification);
      } catch (ActivityNotFoundException ignored) {
        activity.startActivity(details);
      }
    });
    return true;
  }

  @JavascriptInterface
  public boolean requestPermission(String proof) {
    if (!document.accepts(proof)) return false;
    activity.runOnUiThread(() -> {
      if (!document.accepts(proof) || !allowed.getAsBoolean()) return;
      if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
          != PackageManager.PERMISSION_GRANTED) {
        // Asked before and no rationale means the system will not show the dialog again, so the
        // user is sent to settings instead; openSettings queues its own UI-thread run with the
        // same proof.
        if (activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("native_updates_notifications_asked", false)
            && !activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
          openSettings(proof);
          return;
        }
        // The asked flag is stored before requesting, so later capability and permissionEvent
        // calls report "denied" instead of "prompt" while the grant is missing.
        activity.getPreferences(Activity.MODE_PRIVATE).edit()
            .putBoolean("native_updates_notifications_asked", true).apply();
        activity.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 46);
      } else permissionEvent();
    });
    return true;
  }

  private void permissionEvent() {
    try {
      // Same derivation as in capability, sent as a "permission" status event.
      String permission = NativeRideUpdates.notificationsAllowed(activity) ? "granted" : "denied";
      if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
          != PackageManager.PERMISSION_GRANTED) {
        permission = activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("native_updates_notifications_asked", false)
            ? "denied" : "prompt";
      }
      events.emit(new JSONObject().put("status", "permission").put("notification_permission", permission));
    } catch (Exception ignored) {
    }
  }

  private void error(String configuration, String status, String message) {
    try {
      // request_id and lease_id are copied from the configuration so the page can match the event;
      // text that is not JSON emits nothing.
      JSONObject value = new JSONObject(configuration);
      events.emit(new JSONObject()
          .put("status", status)
          .put("request_id", value.optString("request_id"))
          .put("lease_id", value.optString("lease_id"))
          .put("message", message));
    } catch (Exception ignored) {
    }
  }

  private void begin(String configuration) {
    try {
      // Over 4096 characters, null, or allowed being false all go to the catch below and emit a
      // generic "error" event.
      if (configuration == null || configuration.length() > 4096 || !allowed.getAsBoolean()) {
        throw new IllegalArgumentException();
      }
      JSONObject value = new JSONObject(configuration);
      // getString throws on a missing key, which also ends in the catch below.
      if (value.optInt("protocol_version") != 1
          || !NativeRideUpdatesPolicy.valid(
              origin.get(),
              value.getString("origin"),
              value.getString("poll_path"),
              value.getString("revoke_path"),
              value.getString("lease_id"),
              value.getString("token"),
              value.getString("expires_at"),
              value.getString("request_id"),
              value.getString("app_role"),
              BuildConfig.APP,
              System.currentTimeMillis()
          )) {
        throw new IllegalArgumentException();
      }
      if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
          != PackageManager.PERMISSION_GRANTED) {
        // Already asked and still not granted: report "denied" rather than asking again.
        if (activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("native_updates_notifications_asked", false)) {
          error(configuration, "denied", "Разрешете известията от настройките на Android.");
          return;
        }
        // The configuration waits here until permissionResult or resume replays it.
        pending = configuration;
        activity.getPreferences(Activity.MODE_PRIVATE).edit()
            .putBoolean("native_updates_notifications_asked", true).apply();
        activity.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 46);
        return;
      }
      // Also covers notifications turned off in settings after a grant or on SDK below 33.
      if (!NativeRideUpdates.notificationsAllowed(activity)) {
        error(configuration, "denied", "Разрешете известията от настройките на Android.");
        return;
      }
      pending = null;
      // The configured origin travels with the configuration so the service can repeat the same
      // validation.
      activity.startForegroundService(
          new Intent(activity, NativeRideUpdatesService.class)
              .putExtra("config", configuration)
              .putExtra("configured_origin", origin.get())
      );
    } catch (Exception exception) {
      // Any failure also discards a parked configuration.
      pending = null;
      error(configuration, "error", "Отворете приложението отново, за да включите известията.");
    }
  }

  private void cancelPending(String identifier) {
    try {
      // A null identifier matches any pending request; pending text that fails to parse is
      // dropped.
      if (pending != null && NativeRideUpdatesPolicy.sameRequest(new JSONObject(pending).optString("request_id"), identifier)) {
        pending = null;
      }
    } catch (Exception ignored) {
      pending = null;
    }
  }

  /**
   * Emits the current permission state and replays a parked start once the runtime grant exists;
   * begin decides again whether to park or start.
   */
  void resume() {
    if (!allowed.getAsBoolean()) return;
    permissionEvent();
    if (pending == null) return;
    if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) return;
    String waiting = pending;
    pending = null;
    begin(waiting);
  }

  void permissionResult() {
    permissionEvent();
    // pending is taken out first; a denial emits an error, and if allowed is false now the
    // configuration is put back for resume.
    String waiting = pending;
    pending = null;
    if (waiting == null) return;
    if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      error(waiting, "denied", "Известията не са разрешени.");
      return;
    }
    if (allowed.getAsBoolean()) begin(waiting); else pending = waiting;
  }

  void pause() {
    messageAudio.stop();
  }

  /**
   * Invalidating the proof makes UI-thread runs queued by the previous page fail their second
   * check.
   */
  void documentStarted() {
    pending = null;
    messageAudio.reset();
    document.invalidate();
  }

  // Script that exposes the bridge only in the top frame of the configured origin, bound to this document's proof.
  String topFrameWrapper() {
    // Each wrapper gets a freshly issued proof, quoted into the script as a string literal; the
    // event at the end is "resume" or "pause" depending on allowed at the moment the script is
    // built.
    String token = document.issue();
    return "if(window===window.top&&location.origin==="
        + JSONObject.quote(origin.get())
        + "&&location.pathname==="
        + JSONObject.quote("/")
        + "){(function(raw,proof){if(!raw)return;var bridge=Object.freeze("
        + "{capability:function(){return raw.capability(proof);},"
        + "silenceOffer:function(id){raw.silenceOffer(proof,id);},"
        + "messageBeep:function(id){return raw.messageBeep(proof,id);},"
        + "stopMessageBeep:function(){raw.stopMessageBeep(proof);},"
        + "start:function(value){raw.start(proof,value);},"
        + "stop:function(request){raw.stop(proof,request);},"
        + "clear:function(){raw.clear(proof);},"
        + "openSettings:function(){return raw.openSettings(proof);},"
        + "requestPermission:function(){return raw.requestPermission(proof);}});"
        + "Object.defineProperty(window,'ZeleniNativeRideUpdates',"
        + "{value:bridge,configurable:true,writable:false});"
        + "window.dispatchEvent(new Event('zeleni:native-ride-updates-ready'));"
        + "window.dispatchEvent(new Event('zeleni-native-"
        + (allowed.getAsBoolean() ? "resume" : "pause")
        + "'));})(window.ZeleniNativeRideUpdatesInternal,"
        + JSONObject.quote(token)
        + ");}";
  }

  /**
   * Closing clears the same state as a new document: pending, audio and the proof.
   */
  void close() {
    documentStarted();
  }
}
