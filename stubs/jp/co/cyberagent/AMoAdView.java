/*
 * Stand-in for the AMoAd SDK's banner view: shows the network's name.
 */
package jp.co.cyberagent;

import android.app.Activity;

import standin.AdStandIn;

public class AMoAdView extends AdStandIn {
    public AMoAdView(Activity activity) {
        super(activity, "AMoAd");
    }

    public void setSid(String sid) {
    }

    public void requestFreshAd() {
    }
}
