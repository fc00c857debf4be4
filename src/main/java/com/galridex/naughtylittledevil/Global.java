/*
 * Plays looping background music through a single MediaPlayer and short effects through a
 * SoundPool. Both check the sound setting in MainData every time they would play. init must run
 * first: it stores the context that playBGM needs and loads the effect ids that playEffect uses.
 * Changing track always stops and releases the current player before creating the next, so at most
 * one player exists at a time. The activity's pause, resume and destroy hooks call PauseBGM,
 * ResumeBGM and StopBGM.
 */
package com.galridex.naughtylittledevil;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

/**
 * Background music and sound effects. Nothing plays while the sound setting is off.
 */
public class Global {
    private static Context context;
    private static MediaPlayer bgm;
    private static SoundPool soundPool;
    private static int effTable, effHide, effThrow, effButton;

    public static void init(Context ctx) {
        context = ctx;
        // At most four effects sound at the same time.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        // load returns the id that play needs later; loading finishes asynchronously, so an effect
        // played right after init may not sound yet.
        effTable = soundPool.load(ctx, R.raw.se_table, 1);
        effHide = soundPool.load(ctx, R.raw.se_hide, 1);
        effThrow = soundPool.load(ctx, R.raw.se_throw, 1);
        effButton = soundPool.load(ctx, R.raw.se_button, 1);
    }

    // タイトルBGM
    public static void PlayBGM() {
        playBGM(R.raw.bgm_title);
    }

    // ゲームBGM
    public static void PlayGameBGM() {
        playBGM(R.raw.bgm_game);
    }

    // ゲームオーバーBGM
    public static void PlayGameOverBGM() {
        playBGM(R.raw.bgm_gameover);
    }

    private static void playBGM(int resId) {
        // Stopping comes before the setting check, so switching scenes while sound is off still
        // silences the old track.
        StopBGM();
        if (!MainData.getFlagSound()) {
            return;
        }
        // create returns null when the resource cannot be prepared; bgm then stays null and
        // Pause/Resume do nothing.
        bgm = MediaPlayer.create(context, resId);
        if (bgm != null) {
            bgm.setLooping(true);
            bgm.start();
        }
    }

    public static void StopBGM() {
        if (bgm != null) {
            bgm.stop();
            // Setting bgm to null after release is how the other methods tell that no track
            // exists.
            bgm.release();
            bgm = null;
        }
    }

    public static void PauseBGM() {
        if (bgm != null && bgm.isPlaying()) {
            bgm.pause();
        }
    }

    public static void ResumeBGM() {
        // The setting is checked again here, so a track paused while sound was on stays paused if
        // sound was turned off meanwhile.
        if (bgm != null && MainData.getFlagSound()) {
            bgm.start();
        }
    }

    public static void PlayEffectTable() {
        playEffect(effTable);
    }

    public static void PlayEffectHide() {
        playEffect(effHide);
    }

    public static void PlayEffectThrow() {
        playEffect(effThrow);
    }

    public static void PlayEffButton() {
        playEffect(effButton);
    }

    private static void playEffect(int soundId) {
        if (MainData.getFlagSound()) {
            // Full volume on both channels, priority 0, no loop, normal rate.
            soundPool.play(soundId, 1, 1, 0, 0, 1);
        }
    }
}
