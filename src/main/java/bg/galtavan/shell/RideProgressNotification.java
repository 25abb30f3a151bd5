/*
 * Adds four-step ride progress to a notification builder: on API 36 and above it asks for promoted
 * ongoing display and builds a segmented ProgressStyle, otherwise, or if that fails, it uses a
 * plain progress bar.
 */
package bg.galtavan.shell;

import android.app.Notification;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.os.Build;

final class RideProgressNotification {
    static void apply(Context context, Notification.Builder builder,
                      int completed, String chip, String text) {
        // A negative step count leaves the builder unchanged.
        if (completed < 0) return;
        if (Build.VERSION.SDK_INT >= 36) {
            // This extra stays set even when the reflective style fails and the fallback is used.
            builder.getExtras().putBoolean("android.requestPromotedOngoing", true);
            // ProgressStyle is reached by reflection; plain progress is the fallback.
            try {
                Class<?> style = Class.forName("android.app.Notification$ProgressStyle");
                Class<?> point = Class.forName("android.app.Notification$ProgressStyle$Point");
                Object progressStyle = style.getConstructor().newInstance();
                // Points at 25, 50 and 75 split the track into four segments; progress is
                // completed*25, so completed 2 gives 50.
                for (int value = 25; value <= 75; value += 25) {
                    Object item = point.getConstructor(int.class).newInstance(value);
                    style.getMethod("addProgressPoint", point).invoke(progressStyle, item);
                }
                style.getMethod("setProgress", int.class)
                    .invoke(progressStyle, completed * 25);
                int icon = context.getResources().getIdentifier(
                    "ic_taxi_status", "drawable", context.getPackageName());
                style.getMethod("setProgressTrackerIcon", Icon.class)
                    .invoke(progressStyle, Icon.createWithResource(context, icon));
                // chip and text must be non-null here; empty chip skips the short critical text.
                if (!chip.isEmpty()) {
                    Notification.Builder.class.getMethod("setShortCriticalText", String.class)
                        .invoke(builder, chip);
                }
                builder.setContentText(text.replace("\n", " · "))
                    .setStyle((Notification.Style) progressStyle);
                return;
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        // Plain bar with maximum 4, e.g. completed 2 shows half.
        builder.setProgress(4, completed, false);
    }
}
