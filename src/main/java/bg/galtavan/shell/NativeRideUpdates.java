/*
 * Runs one background polling session per lease that fetches ride state over HTTP with a bearer
 * token and turns it into Android notifications for drivers and passengers. start either reuses
 * the live instance for the same lease or closes the old one, saves the config, emits "starting"
 * and schedules poll on a single-thread executor. Each poll checks permission, expiry and (for
 * drivers) the location service, fetches and validates JSON, renders the offer, attention, arrival
 * and ride notifications, and reschedules itself. closeCurrent tears a session down and posts a
 * revoke request. Status changes reach the main thread through the static observer, and state
 * swaps synchronize on the class so live() checks and current changes do not interleave.
 */
package bg.galtavan.shell;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class NativeRideUpdates {
    /**
     * Receives status objects; emit and failed both post to the main looper, so implementations
     * run on the main thread.
     */
    interface Events {
        void emit(JSONObject value);
    }

    static final String CHANNEL = "zeleni-ride-updates";
    static final String OFFERS = "zeleni-driver-offers";
    private static final String ARRIVALS = "zeleni-arrivals";
    private static final String ATTENTION = "zeleni-driver-attention";
    /**
     * Each kind of notice has its own fixed id, so a new post replaces the previous notice of that
     * kind in place.
     */
    static final int RIDE_NOTIFICATION = 4103, OFFER_NOTIFICATION = 4104, ARRIVAL_NOTIFICATION = 4105, ATTENTION_NOTIFICATION = 4106;
    /**
     * Read when a posted message is delivered, not when it is built, so a callback registered in
     * between still receives it.
     */
    private static volatile Events observer;
    /**
     * While true, alertOnce posts nothing and does not record the id, so the same alert can still
     * appear once the app is hidden.
     */
    private static volatile boolean activityVisible;
    /**
     * The only instance allowed to act; live() compares against it so a replaced instance stops
     * scheduling and rendering.
     */
    private static volatile NativeRideUpdates current;
    /**
     * Volatile because start can swap the callback on another thread while closeCurrent reads it.
     */
    private volatile Runnable stopped;
    /**
     * One thread only, so polls never run concurrently and the offer and ride fields below need no
     * locking of their own.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final JSONObject config;
    private final String origin, token, lease, request, role;
    private final long expires;
    /**
     * ended becomes true once, in closeCurrent; activeEmitted means "active" was emitted since the
     * last failure; everActive means any poll ever succeeded.
     */
    private volatile boolean ended, activeEmitted, everActive;
    /**
     * Counts consecutive failed polls; a successful poll resets it to zero.
     */
    private volatile int failures;
    /**
     * lastRideKey skips re-posting an unchanged ride notice and is cleared after a failure to
     * force a rebuild; offerId is empty when no offer notice is shown.
     */
    private String lastRideKey = "", offerId = "";
    /**
     * serverAt is the estimated server time at the last response and receivedElapsed the
     * elapsedRealtime of that moment, so later code can extrapolate server time without trusting
     * the wall clock.
     */
    private long offerExpires, serverAt, receivedElapsed;

    static void foreground(boolean visible) {
        activityVisible = visible;
    }

    /**
     * Keeps the application context rather than the caller's. A missing key or a malformed
     * expires_at throws here, and start passes that exception on to its caller.
     */
    private NativeRideUpdates(Context context, JSONObject config, Runnable stopped) throws Exception {
        this.context = context.getApplicationContext();
        this.config = config;
        this.stopped = stopped;
        origin = config.getString("origin");
        token = config.getString("token");
        lease = config.getString("lease_id");
        request = config.getString("request_id");
        role = config.getString("app_role");
        expires = Instant.parse(config.getString("expires_at")).toEpochMilli();
    }

    static void observe(Events value) {
        observer = value;
    }

    /**
     * Reports an error for a config that never produced a session; optString turns missing ids
     * into empty strings instead of throwing.
     */
    static void failed(JSONObject config, String message) {
        try {
            JSONObject value = new JSONObject().put("status", "error")
                    .put("request_id", config.optString("request_id")).put("lease_id", config.optString("lease_id"))
                    .put("message", message);
            new Handler(Looper.getMainLooper()).post(() -> {
                Events callback = observer;
                if (callback != null) callback.emit(value);
            });
        } catch (Exception ignored) {}
    }

    /**
     * Synchronized so the snapshot matches start and closeCurrent. Status follows the same rule as
     * start: "active" once emitted, otherwise "offline" when failures > 0, otherwise "starting".
     * Any exception is swallowed, so a partly filled object can be returned.
     */
    static synchronized JSONObject capability() {
        NativeRideUpdates current = NativeRideUpdates.current;
        JSONObject value = new JSONObject();
        try {
            value.put("message_audio_version", 0);
            value.put("offer_audio_version", 1);
            value.put("offer_audio_id", NativeOfferAudio.currentId());
            value.put("running", current != null && !current.ended);
            if (current != null && !current.ended) {
                value.put("acknowledged", current.everActive);
                value.put("status", current.activeEmitted ? "active" : current.failures > 0 ? "offline" : "starting");
                value.put("request_id", current.request);
                value.put("lease_id", current.lease);
                value.put("expires_at", current.config.getString("expires_at"));
                value.put("origin", current.origin);
            }
        } catch (Exception ignored) {}
        return value;
    }

    /**
     * Reads the volatile once, so both checks apply to the same instance.
     */
    static boolean running() {
        NativeRideUpdates value = current;
        return value != null && !value.ended;
    }

    /**
     * Returns false when app notifications are off or the ride channel is set to IMPORTANCE_NONE;
     * a channel not yet created counts as allowed. poll calls this each cycle and ends the session
     * with "denied" when it fails.
     */
    static boolean notificationsAllowed(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return false;
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    static void channels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Low importance keeps the frequent ride status updates silent.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Пътуване", NotificationManager.IMPORTANCE_LOW));
    }

    private static NotificationChannel alertChannel(String id, String name) {
        // High importance with a pattern that starts at once: vibrate 230 ms, pause 170 ms,
        // vibrate 230 ms.
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{0L, 230L, 170L, 230L});
        return channel;
    }

    // Shows an alert at most once per id, and only while the app is not visible.
    private void alertOnce(NotificationManager manager, String id, String channelId, int notification, String channelName, String title, String text) {
        // Empty ids and ids over 200 characters are skipped, which keeps the stored preference
        // value bounded.
        if (activityVisible || id.isEmpty() || id.length() > 200) return;
        SharedPreferences preferences = context.getSharedPreferences("ride_notices_v1", Context.MODE_PRIVATE);
        // Only the latest id per channel is remembered, and it survives process restarts; the
        // sequence A, B, A alerts for A a second time because B replaced it.
        if (id.equals(preferences.getString(channelId, ""))) return;
        manager.createNotificationChannel(alertChannel(channelId, channelName));
        manager.notify(notification, notification(context, title, text, false, channelId, false));
        // Recorded only after notify returns, so if posting throws, the next poll tries again.
        preferences.edit().putString(channelId, id).apply();
    }

    /**
     * Offer notices use the offer channel and are dismissable; every other notice goes to the ride
     * channel and is ongoing.
     */
    static Notification notification(Context context, String title, String text, boolean offer) {
        return notification(context, title, text, offer, offer ? OFFERS : CHANNEL, !offer);
    }

    private static Notification notification(Context context, String title, String text, boolean offer, String channelId, boolean ongoing) {
        return noticeBuilder(context, title, text, text, offer, channelId, ongoing).build();
    }

    private static Notification.Builder noticeBuilder(Context context, String title, String text, String detail, boolean offer, String channelId, boolean ongoing) {
        Intent open = new Intent(context, MainActivity.class).setAction("bg.galtavan.OPEN_CURRENT_RIDE").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Distinct request codes keep the offer and ride PendingIntents apart; the intents are
        // otherwise equal, so FLAG_UPDATE_CURRENT with a shared code would make them one intent.
        PendingIntent intent = PendingIntent.getActivity(context, offer ? OFFER_NOTIFICATION : RIDE_NOTIFICATION, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int icon = context.getResources().getIdentifier("ic_taxi_status", "drawable", context.getPackageName());
        // Lock-screen version without ride details.
        Notification publicValue = new Notification.Builder(context, channelId).setSmallIcon(icon)
                .setContentTitle("Зелени такси")
                .setContentText(offer ? "Имате нова поръчка" : "Вашето пътуване")
                .setContentIntent(intent).build();
        // setOnlyAlertOnce on ongoing notices stops each ride refresh from alerting again.
        Notification.Builder builder = new Notification.Builder(context, channelId).setSmallIcon(icon).setContentTitle(title).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(detail)).setContentIntent(intent).setPublicVersion(publicValue)
                .setVisibility(Notification.VISIBILITY_PRIVATE).setCategory(offer ? Notification.CATEGORY_EVENT : Notification.CATEGORY_STATUS)
                .setColor(0xFF94C238).setOnlyAlertOnce(ongoing).setOngoing(ongoing).setAutoCancel(!ongoing).setShowWhen(false);
        // Dismissable notices expire on their own: offers after 30 s and others after 10 min.
        // renderCurrent replaces the offer timeout with the server's remaining time.
        if (!ongoing) builder.setTimeoutAfter(offer ? 30_000L : 600_000L);
        return builder;
    }

    /**
     * Same live lease: the request, origin and token must all match or the call throws; otherwise
     * it only swaps the callback and re-emits the current status without starting a second poll
     * loop.
     */
    static synchronized void start(Context context, JSONObject config, Runnable stopped) throws Exception {
        NativeRideUpdates existing = current;
        if (existing != null && !existing.ended && existing.lease.equals(config.getString("lease_id"))) {
            if (!existing.request.equals(config.getString("request_id"))
                    || !existing.origin.equals(config.getString("origin"))
                    || !existing.token.equals(config.getString("token"))) throw new IllegalArgumentException("Conflicting generation");
            if (stopped != null) existing.stopped = stopped;
            existing.emit(existing.activeEmitted ? "active" : existing.failures > 0 ? "offline" : "starting", null);
            return;
        }
        // Closes the old session without calling its stopped callback, and keeps its ride and
        // attention notices so the new session can overwrite them.
        closeCurrent(context, null, "stopped", null, false, true);
        channels(context);
        // The config is persisted before the instance is built.
        NativeRideUpdatesStore.save(context, config.toString());
        NativeRideUpdates created = new NativeRideUpdates(context, config, stopped);
        current = created;
        if ("driver".equals(created.role)) NativeSosAudio.begin(context, created.origin,
                config.optString("subject_id"), config.optString("sos_scope_id"));
        created.emit("starting", null);
        // A zero delay runs the first poll on the worker thread right away, so start returns
        // before any network call.
        created.worker.schedule(created::poll, 0L, TimeUnit.MILLISECONDS);
    }

    static synchronized void stop(Context context, String request, String status, String message) {
        // Unlike the internal close in start, this one posts the session's stopped callback.
        closeCurrent(context, request, status, message, true, false);
    }

    private static void closeCurrent(Context context, String request, String status, String message, boolean callback, boolean retainRideAlert) {
        NativeRideUpdates value = current;
        // With no session, the stored config is still cleared so no stale copy remains.
        if (value == null) {
            NativeRideUpdatesStore.clear(context);
            return;
        }
        // A request that does not match the live session leaves that session running.
        if (!NativeRideUpdatesPolicy.sameRequest(value.request, request)) return;
        // current and ended are cleared before shutdownNow, so a poll in flight sees live() false
        // at its next check and does not reschedule.
        current = null;
        value.ended = true;
        value.worker.shutdownNow();
        if ("driver".equals(value.role)) NativeOfferAudio.clear();
        if ("driver".equals(value.role)) NativeSosAudio.close(context);
        NativeRideUpdatesStore.clear(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Arrival and offer notices are always removed; the ride and attention notices stay only
        // when a new session is taking over.
        if (!retainRideAlert) manager.cancel(RIDE_NOTIFICATION);
        manager.cancel(ARRIVAL_NOTIFICATION);
        manager.cancel(OFFER_NOTIFICATION);
        if (!retainRideAlert) manager.cancel(ATTENTION_NOTIFICATION);
        value.emit(status, message);
        // Revoke runs after the worker was shut down, which is why it uses its own thread.
        value.revoke();
        // The callback goes to the main thread, after the final status has been posted.
        if (callback && value.stopped != null) value.main.post(value.stopped);
    }

    /**
     * Synchronized on the class so silencing cannot interleave with a publish section that updates
     * the offer.
     */
    static synchronized void silenceOffer(String offerId) {
        NativeOfferAudio.silence(offerId);
    }

    static void stopDriver(Context context) {
        NativeRideUpdates value = current;
        // Passes no request id, so the request check in closeCurrent receives null.
        if (value != null && "driver".equals(value.role)) stop(context, null, "stopped",
                "GPS връзката е спряна.");
    }

    private boolean live() {
        // ended covers a closed session and the identity check covers one replaced by a newer
        // start.
        return !ended && current == this;
    }

    private void emit(String status, String message) {
        try {
            // The object is built on the calling thread; the observer is looked up on the main
            // thread at delivery.
            JSONObject value = new JSONObject().put("status", status).put("request_id", request).put("lease_id", lease);
            if (message != null) value.put("message", message);
            main.post(() -> {
                Events callback = observer;
                if (callback != null) callback.emit(value);
            });
        } catch (Exception ignored) {}
    }

    private void stop(String status, String message) {
        // The live guard keeps a stale instance from closing a newer session that happens to share
        // its request id.
        if (live()) stop(context, request, status, message);
    }

    private void revoke() {
        // Fire and forget: a POST of "{}" with the token, 3 s timeouts, no redirects followed, and
        // the response code read only to finish the exchange. All errors are ignored.
        new Thread(() -> {
            try {
                HttpURLConnection client = (HttpURLConnection) new URL(origin + NativeRideUpdatesPolicy.REVOKE).openConnection();
                client.setInstanceFollowRedirects(false);
                client.setConnectTimeout(3_000);
                client.setReadTimeout(3_000);
                client.setRequestMethod("POST");
                client.setRequestProperty("Authorization", "Bearer " + token);
                client.setRequestProperty("Content-Type", "application/json");
                client.setDoOutput(true);
                byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
                client.setFixedLengthStreamingMode(body.length);
                try (OutputStream stream = client.getOutputStream()) { stream.write(body); }
                try { client.getResponseCode(); } finally { client.disconnect(); }
            } catch (Exception ignored) {}
        }, "zeleni-updates-revoke").start();
    }

    private void expireOffer() {
        try {
            // Runs through the publish helper with live as its guard and clears the offer notice
            // and audio once the extrapolated server time passes the offer's expiry.
            NativePublicationPolicy.publish(NativeRideUpdates.class, this::live, () -> {
                if (!offerId.isEmpty() && !NativeRideUpdatesPolicy.offerFresh(offerExpires, serverAt, receivedElapsed, SystemClock.elapsedRealtime())) {
                    context.getSystemService(NotificationManager.class).cancel(OFFER_NOTIFICATION);
                    NativeOfferAudio.clear();
                    offerId = "";
                }
            });
        } catch (Exception ignored) {}
    }

    private void poll() {
        if (!live()) return;
        expireOffer();
        long delay;
        // Permission is checked before any network work, so disabled notifications end the session
        // without spending a request.
        if (!notificationsAllowed(context)) {
            stop("denied", "Известията са изключени в Android.");
            return;
        }
        if (System.currentTimeMillis() >= expires) {
            stop("expired", "Отворете приложението, за да подновите известията.");
            return;
        }
        if ("driver".equals(role) && !NativeLocationService.isActive()) {
            stop("stopped", "GPS връзката е спряна.");
            return;
        }
        // The config's poll_after_ms, normalised by cadence, is used when the response omits its
        // own value.
        int fallback = NativeRideUpdatesPolicy.cadence(config.optInt("poll_after_ms", 3000));
        try {
            // The start of the round trip, later used to bound the server's timestamp.
            long start = SystemClock.elapsedRealtime();
            HttpURLConnection client = (HttpURLConnection) new URL(origin + NativeRideUpdatesPolicy.POLL).openConnection();
            // Redirects are not followed, so a 3xx reaches the status check below and ends the
            // session.
            client.setInstanceFollowRedirects(false);
            client.setConnectTimeout(4_000);
            client.setReadTimeout(4_000);
            client.setRequestMethod("GET");
            client.setRequestProperty("Authorization", "Bearer " + token);
            client.setRequestProperty("Accept", "application/json");
            client.setUseCaches(false);
            int code;
            JSONObject value;
            try {
                code = client.getResponseCode();
                // Error bodies are never read; value stays null and the status code decides what
                // follows.
                if (code < 200 || code >= 300) value = null;
                else try (InputStream stream = client.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] chunk = new byte[2048];
                    int read;
                    while ((read = stream.read(chunk)) != -1) {
                        // Response bodies are capped at 32 KiB.
                        if (body.size() + read > 32_768) throw new IllegalArgumentException();
                        body.write(chunk, 0, read);
                    }
                    value = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
                }
            } finally { client.disconnect(); }
            // The session may have been closed while the request was blocking.
            if (!live()) return;
            // Auth, conflict, gone and redirect codes end the session for good instead of
            // retrying.
            if (code == 401 || code == 403 || code == 409 || code == 410 || (code >= 300 && code < 400)) {
                stop("expired", "Достъпът е прекратен. Отворете приложението.");
                return;
            }
            // Any other non-2xx code, such as 500, goes to the retry path with backoff.
            if (code < 200 || code >= 300 || value == null) throw new IllegalStateException();
            if (!NativeRideUpdatesPolicy.response(lease, role, value.optInt("protocol_version"),
                    value.optString("lease_id"), value.optString("app_role"))) {
                stop("error", "Данните за връзката не съвпадат.");
                return;
            }
            String state = value.getString("state");
            if (NativeRideUpdatesPolicy.terminal(role, state, value.optBoolean("terminal"))) {
                stop("stopped", null);
                return;
            }
            long end = SystemClock.elapsedRealtime();
            receivedElapsed = end;
            // The server's server_time is adjusted by conservativeServerTime using the measured
            // round trip between start and end.
            serverAt = NativeRideUpdatesPolicy.conservativeServerTime(
                    Instant.parse(value.getString("server_time")).toEpochMilli(), start, end);
            if (!leaseFresh()) {
                stop("expired", "Отворете приложението, за да подновите известията.");
                return;
            }
            // The server can set the next interval, and it is normalised by the same cadence rule
            // as the fallback.
            delay = NativeRideUpdatesPolicy.cadence(value.optInt("poll_after_ms", fallback));
            render(value, state);
            // Counters and the "active" emit change under the class lock, so capability and start
            // see them consistently.
            synchronized (NativeRideUpdates.class) {
                if (!live()) return;
                failures = 0;
                everActive = true;
                if (!activeEmitted) {
                    activeEmitted = true;
                    emit("active", null);
                }
            }
        } catch (Exception failure) {
            synchronized (NativeRideUpdates.class) {
                if (!live()) return;
                // A SecurityException, for example from a notify during rendering, means posting
                // is no longer permitted, so the session ends as denied.
                if (failure instanceof SecurityException) {
                    stop("denied", "Известията са изключени в Android.");
                    return;
                }
                failures++;
                // Offer expiry is still enforced while the server is unreachable.
                expireOffer();
                // Only the first failure in a row notifies the user.
                if (failures == 1) {
                    try {
                        context.getSystemService(NotificationManager.class).notify(RIDE_NOTIFICATION, notification(context,
                                "Зелени такси", "Няма връзка. Отворете приложението за актуална информация.", false));
                    } catch (SecurityException permission) {
                        stop("denied", "Известията са изключени в Android.");
                        return;
                    }
                    emit("offline", "Няма връзка със сървъра.");
                }
                // Clearing these makes the next success emit "active" again and rebuild the ride
                // notice over the offline one. Three failures in a row post one offline notice and
                // back off with retry(1), retry(2) and retry(3); one success then resets the
                // count.
                activeEmitted = false;
                lastRideKey = "";
                delay = NativeRideUpdatesPolicy.retry(failures);
            }
        }
        synchronized (NativeRideUpdates.class) {
            // Rescheduling happens under the lock, so a close between the check and the schedule
            // call cannot leave an orphan poll.
            if (live()) worker.schedule(this::poll, delay, TimeUnit.MILLISECONDS);
        }
    }

    private boolean leaseFresh() {
        // Combines the local expiry with the extrapolated server time, so the lease can expire by
        // either clock.
        return NativeRideUpdatesPolicy.leaseFresh(expires, System.currentTimeMillis(), serverAt,
                receivedElapsed, SystemClock.elapsedRealtime());
    }

    private void render(JSONObject value, String state) throws Exception {
        NativePublicationPolicy.publish(NativeRideUpdates.class, this::live, () -> {
            // Checked again inside the publish section, because time may have passed since the
            // check in poll.
            if (!leaseFresh()) {
                stop("expired", "Отворете приложението, за да подновите известията.");
                return;
            }
            renderCurrent(value, state);
        });
    }

    private void renderCurrent(JSONObject value, String state) throws Exception {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // SOS state is passed on every poll, including when it is absent.
        if ("driver".equals(role)) NativeSosAudio.update(value.optJSONObject("sos"));
        JSONObject offer = value.optJSONObject("offer");
        if ("offer".equals(state) && "driver".equals(role) && offer != null) {
            long expiry = Instant.parse(offer.getString("expires_at")).toEpochMilli();
            String id = offer.getString("id");
            if (NativeRideUpdatesPolicy.offerFresh(expiry, serverAt, receivedElapsed, SystemClock.elapsedRealtime())) {
                // The offer notice is posted only for a new id, so repeated polls of the same
                // offer do not alert again, while the audio below still gets its remaining time
                // each poll.
                if (!id.equals(offerId)) {
                    String pickup = NativeRideUpdatesPolicy.clean(offer.optString("pickup_label"));
                    String destination = NativeRideUpdatesPolicy.clean(offer.optString("destination_label"));
                    Notification notice = notification(context, "Нова поръчка", pickup + " → " + destination, true);
                    manager.notify(OFFER_NOTIFICATION, Notification.Builder.recoverBuilder(context, notice)
                            .setTimeoutAfter(Math.max(1L, expiry - serverAt)).build());
                }
                offerId = id;
                offerExpires = expiry;
                // Remaining time also subtracts the time since receipt: 18 000 − 200 ms elapsed
                // gives 17 800.
                NativeOfferAudio.update(id, expiry - serverAt
                        - (SystemClock.elapsedRealtime() - receivedElapsed));
            } else {
                manager.cancel(OFFER_NOTIFICATION);
                NativeOfferAudio.clear();
                offerId = "";
            }
        } else if ("driver".equals(role) && (!offerId.isEmpty() || lastRideKey.isEmpty())) {
            manager.cancel(OFFER_NOTIFICATION);
            NativeOfferAudio.clear();
            offerId = "";
        }
        JSONObject attention = value.optJSONObject("attention");
        if ("driver".equals(role)) {
            // An attention entry disappearing from the response removes its notice.
            if (attention == null) manager.cancel(ATTENTION_NOTIFICATION);
            else alertOnce(manager, attention.optString("id"), ATTENTION, ATTENTION_NOTIFICATION,
                    "Важни служебни известия",
                    NativeRideUpdatesPolicy.clean(attention.optString("title")),
                    NativeRideUpdatesPolicy.clean(attention.optString("body")));
        }
        JSONObject ride = value.optJSONObject("ride");
        String title, text, detail, subtext = "", etaLabel = "";
        int progress = -1;
        if (ride != null) {
            String status = ride.optString("status");
            progress = NativeRideUpdatesPolicy.journeyPhase(status);
            title = NativeRideUpdatesPolicy.title(role, status);
            String fleet = readLabel(ride, "fleet_number");
            subtext = fleet.isEmpty() ? "" : "Такси №" + fleet;
            String pickup = NativeRideUpdatesPolicy.meetingAddress(role, readLabel(ride, "pickup_label"));
            String destination = readLabel(ride, "destination_label");
            String route = NativeRideUpdatesPolicy.stopLine(status, pickup, destination);
            long eta = ride.optLong("eta_s", -1);
            String distance = "";
            // ETA and distance are shown only for assigned and in_progress rides, and only when
            // etaFresh accepts the timestamps against serverAt.
            if (("assigned".equals(status) || "in_progress".equals(status))
                    && NativeRideUpdatesPolicy.etaFresh(ride.optBoolean("eta_available"), eta,
                    timestamp(ride, "eta_calculated_at"), timestamp(ride, "eta_observed_at"), serverAt)) {
                etaLabel = NativeRideUpdatesPolicy.etaText(eta);
                title = NativeRideUpdatesPolicy.join(title, etaLabel, " · ");
                distance = NativeRideUpdatesPolicy.distanceText(ride.optLong("distance_remaining_m", -1));
            }
            text = NativeRideUpdatesPolicy.join(distance, route, " · ");
            // Early statuses add a second line naming the destination, but only when it is set and
            // differs from the pickup.
            detail = ("searching".equals(status) || "assigned".equals(status) || "waiting".equals(status))
                    && !destination.isEmpty() && !destination.equals(pickup)
                    ? NativeRideUpdatesPolicy.join(text, "До " + destination, "\n")
                    : text;
        } else {
            text = "Няма активен курс";
            detail = text;
            title = "Зелени такси";
        }
        if ("passenger".equals(role) && ride != null && "waiting".equals(ride.optString("status"))) {
            String arrival = ride.optString("arrived_at");
            long arrivedAt = timestamp(ride, "arrived_at");
            // Alerts only within 10 min after the server's arrival time. The id joins the ride id
            // and the raw arrival string, so a new arrival time alerts again.
            if (arrivedAt > 0 && serverAt >= arrivedAt && serverAt - arrivedAt <= 600_000L) alertOnce(manager,
                    ride.optString("id") + ":" + arrival, ARRIVALS, ARRIVAL_NOTIFICATION,
                    "Пристигане на таксито", "Таксито пристигна", NativeRideUpdatesPolicy.join(subtext, text, " · "));
        }
        // Title, detail and subtext together decide whether the ride notice changed; equal keys
        // skip all work below.
        String key = title + "\n" + detail + "\n" + subtext;
        if (key.equals(lastRideKey)) return;
        // Without a ride, non-passenger roles drop the ride notice, while passengers keep a "no
        // active ride" notice.
        if (!"passenger".equals(role) && ride == null) manager.cancel(RIDE_NOTIFICATION);
        else {
            // The notice is ongoing only when journeyPhase gave a phase of 0 or more.
            Notification.Builder builder = noticeBuilder(context, title, text, detail, false, CHANNEL, progress >= 0);
            if (!subtext.isEmpty()) builder.setSubText(subtext);
            RideProgressNotification.apply(context, builder, progress, etaLabel, detail);
            manager.notify(RIDE_NOTIFICATION, builder.build());
            // Once a passenger's ride leaves waiting, the arrival alert is removed; this runs only
            // when the key changed.
            if ("passenger".equals(role) && ride != null && !"waiting".equals(ride.optString("status")))
                manager.cancel(ARRIVAL_NOTIFICATION);
        }
        // The key is stored only after a successful post, so a failure here makes the next poll
        // try again.
        lastRideKey = key;
    }

    private static String readLabel(JSONObject value, String key) {
        // JSON null becomes an empty label instead of being passed to clean.
        return value.isNull(key) ? "" : NativeRideUpdatesPolicy.clean(value.optString(key));
    }

    /**
     * Missing or malformed values return 0, which callers treat as absent, as in the arrivedAt > 0
     * check.
     */
    private static long timestamp(JSONObject value, String key) {
        try {
            return Instant.parse(value.optString(key)).toEpochMilli();
        } catch (DateTimeParseException ignored) {
            return 0;
        }
    }
}
