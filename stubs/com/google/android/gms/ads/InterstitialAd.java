// Stand-in for Google Mobile Ads' InterstitialAd, which no registry here serves: no ad service is
// reached. loadAd marks the ad loaded at once, and show() logs a line naming the ad unit.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) { }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Nothing is displayed, unlike the real class, which opens a full-screen ad.
     */
    public void show() {
        Log.i("InterstitialAd", "Full-screen ad shown: " + adUnitId);
    }
}
