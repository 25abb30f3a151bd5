/*
 * Exposes openDialer to JavaScript and opens the system dialer for a validated number.
 * topFrameWrapper issues the current document proof and returns a script that wraps the raw
 * interface in a frozen ZeleniNativeDial object, which supplies that proof on every call. The
 * script acts only in the top frame, on the root path of the configured origin. documentStarted
 * and close invalidate the proof, so calls from an older page fail. Results reach the page later
 * through events.emit.
 */
package bg.galtavan.shell;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONObject;

/** Current-document-scoped installer for the one-way native dialer bridge. */
final class NativeDialBridge {
  private final Activity activity;
  private final Supplier<String> origin;
  private final BooleanSupplier allowed;
  private final NativeRideUpdates.Events events;
  private final NativeBridgeDocumentPolicy document = new NativeBridgeDocumentPolicy();

  NativeDialBridge(
      Activity activity,
      Supplier<String> origin,
      BooleanSupplier allowed,
      NativeRideUpdates.Events events) {
    this.activity = activity;
    this.origin = origin;
    this.allowed = allowed;
    this.events = events;
  }

  @JavascriptInterface
  public boolean openDialer(String proof, String phone, String requestId) {
    // The return value means the request was queued, not that the dialer opened.
    if (!document.accepts(proof) || !DialPolicy.valid(phone, requestId)) return false;
    activity.runOnUiThread(() -> {
      // Rechecked on the UI thread, because a new document may have started after the call was
      // accepted.
      if (!document.accepts(proof) || !allowed.getAsBoolean()) {
        emit(requestId, "error", "DIAL_CONTEXT_CHANGED");
        return;
      }
      try {
        // ACTION_DIAL shows the number in the dialer without placing the call.
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
        emit(requestId, "opened", null);
      } catch (Exception error) {
        emit(requestId, "error", "DIALER_UNAVAILABLE");
      }
    });
    return true;
  }

  private void emit(String requestId, String status, String code) {
    try {
      // org.json drops a key whose value is null, so a null request id is simply omitted.
      JSONObject value = new JSONObject().put("request_id", requestId).put("status", status);
      if (code != null) value.put("code", code);
      events.emit(value);
    } catch (Exception ignored) {}
  }

  void documentStarted() {
    document.invalidate();
  }

  String topFrameWrapper() {
    String proof = document.issue();
    return "if(window===window.top&&location.origin==="
        + JSONObject.quote(origin.get())
        + "&&location.pathname==="
        // The bridge is installed only on the root document.
        + JSONObject.quote("/")
        + "){"
        + "(function(raw,proof){"
        + "if(!raw)return;"
        + "Object.defineProperty(window,'ZeleniNativeDial',"
        + "{value:Object.freeze({openDialer:function(phone,request){"
        + "return raw.openDialer(proof,String(phone),request==null?'':String(request));"
        + "}}),configurable:true,writable:false});"
        + "window.dispatchEvent(new Event('zeleni:native-dial-ready'));"
        + "})(window.ZeleniNativeDialInternal,"
        + JSONObject.quote(proof)
        + ");}";
  }

  void close() {
    documentStarted();
  }
}
