/*
 * Stand-in for the AdMob SDK's banner view: shows the network's name.
 */
package com.google.ads;

import android.app.Activity;

import standin.AdStandIn;

public class AdView extends AdStandIn {
    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity, "AdMob");
    }

    /**
     * Requests nothing, unlike AdMob, which fetches an ad.
     */
    public void loadAd(AdRequest request) {
    }
}
