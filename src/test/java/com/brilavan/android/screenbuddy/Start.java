/*
 * Builds the app on a simulated device, then prints the settings screen as text. The app name
 * becomes a heading and each text child a line. Every other child becomes a row that shows its
 * checkbox state and label.
 */
package com.brilavan.android.screenbuddy;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric and prints what the settings screen shows. No test: the README's start command runs it. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        AppHost host = new AppHost().device().start();
        ViewGroup settings = host.activity.get().findViewById(R.id.mainContainer);
        StringBuilder screen = new StringBuilder("\n== " + host.app.getString(R.string.app_name) + " ==\n");
        for (int i = 0; i < settings.getChildCount(); i++) {
            View child = settings.getChildAt(i);
            if (child instanceof TextView) {
                screen.append('\n').append(((TextView) child).getText()).append('\n');
            } else {
                // Rows are assumed to hold the label at index 0 and the checkbox at index 1, so a
                // checked, hidden row prints as "  [x] label  (hidden)".
                ViewGroup item = (ViewGroup) child;
                screen.append(((CheckBox) item.getChildAt(1)).isChecked() ? "  [x] " : "  [ ] ")
                        .append(((TextView) item.getChildAt(0)).getText())
                        .append(child.getVisibility() == View.VISIBLE ? "" : "  (hidden)").append('\n');
            }
        }
        System.out.println(screen);
    }
}
