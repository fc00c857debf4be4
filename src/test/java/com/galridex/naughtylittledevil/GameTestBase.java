/*
 * Base for Robolectric tests that drive the game the way a player does. Before each test it starts
 * an AdServer on the port taken from the ad_server string, makes every media source report a long
 * duration, and clears the event SDK's initialized flag. After each test it resets the store's
 * purchase answer and stops the server. Tests call launch, or startGame, which launches when
 * needed, and then alternate tap and run. tap turns a layer's design point into screen coordinates
 * and sends a down/up pair to the engine view, and run advances the main looper's clock, which
 * also drives the frames. find, shown, field, set and call let tests inspect nodes and private
 * state.
 */
package com.galridex.naughtylittledevil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import adserver.AdServer;
import billing.PurchaseService;

import com.galridex.naughtylittledevil.scene.GamePlayScene;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import jp.co.zenledex.ad.sdk.EventSDK;

/** The game started as a player starts it, with the ad server stand-in on the app's ad_server port. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    /**
     * Started fresh before every test and stopped after it; tests read its recorded scores,
     * requests and base URL.
     */
    protected AdServer server;
    protected ActivityController<NaughtyLittleDevil> controller;
    /**
     * Null until launch runs; JUnit builds a new instance for each test, so startGame launches on
     * first use.
     */
    protected NaughtyLittleDevil activity;

    @Before
    public void startServer() throws Exception {
        // The port is whatever follows the last colon, so an address ending in ":8123" starts the
        // server on 8123. With no colon, lastIndexOf gives -1, the whole string is parsed, and
        // parseInt fails.
        String address = RuntimeEnvironment.getApplication().getString(R.string.ad_server);
        server = AdServer.start(Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)));
        // Every media source reports a duration of 3600000 ms and no preparation delay, so
        // background music prepares at once and does not end during a test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        set(EventSDK.getInstance(), "initialized", false);
    }

    @After
    public void stopServer() {
        // Resets the store's paid answer so that a test which set it cannot carry a paid purchase
        // into the next test.
        PurchaseService.setAnswerPaid(false);
        server.stop();
    }

    /** Builds the launcher activity and lets the title scene enter. */
    protected NaughtyLittleDevil launch() {
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(NaughtyLittleDevil.class).setup();
        activity = controller.get();
        // Gives the title scene 100 ms of game time to enter before the test taps on it.
        run(0.1);
        return activity;
    }

    /** Start on the title, with every round's wait set to that many seconds. */
    protected GamePlayScene startGame(int wait) {
        if (activity == null) {
            launch();
        }
        // A tap at this title point starts the game, so the layer read right after it is expected
        // to be the GamePlayScene.
        tap(320, 618);
        GamePlayScene game = layer();
        // Overwrites, in place, the per-round waits in the array the scene already holds,
        // replacing whatever it chose for every round.
        Arrays.fill((int[]) field(game, "FreeTime"), wait);
        return game;
    }

    /** From the title: a game that clears with that many hits. */
    protected void clear(int hits) {
        // With 100-second waits, no round can end by its timer while the taps below run.
        startGame(100);
        for (int i = 0; i < hits; i++) {
            // Each tap at this point is one throw, so the hit count ends at hits.
            tap(160, 160);
        }
        for (int i = 0; i < 10; i++) {
            // Ten hides, each given 1.1 s to finish, complete the ten rounds and lead to the
            // result.
            tap(480, 160);
            run(1.1);
        }
    }

    /** From the title: a game lost in the first round. */
    protected void lose() {
        startGame(1);
        // PlayTest times the enemy's steps at about 0.05, 0.9 and 1 s after a round's wait. With a
        // 1-second wait they add up to under 3 s, so this run ends the game.
        run(3);
    }

    /** Runs the frame loop (and every other main-thread task) for that much game time. */
    protected static void run(double seconds) {
        // Advances the looper's clock and runs every task due within it. The cast truncates, so
        // 0.05 s becomes 50 ms and 1.1 s becomes 1100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /** Idles the main thread with short real pauses until background work makes cond true. */
    protected static void waitFor(String what, BooleanSupplier cond) {
        // The deadline is 10 s of wall-clock time, not looper time, because the awaited work
        // happens in the background.
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before the deadline, so a condition that is already true
        // returns at once without idling.
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Idling after each pause runs callbacks that background work has posted to the main
            // thread, which the condition may depend on.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The screen's height in design units. */
    protected static float top() {
        // Converts the pixel height back to design units, so tests write top() - y to place a tap
        // y units below the top edge.
        return Util.ScreenHeight * Util.scaleY_reverse;
    }

    /** The first layer of the running scene. */
    @SuppressWarnings("unchecked")
    protected static <T> T layer() {
        // The cast is unchecked: asking for the wrong type fails with ClassCastException where the
        // caller uses the result.
        return (T) CCDirector.sharedDirector().getRunningScene().getChildren().get(0);
    }

    protected ViewGroup rootLayout() {
        // The content view's first child holds the engine's view at index 0 and any Android views
        // added over it after that.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Touches the engine's view where a layer's design point is on screen. */
    protected void tap(CCNode layer, float x, float y) {
        // The layer point goes to world space and then to UI coordinates, which flips the y axis
        // to the view's top-left origin.
        CGPoint p = CCDirector.sharedDirector().convertToUI(layer.convertToWorldSpace(x, y));
        View view = rootLayout().getChildAt(0);
        // A down followed by an up at the same point makes one tap. Each event is recycled after
        // dispatch because obtain takes it from a pool.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, p.x, p.y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Taps a point of the running scene's layer and lets the next frame run. */
    protected void tap(float x, float y) {
        tap((CCNode) layer(), x, y);
        // Dispatch alone does not advance the game. The 50 ms run lets the next frame handle the
        // touch, so assertions made after a tap see its effect.
        run(0.05);
    }

    /** The first node under the running scene whose description contains the text, or null. */
    protected static CCNode find(String text) {
        return find(CCDirector.sharedDirector().getRunningScene(), text);
    }

    private static CCNode find(CCNode parent, String text) {
        // Searches depth-first in child order and tests each child before its own subtree. The
        // first match wins, so an earlier sibling's descendant beats a later sibling.
        for (CCNode child : parent.getChildren()) {
            CCNode hit = child.toString().contains(text) ? child : find(child, text);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    /** Whether such a node is there and it and its parents are visible. */
    protected static boolean shown(String text) {
        CCNode node = find(text);
        // Walks from the node up through every parent, including the scene; any hidden ancestor
        // makes the node count as not shown.
        for (CCNode n = node; n != null; n = n.getParent()) {
            if (!n.getVisible()) {
                return false;
            }
        }
        // A missing node skips the loop and ends here as not shown.
        return node != null;
    }

    protected static String latestDialogTitle() {
        // String.valueOf turns a dialog without a title into "null" rather than throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object target, String name) {
        try {
            // Passing a Class reads a static field of that class; any other target reads the
            // instance field of its runtime class.
            return (T) declared(target, name).get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static void set(Object target, String name, Object value) {
        try {
            declared(target, name).set(target instanceof Class ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field declared(Object target, String name) throws NoSuchFieldException {
        // getDeclaredField looks only at that exact class, so a field inherited from a superclass
        // is not found and the caller gets an AssertionError.
        Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Calls a private method without arguments. */
    protected static void call(Object target, String name) {
        try {
            // Only a no-argument method declared on the runtime class itself is found.
            Method m = target.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            m.invoke(target);
        } catch (ReflectiveOperationException e) {
            // An exception thrown inside the invoked method arrives wrapped in
            // InvocationTargetException, which is a ReflectiveOperationException, so it also
            // surfaces as an AssertionError.
            throw new AssertionError(e);
        }
    }
}
