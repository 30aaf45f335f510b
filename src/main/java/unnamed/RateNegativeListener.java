/*
 * Handles the rating dialog's negative button by saving dontshowagain as true through the editor
 * it is given.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/** Never: stops asking. */
public class RateNegativeListener implements DialogInterface.OnClickListener {
    public final SharedPreferences.Editor editor;

    public RateNegativeListener(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // commit writes synchronously, so the flag is stored before the dialog goes.
        editor.putBoolean("dontshowagain", true).commit();
    }
}
