package unnamed;

import com.facebook.AccessToken;

/** Calls onAccessTokenChanged each time the current Facebook token changes, from its creation until stopTracking. */
public abstract class FacebookTokenTracker {

    private final AccessToken.ChangeListener listener = new AccessToken.ChangeListener() {
        @Override
        public void onChanged(AccessToken oldToken, AccessToken newToken) {
            onAccessTokenChanged(oldToken, newToken);
        }
    };

    public FacebookTokenTracker() {
        AccessToken.listeners.add(listener);
    }

    public void stopTracking() {
        AccessToken.listeners.remove(listener);
    }

    public abstract void onAccessTokenChanged(AccessToken oldToken, AccessToken newToken);
}
