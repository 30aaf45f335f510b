package unnamed;

import android.content.Intent;

/** Hands the login screens' results to the Facebook login callbacks. */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
