/*
 * Exercises the ad SDK's banner view against the local ad server. It covers loading and caching
 * banners per position, rotation and the new-count badge, and what a tap does for browser,
 * app-scheme and CM links. It also checks which refused trackings are kept in the local database.
 * load builds a banner for a position, registers a listener that records events as strings, and
 * waits for the first result. Helpers read the banner's private state by reflection, and because
 * results arrive asynchronously, checks poll with waitFor instead of asserting at once.
 */
package jp.co.zenledex.ad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.co.zenledex.ad.sdk.db.DatabaseHelper;
import jp.co.zenledex.ad.sdk.objects.AdWindow;
import jp.co.zenledex.ad.sdk.objects.AppSetting;
import jp.co.zenledex.ad.sdk.objects.adbanner.Banner;
import jp.co.zenledex.ad.sdk.objects.adbanner.BannerLinkInfo;
import jp.co.zenledex.ad.sdk.util.Utilities;
import jp.co.zenledex.ad.sdk.widget.AdBanner;
import jp.co.zenledex.ad.sdk.widget.AdDialogCM;
import jp.co.zenledex.ad.sdk.widget.AdDialogWebview;
import jp.co.zenledex.ad.sdk.widget.AdListener;
import jp.co.zenledex.ad.sdk.widget.AdView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class AdBannerTest extends SdkTestBase {

	/** Listener events: "receive", "failed:<code>", "leave" */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Every banner made by load, destroyed after the test.
	 */
	private final List<AdBanner> banners = new ArrayList<AdBanner>();

	@After
	public void destroyBanners() {
		for (AdBanner banner : banners) {
			banner.destroy();
		}
	}

	private AdBanner load(int positionId) throws Exception {
		// When no server is set, one is started and the SDK initialized before the banner is
		// requested.
		if (server == null) {
			startServer();
			initialize();
		}
		AdBanner banner = (AdBanner) EventSDK.getInstance().getAdView(activity, positionId);
		banners.add(banner);
		banner.setAdListener(new AdListener() {
			public void onReceiveAd(AdView v) { events.add("receive"); }
			public void onFailedToReceiveAd(AdView v, int code) { events.add("failed:" + code); }
			public void onLeaveApplication(AdView v) { events.add("leave"); }
		});
		// Only events after this point belong to this load, which lets several loads share the
		// list.
		final int before = events.size();
		banner.loadAd();
		waitFor("load result", () -> events.size() > before);
		if (events.get(before).equals("receive")) {
			// A received load counts as ready only once a current banner index of 0 or more has
			// been chosen.
			waitFor("first banner", () -> (Integer) field(banner, AdBanner.class, "mIndexLinkBannerCurrent") >= 0);
		}
		return banner;
	}

	private int count(String path) {
		// Counts exact path matches among the requests the server recorded.
		return Collections.frequency(server.requests(), path);
	}

	private static List<Banner> list(AdBanner banner) {
		return field(banner, AdBanner.class, "mListLinkBanners");
	}

	private static BannerLinkInfo current(AdBanner banner) {
		int index = field(banner, AdBanner.class, "mIndexLinkBannerCurrent");
		return list(banner).get(index).getLinkInfo();
	}

	@Test
	public void loadsFromServerAndUsesTheSavedCopyUntilItExpires() throws Exception {
		AdBanner banner = load(1);
		assertEquals("receive", events.get(0));
		waitFor("banner shown", () -> banner.getVisibility() == View.VISIBLE);
		assertEquals(1, count("/api/link_banners"));
		// The first load asks the server once and stores three banners for position 1.
		assertEquals(3, new DatabaseHelper(activity).getBannerInfoByPosId(1).getListBanner().size());

		load(1);
		assertEquals("receive", events.get(1));
		// A second load within the expiry period uses the stored copy, so no new request is made.
		assertEquals(1, count("/api/link_banners"));

		long expires = new DatabaseHelper(activity).getAppSetting().getBannerJsonCacheExpires();
		try (DatabaseHelper db = new DatabaseHelper(activity)) {
			// Shifts the stored times back by (expires + 2) * 1000 ms: with expires 60 the rows
			// look 62 s old, just past expiry, so the next load fetches again.
			db.getWritableDatabase().execSQL("UPDATE banner_info SET time = time - ?", new Object[] { (expires + 2) * 1000 });
		}
		load(1);
		assertEquals(2, count("/api/link_banners"));
	}

	@Test
	public void positionWithoutBannersGives1025() throws Exception {
		load(99);
		// The error code is the only event recorded.
		assertEquals("[failed:1025]", events.toString());
	}

	/** Badge shows: first and second character index (10 = "new"), null for hidden. */
	private boolean shows(AdBanner b, int widthDp, Integer first, Integer second) {
		ImageView image = field(b, AdBanner.class, "mImageViewBanner");
		View badge = field(b, AdBanner.class, "mLinearLayoutNewCount");
		// The image's width in pixels must match the expected dp width converted for this density.
		if (image.getLayoutParams().width != Utilities.converDptoPx(activity, widthDp)) {
			return false;
		}
		if (first == null) {
			return badge.getVisibility() == View.GONE;
		}
		ImageView one = field(b, AdBanner.class, "mImageViewFirstNumber");
		ImageView two = field(b, AdBanner.class, "mImageViewSecondNumber");
		// The second digit must be hidden when none is expected, or visible and showing that
		// character.
		return badge.getVisibility() == View.VISIBLE && isCharacter(b, one.getBackground(), first)
				&& (second == null ? two.getVisibility() == View.GONE
						: two.getVisibility() == View.VISIBLE && isCharacter(b, two.getBackground(), second));
	}

	private boolean isCharacter(AdBanner b, Drawable drawable, int index) {
		Map<String, Bitmap> images = field(b, AdBanner.class, "mListImageAd");
		AppSetting setting = field(b, AdBanner.class, "appSetting");
		String url = setting.getListNewBadgeCharacterUrls().get(index).getContent();
		Bitmap expected = images.get(url);
		// Matches by identity: the drawable must hold the very bitmap cached for that character's
		// URL.
		return expected != null && drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() == expected;
	}

	@Test
	public void rotationShowsEachBannerWithItsBadge() throws Exception {
		final AdBanner b = load(2);
		// Calling the private switch method advances the rotation without waiting for its timer.
		Method next = AdBanner.class.getDeclaredMethod("switchLinkBanner");
		next.setAccessible(true);
		// Counts "3", "07", "120", "0", then a new flag; back to the first.
		Object[][] steps = { { 57, 3, null }, { 60, 0, 7 }, { 64, 9, 9 }, { 72, null, null }, { 76, 10, null },
				{ 57, 3, null } };
		// Each step gives the expected width, first character and second character. A count of 120
		// is expected as 9 and 9, a count of 0 hides the badge, and the last step matching the
		// first shows that the rotation wraps after five banners.
		for (int i = 0; i < steps.length; i++) {
			final Object[] s = steps[i];
			if (i > 0) {
				next.invoke(b);
			}
			waitFor("step " + i, () -> shows(b, (Integer) s[0], (Integer) s[1], (Integer) s[2]));
		}
	}

	@Test
	public void tapOnBrowserLinkTracksOpensWebviewAndConverts() throws Exception {
		AdBanner banner = load(1);
		// Forces the third banner, the browser-type link this test taps.
		setField(banner, AdBanner.class, "mIndexLinkBannerCurrent", 2);
		String url = current(banner).getUrl();
		banner.performClick();
		// Both a tap tracking and a conversion for ADV004 must reach the server.
		waitFor("tap and conversion", () -> server.trackings().toString().contains("\"type\":\"tap\"")
				&& server.conversions().toString().contains("ADV004"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AdDialogWebview);
		// The web dialog must load exactly the link's URL.
		assertEquals(url, shadowOf(find(dialog.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
	}

	private void clickExpectingError(AdBanner banner, final String message) {
		banner.performClick();
		// Waits for an alert whose message equals the text exactly; an earlier alert with other
		// text does not end the wait.
		waitFor(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void urlLinkChecksTheRewardThenOpensTheAppOrShowsAnError() throws Exception {
		AdBanner banner = load(1);
		BannerLinkInfo link = current(banner);
		// The banner first shown on position 1 is the url type, whose link is an app scheme.
		assertEquals("url", link.getNextPageType());
		banner.performClick();
		final Intent[] started = new Intent[1];
		// The started activity is stored in the array so the lambda can hand it out.
		waitFor("app link", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(link.getUrl(), started[0].getDataString());
		waitFor("conversion", () -> server.conversions().toString().contains(link.getAdvCode()));
		assertTrue(events.contains("leave"));

		// Installing the package named by the link's scheme makes the next tap end in an error
		// instead of opening the app.
		PackageInfo installed = new PackageInfo();
		installed.packageName = Utilities.getPackageNameFromUrlScheme(link.getUrl());
		shadowOf(activity.getPackageManager()).installPackage(installed);
		clickExpectingError(banner, "対象のアプリは既にインストールされています。");
		// Changing the advertiser code leads the next two taps to two further errors.
		link.setAdvCode("NO-SUCH-ADV");
		clickExpectingError(banner, "広告情報が不正です。");
		link.setAdvCode("ADV003");
		clickExpectingError(banner, "エラーが発生しました。");
		// With the server down, the tap gives another error.
		server.stop();
		clickExpectingError(banner, "サーバとの通信が切断されました。通信環境の良い場所で再度お試し下さい。");
		// Only the first tap converted; none of the refused taps added a conversion.
		assertEquals(1, server.conversions().size());
		// The server is already stopped; clearing the field makes any later load start a new one.
		server = null;
	}

	@Test
	public void changeLinkInfoMakesEveryBannerPlayThatAdvertisersCm() throws Exception {
		AdBanner banner = load(2);
		AdWindow window = new AdWindow();
		window.setWindowType("dialog");
		window.setWidth(300);
		window.setHeight(250);
		// The window describes a 300 by 250 dialog for the CM.
		banner.changeLinkInfo("ADV002", window);
		for (Banner each : list(banner)) {
			assertEquals("cm", each.getLinkInfo().getNextPageType());
			assertEquals("ADV002", each.getLinkInfo().getAdvCode());
		}
		// The tap must open a CM dialog whose video plays the server's URL for ADV002.
		banner.performClick();
		waitFor("CM video", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			VideoView video = d instanceof AdDialogCM ? find(d.getWindow().getDecorView(), VideoView.class) : null;
			return video != null && server.cmVideoUrl("ADV002").equals(shadowOf(video).getVideoURIString());
		});
	}

	/** Position ids of the trackings kept in the local database */
	private List<Integer> keptTrackings() {
		List<Integer> ids = new ArrayList<Integer>();
		try (DatabaseHelper db = new DatabaseHelper(activity);
				Cursor c = db.getReadableDatabase().rawQuery("SELECT position_id FROM banner_tracking", null)) {
			while (c.moveToNext()) {
				ids.add(c.getInt(0));
			}
		}
		return ids;
	}

	@Test
	public void refusedTrackingIsKeptOnlyForOtherErrorsThanInvalidParamsOrTooOld() throws Exception {
		AdBanner banner = load(1);
		// With the third banner current, one impression is sent.
		setField(banner, AdBanner.class, "mIndexLinkBannerCurrent", 2);
		waitFor("impression", () -> count("/api/link_banner_trackings") == 1);
		setField(banner, AdView.class, "postionId", 0); // InvalidParams
		banner.performClick();
		waitFor("invalid tap", () -> count("/api/link_banner_trackings") == 2);
		setField(banner, AdView.class, "postionId", 1);
		server.setTrackingMaxAge(0); // TooOldData
		banner.performClick();
		waitFor("old tap", () -> count("/api/link_banner_trackings") == 3);
		server.setTrackingMaxAge(60000);
		setField(banner, AdView.class, "postionId", 99); // UnknownPosition
		banner.performClick();
		waitFor("kept tap", () -> !keptTrackings().isEmpty());
		// The extra 300 ms lets any further row be written before the exact check.
		Thread.sleep(300);
		assertEquals(Collections.singletonList(99), keptTrackings());
		// The server holds a single tracking, the impression; none of the taps added one.
		assertEquals(1, server.trackings().size());
	}
}
