/*
 * Holds one position's banners as received, with the seconds between banners; only the save time
 * can change, so code that stores the data locally can stamp it with setTime.
 */
package jp.co.zenledex.ad.sdk.objects.adbanner;

import java.util.List;

/**
 * The link banners of one position, as sent by the server.
 */
public class AdBannerData {

	private final int positionId;
	private final int linkBannerInterval;
	private final List<Banner> listBanner;
	/**
	 * Not set by the constructor, so it stays 0 until setTime is called.
	 */
	private long time;

	/**
	 * @param positionId the position id
	 * @param linkBannerInterval seconds between two banners
	 * @param listBanner the banners in display order
	 */
	public AdBannerData(int positionId, int linkBannerInterval, List<Banner> listBanner) {
		this.positionId = positionId;
		this.linkBannerInterval = linkBannerInterval;
		// Stored as passed; this order is the order in which the banners are shown.
		this.listBanner = listBanner;
	}

	public int getPositionId() {
		return positionId;
	}

	/** @return seconds between two banners */
	public int getLinkBannerInterval() {
		return linkBannerInterval;
	}

	public List<Banner> getListBanner() {
		return listBanner;
	}

	/** @return when the data was saved locally, in milliseconds (0 when fresh from the server) */
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	@Override
	public String toString() {
		return "AdBannerData[position=" + positionId + ", interval=" + linkBannerInterval
				+ ", banners=" + listBanner.size() + ", time=" + time + "]";
	}
}
