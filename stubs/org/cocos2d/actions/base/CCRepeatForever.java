/*
 * Stand-in for cocos2d-android's CCRepeatForever: restarts its action each time it ends.
 */
package org.cocos2d.actions.base;

import org.cocos2d.nodes.CCNode;

public class CCRepeatForever extends CCAction {
    private final CCAction other;

    private CCRepeatForever(CCAction other) {
        this.other = other;
    }

    public static CCRepeatForever action(CCAction action) {
        return new CCRepeatForever(action);
    }

    @Override
    public void start(CCNode aTarget) {
        super.start(aTarget);
        other.start(aTarget);
    }

    @Override
    public void step(float dt) {
        other.step(dt);
        if (other.isDone()) {
            // Restarts without stepping the time left over from the finished run, which the engine
            // carries into the new run.
            other.start(target);
        }
    }

    @Override
    public boolean isDone() {
        return false;
    }
}
