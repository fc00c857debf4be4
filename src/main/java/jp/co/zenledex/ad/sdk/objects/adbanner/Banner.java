/*
 * One link banner whose fields are all fixed except the index of the image on screen. A rotating
 * caller reads getImageOrderCurrent, fetches that image with getImageBanner and calls
 * incrementImageOrder each interval. Both index methods synchronize on the banner, so a read never
 * sees the index between its increment and its wrap to 0.
 */
package jp.co.zenledex.ad.sdk.objects.adbanner;

import java.util.List;

/**
 * One link banner: size in dp, its images rotated every interval, the badge (count and new
 * flag) and the link info.
 */
public class Banner {

	private final int width;
	private final int height;
	private final int interval;
	/**
	 * Kept as the server's text rather than a number, so no parsing happens here.
	 */
	private final String countNum;
	private final boolean newFlag;
	private final List<BannerImage> listImage;
	private final BannerLinkInfo linkInfo;
	private int imageOrderCurrent = 0;

	/**
	 * @param width width in dp
	 * @param height height in dp
	 * @param interval seconds between two images
	 * @param countNum the badge count as sent by the server
	 * @param newFlag true to show the "new" badge
	 * @param listImage the images in display order
	 * @param linkInfo the link info
	 */
	public Banner(int width, int height, int interval, String countNum, boolean newFlag,
			List<BannerImage> listImage, BannerLinkInfo linkInfo) {
		this.width = width;
		this.height = height;
		this.interval = interval;
		this.countNum = countNum;
		this.newFlag = newFlag;
		this.listImage = listImage;
		this.linkInfo = linkInfo;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** @return seconds between two images */
	public int getInterval() {
		return interval;
	}

	public String getCountNum() {
		return countNum;
	}

	public boolean isNewFlag() {
		return newFlag;
	}

	public BannerLinkInfo getLinkInfo() {
		return linkInfo;
	}

	public synchronized int getImageOrderCurrent() {
		return imageOrderCurrent;
	}

	/**
	 * @param index the image order
	 * @return the image, or null when the index is out of range
	 */
	public BannerImage getImageBanner(int index) {
		// Bounds are checked here, so an empty list or a stale index gives null instead of an
		// exception.
		return index >= 0 && index < listImage.size() ? listImage.get(index) : null;
	}

	/** Move to the next image, back to the first after the last */
	public synchronized void incrementImageOrder() {
		imageOrderCurrent++;
		// With three images the index goes 0, 1, 2 and then back to 0; with an empty list it
		// returns to 0 on every call, since 1 >= 0.
		if (imageOrderCurrent >= listImage.size()) {
			imageOrderCurrent = 0;
		}
	}
}
