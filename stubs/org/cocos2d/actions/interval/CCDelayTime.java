/*
 * Stand-in for cocos2d-android's CCDelayTime: waits, doing nothing.
 */
package org.cocos2d.actions.interval;

public class CCDelayTime extends CCIntervalAction {
    private CCDelayTime(float duration) {
        super(duration);
    }

    public static CCDelayTime action(float duration) {
        return new CCDelayTime(duration);
    }

    @Override
    protected void update(float t) {
    }
}
