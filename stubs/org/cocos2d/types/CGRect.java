/*
 * Stand-in for cocos2d-android's CGRect: an origin and a size.
 */
package org.cocos2d.types;

public class CGRect {
    public CGPoint origin;
    public CGSize size;

    private CGRect(float x, float y, float w, float h) {
        origin = CGPoint.ccp(x, y);
        size = CGSize.make(w, h);
    }

    public static CGRect make(float x, float y, float w, float h) {
        return new CGRect(x, y, w, h);
    }

    public static CGRect make(CGRect r) {
        return new CGRect(r.origin.x, r.origin.y, r.size.width, r.size.height);
    }

    public static boolean intersects(CGRect a, CGRect b) {
        return a.origin.x < b.origin.x + b.size.width && b.origin.x < a.origin.x + a.size.width
                && a.origin.y < b.origin.y + b.size.height && b.origin.y < a.origin.y + a.size.height;
    }
}
