/*
 * Immutable setting of the app: the constructor stores the app and user codes, how long a saved
 * banner list stays valid, and the urls used to draw badges, and the getters return them as given.
 */
package jp.co.zenledex.ad.sdk.objects;

import java.util.List;

/**
 * Setting of the app, fetched from the server when the SDK initializes.
 */
public class AppSetting {

	private final String appCode;
	private final String userCode;
	/**
	 * This is in seconds, while AdBannerData.getTime is in milliseconds, so a comparison of the
	 * two must scale one of them by 1000.
	 */
	private final int bannerJsonCacheExpires;
	/**
	 * The list reference itself is kept, not copied here, so changes made later by whoever holds
	 * it show through the getter.
	 */
	private final List<PairObject> listNewBadgeCharacterUrls;
	private final String newBadgeBackgroundOvalUrl;
	private final String newBadgeBackgroundRoundUrl;

	/**
	 * @param appCode the app code
	 * @param userCode the user code
	 * @param bannerJsonCacheExpires seconds a saved banner list stays valid
	 * @param listNewBadgeCharacterUrls images of the digits 0 to 9, then the "new" image
	 * @param newBadgeBackgroundOvalUrl badge background for two characters
	 * @param newBadgeBackgroundRoundUrl badge background for one digit
	 */
	public AppSetting(String appCode, String userCode, int bannerJsonCacheExpires,
			List<PairObject> listNewBadgeCharacterUrls, String newBadgeBackgroundOvalUrl,
			String newBadgeBackgroundRoundUrl) {
		this.appCode = appCode;
		this.userCode = userCode;
		this.bannerJsonCacheExpires = bannerJsonCacheExpires;
		this.listNewBadgeCharacterUrls = listNewBadgeCharacterUrls;
		this.newBadgeBackgroundOvalUrl = newBadgeBackgroundOvalUrl;
		this.newBadgeBackgroundRoundUrl = newBadgeBackgroundRoundUrl;
	}

	public String getAppCode() {
		return appCode;
	}

	public String getUserCode() {
		return userCode;
	}

	/** @return seconds a saved banner list stays valid */
	public int getBannerJsonCacheExpires() {
		return bannerJsonCacheExpires;
	}

	/** @return index 0 to 9: digit images, index 10: the "new" image */
	public List<PairObject> getListNewBadgeCharacterUrls() {
		// The list is returned exactly as passed in, so index 10 exists only when at least eleven
		// entries were given, and its order carries the meaning described above.
		return listNewBadgeCharacterUrls;
	}

	public String getNewBadgeBackgroundOvalUrl() {
		return newBadgeBackgroundOvalUrl;
	}

	public String getNewBadgeBackgroundRoundUrl() {
		return newBadgeBackgroundRoundUrl;
	}
}
