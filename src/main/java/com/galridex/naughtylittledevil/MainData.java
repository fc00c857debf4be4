/*
 * Holds static game state that the scenes read and write, plus the sound flag. The flag is read
 * from and written to a private preferences file on every call, with no cached copy. preference()
 * goes through NaughtyLittleDevil.getInstance(), so these calls work only after the activity's
 * onCreate has run.
 */
package com.galridex.naughtylittledevil;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Game state shared by the scenes, and the sound setting, which is kept in SharedPreferences so it
 * holds across launches.
 */
public class MainData {
    private static final String KEY_SOUND = "SOUND_ON";

    public static boolean UseJapan;			// 日本語表示
    public static boolean GameOverFlag;		// true: ゲームオーバー, false: クリア
    public static int myResultScore;		// 最後のクリア時のヒット数
    public static int myRandomCharacter;	// 0: 男の子, 1: 女の子

    public static boolean getFlagSound() {
        // Defaults to true, so sound is on until the player turns it off.
        return preference().getBoolean(KEY_SOUND, true);
    }

    public static void setSoundOn() {
        // commit writes synchronously, so the next getFlagSound already sees the new value.
        preference().edit().putBoolean(KEY_SOUND, true).commit();
    }

    public static void setSoundOff() {
        preference().edit().putBoolean(KEY_SOUND, false).commit();
    }

    private static SharedPreferences preference() {
        return NaughtyLittleDevil.getInstance().getSharedPreferences("preference", Context.MODE_PRIVATE);
    }
}
