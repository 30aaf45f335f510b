/*
 * Handles the rating dialog's positive button: it marks the prompt as done, then opens the store
 * page for this package.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/** Rate now: opens the app's store page and stops asking. */
public class RatePositiveListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final SharedPreferences.Editor editor;

    public RatePositiveListener(Context context, SharedPreferences.Editor editor) {
        this.context = context;
        this.editor = editor;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Saved before the page opens, so the flag holds even if no app can open the link and
        // startActivity throws.
        editor.putBoolean("dontshowagain", true).commit();
        // The store page is addressed by this app's package name.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
    }
}
