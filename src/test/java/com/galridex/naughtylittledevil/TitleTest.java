/*
 * Checks the title screen through taps: its parts and animation, the background music and the
 * sound switch, and the help scene. It also covers the localized share text, the more-apps web
 * page, a dialog button and the web icon strip that is visible only on the title. The last test
 * buys no-ads and checks that ads stay off. State is read from private fields, and persistence is
 * checked by destroying the activity and launching a new one.
 */
package com.galridex.naughtylittledevil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import billing.PurchaseService;

import com.galridex.naughtylittledevil.scene.GamePlayScene;
import com.galridex.naughtylittledevil.scene.HelpScene;
import com.galridex.naughtylittledevil.scene.RankingScene;
import com.galridex.naughtylittledevil.scene.TitleScene;

import java.util.Locale;

import org.cocos2d.nodes.CCSprite;
import org.junit.Test;

public class TitleTest extends GameTestBase {
    private static MediaPlayer bgm() {
        // Passing the class reads the static player; null means the music is off.
        return field(Global.class, "bgm");
    }

    private WebView webIcon() {
        // The private WebView inside the ads manager's web icon strip.
        return field(activity.adsManager.webViewIcon, "webView");
    }

    @Test
    public void launcherOpensTitleWithAnimationLogoButtonsAndMusic() {
        launch();
        assertTrue(layer() instanceof TitleScene);
        for (String part : new String[] { "logo_en-hd.png", "onStartButton", "onRankingButton", "onSoundButton",
                "onHelpButton", "onMoreAppsButton", "onShareButton", "onGameFeatButton", "onNoAdsButton" }) {
            assertTrue(part, shown(part));
        }
        CCSprite animation = (CCSprite) find("home_anime");
        String frame = animation.getDisplayFrame();
        // A quarter second later the animation must show a different frame.
        run(0.25);
        assertFalse(frame.equals(animation.getDisplayFrame()));
        assertTrue(bgm().isPlaying());
    }

    @Test
    public void helpOpensAndItsHomeButtonReturns() {
        launch();
        tap(320, 398);
        assertTrue(layer() instanceof HelpScene);
        assertTrue(shown("text_help_en-hd.png"));
        tap(320, 200);
        assertTrue(layer() instanceof TitleScene);
    }

    @Test
    public void soundSwitchStopsMusicAndIsKeptAcrossLaunches() {
        launch();
        tap(520, 608);
        // The setting and the switch's button change at once, and the player field is cleared.
        assertFalse(MainData.getFlagSound());
        assertNull(bgm());
        assertTrue(shown("onMuteButton"));
        assertFalse(shown("onSoundButton"));

        // Destroying the activity and launching a new one checks that the choice outlives the old
        // activity.
        controller.pause().stop().destroy();
        launch();
        assertFalse(MainData.getFlagSound());
        assertNull(bgm());
        assertTrue(shown("onMuteButton"));
        tap(520, 608);
        assertTrue(MainData.getFlagSound());
        assertTrue(bgm().isPlaying());
    }

    @Test
    public void shareOpensChooserWithLocalizedText() {
        // The locale is switched only while the title loads and the share tap builds its text. It
        // is set back to Locale.US even if that fails, so later tests run with it.
        Locale.setDefault(Locale.JAPAN);
        try {
            launch();
            tap(330, 270);
        } finally {
            Locale.setDefault(Locale.US);
        }
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The send text must contain the localized string.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("けしカスとばし"));
    }

    @Test
    public void moreAppsPageOpensAndCloses() {
        launch();
        // The page view is added after the existing children, so the count taken before the tap is
        // its index.
        int views = rootLayout().getChildCount();
        tap(520, 398);
        ViewGroup page = (ViewGroup) rootLayout().getChildAt(views);
        assertEquals(server.baseUrl() + "/page/moreapps.html", shadowOf((WebView) page.getChildAt(0)).getLastLoadedUrl());
        // The page's second child closes the page and removes it from the layout.
        page.getChildAt(1).performClick();
        assertEquals(views, rootLayout().getChildCount());
    }

    @Test
    public void gameFeatButtonOpensGameFeat() {
        launch();
        tap(120, top() - 200);
        assertEquals("GameFeat", latestDialogTitle());
    }

    @Test
    public void webIconStripShowsOnTitleOnly() {
        launch();
        // The strip needs a second of run to load before it is checked.
        run(1);
        assertEquals(server.baseUrl() + "/page/webicon.html", shadowOf(webIcon()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webIcon().getVisibility());
        // The strip is hidden in the game. Pause and home bring it back, help hides it, and the
        // ranking scene reached through the selection window hides it again.
        tap(320, 618);
        assertTrue(layer() instanceof GamePlayScene);
        assertEquals(View.GONE, webIcon().getVisibility());
        tap(590, top() - 70);
        tap(320, top() - 750);
        run(1);
        assertEquals(View.VISIBLE, webIcon().getVisibility());
        tap(320, 398);
        assertEquals(View.GONE, webIcon().getVisibility());
        tap(320, 200);
        run(1);
        tap(120, 608);
        tap(320, 612);
        assertTrue(layer() instanceof RankingScene);
        assertEquals(View.GONE, webIcon().getVisibility());
    }

    @Test
    public void noAdsPurchaseStaysUnpaidUnlessTheStorePaysThenAdsStayOff() {
        launch();
        run(1);
        // With the store answering unpaid, the purchase tap leaves the game unpaid and the button
        // in place.
        tap(120, 398);
        assertFalse(activity.adsManager.isPaid());
        assertTrue(shown("onNoAdsButton"));

        PurchaseService.setAnswerPaid(true);
        tap(120, 398);
        assertTrue(activity.adsManager.isPaid());
        assertFalse(shown("onNoAdsButton"));
        run(1);
        assertEquals(View.GONE, webIcon().getVisibility());

        // The store answer goes back to unpaid before the relaunch, so the no-ads state afterwards
        // must come from what was saved.
        PurchaseService.setAnswerPaid(false);
        controller.pause().stop().destroy();
        launch();
        run(2);
        assertFalse(shown("onNoAdsButton"));
        assertTrue(activity.adsManager.noAdsFlag);
        assertEquals(View.GONE, webIcon().getVisibility());
        tap(320, 618);
        run(1);
        // During play, every overlay after the engine view must be either hidden or empty.
        for (int i = 1; i < rootLayout().getChildCount(); i++) {
            View v = rootLayout().getChildAt(i);
            assertTrue(v.toString(), v.getVisibility() != View.VISIBLE || !(((ViewGroup) v).getChildCount() > 0));
        }
    }
}
