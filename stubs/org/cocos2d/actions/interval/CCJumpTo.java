/*
 * Stand-in for cocos2d-android's CCJumpTo: moves a node to a point in a number of parabolic jumps.
 */
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

public class CCJumpTo extends CCIntervalAction {
    private final CGPoint end;
    private final float height;
    private final int jumps;
    private CGPoint from;

    private CCJumpTo(float duration, CGPoint end, float height, int jumps) {
        super(duration);
        this.end = end;
        this.height = height;
        this.jumps = jumps;
    }

    public static CCJumpTo action(float duration, CGPoint pos, float height, int jumps) {
        return new CCJumpTo(duration, pos, height, jumps);
    }

    @Override
    public void start(CCNode aTarget) {
        super.start(aTarget);
        from = aTarget.getPosition();
    }

    @Override
    protected void update(float t) {
        float frac = (t * jumps) % 1.0f;
        float y = height * 4 * frac * (1 - frac);
        target.setPosition(from.x + (end.x - from.x) * t, from.y + (end.y - from.y) * t + y);
    }
}
