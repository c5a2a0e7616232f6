/*
 * Receives rewarded-ad load results, but both the loaded and the failed-to-load handlers ignore
 * them.
 */
package com.torbefen.utils

import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class AdLoadCallback: RewardedAdLoadCallback(){
    override fun onRewardedAdLoaded() {

    }

    override fun onRewardedAdFailedToLoad(errorCode: Int) {

    }
}
