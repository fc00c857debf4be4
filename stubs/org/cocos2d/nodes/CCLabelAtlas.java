/*
 * Stand-in for cocos2d-android's CCLabelAtlas: text drawn with fixed-size cells of a character map
 * image. Nothing is drawn; the size is the cells'.
 */
package org.cocos2d.nodes;

import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class CCLabelAtlas extends CCNode {
    private final int itemWidth;
    private final int itemHeight;
    private String string;

    private CCLabelAtlas(int itemWidth, int itemHeight) {
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        anchorPoint = CGPoint.ccp(0, 0);
    }

    /**
     * startCharMap is unused, as nothing is drawn; the engine maps each character to a cell
     * counted from it.
     */
    public static CCLabelAtlas label(String string, String charmapfile, int itemWidth, int itemHeight, char startCharMap) {
        CCDirector.sharedDirector().imageSize(charmapfile);
        CCLabelAtlas label = new CCLabelAtlas(itemWidth, itemHeight);
        label.setString(string);
        return label;
    }

    public void setString(String s) {
        string = s;
        contentSize = CGSize.make(s.length() * itemWidth, itemHeight);
    }

    public String getString() {
        return string;
    }

    @Override
    public String toString() {
        return "CCLabelAtlas " + string;
    }
}
