/*
 * Holds the ad server host in a volatile static, so a value set on one thread is seen by
 * AdServerIF's worker threads. It stays null until setHostUrl is called, and every request fails
 * until then. The API paths begin with "/", which is why the host takes no trailing slash.
 */
package jp.co.zenledex.ad.sdk.net;

/**
 * Address of the ad server. The app sets it before initializing the SDK; it is the only
 * address the SDK talks to.
 */
public final class AdServerUrl {

	/** Scheme, host and port, e.g. "http://127.0.0.1:18765"; null until set */
	private static volatile String sHostUrl;

	private AdServerUrl() {
	}

	/**
	 * @param hostUrl scheme, host and port of the ad server, without a trailing slash
	 */
	public static void setHostUrl(String hostUrl) {
		// Can be changed at any time; requests that start afterwards use the new host.
		sHostUrl = hostUrl;
	}

	/**
	 * @return the host url, or null when none was set
	 */
	public static String getHostUrl() {
		return sHostUrl;
	}
}
