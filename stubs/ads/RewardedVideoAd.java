package ads;

import android.app.Activity;

/**
 * Stand-in for the rewarded-video ad network behind RewardedAdHelper (ad services are not rebuilt
 * here). It serves no ad and grants no reward by itself: only a test's own call to fill() or
 * finish() does.
 */
public class RewardedVideoAd {

    public interface Listener {
        void onRewarded();
    }

    public Listener listener;
    public int loadRequests;
    public boolean showing;
    private boolean loaded;

    public boolean isLoaded() {
        return loaded;
    }

    public void load(Activity activity) {
        loadRequests++;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            showing = true;
        }
    }

    /** A test's call: the network delivers an ad. */
    public void fill() {
        loaded = true;
    }

    /** A test's call: the video shown ends, watched to its end or not. */
    public void finish(boolean watched) {
        if (showing && watched && (listener != null)) {
            listener.onRewarded();
        }
        showing = false;
    }
}
