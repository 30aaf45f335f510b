package unnamed;

import com.facebook.AccessToken;

/** Calls onAccessTokenChanged each time the current Facebook token changes, from its creation on. */
public abstract class FacebookTokenTracker {

    public FacebookTokenTracker() {
        AccessToken.listeners.add(new AccessToken.ChangeListener() {
            @Override
            public void onChanged(AccessToken oldToken, AccessToken newToken) {
                onAccessTokenChanged(oldToken, newToken);
            }
        });
    }

    public abstract void onAccessTokenChanged(AccessToken oldToken, AccessToken newToken);
}
