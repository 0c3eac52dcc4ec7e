/*
 * Drives app filtering under Robolectric. An app's type comes from the intent resolver,
 * FilterStore or a JSON backend file, and the core accessibility service receives window events
 * for a package. Each test then checks the mode held by the service's focusListener along with the
 * camera, the lock, analytics or the stored list. The backend file is named through a system
 * property that noBackend clears after every test.
 */
package com.brilavan.android.screenbuddy.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.view.accessibility.AccessibilityEvent;

import com.brilavan.android.screenbuddy.AppHost;
import com.brilavan.android.screenbuddy.ValueParser;
import com.brilavan.android.screenbuddy.controller.AccessibilityServiceImpl.AccessibilityServiceCore;
import com.brilavan.android.screenbuddy.data.FilterStore;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppFilterTest {
    private static final String VIDEO = "com.example.video";
    private static final String RADIO = "com.example.radio";
    private static final String CAMERA = "com.example.camera";

    private final AppHost host = new AppHost().device().accessibilityCore().grants();
    private AccessibilityServiceCore core;

    /**
     * Registers CAMERA as the handler of the still-image camera intent so that it counts as a
     * camera app without any stored type. It then starts the service with the scan feature on and
     * connects the accessibility service.
     */
    private void start() {
        Intent intent = new Intent("android.media.action.STILL_IMAGE_CAMERA");
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = CAMERA;
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(intent, camera);
        host.features("KEEP_SCREEN_ON_SCAN").start();
        core = Robolectric.setupService(AccessibilityServiceCore.class);
        core.onServiceConnected();
        AppHost.idle();
    }

    /** The accessibility service sees an event of the given type from the given app. */
    private void event(int type, String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(packageName);
        core.onAccessibilityEvent(event);
        AppHost.idle();
    }

    private void focus(String packageName) {
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, packageName);
    }

    /**
     * Reads both private fields by reflection, so renaming either of them breaks every mode check
     * here.
     */
    private String mode() {
        return ((Enum<?>) ReflectionHelpers.getField(ReflectionHelpers.getField(host.service, "focusListener"), "mode")).name();
    }

    private static void backend(String json) throws IOException {
        File file = File.createTempFile("backend", ".json");
        file.deleteOnExit();
        // Every single quote becomes a double quote, which lets the tests write JSON inline with
        // single quotes.
        Files.write(file.toPath(), json.replace('\'', '"').getBytes("UTF-8"));
        System.setProperty(FirebaseDatabase.FILE_PROPERTY, file.getPath());
    }

    private static String filteredApps(long tag, String data) {
        // The list is a JSON string inside the document, so its quotes are escaped first. Example:
        // tag 5 and {'a':'b'} become {"filtered_apps": {"refresh_tag": 5, "data":
        // "{\"a\":\"b\"}"}} once backend swaps the quotes.
        return "{'filtered_apps': {'refresh_tag': " + tag + ", 'data': '" + data.replace("'", "\\'") + "'}}";
    }

    @After
    public void noBackend() {
        System.clearProperty(FirebaseDatabase.FILE_PROPERTY);
    }

    @Test
    public void videoPlayerKeepsScreenOnWithoutCamera() {
        // Stored before start, as an earlier sync would leave it. A video player keeps the screen
        // on, so no scan opens the camera and exactly one CAMERA_AVOID event is logged.
        new FilterStore(host.app).put(VIDEO, ValueParser.eVideoPlayer);
        start();
        focus(VIDEO);
        assertEquals("eScreenOnApp", mode());

        AppHost.idle(10000);
        assertNull(host.camera());
        assertEquals(1, AppHost.analytics().stream().filter(event -> event.startsWith("CAMERA_AVOID ")).count());
    }

    @Test
    public void cameraAppStopsScanAndProximityLock() {
        host.activateDeviceAdmin();
        start();
        focus(CAMERA);
        assertEquals("eCameraApp", mode());

        // With a device admin active and a camera app in front, a proximity reading of 0 is
        // expected to neither lock the screen nor let a scan open the camera.
        host.sense(Sensor.TYPE_PROXIMITY, 0, 0f);
        AppHost.idle(10000);
        assertNull(host.camera());
        assertFalse(host.screenLocked());
    }

    @Test
    public void conditionalAppKeepsScreenOnWhileMusicPlaysAndIgnoredAppsChangeNothing() {
        FilterStore store = new FilterStore(host.app);
        store.put(RADIO, ValueParser.eConditionalScreenOnApp);
        store.put("com.example.keyboard", ValueParser.eSystemIgnore);
        start();
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);

        // A content change from RADIO is enough to put it in front. The mode stays eGeneric until
        // music plays and switches within 2 seconds after that.
        event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, RADIO);
        AppHost.idle(2000);
        assertEquals("eGeneric", mode());
        shadowOf(audio).setIsMusicActive(true);
        AppHost.idle(2000);
        assertEquals("eScreenOnApp", mode());

        // An eSystemIgnore app leaves the mode unchanged, while an app with no type returns it to
        // eGeneric, where the scan resumes.
        focus("com.example.keyboard");
        assertEquals("eScreenOnApp", mode());
        focus("com.example.browser");
        assertEquals("eGeneric", mode());
        AppHost.idle(10000);
        assertNotNull(host.camera());
    }

    @Test
    public void filteredAppsSyncFromBackend() throws IOException {
        // The test expects the list to be stored with its tag after VIDEO has been focused, and
        // the mode after the second focus to be eScreenOnApp.
        backend(filteredApps(5, "{'com.example.video':'eVideoPlayer','com.example.radio':'eConditionalScreenOnApp'}"));
        start();
        focus(VIDEO);
        focus(VIDEO);

        FilterStore store = new FilterStore(host.app);
        assertEquals(Long.valueOf(5), store.getRefreshTag());
        assertEquals(2, store.size());
        assertEquals(ValueParser.eConditionalScreenOnApp, store.getFilterType(RADIO));
        assertEquals("eScreenOnApp", mode());
    }

    @Test
    public void syncReadsAtMostHourlyOnlyNewerListsAndKeepsDeviceTypes() throws IOException {
        // CAMERA is listed as eVideoPlayer, yet the test expects eCameraApp, so the intent match
        // wins over the synced type.
        backend(filteredApps(5, "{'com.example.camera':'eVideoPlayer','com.example.video':'eVideoPlayer','x':'eBogus'}"));
        start();
        focus(VIDEO);
        FilterStore store = new FilterStore(host.app);
        assertEquals(2, store.size()); // the unknown type is not stored
        focus(CAMERA);
        assertEquals("eCameraApp", mode());

        // After an hour, a tag-6 list that appears between two focus events is not picked up by
        // the second one, and only a focus another hour later reads it.
        AppHost.idle(TimeUnit.HOURS.toMillis(1));
        focus(VIDEO);
        backend(filteredApps(6, "{'com.example.radio':'eVideoPlayer'}"));
        focus(VIDEO);
        assertEquals(Long.valueOf(5), store.getRefreshTag());

        AppHost.idle(TimeUnit.HOURS.toMillis(1));
        focus(VIDEO);
        assertEquals(Long.valueOf(6), store.getRefreshTag());
        // The newer list replaces the old one: RADIO takes its type, and VIDEO, which is absent
        // from it, has none.
        assertEquals(ValueParser.eVideoPlayer, store.getFilterType(RADIO));
        assertNull(store.getFilterType(VIDEO));
    }

    @Test
    public void syncWithoutBackendDocumentIsCancelledAndChangesNothing() throws IOException {
        // The path does not exist, so the sync ends without touching the store. Once a backend
        // appears, the next focus syncs at once instead of waiting an hour.
        System.setProperty(FirebaseDatabase.FILE_PROPERTY, "/nonexistent/backend.json");
        start();
        focus(VIDEO);
        FilterStore store = new FilterStore(host.app);
        assertNull(store.getRefreshTag());
        assertEquals(0, store.size());

        backend(filteredApps(5, "{'com.example.video':'eVideoPlayer'}"));
        focus(VIDEO);
        assertEquals(Long.valueOf(5), store.getRefreshTag());
    }
}
