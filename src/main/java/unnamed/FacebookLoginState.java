package unnamed;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import java.util.Arrays;
import java.util.List;

import accounts.AccountServer;

/** The Facebook login: the session's token, the account it names, and the publish permissions. */
public class FacebookLoginState {
    public static final List<String> publishPermissions = Arrays.asList("publish_video", "publish_to_groups");

    public static AccessToken session;
    /** The account's user name and avatar URL, as the platform gives them for the session. */
    public static String[] sessionInfo;
    public static String userName;
    public static String avatarUrl;

    public static boolean isLoggedIn() {
        return session != null;
    }

    /** Takes the current token as the session, with its account, and then runs done. */
    public static void checkPermissions(Runnable done) {
        session = AccessToken.getCurrentAccessToken();
        sessionInfo = (session != null) ? AccountServer.profile(session.token) : null;
        userName = (sessionInfo != null) ? sessionInfo[0] : null;
        avatarUrl = (sessionInfo != null) ? sessionInfo[1] : null;
        done.run();
    }

    public static void requestPublishPermissions(Activity activity, Fragment target, FacebookLoginCallback callback) {
        new LoginManager().logIn(target, publishPermissions);
    }
}
