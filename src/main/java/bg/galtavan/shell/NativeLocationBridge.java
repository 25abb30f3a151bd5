/*
 * Lets JavaScript in the WebView start and stop a foreground GPS service, open navigation and open
 * the app's settings page, with each call gated by a per-page token and the allowed flag. A start
 * request is validated in begin, parked in pending while location and, on API 33 and above,
 * notification permissions are requested, and resumed from permissionResult or resume. When the
 * checks pass, the config is handed to NativeLocationService. Errors and navigation results go
 * back to the page as JSON through events.
 */
package bg.galtavan.shell;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONObject;

final class NativeLocationBridge {
  private final Activity activity;
  private final Supplier<String> origin;
  private final BooleanSupplier allowed;
  private final NativeLocationService.Events events;
  private final Consumer<String> navigate;
  private final NativeBridgeDocumentPolicy document = new NativeBridgeDocumentPolicy();
  /**
   * Set while a permission dialog is outstanding so that resume does not restart begin underneath
   * it.
   */
  private boolean requestingPermission;
  /**
   * The raw config of a start request waiting on permissions or on allowed; there is at most one,
   * and a newer start replaces it.
   */
  private String pending;

  NativeLocationBridge(
      Activity activity,
      Supplier<String> origin,
      BooleanSupplier allowed,
      NativeLocationService.Events events,
      Consumer<String> navigate
  ) {
    this.activity = activity;
    this.origin = origin;
    this.allowed = allowed;
    this.events = events;
    this.navigate = navigate;
  }

  @JavascriptInterface
  public void start(String nativeBridgeToken, String config) {
    if (!document.accepts(nativeBridgeToken)) {
      return;
    }
    // The token is checked again on the UI thread because the page may have been replaced since
    // the JavaScript call.
    activity.runOnUiThread(() -> {
      if (document.accepts(nativeBridgeToken)) {
        begin(config);
      }
    });
  }
  @JavascriptInterface
  public void stop(String nativeBridgeToken, String requestId) {
    if (!document.accepts(nativeBridgeToken)) {
      return;
    }
    activity.runOnUiThread(() -> {
      if (document.accepts(nativeBridgeToken) && allowed.getAsBoolean()) {
      try {
        // Drops the parked start only when its request_id matches; a parse failure is ignored, and
        // the service stop is still sent either way.
        if (pending != null
            && requestId != null
            && requestId.equals(new JSONObject(pending).getString("request_id"))) {
          pending = null;
        }
      } catch (Exception ignored) {
      }
        NativeLocationService.stop(activity, requestId);
      }
    });
  }

  /**
   * Unlike the identity bridge, requestId here may be empty (0 to 128 characters); the wrapper
   * passes '' for a null request.
   */
  @JavascriptInterface
  public boolean navigate(String nativeBridgeToken, String provider, String requestId) {
    if (!document.accepts(nativeBridgeToken)
        || !WazePolicy.navigation(provider)
        || requestId == null
        || !requestId.matches("[A-Za-z0-9:_-]{0,128}")) {
      return false;
    }
    activity.runOnUiThread(() -> {
      if (!document.accepts(nativeBridgeToken) || !allowed.getAsBoolean()) {
        navigationEvent(requestId, "error", "NAVIGATION_CONTEXT_CHANGED");
        return;
      }
      try {
        navigate.accept(provider);
        navigationEvent(requestId, "opened", null);
      } catch (Exception ignored) {
        navigationEvent(requestId, "error", "WAZE_UNAVAILABLE");
      }
    });
    return true;
  }

  /**
   * Each navigation event carries "navigation" as its status, with the outcome in
   * navigation_status and the service's background_gps_ready state.
   */
  private void navigationEvent(String requestId, String status, String code) {
    try {
      JSONObject payload = new JSONObject()
          .put("status", "navigation")
          .put("navigation_status", status)
          .put("request_id", requestId)
          .put("background_gps_ready", NativeLocationService.navigationReady());
      if (code != null) {
        payload.put("code", code);
      }
      events.emit(payload);
    } catch (Exception ignored) {
    }
  }

  @JavascriptInterface
  public boolean openSettings(String nativeBridgeToken) {
    if (!document.accepts(nativeBridgeToken)) {
      return false;
    }
    activity.runOnUiThread(() -> {
      if (!document.accepts(nativeBridgeToken) || !allowed.getAsBoolean()) {
        return;
      }
      try {
        activity.startActivity(new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", activity.getPackageName(), null)));
      } catch (Exception ignored) {
        // No request is tied to the settings page, so the error goes out with an empty request_id.
        navigationEvent("", "error", "LOCATION_SETTINGS_UNAVAILABLE");
      }
    });
    return true;
  }

  private void error(String config, String message) {
    error(config, message, "BACKGROUND_GPS_PENDING");
  }

  /**
   * Copies request_id and lease_id from the config, using optString, so a missing key becomes "";
   * if the config is not JSON, no event is emitted.
   */
  private void error(String config, String message, String code) {
    try {
      JSONObject value = new JSONObject(config);
      events.emit(new JSONObject()
          .put("status", "error")
          .put("request_id", value.optString("request_id"))
          .put("lease_id", value.optString("lease_id"))
          .put("message", message)
          .put("code", code));
    } catch (Exception ignored) {
    }
  }

  private boolean locationAllowed() {
    return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
        || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  private void begin(String config) {
    try {
      JSONObject payload = new JSONObject(config);
      // The config is parsed before its length is checked, so text that is not JSON lands in the
      // catch block instead.
      if (config.length() > 4096
          || !allowed.getAsBoolean()
          || !NativeLocationPolicy.valid(
              origin.get(),
              payload.getString("origin"),
              payload.getString("ingest_path"),
              payload.getString("lease_id"),
              payload.getString("token"),
              payload.getString("expires_at"),
              payload.getString("request_id"),
              System.currentTimeMillis())) {
        error(config, "GPS връзката не е валидна. Отворете приложението отново.");
        return;
      }
      // Stored before any permission request so that permissionResult can retry the same config.
      pending = config;
      if (!locationAllowed()) {
        requestingPermission = true;
        activity.requestPermissions(
            new String[] {
              Manifest.permission.ACCESS_FINE_LOCATION,
              Manifest.permission.ACCESS_COARSE_LOCATION
            },
            44);
        return;
      }
      // Ask for notifications only once so the foreground service can still start if declined.
      if (Build.VERSION.SDK_INT >= 33
          && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
              != PackageManager.PERMISSION_GRANTED
          && !activity.getPreferences(Context.MODE_PRIVATE).getBoolean(
              "native_gps_notifications_asked",
              false)) {
        activity.getPreferences(Context.MODE_PRIVATE).edit()
            .putBoolean("native_gps_notifications_asked", true)
            .apply();
        requestingPermission = true;
        activity.requestPermissions(
            new String[] { Manifest.permission.POST_NOTIFICATIONS },
            45);
        return;
      }
      // Cleared before the service starts, so a later resume cannot launch it a second time.
      pending = null;
      activity.startForegroundService(new Intent(activity, NativeLocationService.class)
          .putExtra("config", config)
          .putExtra("configured_origin", origin.get()));
    } catch (Exception ignored) {
      // Any failure leaves no parked request or open permission flag, so the state cannot stay
      // stuck.
      pending = null;
      requestingPermission = false;
      error(
          config,
          "GPS услугата не може да стартира. Дръжте приложението отворено и проверете разрешенията.");
    }
  }

  /**
   * Example: with no permissions, begin asks for location (44). If that is granted, resume
   * re-enters begin, which asks once for notifications (45). The next result goes through resume
   * again, the stored preference now skips the ask, and the service starts even if notifications
   * were denied.
   */
  void permissionResult() {
    requestingPermission = false;
    String config = pending;
    if (config == null) {
      return;
    }
    if (!locationAllowed()) {
      pending = null;
      error(
          config,
          "Разрешете местоположението в настройките на Android.",
          "LOCATION_PERMISSION_REQUIRED");
      return;
    }
    resume();
  }

  /**
   * Does nothing while a dialog is open, nothing is parked or allowed is false; begin stores
   * pending again if it has to wait once more.
   */
  void resume() {
    String config = pending;
    if (requestingPermission || config == null || !allowed.getAsBoolean()) {
      return;
    }
    pending = null;
    begin(config);
  }

  /**
   * A new page drops any parked start and invalidates the tokens issued to the page before it.
   */
  void documentStarted() {
    pending = null;
    requestingPermission = false;
    document.invalidate();
  }

  // Exposes the bridge only in the top frame of the configured origin's root page.
  String topFrameWrapper() {
    // Also fires zeleni-native-resume so the new page can restart any location work it needs.
    String token = document.issue();
    return "if(window===window.top&&location.origin==="
        + JSONObject.quote(origin.get())
        + "&&location.pathname==="
        + JSONObject.quote("/")
        + "){(function(raw,proof){if(!raw)return;"
        + "Object.defineProperty(window,'ZeleniNativeLocation',{value:Object.freeze({"
        + "start:function(value){raw.start(proof,value);},"
        + "stop:function(request){raw.stop(proof,request);},"
        + "navigate:function(target,request){"
        + "return raw.navigate(proof,target,request==null?'':String(request));},"
        + "openSettings:function(){return raw.openSettings(proof);}"
        + "}),configurable:true,writable:false});"
        + "window.dispatchEvent(new Event('zeleni:native-location-ready'));"
        + "window.dispatchEvent(new Event('zeleni-native-resume'));"
        + "})(window.ZeleniNativeLocationInternal,"
        + JSONObject.quote(token)
        + ");}";
  }

  void close() {
    documentStarted();
  }
}
