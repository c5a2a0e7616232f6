// Stand-in for Google Mobile Ads (play-services-ads, not served here): a load completes on the main
// looper; a show is logged and uses the ad up.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> loaded = true);
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        Log.d("InterstitialAd", "shown and closed: " + adUnitId);
    }
}
