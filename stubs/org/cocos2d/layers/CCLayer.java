/*
 * Stand-in for cocos2d-android's CCLayer: a full-screen node that can take touches while it runs.
 */
package org.cocos2d.layers;

import android.view.MotionEvent;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

public class CCLayer extends CCNode {
    protected boolean isTouchEnabled;

    public CCLayer() {
        isRelativeAnchorPoint = false;
        anchorPoint = CGPoint.ccp(0.5f, 0.5f);
        contentSize = CCDirector.sharedDirector().winSize();
    }

    public void setIsTouchEnabled(boolean enabled) {
        isTouchEnabled = enabled;
    }

    public boolean isTouchEnabled() {
        return isTouchEnabled;
    }

    /** A touch that ended and that no menu took. */
    public boolean ccTouchesEnded(MotionEvent event) {
        return false;
    }
}
