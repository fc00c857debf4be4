/*
 * Stand-in for cocos2d-android's CCLabel: a line of text with a font size and a colour. Nothing is
 * drawn; the size is estimated from the font size.
 */
package org.cocos2d.nodes;

import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class CCLabel extends CCNode {
    private final float fontSize;
    private String string;
    private ccColor3B color = ccColor3B.ccWHITE;

    private CCLabel(float fontSize) {
        this.fontSize = fontSize;
        anchorPoint = CGPoint.ccp(0.5f, 0.5f);
    }

    public static CCLabel makeLabel(String string, String fontname, float fontsize) {
        CCLabel label = new CCLabel(fontsize);
        label.setString(string);
        return label;
    }

    public void setString(String s) {
        string = s;
        // The font name is dropped and nothing is measured: the width is guessed as 0.6 of the
        // font size per character.
        contentSize = CGSize.make(s.length() * fontSize * 0.6f, fontSize);
    }

    public String getString() {
        return string;
    }

    public void setColor(ccColor3B c) {
        color = c;
    }

    public ccColor3B getColor() {
        return color;
    }

    @Override
    public String toString() {
        return "CCLabel " + string;
    }
}
