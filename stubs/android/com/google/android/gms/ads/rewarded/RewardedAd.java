// Stand-in for Google Mobile Ads (play-services-ads, not served here): a load succeeds on the main
// looper; a show opens, earns one reward and closes, each step posted on the main looper.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    private final String adUnitId;
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            callback.onRewardedAdLoaded();
        });
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        if (!loaded) {
            if (callback != null) main.post(() -> callback.onRewardedAdFailedToShow(0));
            return;
        }
        loaded = false;
        Log.d("RewardedAd", "shown: " + adUnitId);
        if (callback == null) return;
        RewardItem reward = new RewardItem() {
            public String getType() {
                return "reward";
            }

            public int getAmount() {
                return 1;
            }
        };
        main.post(callback::onRewardedAdOpened);
        main.post(() -> callback.onUserEarnedReward(reward));
        main.post(callback::onRewardedAdClosed);
    }
}
