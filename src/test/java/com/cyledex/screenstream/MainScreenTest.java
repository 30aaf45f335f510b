/*
 * Opens the app through AppHost for each test and checks the main screen and the service together.
 * It covers the address shown once capture is allowed, the texts and menu of each network mode,
 * and the Start, Pause and Stop buttons against the pipeline state. It also covers capture
 * refusals, storage and camera grants, broadcasts from the service, migration of stored settings,
 * restarts on a changed URL and the rating prompt. Settings are committed before a host is built,
 * because the app reads them as it starts.
 */
package com.cyledex.screenstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.Window;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.FutureTask;

/** The main screen and the stream service, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private AppHost host;

    /**
     * Some tests close the host themselves, so teardown closes it only when the activity has not
     * been destroyed yet.
     */
    @After
    public void close() {
        if (!host.activity.isDestroyed()) {
            host.close();
        }
    }

    /**
     * Builds the host and grants with RESULT_OK the request the app makes on start, leaving the
     * screen as it is once capture is allowed.
     */
    private AppHost openReady() throws Exception {
        host = new AppHost();
        host.answer(Activity.RESULT_OK, new Intent());
        return host;
    }

    @Test
    public void showsTheStreamAddressOnceCaptureIsAllowed() throws Exception {
        host = new AppHost();
        // Before the answer the screen asks for capture. After it, the screen shows the service's
        // own address, the default resolution and the three stream buttons in layout order.
        assertTrue(host.screen(), host.screen().contains("Tap here to allow screen capture"));
        host.answer(Activity.RESULT_OK, new Intent());
        String screen = host.screen();
        assertTrue(screen, screen.contains("Open " + host.service.address + " in a browser"));
        assertTrue(screen, screen.contains("[Resolution: 1280 × 720]"));
        assertTrue(screen, screen.contains("[Start]\n[Pause]\n[Stop]"));
    }

    @Test
    public void showsTheFreeIntroductionWithoutASession() throws Exception {
        // Mode 3 with the custom service but no URL or key: the service must create no stream
        // session, and Start must stay disabled.
        settings.edit().putString("network_mode_value", "3").putString("rtmp_service_value", "custom").commit();
        host = new AppHost();
        assertNull(host.service.streamSession);
        assertTrue(host.screen(), host.screen().contains("Set the stream URL and key in the settings\n"));
        assertTrue(host.screen(), host.screen().contains("Free version: the streaming time is limited."));
        assertFalse(host.fragment.startFab.isEnabled());
    }

    @Test
    public void showsTheUsbHintUnformattedOverHttpAndFormattedWhenAdaptive() throws Exception {
        // In the default mode the USB hint is expected to show with its %1$s placeholder still
        // unfilled; mode 4 fills it in.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_ACCESSORY, true);
        settings.edit().putBoolean("use_usb_value", true).commit();
        openReady();
        assertTrue(host.screen(), host.screen().contains("then open the address. %1$s"));
        // The host is closed and rebuilt so that the new mode is read while the app starts.
        host.close();
        settings.edit().putString("network_mode_value", "4").commit();
        openReady();
        assertTrue(host.screen(), host.screen().contains("(adaptive)"));
        assertTrue(host.screen(), host.screen().contains("then open the address. The address is on the USB network."));
    }

    @Test
    public void startPauseAndStopDriveThePipeline() throws Exception {
        openReady();
        // A click changes the pipeline state at once, before any settle. The status line on the
        // screen only changes after settling.
        host.fragment.startFab.performClick();
        assertEquals("PLAYING", host.service.pipelineState);
        host.fragment.pauseFab.performClick();
        assertEquals("PAUSED", host.service.pipelineState);
        host.settle();
        assertTrue(host.screen(), host.screen().startsWith("Paused\n"));
        host.fragment.stopFab.performClick();
        host.settle();
        assertEquals("STOPPED", host.service.pipelineState);
        assertTrue(host.screen(), host.screen().startsWith("Stopped\n"));
        // After a disconnect, a Start click must not fail for want of a service. After close, no
        // receiver for the service's broadcast may stay registered, and a late connection to the
        // destroyed fragment must not throw.
        host.fragment.serviceConnection.onServiceDisconnected(null);
        host.fragment.startFab.performClick();
        host.close();
        assertTrue(shadowOf(host.app).getReceiversForIntent(new Intent("com.cyledex.screenstream.service.receiver")).isEmpty());
        host.fragment.serviceConnection.onServiceConnected(null, host.service.onBind(null));
    }

    @Test
    public void copiesTheStreamUrlFromTheMenuOnlyInHttpModes() throws Exception {
        openReady();
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.copy_url).isVisible());
        // The item is passed to onMenuItemSelected as the action bar would, and the clipboard must
        // then hold the service's stream URL. In mode 3 the item must be hidden.
        host.activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.copy_url));
        ClipboardManager clipboard = host.activity.getSystemService(ClipboardManager.class);
        assertEquals(host.service.streamUrl, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        host.close();
        settings.edit().putString("network_mode_value", "3").commit();
        openReady();
        assertFalse(menu().findItem(R.id.copy_url).isVisible());
    }

    /** The options menu as the action bar builds it. */
    private Menu menu() {
        // PopupMenu only supplies an empty Menu. onCreatePanelMenu fills it and onPreparePanel
        // then sets visibility, in the order the action bar uses.
        Menu menu = new PopupMenu(host.activity, host.fragment.getView()).getMenu();
        host.activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        host.activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    @Test
    public void keepsTheConsentAndStopsAskingAfterThreeRefusals() throws Exception {
        openReady();
        // A granted capture must be kept by the service as its intent and result code.
        assertNotNull(host.service.projectionIntent);
        assertEquals(Activity.RESULT_OK, host.service.resultCode);
        host.close();
        host = new AppHost();
        // Three refusals in a row must be counted in captureFailures.
        for (int i = 0; i < 3; i++) {
            host.answer(Activity.RESULT_CANCELED, null);
        }
        assertEquals(3, host.service.captureFailures);
        // The loop body is empty: each call removes one pending request until none is left, so the
        // check below sees only requests made after the resume.
        while (shadowOf(host.activity).getNextStartedActivityForResult() != null) {
            // requests made before the third refusal
        }
        // A pause and resume must not ask for capture again after three refusals.
        host.controller.pause().resume();
        host.settle();
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
    }

    @Test
    public void asksForStorageInFileModeAndRestartsOnceGranted() throws Exception {
        // Mode 6 records to a file and first asks for storage. The permission result passes one
        // denied and one granted entry while the app itself holds the storage grant. The app must
        // then restart, ask for capture and, once answered, show the recording target as the
        // service's address.
        settings.edit().putString("network_mode_value", "6").commit();
        host = new AppHost();
        assertTrue(host.screen(), host.screen().contains("Tap here to allow storage access for the recording"));
        host.fragment.permissionContainer.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        host.settle();
        host.answer(Activity.RESULT_OK, new Intent());
        assertTrue(host.screen(), host.screen().contains("Recording the screen to " + host.service.address));
    }

    @Test
    public void startsOnceTheCameraIsGranted() throws Exception {
        openReady();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Request code 1 is handed to the fragment directly. The state is still STOPPED right
        // after the call and must become PLAYING only once settle has run the queued start.
        host.fragment.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("STOPPED", host.service.pipelineState);
        host.settle();
        assertEquals("PLAYING", host.service.pipelineState);
    }

    @Test
    public void showsBroadcastsAndTheStartupDialog() throws Exception {
        host = new AppHost();
        // After a restart has settled, no dialog may still be showing.
        host.service.restart();
        host.settle();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        // One broadcast carries the streaming message, which becomes the first line, a gstreamer
        // message and the flag that opens the startup checks dialog.
        host.activity.sendBroadcast(new Intent("com.cyledex.screenstream.service.receiver").setPackage(host.activity.getPackageName())
                .putExtra("com.cyledex.screenstream.streamingMessage", "Live").putExtra("com.cyledex.screenstream.gstreamerMessage", "Hello")
                .putExtra("com.cyledex.screenstream.startStartupChecks", true));
        host.settle();
        assertTrue(host.screen(), host.screen().startsWith("Live\n"));
        assertTrue(host.screen(), host.screen().contains("Hello\n"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // An unstarted FutureTask is set as the startup task, so cancelling the dialog can be seen
        // to cancel it.
        host.service.startupTask = new FutureTask<Void>(() -> null);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.service.startupTask.isCancelled());
    }

    @Test
    public void migratesSettingsFromOlderVersions() throws Exception {
        // A stored version of 1098 must turn camera_effect "none" into "vignette", remove the two
        // listed keys and store 190. A stored version of 18 must remove camera_effect_value
        // instead.
        settings.edit().putInt("app_version_code_value", 1098).putString("camera_effect_value", "none")
                .putBoolean("use_browser_html5_turbo_value", true).putString("audio_source_value", "mic").commit();
        host = new AppHost();
        assertEquals("vignette", settings.getString("camera_effect_value", null));
        assertFalse(settings.contains("use_browser_html5_turbo_value"));
        assertFalse(settings.contains("audio_source_value"));
        assertEquals(190, settings.getInt("app_version_code_value", 0));
        host.close();
        settings.edit().putInt("app_version_code_value", 18).putString("camera_effect_value", "none").commit();
        host = new AppHost();
        assertFalse(settings.contains("camera_effect_value"));
    }

    @Test
    public void restartsOnAChangedUrlOrFileModeAndShowsPendingMessages() throws Exception {
        openReady();
        String first = host.service.lastUrl;
        // While paused, a port change must not restart the stream even after five and a half
        // seconds and a settle. On resume, the URL must end in the new port followed by "/2".
        host.controller.pause();
        settings.edit().putString("server_port_value", "8181").commit();
        Thread.sleep(5500);
        host.settle();
        assertEquals(first, host.service.lastUrl);
        host.controller.resume();
        host.settle();
        assertTrue(host.service.lastUrl, host.service.lastUrl.endsWith(":8181/2"));
        assertFalse(first.equals(host.service.lastUrl));
        // A pending message set on the service must be shown on the next resume and then cleared
        // from the service.
        host.service.pendingMessage = "Waiting";
        host.controller.pause().resume();
        host.settle();
        assertNull(host.service.pendingMessage);
        assertTrue(host.screen(), host.screen().contains("Waiting\n"));
        // Switching to mode 6 and resuming must put the service into state 6.
        settings.edit().putString("network_mode_value", "6").commit();
        host.controller.pause().resume();
        host.settle();
        assertEquals(6, host.service.state);
    }

    @Test
    public void asksForARatingAfterSixLaunchesAndThreeDays() throws Exception {
        // A launch count of 5 and a first launch four days ago make the app's own start the sixth
        // launch, so the rating dialog shows. Its neutral button must reset the count to 0.
        SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
        rater.edit().putLong("launch_count", 5).putLong("date_firstlaunch", System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000).commit();
        host = new AppHost();
        android.app.AlertDialog dialog = (android.app.AlertDialog)ShadowDialog.getShownDialogs().get(0);
        assertEquals("Rate Screen Stream", shadowOf(dialog).getTitle().toString());
        dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        host.settle();
        assertEquals(0, rater.getLong("launch_count", -1));
        host.close();
        // A first launch at time 1 is long past; the positive button must set dontshowagain and
        // start a VIEW intent.
        rater.edit().putLong("launch_count", 5).putLong("date_firstlaunch", 1).commit();
        host = new AppHost();
        dialog = (android.app.AlertDialog)ShadowDialog.getShownDialogs().get(0);
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(rater.getBoolean("dontshowagain", false));
        assertEquals(Intent.ACTION_VIEW, shadowOf(host.activity).getNextStartedActivity().getAction());
    }
}
