package com.appodeal.ads;

import android.app.Activity;

/**
 * Stand-in for the Appodeal ad SDK, which is not served here (ad services are not rebuilt). It
 * serves no ad and grants no reward by itself: only a test's own call to fill() or finish() does.
 */
public final class Appodeal {
    public static final int REWARDED_VIDEO = 128;

    public interface RewardedVideoCallbacks {
        void onRewardedVideoFinished(double amount, String currency);
    }

    private static RewardedVideoCallbacks callbacks;
    private static boolean loaded;
    public static String shownPlacement;

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks rewardedVideoCallbacks) {
        callbacks = rewardedVideoCallbacks;
    }

    public static boolean isLoaded(int adType) {
        return loaded && (adType == REWARDED_VIDEO);
    }

    public static boolean show(Activity activity, int adType, String placement) {
        if (!isLoaded(adType)) {
            return false;
        }
        loaded = false;
        shownPlacement = placement;
        return true;
    }

    /** A test's call: the network delivers an ad. */
    public static void fill() {
        loaded = true;
    }

    /** A test's call: the video shown ends, watched to its end or not. */
    public static void finish(boolean watched) {
        if (watched && (shownPlacement != null) && (callbacks != null)) {
            shownPlacement = null;
            callbacks.onRewardedVideoFinished(1, "time");
        }
    }
}
