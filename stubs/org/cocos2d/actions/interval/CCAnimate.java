/*
 * Stand-in for cocos2d-android's CCAnimate: shows an animation's frames on a sprite, one per delay,
 * and by default puts the sprite's first image back at the end.
 */
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;

public class CCAnimate extends CCIntervalAction {
    private final CCAnimation animation;
    private final boolean restoreOriginalFrame;
    private String originalFrame;

    private CCAnimate(CCAnimation animation, boolean restoreOriginalFrame) {
        super(animation.frames().size() * animation.getDelay());
        this.animation = animation;
        this.restoreOriginalFrame = restoreOriginalFrame;
    }

    public static CCAnimate action(CCAnimation animation) {
        return new CCAnimate(animation, true);
    }

    public static CCAnimate action(CCAnimation animation, boolean restoreOriginalFrame) {
        return new CCAnimate(animation, restoreOriginalFrame);
    }

    @Override
    public void start(CCNode aTarget) {
        super.start(aTarget);
        originalFrame = ((CCSprite) aTarget).getDisplayFrame();
    }

    @Override
    protected void update(float t) {
        int n = animation.frames().size();
        CCSprite sprite = (CCSprite) target;
        // Restores on the update that reaches t = 1; the engine restores on stop, so here an
        // animation removed before its end keeps the frame it was on.
        if (t >= 1 && restoreOriginalFrame) {
            sprite.setDisplayFrame(originalFrame);
        } else if (n > 0) {
            sprite.setDisplayFrame(animation.frames().get(Math.min(n - 1, (int) (t * n))));
        }
    }
}
