/*
 * Rewarded-ad callback for the card screen. After an open, a close, an earned reward or a failed
 * show, it replaces activity.rewardedAd with a newly created ad.
 */
package com.torbefen.card

import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.torbefen.utils.UtilFunctions

class RewardCardCallback(private val activity: CardActivity) : RewardedAdCallback() {

    override fun onRewardedAdOpened() {
        activity.rewardedAd = UtilFunctions.createAndLoadRewardedAd(activity)
    }

    override fun onRewardedAdClosed() {

        activity.rewardedAd = UtilFunctions.createAndLoadRewardedAd(activity)
    }

    override fun onUserEarnedReward(reward: RewardItem) {

        activity.needToShowInterstitialAd = false
        // Earning the reward turns off the next interstitial and raises currentLoadedProfiles by
        // 20, for example from 40 to 60.
        activity.currentLoadedProfiles = activity.currentLoadedProfiles + 20
        activity.rewardedAd = UtilFunctions.createAndLoadRewardedAd(activity)
    }

    override fun onRewardedAdFailedToShow(errorCode: Int) {
        activity.rewardedAd = UtilFunctions.createAndLoadRewardedAd(activity)
    }
}
