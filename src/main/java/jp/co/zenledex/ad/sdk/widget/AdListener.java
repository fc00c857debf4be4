package jp.co.zenledex.ad.sdk.widget;

/**
 * Listener of an ad view's events, called on the main thread.
 */
public interface AdListener {

	/** The view received its banners */
	void onReceiveAd(AdView adView);

	/**
	 * The view received no banners
	 *
	 * @param errorCode e.g. 1025 when neither the cache nor the server gave banners
	 */
	void onFailedToReceiveAd(AdView adView, int errorCode);

	/** A tap opens another application */
	void onLeaveApplication(AdView adView);
}
