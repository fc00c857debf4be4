/*
 * Stand-in for the appC SDK's banner view: shows the network's name.
 */
package jp.co.cayto.appc.sdk.android;

import android.app.Activity;

import standin.AdStandIn;

public class LinearFloatView extends AdStandIn {
    public LinearFloatView(Activity activity, String type) {
        super(activity, "appC");
    }
}
