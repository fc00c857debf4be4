/*
 * Stores the screen size reported by the activity and derives one scale that maps the 640-unit
 * design width to pixels. The same scale is used for both axes, so images keep their aspect ratio
 * and the height in design units varies by device. The helpers apply that scale to a node or pin a
 * node to the bottom-left corner.
 */
package com.galridex.naughtylittledevil;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

/**
 * Screen size and the scale between design units and pixels. The scenes are laid out in design
 * units on a 640-unit-wide screen; one scale, fitted to the width, serves both axes.
 */
public class Util {
    public static final float g_fBaseImageWidth = 640;	// デザイン上の画面幅

    public static int ScreenWidth;		// 画面幅(px)
    public static int ScreenHeight;		// 画面高さ(px)
    public static float scaleX;
    public static float scaleY;
    // Pixels back to design units: ScreenHeight * scaleY_reverse is the screen height in units.
    public static float scaleY_reverse;

    public static void setScreenSize(int width, int height) {
        ScreenWidth = width;
        ScreenHeight = height;
        // For example, a 1080 px width gives 1.6875 and a 720 px width gives 1.125.
        scaleX = width / g_fBaseImageWidth;
        scaleY = scaleX;
        // With a 1080 px width this is about 0.593, so a 1920 px height is about 1138 design
        // units.
        scaleY_reverse = 1 / scaleY;
    }

    // デザイン座標
    public static CGPoint pos(float x, float y) {
        // Returns the values unchanged; no scaling is applied here.
        return CGPoint.ccp(x, y);
    }

    // デザイン座標をピクセルに拡大
    public static void setScaleNode(CCNode node) {
        node.setScaleX(scaleX);
        node.setScaleY(scaleY);
    }

    // 画面下端に合わせる
    public static void setBottomAlignNode(CCNode node) {
        // The node's lower-left corner is placed at the origin, which is the screen's bottom-left
        // corner.
        node.setAnchorPoint(0, 0);
        node.setPosition(0, 0);
    }
}
