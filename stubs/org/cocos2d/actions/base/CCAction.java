/*
 * Stand-in for cocos2d-android's CCAction: something a node runs, stepped once a frame by the
 * frame loop until it is done.
 */
package org.cocos2d.actions.base;

import org.cocos2d.nodes.CCNode;

public abstract class CCAction {
    protected CCNode target;

    public void start(CCNode aTarget) {
        target = aTarget;
    }

    public abstract void step(float dt);

    public abstract boolean isDone();
}
