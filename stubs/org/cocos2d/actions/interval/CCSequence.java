/*
 * Stand-in for cocos2d-android's CCSequence: runs its actions one after another; an action that
 * follows a finished one starts in the same frame, so call actions run without delay.
 */
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.nodes.CCNode;

public class CCSequence extends CCAction {
    private final CCAction[] actions;
    private int current;

    private CCSequence(CCAction[] actions) {
        this.actions = actions;
    }

    public static CCSequence actions(CCAction... actions) {
        return new CCSequence(actions);
    }

    @Override
    public void start(CCNode aTarget) {
        super.start(aTarget);
        current = 0;
        actions[0].start(aTarget);
    }

    @Override
    public void step(float dt) {
        while (current < actions.length) {
            actions[current].step(dt);
            if (!actions[current].isDone()) {
                return;
            }
            current++;
            if (current < actions.length) {
                actions[current].start(target);
            }
            dt = 0;
        }
    }

    @Override
    public boolean isDone() {
        return current >= actions.length;
    }
}
