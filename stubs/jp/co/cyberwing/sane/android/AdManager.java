/*
 * Stand-in for the WingIt SDK's ad loader.
 */
package jp.co.cyberwing.sane.android;

public class AdManager {
    public void setAdId(String adId) {
    }

    public void startLoadAd() {
    }
}
