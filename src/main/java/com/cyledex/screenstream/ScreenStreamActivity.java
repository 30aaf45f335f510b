/*
 * Hosts the stream control fragment and passes sign-in redirects to the Twitch and Google helpers.
 * The activity and its fragment are published in static fields for code that runs outside them. It
 * also opens the settings screen from the menu. DevicePicker lists the cast devices and a browser
 * entry, saves the chosen name, and restarts the stream service when one is bound.
 */
package com.cyledex.screenstream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.List;

import discovery.CastDevice;
import discovery.DeviceDiscovery;
import unnamed.GoogleAuthHelper;
import unnamed.StreamControlFragment;
import unnamed.TwitchAuthHelper;

/** The main screen: hosts StreamControlFragment and takes the sign-in pages' redirects. */
public class ScreenStreamActivity extends AppCompatActivity {

    /**
     * Set on each creation, so it holds the most recently created instance.
     */
    public static Activity currentActivity;
    public static Fragment currentTarget;

    public final DevicePicker devicePicker = new DevicePicker();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_stream);
        currentActivity = this;
        // The fragment is added only on first creation; a recreated activity gets the restored
        // one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.root_container, new StreamControlFragment()).commitNow();
        }
        // commitNow runs the add at once, so the fragment can be found here on first creation as
        // well as after recreation.
        currentTarget = getSupportFragmentManager().findFragmentById(R.id.root_container);
        // The launching intent goes through the same path, so a redirect that started the activity
        // is handled too.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getData() != null) {
            // Both helpers get every URI. Each returns no token unless the URI's host is its own,
            // either twitch or google.
            TwitchAuthHelper.onRedirect(this, intent.getData());
            GoogleAuthHelper.onRedirect(this, intent.getData());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, PreferenceActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showInstructions(View view) {
        new AlertDialog.Builder(this).setMessage(R.string.instructions).setPositiveButton(android.R.string.ok, null).show();
    }

    /** Lists the cast devices found and the browser; a choice is kept and the stream restarted with it. */
    public class DevicePicker {

        public void showPicker() {
            final List<CastDevice> devices = DeviceDiscovery.getDevices();
            // One more slot than devices holds the browser entry. For example, with 2 devices,
            // names[0] and names[1] are devices and names[2] is the browser.
            final String[] names = new String[devices.size() + 1];
            for (int i = 0; i < devices.size(); i++) {
                names[i] = devices.get(i).getFriendlyName();
            }
            names[devices.size()] = getString(R.string.cast_browser);
            new AlertDialog.Builder(ScreenStreamActivity.this).setTitle(R.string.title_choose_device)
                    .setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the name is saved. The service's readSettings matches it
                            // against the discovered devices. The browser label matches none, so
                            // castDeviceType stays "Browser".
                            PreferenceManager.getDefaultSharedPreferences(ScreenStreamActivity.this).edit()
                                    .putString("media_router_selected_value", names[which]).apply();
                            // restart rereads the settings, so the choice applies at once. Without
                            // a bound service it waits for the next read.
                            if (StreamControlFragment.streamService != null) {
                                StreamControlFragment.streamService.restart();
                            }
                        }
                    }).show();
        }
    }
}
