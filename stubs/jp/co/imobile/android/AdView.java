/*
 * Stand-in for the i-mobile SDK's banner view: shows the network's name.
 */
package jp.co.imobile.android;

import android.app.Activity;

import standin.AdStandIn;

public class AdView extends AdStandIn {
    private AdView(Activity activity) {
        super(activity, "i-mobile");
    }

    public static AdView create(Activity activity, int publisherId, int mediaId, int spotId) {
        return new AdView(activity);
    }
}
