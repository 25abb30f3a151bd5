/*
 * Exposes scan, connect, discover and disconnect on NativeTaximeter to the top-frame page, guarded
 * by a per-document token. Each call checks the token on the calling thread and again on the UI
 * thread, where the meter is touched, so a call that crosses a document change does nothing.
 * Failures reach the page through meter.rejected with a code and message, not through the return
 * value. documentStarted invalidates the token and disconnects the meter.
 */
package bg.galtavan.shell;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONObject;

final class NativeTaximeterBridge {
    private final Activity activity;
    private final NativeTaximeter meter;
    private final Supplier<String> origin;
    private final BooleanSupplier allowed;
    private final NativeBridgeDocumentPolicy document = new NativeBridgeDocumentPolicy();

    NativeTaximeterBridge(Activity activity, NativeTaximeter meter, Supplier<String> origin, BooleanSupplier allowed) {
        this.activity = activity;
        this.meter = meter;
        this.origin = origin;
        this.allowed = allowed;
    }

    @JavascriptInterface
    public boolean scan(String token, String request) {
        return enqueue(token, request, () -> meter.scan(request));
    }

    @JavascriptInterface
    public boolean connect(String token, String request) {
        return enqueue(token, request, () -> meter.connect(request));
    }

    @JavascriptInterface
    public boolean discover(String token, String request) {
        return enqueue(token, request, () -> meter.discover(request));
    }

    /**
     * Returns false only for a rejected token; true means only that the action was posted. On the
     * UI thread a now-rejected token is dropped silently, a false allowed check reports
     * APP_NOT_FOREGROUND, and a RuntimeException from the action reports BLUETOOTH_ACTION_FAILED.
     */
    private boolean enqueue(String token, String request, Runnable action) {
        if (!document.accepts(token)) return false;
        activity.runOnUiThread(() -> {
            if (!document.accepts(token)) return;
            try {
                if (!allowed.getAsBoolean()) {
                    meter.rejected(request, "APP_NOT_FOREGROUND",
                            "Върнете се в приложението и натиснете отново.");
                    return;
                }
                action.run();
            } catch (RuntimeException error) {
                meter.rejected(request, "BLUETOOTH_ACTION_FAILED",
                        "Bluetooth не може да започне. Проверете разрешенията и опитайте отново.");
            }
        });
        return true;
    }

    @JavascriptInterface
    public void disconnect(String token) {
        if (!document.accepts(token)) return;
        activity.runOnUiThread(() -> {
            if (document.accepts(token)) meter.disconnect();
        });
    }

    void documentStarted() {
        document.invalidate();
        meter.disconnect();
    }

    /**
     * Same guard as the other bridges' wrappers; unlike the speech wrapper, request values are
     * passed to raw without String() coercion.
     */
    String topFrameWrapper() {
        String token = document.issue();
        return "if(window===window.top&&location.origin===" + JSONObject.quote(origin.get())
            + "&&location.pathname===" + JSONObject.quote("/") + "){"
            + "(function(raw,t){if(!raw)return;"
            + "Object.defineProperty(window,'ZeleniTaximeter',{value:Object.freeze({"
            + "scan:function(r){return raw.scan(t,r);},"
            + "connect:function(r){return raw.connect(t,r);},"
            + "discover:function(r){return raw.discover(t,r);},"
            + "disconnect:function(){raw.disconnect(t);}}),configurable:true,writable:false});"
            + "window.dispatchEvent(new Event('zeleni:taximeter-ready'));})"
            + "(window.ZeleniTaximeterInternal," + JSONObject.quote(token) + ");}";
    }
}
