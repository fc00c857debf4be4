/*
 * Stand-in for the SmartMAD SDK's banner view: shows the network's name.
 */
package cn.smartmad.ads.android;

import android.app.Activity;

import standin.AdStandIn;

public class SMAdBannerView extends AdStandIn {
    public SMAdBannerView(Activity activity, String spaceId, int type) {
        super(activity, "SmartMAD");
    }

    /**
     * The listener is dropped, so none of its callbacks ever fire, unlike SmartMAD, which reports
     * ad events to it.
     */
    public void setSMAdBannerListener(SMAdBannerListener listener) {
    }
}
