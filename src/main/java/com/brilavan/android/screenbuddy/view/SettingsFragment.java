package com.brilavan.android.screenbuddy.view;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilavan.android.screenbuddy.R;

/**
 * Help screen shown over the settings, explaining the features of ScreenBuddy.
 */
public class SettingsFragment extends Fragment {
    private boolean wakeMotionEnabled = false;

    /**
     * @param enabled True if the help for waking the screen by motion is shown.
     */
    public void setWakeMotionEnabled(boolean enabled) {
        wakeMotionEnabled = enabled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_fragment, container, false);

        view.findViewById(R.id.help_wake_screen_motion)
                .setVisibility(wakeMotionEnabled ? View.VISIBLE : View.GONE);

        return view;
    }
}
