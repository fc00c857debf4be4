/*
 * Stand-in for the Adlantis SDK's interstitial: a dialog that shows the network's name.
 */
package jp.adlantis.android;

import android.app.Activity;
import android.app.AlertDialog;

public class AdlantisInterstitialAd {
    private final Activity activity;

    public AdlantisInterstitialAd(Activity activity, String publisherId) {
        this.activity = activity;
    }

    public void show() {
        new AlertDialog.Builder(activity).setTitle("Adlantis").setPositiveButton("OK", null).show();
    }
}
