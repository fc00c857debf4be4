/*
 * Stand-in for the Rankplat online ranking: it keeps the scores it is sent, per leaderboard, and
 * its leaderboard is a dialog listing them from the best down.
 */
package com.rankplat;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyRankplat {
    public static final String[] RANKPLAT_LEADERBOARD_MODE = { "HITS" };

    private static MyRankplat instance;
    private final Map<Integer, Integer> myScores = new HashMap<Integer, Integer>();
    private final Map<String, List<Integer>> leaderboards = new HashMap<String, List<Integer>>();

    public static MyRankplat getInstance() {
        if (instance == null) {
            instance = new MyRankplat();
        }
        return instance;
    }

    public void setScore(int mode, int score) {
        myScores.put(mode, score);
    }

    public void sendScore(int score, String leaderboard) {
        if (!leaderboards.containsKey(leaderboard)) {
            leaderboards.put(leaderboard, new ArrayList<Integer>());
        }
        leaderboards.get(leaderboard).add(score);
        Collections.sort(leaderboards.get(leaderboard), Collections.reverseOrder());
    }

    public void showLeaderboard(Activity activity) {
        StringBuilder text = new StringBuilder();
        for (int mode = 0; mode < RANKPLAT_LEADERBOARD_MODE.length; mode++) {
            String board = RANKPLAT_LEADERBOARD_MODE[mode];
            text.append(board).append(" (mine: ").append(myScores.containsKey(mode) ? myScores.get(mode) : 0).append(")\n");
            List<Integer> scores = leaderboards.containsKey(board) ? leaderboards.get(board) : new ArrayList<Integer>();
            for (int i = 0; i < scores.size(); i++) {
                text.append(i + 1).append(". ").append(scores.get(i)).append('\n');
            }
        }
        new AlertDialog.Builder(activity).setTitle("Rankplat").setMessage(text.toString()).setPositiveButton("OK", null).show();
    }
}
