/*
 * Plays whole rounds through taps and timed runs and checks the game's rules. Throws add to the
 * hit count and leave rubble, and a hide skips to the next round and clears the rubble. An idle
 * wait lets the enemy turn and see the player, which ends the game, and pausing freezes the round.
 * It also checks the random split of round waits and the rubble array's wraparound by reading the
 * scene's private fields.
 */
package com.galridex.naughtylittledevil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.galridex.naughtylittledevil.scene.GamePlayScene;
import com.galridex.naughtylittledevil.scene.ResultScene;
import com.galridex.naughtylittledevil.scene.TitleScene;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import jp.co.zenledex.ad.sdk.EventSDK;

import org.cocos2d.nodes.CCLabelAtlas;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PlayTest extends GameTestBase {
    private static int rubble() {
        // Counts only the direct children of the current layer whose description names the rubble
        // image.
        int n = 0;
        for (CCNode node : ((CCNode) layer()).getChildren()) {
            n += node.toString().contains("obj_kasu") ? 1 : 0;
        }
        return n;
    }

    private static boolean enemyShown(String image) {
        // The enemy is drawn as either the boy or the girl image with the same numbered suffix.
        return shown("obj_boy" + image) || shown("obj_girl" + image);
    }

    @Test
    public void throwCountsHideSkipsRoundAndAPlayerSeenLoses() {
        startGame(2);
        tap(160, 160);
        tap(160, 160);
        assertEquals("2", ((CCLabelAtlas) find("CCLabelAtlas")).getString());
        // Two throws give a hit count of 2 and two rubble sprites.
        assertEquals(2, rubble());

        tap(480, 160);
        assertTrue(shown("obj_payer_hidden-hd.png"));
        assertFalse(shown("obj_payer01-hd.png"));
        // After the 1.1 s hide the player is back, the rubble is gone and the round counter has
        // moved from 0 to 1.
        run(1.1);
        assertFalse(shown("obj_payer_hidden-hd.png"));
        assertEquals(0, rubble());
        assertEquals(1, (int) field(layer(), "RoundCounter"));

        // With the 2-second wait, the enemy reaches image 02 just after it and image 03 about 0.9
        // s later, while the game is still running. One more second ends the game.
        run(2.05);
        assertTrue(enemyShown("02"));
        run(0.9);
        assertTrue(enemyShown("03"));
        assertTrue(layer() instanceof GamePlayScene);
        run(1.0);
        assertTrue(layer() instanceof ResultScene);
        assertTrue(MainData.GameOverFlag);
    }

    @Test
    public void tenHidesClearWithTheHitsSavedRankedAndSent() {
        GamePlayScene game = startGame(5);
        // The SDK must be initialized before the result so that the score can reach the ad server
        // at the end.
        waitFor("the ad SDK", () -> EventSDK.getInstance().isInitialize());
        for (int i = 0; i < 3; i++) {
            tap(160, 160);
        }
        for (int i = 0; i < 10; i++) {
            assertTrue(layer() == game);
            tap(480, 160);
            run(1.1);
        }
        assertTrue(layer() instanceof ResultScene);
        assertFalse(MainData.GameOverFlag);
        assertEquals("3", ((CCLabelAtlas) find("CCLabelAtlas")).getString());
        SharedPreferences ranking = activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        // The preferences start empty, so three hits become first place, dated today.
        assertEquals(3, ranking.getInt("HISCORE0", 0));
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), ranking.getString("DATE0", ""));
        // Opens the ranking window on the result, then picks the choice whose dialog lists the
        // score.
        tap(440, top() - 696);
        tap(320, 488);
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(". 3\n"));
        waitFor("the score on the ad server", () -> server.scores().stream().anyMatch(s -> "3".equals(s.optString("score"))));
    }

    @Test
    public void pauseFreezesTheRoundUntilResumeAndHomeGoesToTitle() {
        startGame(1);
        tap(590, top() - 70);
        assertTrue(shown("bg_pause-hd.png"));
        assertTrue(shown("onPauseResumeButton"));
        tap(480, 160);
        // While paused, the hide tap does nothing, so the round counter stays at 0.
        assertEquals(0, (int) field(layer(), "RoundCounter"));
        // Five seconds is longer than the 1-second wait, yet no enemy turns while the game is
        // paused.
        run(5);
        assertFalse(enemyShown("02"));
        tap(320, top() - 450);
        assertFalse(shown("bg_pause-hd.png"));
        // After resume the wait runs again, and 1.1 s is enough for the enemy to turn.
        run(1.1);
        assertTrue(enemyShown("02"));

        // Pauses again and uses the home choice to leave for the title.
        tap(590, top() - 70);
        tap(320, top() - 750);
        assertTrue(layer() instanceof TitleScene);
    }

    @Test
    public void waitsOfTheTenRoundsSumToThirtySeconds() {
        GamePlayScene game = startGame(100);
        // Repeated 20 times because the split is random: every draw must total 30 s, with each
        // wait between 1 and 5.
        for (int n = 0; n < 20; n++) {
            call(game, "RandomFreeTime");
            int[] waits = field(game, "FreeTime");
            assertEquals(30, Arrays.stream(waits).sum());
            assertTrue(Arrays.stream(waits).allMatch(w -> w >= 1 && w <= 5));
        }
    }

    @Test
    public void rubbleRingBufferWrapsAtOneHundred() {
        GamePlayScene game = startGame(100);
        for (int i = 0; i < 100; i++) {
            tap(160, 160);
        }
        // After 100 throws the rubble index has wrapped from 99 back to 0.
        assertEquals(0, (int) field(game, "KasuCounter"));
        CCSprite first = ((CCSprite[]) field(game, "Kasu"))[0];
        tap(160, 160);
        assertEquals(1, (int) field(game, "KasuCounter"));
        // The 101st throw replaces slot 0 with a new sprite and moves the index to 1.
        assertFalse(first == ((CCSprite[]) field(game, "Kasu"))[0]);
        run(0.05);
        // The hit label keeps counting past the array size and shows 101.
        assertEquals("101", ((CCLabelAtlas) find("CCLabelAtlas")).getString());
    }
}
