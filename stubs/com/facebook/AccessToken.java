package com.facebook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the Facebook SDK's access token (the SDK is not served here). Listeners hear each
 * change of the current token.
 */
public class AccessToken {

    public interface ChangeListener {
        void onChanged(AccessToken oldToken, AccessToken newToken);
    }

    public static final List<ChangeListener> listeners = new ArrayList<>();
    private static AccessToken current;

    public final String token;
    private final Set<String> permissions;

    public AccessToken(String token, Collection<String> permissions) {
        this.token = token;
        this.permissions = new HashSet<>(permissions);
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Unlike the Facebook SDK, this stub keeps the token only in memory and notifies listeners
     * even when it is unchanged.
     */
    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken oldToken = current;
        current = token;
        for (ChangeListener listener : new ArrayList<>(listeners)) {
            listener.onChanged(oldToken, token);
        }
    }
}
