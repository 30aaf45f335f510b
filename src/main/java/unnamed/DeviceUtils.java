package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

public class DeviceUtils {

    /** A rewarded video needs a connection to load. */
    public static boolean supportsRewardedAds(Context context) {
        NetworkInfo networkInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return (networkInfo != null) && networkInfo.isConnected();
    }

    /** Deletes the overlay image stored under this id in the app's files. */
    public static void deleteOverlay(Context context, int id) {
        new File(context.getFilesDir(), "overlay_" + id + ".png").delete();
    }
}
