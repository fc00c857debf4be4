/*
 * Describes what a tap on a banner opens. The constructor sets every field, and setters let a
 * caller rewrite the page type, advertiser and window afterwards. The url has no setter, so it
 * stays as constructed.
 */
package jp.co.zenledex.ad.sdk.objects.adbanner;

/**
 * What a tap on a link banner opens: the next page type ("url", "cm" or an in-app browser
 * type), the url, the advertiser code and the window of the dialog (size in dp).
 */
public class BannerLinkInfo {

	private String nextPageType;
	private String url;
	private String advCode;
	/**
	 * Mirrors the type and size fields of AdWindow, which is the form the dialogs take for sizing.
	 */
	private String windowType;
	private int width;
	private int height;

	public BannerLinkInfo(String nextPageType, String url, String advCode, String windowType,
			int width, int height) {
		this.nextPageType = nextPageType;
		this.url = url;
		this.advCode = advCode;
		this.windowType = windowType;
		this.width = width;
		this.height = height;
	}

	public String getNextPageType() {
		return nextPageType;
	}

	public void setNextPageType(String nextPageType) {
		this.nextPageType = nextPageType;
	}

	public String getUrl() {
		return url;
	}

	public String getAdvCode() {
		return advCode;
	}

	public void setAdvCode(String advCode) {
		this.advCode = advCode;
	}

	public String getWindowType() {
		return windowType;
	}

	public void setWindowType(String windowType) {
		this.windowType = windowType;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
