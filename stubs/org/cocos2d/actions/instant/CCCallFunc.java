/*
 * Stand-in for cocos2d-android's CCCallFunc: calls the target's public no-argument method of the
 * given name once.
 */
package org.cocos2d.actions.instant;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.nodes.CCNode;

public class CCCallFunc extends CCAction {
    private final Object targetCallback;
    private final String selector;
    private boolean done;

    private CCCallFunc(Object targetCallback, String selector) {
        this.targetCallback = targetCallback;
        this.selector = selector;
    }

    public static CCCallFunc action(Object target, String selector) {
        return new CCCallFunc(target, selector);
    }

    @Override
    public void start(CCNode aTarget) {
        super.start(aTarget);
        done = false;
    }

    @Override
    public void step(float dt) {
        if (!done) {
            done = true;
            CCNode.invoke(targetCallback, selector, new Class<?>[0]);
        }
    }

    @Override
    public boolean isDone() {
        return done;
    }
}
