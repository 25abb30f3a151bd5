/*
 * Foreground service that receives the start configuration from the bridge, validates it again
 * against the origin passed alongside, posts an initial notification and hands off to
 * NativeRideUpdates.start with a callback that stops this start id. Invalid input or a failed
 * start reports an error, still enters the foreground, then stops. Timeouts and destruction stop
 * the updates with their own statuses.
 */
package bg.galtavan.shell;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import org.json.JSONObject;

public final class NativeRideUpdatesService extends Service {
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Declared outside the try so the failure path can report against a configuration that did
    // parse.
    JSONObject configuration = null;
    try {
      if (intent == null) throw new IllegalArgumentException();
      configuration = new JSONObject(intent.getStringExtra("config"));
      String origin = intent.getStringExtra("configured_origin");
      // Validated again here because the expiry is checked against the current time, which has
      // moved on since the bridge checked it.
      if (configuration.optInt("protocol_version") != 1
          || !NativeRideUpdatesPolicy.valid(
              origin,
              configuration.getString("origin"),
              configuration.getString("poll_path"),
              configuration.getString("revoke_path"),
              configuration.getString("lease_id"),
              configuration.getString("token"),
              configuration.getString("expires_at"),
              configuration.getString("request_id"),
              configuration.getString("app_role"),
              BuildConfig.APP,
              System.currentTimeMillis()
          )) throw new IllegalArgumentException();
      NativeRideUpdates.channels(this);
      Notification initial = NativeRideUpdates.notification(
          this,
          "Зелени такси",
          "Свързване с пътуването…",
          false
      );
      // SDK 29 and later also receive the data-sync foreground type.
      if (Build.VERSION.SDK_INT >= 29) {
        startForeground(NativeRideUpdates.RIDE_NOTIFICATION, initial,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      } else {
        startForeground(NativeRideUpdates.RIDE_NOTIFICATION, initial);
      }
      // stopSelf with this start id does nothing if a newer start has arrived since.
      NativeRideUpdates.start(this, configuration, () -> stopSelf(startId));
    } catch (Exception exception) {
      if (configuration != null) {
        NativeRideUpdates.failed(configuration, "Известията не могат да стартират.");
      }
      NativeRideUpdates.stop(
          this,
          null,
          "error",
          "Известията не могат да стартират."
      );
      // Every start by startForegroundService must reach startForeground, even one that fails.
      NativeRideUpdates.channels(this);
      startForeground(NativeRideUpdates.RIDE_NOTIFICATION, NativeRideUpdates.notification(
          this, "Зелени такси", "Известията не могат да стартират.", false));
      stopSelf();
    }
    // Not sticky: a killed service is not recreated with a null intent.
    return START_NOT_STICKY;
  }

  @Override
  public void onTimeout(int startId, int fgsType) {
    // Called when the system's foreground time limit runs out; the page is told to reopen the app
    // to renew updates.
    NativeRideUpdates.stop(
        this,
        null,
        "expired",
        "Отворете приложението, за да подновите известията."
    );
    stopSelf();
  }

  @Override
  public void onDestroy() {
    // Stops updates for any request before leaving the foreground and removing the notification.
    NativeRideUpdates.stop(this, null, "stopped", null);
    stopForeground(true);
    super.onDestroy();
  }
}
