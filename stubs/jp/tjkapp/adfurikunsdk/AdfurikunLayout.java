/*
 * Stand-in for the Adfurikun SDK's ad view: shows the network's name.
 */
package jp.tjkapp.adfurikunsdk;

import android.app.Activity;

import standin.AdStandIn;

public class AdfurikunLayout extends AdStandIn {
    public AdfurikunLayout(Activity activity, String appId) {
        super(activity, "Adfurikun");
    }
}
