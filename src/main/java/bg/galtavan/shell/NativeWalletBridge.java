/*
 * Lets the top-frame page check for and launch the app named by PACKAGE, reporting each launch
 * outcome as a JSON event through events. available answers synchronously. open validates the
 * request id, then on the UI thread rechecks the token and the allowed check, launches and emits
 * opened or an error code. Both calls require the token embedded by topFrameWrapper;
 * documentStarted and close invalidate it.
 */
package bg.galtavan.shell;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONObject;

final class NativeWalletBridge {
    /**
     * Package whose launch intent is looked up; without one, available is false and open reports
     * WALLET_UNAVAILABLE.
     */
    static final String PACKAGE = "com.google.android.apps.walletnfcrel";
    private final Activity activity;
    private final Supplier<String> origin;
    private final BooleanSupplier allowed;
    private final NativeRideUpdates.Events events;
    private final NativeBridgeDocumentPolicy document = new NativeBridgeDocumentPolicy();

    NativeWalletBridge(Activity activity, Supplier<String> origin, BooleanSupplier allowed, NativeRideUpdates.Events events) {
        this.activity = activity;
        this.origin = origin;
        this.allowed = allowed;
        this.events = events;
    }

    @JavascriptInterface
    public boolean available(String token) {
        if (!document.accepts(token)) {
            return false;
        }
        try {
            return activity.getPackageManager().getLaunchIntentForPackage(PACKAGE) != null;
        }
        catch (Exception ignored) {
            return false;
        }
    }
    @JavascriptInterface
    public boolean open(String token, String request) {
        // Same id pattern as NativeSpeechPolicy.request, written inline. Nothing limits how many
        // opens may be in flight at once.
        if (!document.accepts(token) || request == null || !request.matches("[A-Za-z0-9:_-]{1,128}")) {
            return false;
        }
        activity.runOnUiThread(() -> {
            // Unlike the speech bridge, a token rejected at this point still produces an event,
            // WALLET_CONTEXT_CHANGED, for the request.
            if (!document.accepts(token) || !allowed.getAsBoolean()) {
                emit(request, "error", "WALLET_CONTEXT_CHANGED");
                return;
            }
            try {
                // Looked up again on the UI thread rather than reusing the result of available.
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(PACKAGE);
                if (intent == null) {
                    emit(request, "error", "WALLET_UNAVAILABLE");
                    return;
                }
                activity.startActivity(intent);
                // opened only means startActivity returned without an exception; nothing reports
                // back afterwards.
                emit(request, "opened", null);
            }
            catch (Exception error) {
                emit(request, "error", "WALLET_UNAVAILABLE");
            }
        });
        return true;
    }
    /**
     * Sends {request_id, status, code?}; any exception is swallowed.
     */
    private void emit(String request, String status, String code) {
        try {
            JSONObject payload = new JSONObject()
                    .put("request_id", request)
                    .put("status", status);
            if (code != null) {
                payload.put("code", code);
            }
            events.emit(payload);
        }
        catch (Exception ignored) {
        }
    }
    void documentStarted() {
        document.invalidate();
    }
    /**
     * open coerces with String(r||''), so undefined, null or an empty value becomes '' and fails
     * the id check, returning false.
     */
    String topFrameWrapper() {
        String token = document.issue();
        return "if(window===window.top&&location.origin===" + JSONObject.quote(origin.get())
            + "&&location.pathname===" + JSONObject.quote("/") + "){"
            + "(function(raw,t){if(!raw)return;"
            + "Object.defineProperty(window,'ZeleniNativeWallet',{value:Object.freeze({"
            + "available:function(){return raw.available(t);},"
            + "open:function(r){return raw.open(t,String(r||''));}}),"
            + "configurable:true,writable:false});"
            + "window.dispatchEvent(new Event('zeleni:native-wallet-ready'));})"
            + "(window.ZeleniNativeWalletInternal," + JSONObject.quote(token) + ");}";
    }

    void close() {
        documentStarted();
    }
}
