/*
 * Immutable pair of image urls for one banner image: the on url for the pressed state and the off
 * url for the normal state, both returned as given.
 */
package jp.co.zenledex.ad.sdk.objects.adbanner;

/**
 * One image of a link banner: the pressed (on) and normal (off) image urls.
 */
public class BannerImage {

	private final String onImageUrl;
	private final String offImageUrl;

	public BannerImage(String onImageUrl, String offImageUrl) {
		this.onImageUrl = onImageUrl;
		this.offImageUrl = offImageUrl;
	}

	public String getOnImageUrl() {
		return onImageUrl;
	}

	public String getOffImageUrl() {
		return offImageUrl;
	}
}
