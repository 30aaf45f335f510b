/*
 * Handles the rating dialog's neutral button by resetting the counters that decide when to ask,
 * leaving dontshowagain unchanged.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/** Later: counts the launches and days again from now. */
public class RateNeutralListener implements DialogInterface.OnClickListener {
    public final SharedPreferences.Editor editor;

    public RateNeutralListener(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A launch count of 0 and a first-launch time of now make both the launch and day counts
        // start over.
        editor.putLong("launch_count", 0).putLong("date_firstlaunch", System.currentTimeMillis()).commit();
    }
}
