/*
 * Stand-in for cocos2d-android's CCMenuItemImage: a button with a normal and a selected image that
 * calls its target's public method of the given name, taking the item, when tapped.
 */
package org.cocos2d.menus;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

public class CCMenuItemImage extends CCNode {
    private final String normalImage;
    private final String selectedImage;
    private final Object target;
    private final String selector;
    private boolean isSelected;

    private CCMenuItemImage(String normalImage, String selectedImage, Object target, String selector) {
        this.normalImage = normalImage;
        this.selectedImage = selectedImage;
        this.target = target;
        this.selector = selector;
        anchorPoint = CGPoint.ccp(0.5f, 0.5f);
        contentSize = CCDirector.sharedDirector().imageSize(normalImage);
        CCDirector.sharedDirector().imageSize(selectedImage);
    }

    public static CCMenuItemImage item(String normal, String selected, Object target, String selector) {
        return new CCMenuItemImage(normal, selected, target, selector);
    }

    void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void activate() {
        // Always calls; the engine's item skips a disabled item, and this stub has no enabled
        // flag.
        CCNode.invoke(target, selector, new Class<?>[] { Object.class }, this);
    }

    @Override
    public String toString() {
        return "CCMenuItemImage " + (isSelected ? selectedImage : normalImage) + " -> " + selector;
    }
}
