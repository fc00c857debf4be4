/*
 * Stand-in for the nend SDK's banner view: shows the network's name.
 */
package net.nend.android;

import android.content.Context;

import standin.AdStandIn;

public class NendAdView extends AdStandIn {
    public NendAdView(Context context, int spotId, String apiKey) {
        super(context, "nend");
    }

    /**
     * Loads nothing here, unlike nend's, which fetches an ad.
     */
    public void loadAd() {
    }
}
