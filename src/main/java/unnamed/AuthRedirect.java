package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import accounts.AccountServer;

/**
 * What the Twitch and Google sign-ins share: the sign-in page opened in the browser, the token in
 * its redirect to com.cyledex.screenstream://HOST#access_token=..., and the auth state saved in the
 * "AuthStatePreference" preferences.
 */
final class AuthRedirect {

    static void open(Activity activity, String page, String host) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page + "&response_type=token&redirect_uri="
                + Uri.encode("com.cyledex.screenstream://" + host))));
    }

    /** The access token of a redirect to this host, or null. */
    static String token(Uri redirect, String host) {
        if (!host.equals(redirect.getHost()) || (redirect.getFragment() == null)) {
            return null;
        }
        return Uri.parse("?" + redirect.getFragment()).getQueryParameter("access_token");
    }

    /** The account (user name, avatar URL) that the platform gives for the token; a refused token's saved state is removed. */
    static String[] account(Context context, String key, String token) {
        String[] profile = AccountServer.profile(token);
        if (profile == null) {
            context.getSharedPreferences("AuthStatePreference", Context.MODE_PRIVATE).edit().remove(key).apply();
        }
        return profile;
    }

    /** Saves the token of a redirect to this host as the auth state and returns it, or null. */
    static String redirect(Context context, Uri redirect, String host, String key) {
        String token = token(redirect, host);
        if (token != null) {
            context.getSharedPreferences("AuthStatePreference", Context.MODE_PRIVATE).edit().putString(key, token).apply();
        }
        return token;
    }

    static String load(Context context, String key) {
        return context.getSharedPreferences("AuthStatePreference", Context.MODE_PRIVATE).getString(key, null);
    }
}
