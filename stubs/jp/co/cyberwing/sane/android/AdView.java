/*
 * Stand-in for the WingIt SDK's banner view: shows the network's name.
 */
package jp.co.cyberwing.sane.android;

import android.app.Activity;

import standin.AdStandIn;

public class AdView extends AdStandIn {
    private final AdManager adManager = new AdManager();

    public AdView(Activity activity) {
        super(activity, "WingIt");
    }

    public AdManager getAdManager() {
        return adManager;
    }
}
