/*
 * Stand-in for the AdWhirl SDK's banner layout: shows the network's name.
 */
package com.adwhirl;

import android.app.Activity;

import standin.AdStandIn;

public class AdWhirlLayout extends AdStandIn {
    public interface AdWhirlInterface {
        void adWhirlGeneric();
    }

    /**
     * The key is ignored and only the network's name is shown, unlike AdWhirl, whose layout uses
     * the key to fetch its settings and rotate ads.
     */
    public AdWhirlLayout(Activity activity, String key) {
        super(activity, "AdWhirl");
    }

    public void setAdWhirlInterface(AdWhirlInterface i) {
    }
}
