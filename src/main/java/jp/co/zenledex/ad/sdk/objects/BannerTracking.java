/*
 * Immutable record of one link banner event: a user code, an event type string, the banner
 * position id and a time in milliseconds. The two accepted type strings are exposed through static
 * getters, so callers use the same text.
 */
package jp.co.zenledex.ad.sdk.objects;

/**
 * One tap or impression of a link banner, sent to the server or kept in the local database.
 */
public class BannerTracking {

	private static final String TYPE_TAP = "tap";
	private static final String TYPE_IMPRESSION = "impression";

	private final String userCode;
	/**
	 * Not checked against the two type constants, so any string passed in is kept.
	 */
	private final String type;
	private final int positionId;
	private final long time;

	/**
	 * @param userCode the user code
	 * @param type {@link #getTypeTap()} or {@link #getTypeImpression()}
	 * @param positionId the banner position id
	 * @param time the time in milliseconds
	 */
	public BannerTracking(String userCode, String type, int positionId, long time) {
		this.userCode = userCode;
		this.type = type;
		this.positionId = positionId;
		this.time = time;
	}

	public static String getTypeTap() {
		return TYPE_TAP;
	}

	public static String getTypeImpression() {
		return TYPE_IMPRESSION;
	}

	public String getUserCode() {
		return userCode;
	}

	public String getType() {
		return type;
	}

	public int getPositionId() {
		return positionId;
	}

	public long getTime() {
		return time;
	}
}
