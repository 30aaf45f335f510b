/*
 * Reaches the settings screen through the main menu, as a user does. Choosing network mode 1 there
 * and resuming the main screen must restart the service in that state. The reset confirmation must
 * clear stored keys, delete the overlay images that overlays_id_value names and show the port
 * default again. The second test adds a cast device to DeviceDiscovery's static list, taps the
 * stream text in mode 4 and picks the device from the dialog.
 */
package com.cyledex.screenstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import discovery.CastDevice;
import discovery.DeviceDiscovery;

/** The cast device picker, and the settings screen with its reset. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private AppHost host;

    @After
    public void close() {
        // The device list is static and outlives a test, so it is emptied here; otherwise the next
        // test would still see the added device.
        DeviceDiscovery.getDevices().clear();
        host.close();
    }

    @Test
    public void settingsChangeTheModeAndResetToDefaults() throws Exception {
        host = new AppHost();
        host.answer(Activity.RESULT_OK, new Intent());
        assertTrue(shadowOf(host.activity).clickMenuItem(R.id.settings));
        // The settings activity is built from the intent the menu click started, so it receives
        // whatever the app put in that intent.
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class, shadowOf(host.activity).getNextStartedActivity()).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat)activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference)screen.findPreference("network_mode_value")).setValue("1");
        // The main screen is paused and resumed after the settings close, so that it reads the
        // changed mode and restarts the service.
        activity.finish();
        host.controller.pause().resume();
        host.settle();
        assertEquals(1, host.service.state);
        assertTrue(host.screen(), host.screen().contains("Software encoding: the picture may lag behind."));

        // Overlay files 3, 5 and 7 are created. overlays_id_value names 3 and 7 with an empty
        // entry between them, so the reset must delete exactly those two and leave 5.
        File overlays = RuntimeEnvironment.getApplication().getFilesDir();
        for (int id : new int[]{3, 5, 7}) {
            assertTrue(new File(overlays, "overlay_" + id + ".png").createNewFile());
        }
        ((EditTextPreference)screen.findPreference("server_port_value")).setText("8181");
        settings.edit().putString("twitch_rtmp_stream_key_value", "key").putBoolean("force_landscape_value_2", true)
                .putString("overlays_id_value", "3,,7").commit();
        screen.findPreference("reset_settings").performClick();
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals("Settings reset to defaults", ShadowToast.getTextOfLatestToast());
        // resetDone must be false again once the reset has run and the host has settled.
        assertFalse(PreferenceActivity.resetDone);
        for (String key : new String[]{"twitch_rtmp_stream_key_value", "force_landscape_value_2", "overlays_id_value"}) {
            assertFalse(key, settings.contains(key));
        }
        // The fragment is looked up again after the reset, and its port summary must show the
        // default 8080 rather than the 8181 set before.
        screen = (PreferenceFragmentCompat)activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("8080", screen.findPreference("server_port_value").getSummary());
        assertFalse(new File(overlays, "overlay_3.png").exists() || new File(overlays, "overlay_7.png").exists());
        assertTrue(new File(overlays, "overlay_5.png").exists());
        // With an empty overlays_id_value, the reset must still remove the key and delete no file.
        settings.edit().putString("overlays_id_value", "").commit();
        screen.findPreference("reset_settings").performClick();
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertFalse(settings.contains("overlays_id_value"));
        assertTrue(new File(overlays, "overlay_5.png").exists());
    }

    @Test
    public void aTapInCastModeOpensThePickerAndShowsTheChosenDevice() throws Exception {
        // In mode 4, a tap on the stream text opens the picker. Choosing the first item must store
        // the device's type in the service and show the device's name on the screen.
        DeviceDiscovery.getDevices().add(new CastDevice("Living room", "Chromecast"));
        settings.edit().putString("network_mode_value", "4").commit();
        host = new AppHost();
        host.answer(Activity.RESULT_OK, new Intent());
        assertTrue(host.screen(), host.screen().contains("Casting to a browser. Tap to choose a device.\n"));
        host.fragment.streamContainer.performClick();
        shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(0);
        host.settle();
        assertEquals("Chromecast", host.service.castDeviceType);
        assertTrue(host.screen(), host.screen().contains("Casting to Living room. Tap to choose a device.\n"));
    }
}
