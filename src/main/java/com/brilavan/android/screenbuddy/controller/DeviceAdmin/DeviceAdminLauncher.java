package com.brilavan.android.screenbuddy.controller.DeviceAdmin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Helper activity which launches an {@link Intent} to activate the {@link DeviceAdminComponent}.
 * This class wraps the provided {@link Intent} so that it can be started from a context that is
 * not an activity.
 */
public class DeviceAdminLauncher extends Activity {

    /**
     * Starts this activity with the provided {@link Intent} embedded as an extra.
     *
     * @param context Context to start the Intent.
     * @param intent  {@link Intent} that is to run.
     */
    protected static void launchEmbedded(Context context, Intent intent) {
        Intent intentEmbedded = new Intent(context, DeviceAdminLauncher.class);

        intentEmbedded.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentEmbedded.putExtra("EXTRA_EMBED_INTENT", intent);

        context.startActivity(intentEmbedded);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent().getParcelableExtra("EXTRA_EMBED_INTENT");

        if (intent != null) startActivity(intent);

        finish();
    }
}
