package accounts;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the sign-in platforms' servers (Facebook, Twitch, YouTube), which are not rebuilt
 * here: for an access token it answers with the account's user name and avatar URL, or null for a
 * token it refuses. It knows no account by itself; a test's own call adds one.
 */
public final class AccountServer {
    private static final Map<String, String[]> accounts = new HashMap<>();

    public static void add(String accessToken, String userName, String avatarUrl) {
        accounts.put(accessToken, new String[]{userName, avatarUrl});
    }

    public static String[] profile(String accessToken) {
        return accounts.get(accessToken);
    }
}
