/*
 * Immutable record of one advertisement status for a user: the constructor stores the user and
 * advertiser codes, the status name and a time in milliseconds, and the getters return them
 * unchanged.
 */
package jp.co.zenledex.ad.sdk.objects;

/**
 * A status of an advertisement for the user, e.g. the conversion sent after a tap.
 */
public class AdStatus {

	/** Status kinds */
	public enum StatusType {
		/** A conversion was tracked */
		tracking
	}

	private final String userCode;
	private final String advCode;
	/**
	 * Kept as a plain string, so any name may be stored, because the constructor does not check it
	 * against StatusType.
	 */
	private final String status;
	private final long time;

	/**
	 * @param userCode the user code
	 * @param advCode the advertiser code
	 * @param status the name of a {@link StatusType}
	 * @param time the time in milliseconds
	 */
	public AdStatus(String userCode, String advCode, String status, long time) {
		this.userCode = userCode;
		this.advCode = advCode;
		this.status = status;
		this.time = time;
	}

	public String getUserCode() {
		return userCode;
	}

	public String getAdvCode() {
		return advCode;
	}

	public String getStatus() {
		return status;
	}

	public long getTime() {
		return time;
	}
}
