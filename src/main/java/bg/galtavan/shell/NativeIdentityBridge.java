/*
 * Lets JavaScript in the app's WebView check for, and then launch, an external browser opened as a
 * Custom Tabs request for passenger Google sign-in. topFrameWrapper takes a token from the
 * document policy and returns a script that binds it into a frozen window.ZeleniNativeIdentity
 * object. The available method answers at once, while open queues the launch on the UI thread and
 * reports the outcome later through events. documentStarted and close reset the document policy
 * when a new page begins.
 */
package bg.galtavan.shell;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONObject;

final class NativeIdentityBridge {
  private final Activity activity;
  private final Supplier<String> origin;
  private final BooleanSupplier allowed;
  private final NativeRideUpdates.Events events;
  private final NativeBridgeDocumentPolicy document = new NativeBridgeDocumentPolicy();

  NativeIdentityBridge(
      Activity activity,
      Supplier<String> origin,
      BooleanSupplier allowed,
      NativeRideUpdates.Events events) {
    this.activity = activity;
    this.origin = origin;
    this.allowed = allowed;
    this.events = events;
  }

  /**
   * The session extra set to a null binder marks the intent as a Custom Tabs request, and
   * CATEGORY_BROWSABLE limits handlers to apps that accept browsable links.
   */
  private Intent browser(String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
        .addCategory(Intent.CATEGORY_BROWSABLE);
    Bundle extras = new Bundle();
    extras.putBinder("android.support.customtabs.extra.SESSION", null);
    extras.putInt(
        "android.support.customtabs.extra.TOOLBAR_COLOR",
        0xFF17191B);
    intent.putExtras(extras);
    return intent;
  }

  /**
   * Returns false unless this is the passenger build, the token passes the document check and the
   * origin is canonical; otherwise it returns true only when some activity resolves the sign-in
   * URL.
   */
  @JavascriptInterface
  public boolean available(String nativeBridgeToken) {
    if (!IdentityHandoffPolicy.passenger(BuildConfig.APP)
        || !document.accepts(nativeBridgeToken)
        || !IdentityHandoffPolicy.canonicalOrigin(origin.get())) {
      return false;
    }
    try {
      return browser(
          origin.get() + "/api/auth/passenger/google/browser")
              .resolveActivity(activity.getPackageManager()) != null;
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * A true result means only that the request passed these checks and was queued; whether it
   * opened arrives later as an "opened" or "error" event carrying the same request_id.
   */
  @JavascriptInterface
  public boolean open(String nativeBridgeToken, String requestId, String ticket) {
    if (
        !document.accepts(nativeBridgeToken)
        || requestId == null
        || !requestId.matches("[A-Za-z0-9:_-]{1,128}")) {
      return false;
    }
    String currentOrigin = origin.get();
    String url = IdentityHandoffPolicy.browserUrl(
        currentOrigin,
        ticket,
        BuildConfig.APP);
    if (url == null) {
      return false;
    }
    activity.runOnUiThread(() -> {
      // Checks again on the UI thread, because the page may have navigated away or lost permission
      // after the JavaScript call returned.
      if (!document.accepts(nativeBridgeToken)
          || !currentOrigin.equals(origin.get())
          || !allowed.getAsBoolean()) {
        emit(requestId, "error", "IDENTITY_CONTEXT_CHANGED");
        return;
      }
      try {
        Intent intent = browser(url);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
          emit(requestId, "error", "IDENTITY_BROWSER_UNAVAILABLE");
          return;
        }
        // Writes pending WebView cookies to storage before control passes to the browser.
        CookieManager.getInstance().flush();
        activity.startActivity(intent);
        emit(requestId, "opened", null);
      } catch (Exception ignored) {
        emit(requestId, "error", "IDENTITY_BROWSER_UNAVAILABLE");
      }
    });
    return true;
  }

  private void emit(String requestId, String status, String code) {
    try {
      JSONObject event = new JSONObject()
          .put("request_id", requestId)
          .put("status", status);
      if (code != null) {
        event.put("code", code);
      }
      events.emit(event);
    } catch (Exception ignored) {
    }
  }

  void documentStarted() {
    document.invalidate();
  }

  // Exposes the bridge only in the top frame of the configured origin's root page.
  String topFrameWrapper() {
    String token = document.issue();
    // JSONObject.quote embeds the origin and token as escaped string literals; String(x||'') turns
    // a null or undefined request or ticket into an empty string.
    return "if(window===window.top&&location.origin==="
        + JSONObject.quote(origin.get())
        + "&&location.pathname==="
        + JSONObject.quote("/")
        + "){(function(raw,proof){if(!raw)return;"
        + "Object.defineProperty(window,'ZeleniNativeIdentity',{"
        + "value:Object.freeze({available:function(){return raw.available(proof);},"
        + "open:function(request,ticket){"
        + "return raw.open(proof,String(request||''),String(ticket||''));}}),"
        + "configurable:true,writable:false});"
        + "window.dispatchEvent(new Event('zeleni:native-identity-ready'));"
        + "})(window.ZeleniNativeIdentityInternal,"
        + JSONObject.quote(token)
        + ");}";
  }

  void close() {
    documentStarted();
  }
}
