package unnamed;

import android.app.Activity;

import com.appodeal.ads.Appodeal;
import com.cyledex.screenstream.service.ScreenStreamService;

import ads.RewardedVideoAd;

/** The rewarded video that gives the free streaming time again once it is watched. */
public class RewardedAdHelper {
    public static RewardedVideoAd rewardedAd;

    public static void initialize(Activity activity) {
        if (rewardedAd == null) {
            rewardedAd = new RewardedVideoAd();
        }
    }

    public static void loadAd(Activity activity, RewardedVideoAd ad) {
        ad.load(activity);
    }

    /** Sets what a watched video does: the service may stream again, for a new free time. */
    public static void prepare(Activity activity, final ScreenStreamService service) {
        if (AppSettings.adProvider == 3) {
            initialize(activity);
            rewardedAd.listener = new RewardedVideoAd.Listener() {
                @Override
                public void onRewarded() {
                    reward(service);
                }
            };
        } else {
            Appodeal.setRewardedVideoCallbacks(new Appodeal.RewardedVideoCallbacks() {
                @Override
                public void onRewardedVideoFinished(double amount, String currency) {
                    reward(service);
                }
            });
        }
    }

    private static void reward(ScreenStreamService service) {
        service.streamedTime = 0;
        service.unsupportedDevice = false;
        service.setMessage("STATE//STOPPED");
    }
}
