/*
 * Stand-in for cocos2d-android's CCSprite: an asset image, sized by the image, centred on its
 * position by default. Nothing is drawn.
 */
package org.cocos2d.nodes;

import org.cocos2d.types.CGPoint;

public class CCSprite extends CCNode {
    private String displayFrame;

    protected CCSprite() {
        anchorPoint = CGPoint.ccp(0.5f, 0.5f);
    }

    /**
     * Unlike the engine, which loads the image as a texture, this only asks the director for the
     * image's size.
     */
    public static CCSprite sprite(String filename) {
        CCSprite sprite = new CCSprite();
        sprite.setDisplayFrame(filename);
        return sprite;
    }

    public void setDisplayFrame(String filename) {
        contentSize = CCDirector.sharedDirector().imageSize(filename);
        displayFrame = filename;
    }

    public String getDisplayFrame() {
        return displayFrame;
    }

    @Override
    public String toString() {
        return "CCSprite " + displayFrame;
    }
}
