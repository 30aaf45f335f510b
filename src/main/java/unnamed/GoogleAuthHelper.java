package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

/** The Google (YouTube) sign-in: authorized in the browser, kept as AUTH_STATE_GOOGLE, with the account that the token names. */
public class GoogleAuthHelper {

    public interface AuthListener {
        void onAuthorized(String token);

        void onLoggedOut();
    }

    public static AuthListener listener;
    public static String authState;
    public static String accessToken;
    public static String refreshToken;
    public static String channelId;
    public static String channelName;
    public static String broadcastId;
    public static String streamId;
    public static String streamUrl;
    public static String userId;
    public static String userName;
    public static String avatarUrl;

    public static boolean isAuthorized(Context context) {
        if (authState == null) {
            authState = AuthRedirect.load(context, "AUTH_STATE_GOOGLE");
        }
        return authState != null;
    }

    /** Authorized, with an account that Google still gives for the token; a refused token logs out. */
    public static boolean isLoggedIn(Context context) {
        if (isAuthorized(context) && (accessToken == null)) {
            String[] profile = AuthRedirect.account(context, "AUTH_STATE_GOOGLE", authState);
            if (profile == null) {
                authState = null;
                if (listener != null) {
                    listener.onLoggedOut();
                }
                return false;
            }
            accessToken = authState;
            userId = profile[0];
            userName = profile[0];
            avatarUrl = profile[1];
        }
        return accessToken != null;
    }

    /** Opens the sign-in page; without a browser, ActivityNotFoundException goes to the caller. */
    public static void authorize(Activity activity) {
        AuthRedirect.open(activity, "https://accounts.google.com/o/oauth2/v2/auth?scope=https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fyoutube", "google");
    }

    public static void onRedirect(Context context, Uri redirect) {
        String token = AuthRedirect.redirect(context, redirect, "google", "AUTH_STATE_GOOGLE");
        if (token != null) {
            authState = token;
            accessToken = null;
            if (isLoggedIn(context) && (listener != null)) {
                listener.onAuthorized(token);
            }
        }
    }
}
