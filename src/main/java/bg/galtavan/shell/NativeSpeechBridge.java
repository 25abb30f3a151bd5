/*
 * Lets the top-frame web page start one Android speech-recognition activity at a time and receive
 * its outcome as JSON events. topFrameWrapper issues a document token and returns a script
 * exposing a frozen object whose methods pass that token to capability and start, which check it
 * first. start records the request id and token as pending and launches the recognizer on the UI
 * thread. The caller must hand the activity result to result(), which clears the pending slot and
 * emits cancelled, result or error. documentStarted and close clear the slot and invalidate the
 * token, so a later result finds no request and emits nothing.
 */
package bg.galtavan.shell;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONObject;

final class NativeSpeechBridge {
    /**
     * Request code given to startActivityForResult; the outcome reaches this class only when the
     * caller passes it to result().
     */
    static final int RESULT_REQUEST = 48;
    private final Activity activity;
    private final Supplier<String> origin;
    private final BooleanSupplier allowed;
    private final NativeRideUpdates.Events events;
    private final NativeBridgeDocumentPolicy document = new NativeBridgeDocumentPolicy();
    /**
     * Request id and token of the single recognition in flight, both null when idle; read and
     * written only while holding this object's monitor.
     */
    private String pending;
    private String pendingProof;

    NativeSpeechBridge(Activity activity, Supplier<String> origin, BooleanSupplier allowed, NativeRideUpdates.Events events) {
        this.activity = activity;
        this.origin = origin;
        this.allowed = allowed;
        this.events = events;
    }

    /**
     * Builds the free-form, Bulgarian, single-result recognizer intent; capability also uses it to
     * test whether any activity can resolve it.
     */
    private Intent intent() {
        return new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "bg-BG")
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                .putExtra(RecognizerIntent.EXTRA_PROMPT,
                        "Диктувай съобщение · прегледай текста преди изпращане");
    }

    @JavascriptInterface
    public String capability(String token) {
        // supported is true only when the token is accepted and some activity resolves the intent;
        // any exception yields "{}", which has no supported key at all.
        try {
            return new JSONObject()
                    .put("protocol_version", 1)
                    .put("supported", document.accepts(token) && intent()
                            .resolveActivity(activity.getPackageManager()) != null)
                    .put("language", "bg-BG")
                    .toString();
        } catch (Exception error) {
            return "{}";
        }
    }

    @JavascriptInterface
    public synchronized boolean start(String token, String request) {
        // Returns false for a rejected token, a request id failing NativeSpeechPolicy.request, or
        // a request already pending; true only means the launch was queued, and the outcome
        // arrives as events.
        if (!document.accepts(token)
                || !NativeSpeechPolicy.request(request) || pending != null) {
            return false;
        }
        // The slot is claimed before posting, so a second start fails at once even before the UI
        // thread runs.
        pending = request;
        pendingProof = token;
        activity.runOnUiThread(() -> {
            synchronized (this) {
                // If documentStarted or result cleared the slot, or another request replaced it,
                // nothing is launched and no event is sent.
                if (!request.equals(pending) || !document.accepts(token)) {
                    return;
                }
                if (!allowed.getAsBoolean()) {
                    // Clearing frees the slot for the next start.
                    clear();
                    emit(request, "error", null, "SPEECH_CONTEXT_CHANGED");
                    return;
                }
                try {
                    activity.startActivityForResult(intent(), RESULT_REQUEST);
                    // opened is sent as soon as the launch call returns, before any recognition
                    // result.
                    emit(request, "opened", null, null);
                } catch (Exception error) {
                    clear();
                    emit(request, "error", null, "SPEECH_UNAVAILABLE");
                }
            }
        });
        return true;
    }

    synchronized void result(int result, Intent data, boolean matchingContext) {
        // The slot is read and cleared first so every activity result frees it, including results
        // ignored because nothing was pending, the context differs or the token is no longer
        // accepted.
        String request = pending;
        String proof = pendingProof;
        clear();
        if (request == null || !matchingContext || !document.accepts(proof)) {
            return;
        }
        // Any code other than RESULT_OK, such as RESULT_CANCELED, is reported as cancelled.
        if (result != Activity.RESULT_OK) {
            emit(request, "cancelled", null, null);
            return;
        }
        ArrayList<String> values = data == null ? null
                : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // Only the first match is used; null data, a missing or empty list, or text that sanitizes
        // to nothing all become an error with NO_SPEECH.
        String text = NativeSpeechPolicy.text(values == null || values.isEmpty() ? null : values.get(0));
        emit(request, text == null ? "error" : "result", text, text == null ? "NO_SPEECH" : null);
    }

    /**
     * Sends {request_id, status, text?, code?}; any exception is swallowed, so a failed delivery
     * is silent.
     */
    private void emit(String request, String status, String text, String code) {
        try {
            JSONObject event = new JSONObject().put("request_id", request).put("status", status);
            if (text != null) event.put("text", text);
            if (code != null) event.put("code", code);
            events.emit(event);
        } catch (Exception ignored) {
        }
    }

    private void clear() {
        pending = null;
        pendingProof = null;
    }

    synchronized void documentStarted() {
        clear();
        document.invalidate();
    }

    /**
     * Each call issues a fresh token. The script acts only in the top window whose origin equals
     * the configured origin and whose path is "/", and only if the raw interface exists; start
     * coerces the request with String().
     */
    String topFrameWrapper() {
        String token = document.issue();
        return "if(window===window.top&&location.origin===" + JSONObject.quote(origin.get())
                + "&&location.pathname===" + JSONObject.quote("/") + "){"
                + "(function(raw,t){if(!raw)return;Object.defineProperty(window,'ZeleniNativeSpeech',{"
                + "value:Object.freeze({capability:function(){return raw.capability(t);},"
                + "start:function(request){return raw.start(t,String(request));}}),"
                + "configurable:true,writable:false});"
                + "window.dispatchEvent(new Event('zeleni:native-speech-ready'));})"
                + "(window.ZeleniNativeSpeechInternal," + JSONObject.quote(token)
                + ");}";
    }

    /**
     * Same effect as a new document: the pending request is dropped and the token invalidated.
     */
    void close() {
        documentStarted();
    }
}
