/*
 * Shows one centred text across the full screen width in a system overlay window that takes
 * neither focus nor touch. The constructor styles the TextView once. show updates the text and
 * colours and adds the window only while it is not yet shown, and hide removes it. Both methods
 * lock the instance and share the shown flag.
 */
package app.util.overlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import app.util.ui.UiHelper;

/**
 * Shows a text over everything on the screen in a system overlay window.
 */
public class WarningOverlay {
    private WindowManager windowManager = null;
    private TextView textView = null;
    /**
     * True while textView is attached to the window manager, so show and hide never add or remove
     * it twice.
     */
    private boolean shown = false;

    public WarningOverlay(Context context, int backgroundColor, int textSize, int padding) {
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.textView = new TextView(context);

        textView.setBackgroundColor(backgroundColor);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(padding, padding, padding, padding);
        // The size is set in scaled pixels, while the padding above is in raw pixels.
        new UiHelper(context).setTextSize(textView, textSize);
    }

    public synchronized void show(String text, int textColor, int shadowRadius) {
        textView.setText(text);
        textView.setTextColor(textColor);
        textView.setShadowLayer(shadowRadius, 0, 0, Color.BLACK);

        if (!shown) {
            // From Android O on, overlays must use TYPE_APPLICATION_OVERLAY, and older releases
            // use TYPE_SYSTEM_ALERT.
            int type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            // The window is full width and as tall as the text, and the flags let key and touch
            // input pass to the apps beneath.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);

            params.gravity = Gravity.CENTER;
            windowManager.addView(textView, params);
            shown = true;
        }
    }

    public synchronized void hide() {
        if (shown) {
            windowManager.removeView(textView);
            shown = false;
        }
    }
}
