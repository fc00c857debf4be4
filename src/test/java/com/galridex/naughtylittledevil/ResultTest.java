/*
 * Drives a game to its result and checks the result screens. On game over, the picture comes first
 * and then the menu, the banner slots and an interstitial dialog that returns on the fourth
 * result. On a clear, the share button and the ranking window lead to a local ranking table. It
 * also checks how a new score is inserted into the saved top-ten list and which score reaches the
 * online leaderboard.
 */
package com.galridex.naughtylittledevil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.galridex.naughtylittledevil.scene.GamePlayScene;
import com.galridex.naughtylittledevil.scene.RankingScene;
import com.galridex.naughtylittledevil.scene.ResultScene;
import com.galridex.naughtylittledevil.scene.TitleScene;
import com.rankplat.MyRankplat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.ccColor3B;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ResultTest extends GameTestBase {
    private SharedPreferences ranking() {
        return activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
    }

    private boolean adfurikunShown() {
        View[] slots = field(activity, "adfurikun");
        // Both ad slots must be visible; one alone counts as hidden.
        return slots[0].getVisibility() == View.VISIBLE && slots[1].getVisibility() == View.VISIBLE;
    }

    @Test
    public void gameOverShowsThePictureThenTheMenuAndEveryThirdTimeTheInterstitial() {
        launch();
        lose();
        assertTrue(layer() instanceof ResultScene);
        // The picture follows the randomly chosen character.
        assertTrue(shown(MainData.myRandomCharacter == 0 ? "gameover_boy-iphone5.png" : "gameover_girl-iphone5.png"));
        // The menu is not there yet; 2.6 s later it appears along with the ad slots and a dialog.
        assertNull(find("onRetryButton"));
        run(2.6);
        assertTrue(shown("onRetryButton"));
        assertTrue(adfurikunShown());
        assertEquals("Adlantis", latestDialogTitle());
        // Kept so the loop below can tell whether a newer dialog has been shown.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();

        // Retry starts a new game straight from the result.
        tap(320, top() - 376);
        assertTrue(layer() instanceof GamePlayScene);
        assertFalse(adfurikunShown());
        // One-second waits make the run below lose the retried game, just as lose() would.
        Arrays.fill((int[]) field(layer(), "FreeTime"), 1);
        for (int result = 2; result <= 4; result++) {
            // Result 2 is the retried game; results 3 and 4 start from the title through lose().
            if (result > 2) {
                lose();
            } else {
                run(3);
            }
            run(2.6);
            // Results 2 and 3 bring no new dialog; the fourth result shows one again, three
            // results after the first.
            assertEquals(result == 4, first != ShadowAlertDialog.getLatestAlertDialog());
            // This menu point returns from the result to the title.
            tap(220, top() - 636);
            assertTrue(layer() instanceof TitleScene);
        }
    }

    @Test
    public void clearResultSharesAndItsRankingWindowLeadsToBothRankings() {
        launch();
        // Seeds the saved table with 9, 5 and 3, so the clear with five hits lands beside the
        // existing 5.
        ranking().edit().putInt("HISCORE0", 9).putInt("HISCORE1", 5).putInt("HISCORE2", 3).commit();
        clear(5);
        assertTrue(layer() instanceof ResultScene);
        run(0.6);
        assertTrue(adfurikunShown());

        tap(250, top() - 196);
        // The share button starts a chooser; the actual send intent is its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("I got 5 hits"));
        tap(320, top() - 860);
        assertEquals("GameFeat", latestDialogTitle());

        tap(440, top() - 696);
        assertTrue(shown("bg_ranking_select-hd.png"));
        // A tap outside the window closes it.
        tap(600, 150);
        assertFalse(shown("bg_ranking_select-hd.png"));
        tap(440, top() - 696);
        tap(320, 488);
        assertEquals("Rankplat", latestDialogTitle());
        // The local choice opens the RankingScene, with one score label for each of the ten rows.
        tap(320, 612);
        assertTrue(layer() instanceof RankingScene);
        String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        List<String> rows = new ArrayList<String>();
        for (CCNode node : ((CCNode) layer()).getChildren()) {
            if (node instanceof CCLabel && ((CCLabel) node).getString().endsWith("Wins")) {
                CCLabel score = (CCLabel) node;
                rows.add(score.getString());
                // The colour check goes by text alone, so both rows of 5 must be yellow and every
                // other row white.
                assertEquals(score.getString().equals("5Wins") ? ccColor3B.ccYELLOW : ccColor3B.ccWHITE, score.getColor());
            }
        }
        // 9, 5 and 3 plus the new 5 stay in order with the two fives side by side, and the unused
        // rows show 0.
        assertEquals(List.of("9Wins", "5Wins", "5Wins", "3Wins", "0Wins", "0Wins", "0Wins", "0Wins", "0Wins", "0Wins"), rows);
        assertNotNull(find("CCLabel " + today));
        tap(320, 230);
        assertTrue(layer() instanceof TitleScene);

        // The title's ranking button opens the same selection window.
        tap(120, 608);
        assertTrue(shown("bg_ranking_select-hd.png"));
        tap(600, 150);
        assertFalse(shown("bg_ranking_select-hd.png"));
    }

    private int[] save(int[] table, int score) {
        // clear() empties the table first. Each seeded row i gets the date 2000/01/0i, so rows
        // that move can be traced by their dates.
        SharedPreferences.Editor edit = ranking().edit().clear();
        for (int i = 0; i < table.length; i++) {
            edit.putInt("HISCORE" + i, table[i]).putString("DATE" + i, "2000/01/0" + i);
        }
        edit.commit();
        MainData.myResultScore = score;
        // SaveData runs on a fresh ResultScene and takes the score from MainData.myResultScore.
        call(new ResultScene(), "SaveData");
        int[] saved = new int[10];
        for (int i = 0; i < 10; i++) {
            // A missing row would read -1, so the returned arrays also prove that all ten rows are
            // written.
            saved[i] = ranking().getInt("HISCORE" + i, -1);
        }
        return saved;
    }

    @Test
    public void saveDataCarriesTheNewScoreIntoTheTopTen() {
        launch();
        Map<String, List<Integer>> boards = field(MyRankplat.getInstance(), "leaderboards");
        // The private map of submitted scores per leaderboard; the list for the first mode is
        // emptied so that earlier tests cannot affect it.
        List<Integer> online = boards
                .computeIfAbsent(MyRankplat.RANKPLAT_LEADERBOARD_MODE[0], k -> new java.util.ArrayList<>());
        online.clear();
        // The new 5 goes after the existing 5. The old second row keeps its date, the new row gets
        // today's date, and the old 3 moves down with its own date.
        assertArrayEquals(new int[] { 9, 5, 5, 3, 0, 0, 0, 0, 0, 0 }, save(new int[] { 9, 5, 3 }, 5));
        assertEquals("2000/01/01", ranking().getString("DATE1", ""));
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), ranking().getString("DATE2", ""));
        assertEquals("2000/01/02", ranking().getString("DATE3", ""));
        // In a full table the new 4 goes after the old 4, and the last row, 1, falls off.
        assertArrayEquals(new int[] { 10, 9, 8, 7, 6, 5, 4, 4, 3, 2 }, save(new int[] { 10, 9, 8, 7, 6, 5, 4, 3, 2, 1 }, 4));
        // An empty table saved with 0 fills all ten rows with 0 and the date 0000/00/00.
        assertArrayEquals(new int[10], save(new int[0], 0));
        assertEquals("0000/00/00", ranking().getString("DATE0", ""));
        // Tying the top score of 9 submits nothing online. None of the earlier saves did either,
        // since none of them beat the first row.
        save(new int[] { 9 }, 9);
        assertTrue(online.isEmpty());
        // Beating the top score with 10 submits exactly that score.
        save(new int[] { 9 }, 10);
        assertEquals(List.of(10), online);
    }
}
