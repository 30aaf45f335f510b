/*
 * Shows the app's settings in a preference fragment that fills the activity's content. The
 * fragment loads the XML preferences, then adds a URL field and a key field for each RTMP service
 * id, so each platform keeps its values under keys of the form <id>_rtmp_stream_url_value and
 * <id>_rtmp_stream_key_value. The reset entry asks for confirmation and hands its positive button
 * to ResetPreferencesListener. When the dialog closes with resetDone set, the fragment is replaced
 * by a new one so the screen shows the restored values.
 */
package com.cyledex.screenstream;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.HashMap;
import java.util.Map;

import unnamed.ResetPreferencesListener;

/** The settings screen, with its reset to defaults. */
public class PreferenceActivity extends AppCompatActivity {

    /**
     * Stored as a string, like the list preference it defaults; the service parses it with
     * Integer.parseInt.
     */
    public static final String defaultNetworkMode = "2";
    /** Orientation options, by network mode id, that can force landscape (force_landscape_value_<id>). */
    public static final Map<Integer, Boolean> landscapeOptions = new HashMap<>();
    /**
     * Checked and cleared in the reset dialog's dismiss listener: a rebuild happens only while it
     * is true.
     */
    public static boolean resetDone = false;

    static {
        // Mode ids 1, 2, 3, 4 and 6 all start as false.
        for (int id : new int[]{1, 2, 3, 4, 6}) {
            landscapeOptions.put(id, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so adding one here
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
            // Each platform keeps its own URL and key.
            for (String id : getResources().getStringArray(R.array.rtmp_service_values)) {
                // The title resource is formatted with the id, so each pair of fields is labelled
                // with its platform.
                addText(id + "_rtmp_stream_url_value", getString(R.string.title_stream_url, id));
                addText(id + "_rtmp_stream_key_value", getString(R.string.title_stream_key, id));
            }
            Preference reset = findPreference("reset_settings");
            // The largest order puts the reset entry after the text fields added above.
            reset.setOrder(Integer.MAX_VALUE);
            reset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final PreferenceActivity activity = (PreferenceActivity)getActivity();
                    new AlertDialog.Builder(activity).setMessage(R.string.message_reset_confirm)
                            .setPositiveButton(R.string.title_reset, new ResetPreferencesListener(activity))
                            .setNegativeButton(R.string.cancel, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // After a reset the screen is made again, to show the defaults.
                                    if (resetDone) {
                                        resetDone = false;
                                        // Replacing the fragment makes a new one read the stored
                                        // values, so the fields show the defaults and not the
                                        // values from before the reset.
                                        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
                                    }
                                }
                            }).show();
                    // True marks the click as handled.
                    return true;
                }
            });
        }

        /**
         * The field is built in code rather than XML because its key depends on the platform id.
         */
        private void addText(String key, String title) {
            EditTextPreference preference = new EditTextPreference(requireContext());
            preference.setKey(key);
            preference.setTitle(title);
            // The summary shows the stored text.
            preference.setSummaryProvider(EditTextPreference.SimpleSummaryProvider.getInstance());
            getPreferenceScreen().addPreference(preference);
        }
    }
}
