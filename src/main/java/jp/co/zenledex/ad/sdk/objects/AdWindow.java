/*
 * Mutable window of an ad dialog: setters fill the type and the size in dp, and isFullscreen
 * decides whether the dialogs fill the screen or use that size.
 */
package jp.co.zenledex.ad.sdk.objects;

/**
 * Window of an ad dialog: its type ("fullscreen" or any other type for a sized window) and its
 * size in dp.
 */
public class AdWindow {

	/** Window type of a dialog that fills the screen */
	public static final String TYPE_FULLSCREEN = "fullscreen";

	private String windowType;
	private int width;
	private int height;

	public String getWindowType() {
		return windowType;
	}

	public void setWindowType(String windowType) {
		this.windowType = windowType;
	}

	/** @return true when the window fills the screen */
	public boolean isFullscreen() {
		// Calling equals on the constant means a null type does not throw, and null or any other
		// text counts as a sized window.
		return TYPE_FULLSCREEN.equals(windowType);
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
