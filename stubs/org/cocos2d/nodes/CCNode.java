/*
 * Stand-in for cocos2d-android's CCNode (the engine is not served by any registry). No rendering:
 * a node tree with position, anchor, scale, z order and visibility, whose actions and scheduled
 * selectors are stepped by CCDirector's frame loop while the node is running.
 */
package org.cocos2d.nodes;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class CCNode {
    protected CGPoint position = CGPoint.ccp(0, 0);
    protected CGPoint anchorPoint = CGPoint.ccp(0, 0);
    protected CGSize contentSize = CGSize.make(0, 0);
    protected float scaleX = 1;
    protected float scaleY = 1;
    /** False for layers and scenes: the anchor is then only the centre of scaling. */
    protected boolean isRelativeAnchorPoint = true;
    protected boolean visible = true;
    protected boolean isRunning;
    protected int zOrder;
    protected CCNode parent;
    protected final List<CCNode> children = new ArrayList<CCNode>();
    private final List<CCAction> actions = new ArrayList<CCAction>();
    private final List<String> scheduled = new ArrayList<String>();

    public void addChild(CCNode child) {
        addChild(child, child.zOrder);
    }

    /** Children stay sorted by z; equal z keeps the order of adding. */
    public void addChild(CCNode child, int z) {
        child.zOrder = z;
        child.parent = this;
        int i = children.size();
        while (i > 0 && children.get(i - 1).zOrder > z) {
            i--;
        }
        children.add(i, child);
        if (isRunning) {
            child.onEnter();
        }
    }

    public void removeChild(CCNode child, boolean cleanup) {
        if (child == null || !children.remove(child)) {
            return;
        }
        if (child.isRunning) {
            child.onExit();
        }
        if (cleanup) {
            child.cleanup();
        }
        child.parent = null;
    }

    public List<CCNode> getChildren() {
        return children;
    }

    public CCNode getParent() {
        return parent;
    }

    public void onEnter() {
        isRunning = true;
        for (CCNode child : new ArrayList<CCNode>(children)) {
            child.onEnter();
        }
    }

    public void onExit() {
        for (CCNode child : new ArrayList<CCNode>(children)) {
            child.onExit();
        }
        isRunning = false;
    }

    /** Stops the actions and scheduled selectors of this node and its children. */
    public void cleanup() {
        actions.clear();
        scheduled.clear();
        for (CCNode child : new ArrayList<CCNode>(children)) {
            child.cleanup();
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    public CCAction runAction(CCAction action) {
        action.start(this);
        actions.add(action);
        return action;
    }

    /** Calls the public method of that name, taking one float (the frame time), every frame. */
    public void schedule(String selector) {
        if (!scheduled.contains(selector)) {
            scheduled.add(selector);
        }
    }

    public void unschedule(String selector) {
        scheduled.remove(selector);
    }

    /** One frame of this node and, after it, its children; nodes that are not running rest. */
    void tick(float dt) {
        if (!isRunning) {
            return;
        }
        // The engine steps actions and schedules through its action manager and scheduler, not
        // node by node down the tree, so the order across nodes can differ from this
        // parent-then-children walk.
        for (CCAction action : new ArrayList<CCAction>(actions)) {
            if (!isRunning) {
                return;
            }
            if (actions.contains(action)) {
                action.step(dt);
                if (action.isDone()) {
                    actions.remove(action);
                }
            }
        }
        for (String selector : new ArrayList<String>(scheduled)) {
            if (isRunning && scheduled.contains(selector)) {
                invoke(this, selector, new Class<?>[] { float.class }, dt);
            }
        }
        for (CCNode child : new ArrayList<CCNode>(children)) {
            child.tick(dt);
        }
    }

    /** Calls a selector by name, as the engine does for call actions, schedules and menus. */
    public static void invoke(Object target, String selector, Class<?>[] types, Object... args) {
        try {
            Method method = target.getClass().getMethod(selector, types);
            method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("no selector " + selector + " on " + target.getClass().getName(), e);
        }
    }

    public void setPosition(CGPoint p) {
        setPosition(p.x, p.y);
    }

    public void setPosition(float x, float y) {
        position = CGPoint.ccp(x, y);
    }

    public CGPoint getPosition() {
        return CGPoint.ccp(position.x, position.y);
    }

    public void setAnchorPoint(float x, float y) {
        anchorPoint = CGPoint.ccp(x, y);
    }

    public CGSize getContentSize() {
        return contentSize;
    }

    public void setScale(float s) {
        scaleX = s;
        scaleY = s;
    }

    public void setScaleX(float s) {
        scaleX = s;
    }

    public void setScaleY(float s) {
        scaleY = s;
    }

    public void setVisible(boolean v) {
        visible = v;
    }

    public boolean getVisible() {
        return visible;
    }

    /** The node's box in its parent's coordinates. */
    public CGRect getBoundingBox() {
        CGPoint o = toParent(0, 0);
        CGPoint e = toParent(contentSize.width, contentSize.height);
        return CGRect.make(Math.min(o.x, e.x), Math.min(o.y, e.y), Math.abs(e.x - o.x), Math.abs(e.y - o.y));
    }

    /**
     * There is no rotation or skew: transforms here are scale and translation only, where the
     * engine's also rotate.
     */
    private CGPoint toParent(float x, float y) {
        float ax = anchorPoint.x * contentSize.width;
        float ay = anchorPoint.y * contentSize.height;
        float px = (x - ax) * scaleX + position.x;
        float py = (y - ay) * scaleY + position.y;
        if (!isRelativeAnchorPoint) {
            px += ax;
            py += ay;
        }
        return CGPoint.ccp(px, py);
    }

    public CGPoint convertToWorldSpace(float x, float y) {
        CGPoint p = toParent(x, y);
        return parent == null ? p : parent.convertToWorldSpace(p.x, p.y);
    }

    public CGPoint convertToNodeSpace(float x, float y) {
        CGPoint p = parent == null ? CGPoint.ccp(x, y) : parent.convertToNodeSpace(x, y);
        float ax = anchorPoint.x * contentSize.width;
        float ay = anchorPoint.y * contentSize.height;
        float lx = p.x - position.x - (isRelativeAnchorPoint ? 0 : ax);
        float ly = p.y - position.y - (isRelativeAnchorPoint ? 0 : ay);
        return CGPoint.ccp(lx / scaleX + ax, ly / scaleY + ay);
    }
}
