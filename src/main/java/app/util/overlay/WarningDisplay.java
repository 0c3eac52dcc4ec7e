package app.util.overlay;

import android.content.Context;

import app.util.ui.UiHelper;

public class WarningDisplay {
    private UiHelper uiHelper = null;

    public WarningDisplay(Context context) {
        this.uiHelper = new UiHelper(context);
    }

    /**
     * @param fraction Size as a fraction of the screen's shorter side.
     * @return The size in pixels.
     */
    public int toPixels(float fraction) {
        return uiHelper.dp(fraction);
    }
}
