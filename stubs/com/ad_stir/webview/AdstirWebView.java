/*
 * Stand-in for the AdStir SDK's banner view: shows the network's name.
 */
package com.ad_stir.webview;

import android.app.Activity;

import standin.AdStandIn;

public class AdstirWebView extends AdStandIn {
    /**
     * appId, spot and interval are ignored here, unlike AdStir, whose view uses them to load and
     * refresh ads.
     */
    public AdstirWebView(Activity activity, String appId, int spot, long interval) {
        super(activity, "AdStir");
    }
}
