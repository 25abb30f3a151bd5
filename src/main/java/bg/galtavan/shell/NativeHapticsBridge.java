/*
 * Gives the web page haptic feedback scoped to the current document. Each call must carry the
 * current proof. perform must also pass NativeHapticsPolicy's rate limit before it posts to the UI
 * thread, where the view's state is checked and effect maps the kind to a constant.
 * topFrameWrapper installs a frozen ZeleniHaptics object only in the top frame on the origin's
 * root path. documentStarted invalidates the proof and resets the limit.
 */
package bg.galtavan.shell;

import android.app.Activity;
import android.os.Build;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.webkit.JavascriptInterface;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONObject;

final class NativeHapticsBridge {
  private final Activity activity;
  private final Supplier<View> target;
  private final Supplier<String> origin;
  private final BooleanSupplier allowed;
  private final NativeHapticsPolicy limit = new NativeHapticsPolicy();
  private final NativeBridgeDocumentPolicy document = new NativeBridgeDocumentPolicy();

  NativeHapticsBridge(
      Activity activity,
      Supplier<String> origin,
      Supplier<View> target,
      BooleanSupplier allowed) {
    this.activity = activity;
    this.origin = origin;
    this.target = target;
    this.allowed = allowed;
  }

  @JavascriptInterface
  public String capability(String proof) {
    // A wrong proof gets a plain unsupported answer rather than an error.
    return document.accepts(proof) ? NativeHapticsPolicy.CAPABILITY : "{\"supported\":false}";
  }

  @JavascriptInterface
  public void perform(String proof, String kind) {
    // The limit is consumed before the UI-thread checks, so an effect later dropped for lost focus
    // still counts toward the budget of 4 per 2 seconds.
    if (!document.accepts(proof)
        || !limit.take(kind, SystemClock.elapsedRealtime())) return;
    activity.runOnUiThread(() -> {
      if (!document.accepts(proof) || !allowed.getAsBoolean()) return;
      View view = target.get();
      // The effect is skipped unless the view is shown, focused and has haptics enabled.
      if (view == null || !view.isShown() || !view.hasWindowFocus()
          || !view.isHapticFeedbackEnabled()) return;
      try {
        view.performHapticFeedback(effect(kind, Build.VERSION.SDK_INT));
      } catch (RuntimeException ignored) {
        // The platform may refuse the effect.
      }
    });
  }

  /**
   * HapticFeedbackConstants values, with fallbacks for older platforms and
   * unknown kinds.
   */
  static int effect(String kind, int sdk) {
    // For example, "detent" gives CLOCK_TICK on SDK 33 and SEGMENT_FREQUENT_TICK on SDK 34; any
    // unknown kind gives KEYBOARD_TAP.
    return switch (kind) {
      case "selection" -> HapticFeedbackConstants.KEYBOARD_TAP;
      case "confirm" -> sdk >= 30
          ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.VIRTUAL_KEY;
      case "reject" -> sdk >= 30
          ? HapticFeedbackConstants.REJECT : HapticFeedbackConstants.LONG_PRESS;
      case "grab" -> sdk >= 30
          ? HapticFeedbackConstants.GESTURE_START : HapticFeedbackConstants.KEYBOARD_TAP;
      case "detent" -> sdk >= 34
          ? HapticFeedbackConstants.SEGMENT_FREQUENT_TICK : HapticFeedbackConstants.CLOCK_TICK;
      case "settle" -> sdk >= 30
          ? HapticFeedbackConstants.GESTURE_END : HapticFeedbackConstants.KEYBOARD_RELEASE;
      default -> HapticFeedbackConstants.KEYBOARD_TAP;
    };
  }

  void documentStarted() {
    document.invalidate();
    // A new document starts with the full rate budget and no spacing carried over from the old
    // one.
    limit.reset();
  }

  String topFrameWrapper() {
    String proof = document.issue();
    // The same top-frame, origin and root-path guard as the dial bridge; proof and origin are
    // embedded as JSON-quoted string literals.
    return "if(window===window.top&&location.origin==="
        + JSONObject.quote(origin.get())
        + "&&location.pathname==="
        + JSONObject.quote("/")
        + "){(function(raw,proof){"
        + "if(!raw)return;"
        + "var bridge=Object.freeze({capability:function(){return raw.capability(proof);},"
        + "perform:function(kind){raw.perform(proof,kind);}});"
        + "Object.defineProperty(window,'ZeleniHaptics',"
        + "{value:bridge,configurable:true,writable:false});"
        + "window.dispatchEvent(new Event('zeleni:haptics-ready'));"
        + "})(window.ZeleniHapticsInternal,"
        + JSONObject.quote(proof)
        + ");}";
  }

  void close() {
    // Closing reuses documentStarted, so no proof stays valid afterwards.
    documentStarted();
  }
}
