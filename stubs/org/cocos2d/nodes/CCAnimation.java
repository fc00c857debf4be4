/*
 * Stand-in for cocos2d-android's CCAnimation: a list of frame images and the delay between them.
 */
package org.cocos2d.nodes;

import java.util.ArrayList;
import java.util.List;

public class CCAnimation {
    private final float delay;
    private final List<String> frames = new ArrayList<String>();

    private CCAnimation(float delay) {
        this.delay = delay;
    }

    public static CCAnimation animation(String name, float delay) {
        // The name is dropped here; the engine's animation keeps it.
        return new CCAnimation(delay);
    }

    public void addFrame(String filename) {
        CCDirector.sharedDirector().imageSize(filename);
        frames.add(filename);
    }

    public List<String> frames() {
        return frames;
    }

    public float getDelay() {
        return delay;
    }
}
