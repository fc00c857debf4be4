/*
 * Stand-in for cocos2d-android's CCMenu: a layer of menu items; a touch that begins and ends on
 * the same visible item calls that item's selector.
 */
package org.cocos2d.menus;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

public class CCMenu extends CCLayer {
    private CCMenuItemImage selectedItem;

    /**
     * The engine centres a new menu in the window; this stub leaves it at the origin, so its
     * items' positions count from the window's lower left corner.
     */
    private CCMenu() {
        isTouchEnabled = true;
    }

    public static CCMenu menu(CCMenuItemImage... items) {
        CCMenu menu = new CCMenu();
        for (CCMenuItemImage item : items) {
            menu.addChild(item);
        }
        return menu;
    }

    public boolean ccTouchBegan(CGPoint world) {
        for (CCNode node = this; node != null; node = node.getParent()) {
            if (!node.getVisible()) {
                return false;
            }
        }
        selectedItem = itemForTouch(world);
        if (selectedItem != null) {
            selectedItem.setSelected(true);
        }
        return selectedItem != null;
    }

    public void ccTouchEnded(CGPoint world, boolean up) {
        CCMenuItemImage item = selectedItem;
        selectedItem = null;
        item.setSelected(false);
        if (up && itemForTouch(world) == item) {
            item.activate();
        }
    }

    private CCMenuItemImage itemForTouch(CGPoint world) {
        for (int i = children.size() - 1; i >= 0; i--) {
            CCMenuItemImage item = (CCMenuItemImage) children.get(i);
            CGPoint local = item.convertToNodeSpace(world.x, world.y);
            if (item.getVisible() && local.x >= 0 && local.y >= 0
                    && local.x < item.getContentSize().width && local.y < item.getContentSize().height) {
                return item;
            }
        }
        return null;
    }
}
