/*
 * Provides dialog helpers: button colouring for an alert dialog, and a read of the YouTube sign-in
 * setting from default preferences.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.cyledex.screenstream.R;

public class DialogHelper {

    /** Colours the buttons of a shown dialog in the app's primary colour. */
    public static void applyStyle(AlertDialog dialog) {
        // getButton returns null for a button the dialog lacks or before the dialog is created,
        // hence the check.
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null) {
                button.setTextColor(ContextCompat.getColor(dialog.getContext(), R.color.primary));
            }
        }
    }

    public static boolean isYoutubeSignInEnabled(Context context) {
        // False unless the user has turned on use_youtube_sign_in.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_youtube_sign_in", false);
    }
}
