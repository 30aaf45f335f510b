/*
 * Builds a new Bundle that holds one string under the given key.
 */
package unnamed;

import android.os.Bundle;

public class BundleHelper {
    public static Bundle withString(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }
}
