/*
 * Starts the game and lets it run for five seconds of both game time and wall-clock time, so that
 * background loading can finish. It then prints the running layer's class, the visible node tree
 * and the Android views drawn over the engine. It asserts nothing; the output is there to be read.
 */
package com.galridex.naughtylittledevil;

import android.view.View;
import android.view.ViewGroup;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.junit.Test;

/**
 * The README's start command: launches the game under Robolectric with the ad server stand-in,
 * runs the frame loop a few seconds and prints the running scene and what it shows.
 */
public class StartGame extends GameTestBase {
    @Test
    public void start() throws InterruptedException {
        launch();
        for (int i = 0; i < 50; i++) {
            run(0.1);
            // The real pause gives background work time to progress, since run alone only advances
            // the looper's clock.
            Thread.sleep(100);
        }
        System.out.println("Running scene: " + CCDirector.sharedDirector().getRunningScene().getChildren().get(0).getClass().getSimpleName());
        print(CCDirector.sharedDirector().getRunningScene(), "  ");
        System.out.println("Android views shown over the engine:");
        ViewGroup root = rootLayout();
        // Index 0 is the engine's view; the views after it are the overlays.
        for (int i = 1; i < root.getChildCount(); i++) {
            print(root.getChildAt(i), "  ");
        }
    }

    private static void print(CCNode node, String indent) {
        for (CCNode child : node.getChildren()) {
            // A hidden node is skipped together with its whole subtree.
            if (child.getVisible()) {
                // A description containing "@" is taken as the default identity string and
                // replaced by the class name.
                System.out.println(indent + (child.toString().contains("@") ? child.getClass().getSimpleName() : child));
                print(child, indent + "  ");
            }
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof standin.AdStandIn ? " " + ((standin.AdStandIn) view).getNetwork() : "";
        // A group is printed only if it is a WebView, an AdStandIn, or has a visible child, so
        // empty containers are left out.
        boolean shown = !(view instanceof ViewGroup) || view instanceof android.webkit.WebView || !text.isEmpty();
        for (int i = 0; !shown && i < ((ViewGroup) view).getChildCount(); i++) {
            shown = ((ViewGroup) view).getChildAt(i).getVisibility() == View.VISIBLE;
        }
        if (!shown) {
            return;
        }
        if (view instanceof android.webkit.WebView) {
            text = " " + ((android.webkit.WebView) view).getUrl();
        }
        System.out.println(indent + view.getClass().getSimpleName() + text);
        // An AdStandIn is printed as a single line with its network, without its children.
        if (view instanceof ViewGroup && !(view instanceof standin.AdStandIn)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
