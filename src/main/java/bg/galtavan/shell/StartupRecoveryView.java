/*
 * Full-screen recovery overlay that stays hidden until showProblem fills in one of three failure
 * texts and reveals it. Its three buttons only run the Runnables the caller passes in, so all
 * navigation stays with the caller. retrying switches the visible overlay into a dimmed waiting
 * state, and the next showProblem call restores it.
 */
package bg.galtavan.shell;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class StartupRecoveryView extends ScrollView {
    /**
     * Each constant pairs the heading and explanation shown for one kind of startup failure.
     */
    enum Failure {
        CONNECTION("Няма връзка със Зелени",
            "Проверете интернет връзката и опитайте отново."),
        SERVER("Зелени временно не отговаря",
            "Опитайте отново след малко."),
        CERTIFICATE("Връзката не е защитена",
            "Проверете адреса на системата и датата на устройството.");

        final String heading;
        final String description;

        Failure(String heading, String description) {
            this.heading = heading;
            this.description = description;
        }
    }

    private static final int SURFACE = Color.rgb(18, 21, 20);
    private static final int PANEL = Color.rgb(35, 41, 38);
    private static final int INK = Color.rgb(240, 245, 241);
    private static final int MUTED = Color.rgb(185, 196, 189);
    private static final int ACCENT = Color.rgb(184, 244, 123);

    private final TextView title;
    private final TextView message;
    private final Button retry;
    private final Button restore;

    /**
     * The three Runnables run on clicks of retry, system address and installer address, in that
     * order.
     */
    StartupRecoveryView(Context context, Runnable retrySafelyAtFirstAddress,
            Runnable restoreSystemAddress, Runnable restoreInstallerAddress) {
        super(context);
        // Stretches the content to at least the viewport height, so the centred panel sits
        // mid-screen rather than at the top.
        setFillViewport(true);
        setBackgroundColor(SURFACE);
        // A clickable overlay consumes touches, so taps do not reach the page underneath while it
        // is shown.
        setClickable(true);
        setVisibility(GONE);

        FrameLayout frame = new FrameLayout(context);
        addView(frame, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        frame.setPadding(dp(24), dp(24), dp(24), dp(24));

        // Caps the panel width at 420dp.
        LinearLayout panel = new LinearLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The width is forced to EXACTLY the smaller of the offered width and 420dp. At
                // density 3, a 1200px-wide offer becomes 1200px, while a 1500px one is clamped to
                // 1260px.
                super.onMeasure(MeasureSpec.makeMeasureSpec(
                    Math.min(MeasureSpec.getSize(widthMeasureSpec), dp(420)),
                    MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        };
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(20), dp(20), dp(20), dp(20));
        panel.setBackground(shape(PANEL));
        frame.addView(panel, new FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        title = new TextView(context);
        title.setTextColor(INK);
        title.setTextSize(22);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setAccessibilityHeading(true);
        // A polite live region lets screen readers announce title changes, such as the switch to
        // the connecting text.
        title.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(title);

        message = new TextView(context);
        message.setTextColor(MUTED);
        message.setTextSize(15);
        append(panel, message, 8);

        // Only retry and restore are kept in fields, because later calls change their state; the
        // system-address button never changes.
        retry = action(context, "Опитай отново", ACCENT, SURFACE, retrySafelyAtFirstAddress);
        append(panel, retry, 20);
        append(panel, action(context, "Адрес на системата", SURFACE, INK, restoreSystemAddress), 8);
        restore = action(context, "Адрес от инсталацията", SURFACE, INK, restoreInstallerAddress);
        append(panel, restore, 8);
    }

    /**
     * Resets the retry button because a previous retrying call may have left it disabled and
     * dimmed.
     */
    void showProblem(Failure failure, boolean showInstallerAddress) {
        title.setText(failure.heading);
        message.setText(failure.description);
        // The installer-address button appears only when the caller says there is one to offer.
        restore.setVisibility(showInstallerAddress ? VISIBLE : GONE);
        retry.setEnabled(true);
        retry.setAlpha(1);
        setVisibility(VISIBLE);
    }

    void retrying() {
        // Does nothing while hidden, so a retry started with no problem on screen never reveals
        // the overlay.
        if (getVisibility() != VISIBLE) return;
        title.setText("Свързване…");
        message.setText("Зареждаме началния екран.");
        retry.setEnabled(false);
        retry.setAlpha(0.65f);
    }

    private void append(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    /**
     * Builds a rounded button with a ripple and a minimum height of 48dp. background and text are
     * colour ints.
     */
    private Button action(Context context, String label, int background, int text, Runnable onClick) {
        Button button = new Button(context);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(15);
        button.setTextColor(text);
        button.setMinHeight(dp(48));
        button.setPadding(dp(12), dp(8), dp(12), dp(8));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2EFFFFFF),
            shape(background), null));
        button.setOnClickListener(view -> onClick.run());
        return button;
    }

    private GradientDrawable shape(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(12));
        return drawable;
    }

    /**
     * Converts dp to pixels with rounding. For example, 48dp at density 2.625 gives 126px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
