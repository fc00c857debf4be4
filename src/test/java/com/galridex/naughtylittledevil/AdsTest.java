/*
 * Robolectric tests of the game's ad handling through AdsManager. They launch the activity against
 * a local ad server, advance with run and check through reflection which ad layouts are visible,
 * which links open, which image paths the server was asked for and what stays stored across
 * relaunches. Helpers find the single visible banner slot, read the next started view intent,
 * count requests to one path and relaunch after a destroy.
 */
package com.galridex.naughtylittledevil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import adserver.AdServer;

import com.galridex.naughtylittledevil.ads.AdsManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.zenledex.ad.sdk.EventSDK;
import jp.co.zenledex.ad.sdk.widget.AdBanner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class AdsTest extends GameTestBase {
    private int shownBanner() {
        FrameLayout[] layouts = field(activity.adsManager, "allAdsLayoutArray");
        // -1 means no banner is visible; the assertion in the loop fails if a second layout is
        // visible, so at most one slot may show.
        int shown = -1;
        for (int i = 0; i < layouts.length; i++) {
            if (layouts[i] != null && layouts[i].getVisibility() == View.VISIBLE) {
                assertEquals(-1, shown);
                shown = i;
            }
        }
        return shown;
    }

    private String opened() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private long fetches(String path) {
        // Counts exact path matches in the server's request log, so a second fetch of the same
        // image makes the count greater than 1.
        return server.requests().stream().filter(path::equals).count();
    }

    private void relaunch() {
        // The activity goes through pause, stop and destroy before launching again, so anything
        // checked after this must survive the destroyed activity.
        controller.pause().stop().destroy();
        launch();
    }

    @Test
    public void aBannerShowsInPlayNotOnTheTitleAndRotatesEveryThirtySeconds() {
        launch();
        run(1);
        assertEquals(-1, shownBanner());
        startGame(1000);
        tap(590, top() - 70);
        Set<Integer> seen = new HashSet<Integer>();
        // Six steps of 30 cover several rotations; the set needs to hold only two different slots,
        // since picks may repeat.
        for (int i = 0; i < 6; i++) {
            run(30);
            assertTrue(shownBanner() >= 0);
            seen.add(shownBanner());
        }
        assertTrue(seen.size() > 1);
    }

    @Test
    public void weightedPickSkipsUnregisteredSlots() {
        launch();
        AdsManager ads = new AdsManager();
        ads.init(new FrameLayout(activity), activity);
        // Only two ad types are registered here, so every pick below must land in slot 1 or slot
        // 7.
        ads.setNend(activity, "KEY", "1", 3);
        ads.setAmoad(activity, "SID", 1);
        int[] picks = new int[ads.getTypeCount()];
        for (int i = 0; i < 400; i++) {
            call(ads, "randomRotateAds");
            picks[(Integer) field(ads, "myCurrentAd")]++;
        }
        assertEquals(400, picks[1] + picks[7]);
        // With weights of 3 and 1, about 300 and 100 of the 400 picks are expected; the bounds of
        // over 50 and over twice the other count leave room for chance.
        assertTrue(picks[7] > 50 && picks[1] > 2 * picks[7]);
    }

    @Test
    public void houseAdIsCachedAndFadesInOnAReturnHomeUntilTappedOrClosed() {
        launch();
        waitFor("the house image", () -> field(activity.adsManager, "houseAdsImage") != null);
        run(1.1);
        tap(320, 398);
        tap(320, 200);
        View house = activity.adsManager.houseAdsView;
        assertEquals(View.VISIBLE, house.getVisibility());
        assertFalse(shadowOf(house).getAnimations().isEmpty());
        house.performClick();
        assertEquals(server.baseUrl() + "/page/house.html", opened());
        assertEquals(View.INVISIBLE, activity.adsManager.houseAdsLayout.getVisibility());

        relaunch();
        assertNotNull(field(activity.adsManager, "houseAdsImage"));
        run(1.1);
        // After the relaunch the image is present and the server saw only one request for it, so
        // the second launch used a stored copy.
        assertEquals(1, fetches("/img/house.png"));
        tap(320, 398);
        tap(320, 200);
        assertEquals(View.VISIBLE, activity.adsManager.houseAdsLayout.getVisibility());
        ((View) field(activity.adsManager, "btn_Close")).performClick();
        assertEquals(View.INVISIBLE, activity.adsManager.houseAdsLayout.getVisibility());
        assertEquals(View.VISIBLE, ((View) field(activity.adsManager, "iconAdsLayout")).getVisibility());
    }

    @Test
    public void houseAdRequestFirstBuildsThenShowsThenWaitsItsMinutes() {
        launch();
        AdsManager ads = new AdsManager();
        ads.init(new FrameLayout(activity), activity);
        ads.setHouseAds("", "", 5);
        set(ads, "houseAdsImage", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        ads.setCanShowHouseAds(true);
        assertNotNull(ads.houseAdsView);
        assertEquals(View.INVISIBLE, ads.houseAdsView.getVisibility());
        ads.setCanShowHouseAds(true);
        assertEquals(View.VISIBLE, ads.houseAdsView.getVisibility());
        call(ads, "hideHouseAds");
        // Right after hiding, a new request is refused, because the 5 minutes passed last to
        // setHouseAds have not gone by.
        ads.setCanShowHouseAds(true);
        assertEquals(View.INVISIBLE, ads.houseAdsLayout.getVisibility());
        set(ads, "houseAdsLastTime", System.currentTimeMillis() - 5 * 60 * 1000);
        ads.setCanShowHouseAds(true);
        assertEquals(View.VISIBLE, ads.houseAdsLayout.getVisibility());
    }

    @Test
    public void iconAdsAreCachedShownOnTheTitleRotatedAndOpenTheShownLink() {
        launch();
        Bitmap[] icons = field(activity.adsManager, "iconAdsImage");
        waitFor("the icons", () -> icons[0] != null && icons[1] != null && icons[2] != null);
        run(1.1);
        View icon = field(activity.adsManager, "iconAdsView");
        assertEquals(View.VISIBLE, ((View) field(activity.adsManager, "iconAdsLayout")).getVisibility());
        icon.performClick();
        assertEquals(server.baseUrl() + "/page/app2.html", opened());
        // After 30 the rotation moves to the next icon, so the same view now opens the next page.
        run(30);
        icon.performClick();
        assertEquals(server.baseUrl() + "/page/app3.html", opened());
        tap(320, 618);
        assertEquals(View.INVISIBLE, ((View) field(activity.adsManager, "iconAdsLayout")).getVisibility());

        relaunch();
        assertNotNull(((Bitmap[]) field(activity.adsManager, "iconAdsImage"))[2]);
        assertEquals(1, fetches("/img/icon3.png"));
    }

    @Test
    public void imagesWhoseDownloadFailedAreFetchedAgainOnTheNextLaunch() throws Exception {
        // Runs async tasks inline, so each failed download has finished when launch returns and
        // the nulls below are final.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        int port = URI.create(server.baseUrl()).getPort();
        // Stopping the server makes every image download fail on the first launch; the port is
        // kept so that the restarted server has the same base url.
        server.stop();
        launch();
        assertNull(field(activity.adsManager, "houseAdsImage"));
        assertNull(((Bitmap[]) field(activity.adsManager, "iconAdsImage"))[0]);

        server = AdServer.start(port);
        relaunch();
        assertNotNull(field(activity.adsManager, "houseAdsImage"));
        assertNotNull(((Bitmap[]) field(activity.adsManager, "iconAdsImage"))[0]);
        // There is exactly one request for each image after the restart, because the failed
        // downloads stored nothing and the next launch fetched each one once.
        assertEquals(1, fetches("/img/house.png"));
        assertEquals(1, fetches("/img/icon1.png"));
    }

    @Test
    public void iconRotationWrapsAtIconAdsCount() {
        launch();
        // Lowering the count to 2 while three icons are loaded checks that rotation wraps at the
        // count, not at the array length: 1, 0, 1, 0.
        activity.adsManager.iconAdsCount = 2;
        Bitmap[] icons = field(activity.adsManager, "iconAdsImage");
        waitFor("the icons", () -> icons[0] != null && icons[1] != null && icons[2] != null);
        List<Integer> shown = new ArrayList<Integer>();
        for (int i = 0; i < 4; i++) {
            run(i == 0 ? 1.1 : 30);
            shown.add((Integer) field(activity.adsManager, "thisiconAds"));
        }
        assertEquals(List.of(1, 0, 1, 0), shown);
    }

    @Test
    public void dialogAdShowsOncePerItsPeriodAcrossLaunchesAndYesOpensItsLink() {
        launch();
        run(1.1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.notice), latestDialogTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(0);
        assertEquals(server.baseUrl() + "/page/dialog.html", opened());

        relaunch();
        run(1.1);
        // The same dialog object as before means no new dialog was created within its period.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        // Moving the stored last show time back one day lets the next launch show a new dialog.
        activity.getSharedPreferences("preference", Context.MODE_PRIVATE).edit()
                .putLong("DIALOG_LAST_TIMER", System.currentTimeMillis() - 24 * 60 * 60 * 1000L).commit();
        relaunch();
        run(1.1);
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void zenledexBannerAndIconLoadThroughTheAdManagerAndTrackTaps() {
        launch();
        waitFor("the ad SDK", () -> EventSDK.getInstance().isInitialize());
        run(1.1);
        // Slot 9 of the banner layouts holds the SDK banner, and the icon has a layout of its own;
        // the first child of each must be an AdBanner.
        View banner = ((FrameLayout[]) field(activity.adsManager, "allAdsLayoutArray"))[9].getChildAt(0);
        View icon = ((FrameLayout) field(activity.adsManager, "zenledexIconLayout")).getChildAt(0);
        assertTrue(banner instanceof AdBanner && icon instanceof AdBanner);
        waitFor("the icon's images", () -> icon.getVisibility() == View.VISIBLE);
        // The banner and the icon each send one impression, so two impression trackings are
        // expected before the tap.
        waitFor("both impressions", () -> server.trackings().stream().filter(t -> "impression".equals(t.optString("type"))).count() == 2);
        icon.performClick();
        // The icon's tap must reach the server as a tap tracking with position 2.
        waitFor("the tap", () -> server.trackings().stream().anyMatch(t -> "tap".equals(t.optString("type")) && t.optInt("position_id") == 2));
    }
}
