/*
 * Static logging helpers. The e, i and w overloads all pass their arguments to two private log
 * methods whose bodies are empty, so they produce no output. Only toastString shows anything: when
 * the default shared preferences hold allowDebugging as true, it posts a long Toast and an
 * error-level log entry to the main thread.
 */
package io.xmode.locationsdk.bsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

/**
 * Timber.java
 *
 * This is a utility class to help with logging.
 */

public class Timber {

    private Context context;

    public static void e(String message)
    {
        log(message);
    }

    public static void e(String key, String message)
    {
        log(key, message);
    }

    public static void i(String message)
    {
        log(message);
    }

    public static void i(String key, String message)
    {
        log(key, message);
    }

    public static void w(String message)
    {
        log(message);
    }

    public static void w(String key, String message)
    {
        log(key, message);
    }

    public Timber(Context c){
        context = c;
    }

    public static void toastString(final Context context, final String message){

        // only toast if allowed
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean allowDebugging = sp.getBoolean("allowDebugging",false);
        // The preference defaults to false, so a missing key suppresses the toast.
        if(allowDebugging) {
            // Posting to the main looper lets callers on any thread show a Toast.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public final void run() {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    // Concatenating with an empty string turns a null message into the text
                    // "null".
                    Log.e("Timber", "" + message);
                }
            });
        }
    }

    // Logging output is disabled.
    private static void log(String message)
    {
    }

    private static void log(String tag, String message)
    {
    }

    public static void printStacktrace(String message, Exception e){
    }
}
