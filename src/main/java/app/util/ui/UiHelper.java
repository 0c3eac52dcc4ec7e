/*
 * Small view helpers bound to one Context. dp turns a fraction of the screen's shorter side into
 * pixels, and applyStyle uses it for the shadow size. The other helpers set the text size, build a
 * square rounded drawable and switch visibility.
 */
package app.util.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class UiHelper {
    private Context context = null;

    public UiHelper(Context context) {
        this.context = context;
    }

    /**
     * @param fraction Size as a fraction of the screen's shorter side.
     * @return The size in pixels.
     */
    public int dp(float fraction) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Example: 0.05 on a 1080 x 1920 display gives round(0.05 * 1080) = 54 pixels, and using
        // the shorter side gives the same result in either orientation.
        return Math.round(fraction * Math.min(metrics.widthPixels, metrics.heightPixels));
    }

    public void setTextSize(TextView textView, int size) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void applyStyle(TextView textView, int textColor, int shadowColor, float shadowFraction) {
        int radius = dp(shadowFraction);

        textView.setTextColor(textColor);
        // The radius doubles as the x and y offset, so the shadow falls down and right by as much
        // as it blurs.
        textView.setShadowLayer(radius, radius, radius, shadowColor);
    }

    public GradientDrawable createRoundedDrawable(int size, int borderWidth, float cornerRadius, int fillColor,
                                                  int borderColor) {
        GradientDrawable drawable = new GradientDrawable();

        drawable.setSize(size, size);
        drawable.setCornerRadius(cornerRadius);
        drawable.setColor(fillColor);
        drawable.setStroke(borderWidth, borderColor);

        return drawable;
    }

    public void setVisible(View view, boolean visible) {
        // GONE also frees the view's space in the layout, unlike INVISIBLE.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
