package unnamed;

/** App-wide ad settings: the rewarded-ad provider (3: RewardedAdHelper, any other: Appodeal) and whether rewarded ads are offered. */
public class AppSettings {
    public static int adProvider = 3;
    public static boolean rewardedAdsEnabled = true;
}
