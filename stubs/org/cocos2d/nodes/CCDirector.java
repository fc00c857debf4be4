/*
 * Stand-in for cocos2d-android's CCDirector (the engine is not served by any registry). No
 * rendering: it runs one scene, switches to the next at the start of a frame, steps the scene's
 * actions and schedules in a frame loop on the main thread, and hands touches on its view to the
 * touched menu item or to the touch-enabled layers.
 */
package org.cocos2d.nodes;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class CCDirector {
    private static final long FRAME_MS = 16;
    private static CCDirector sharedDirector;

    private Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, CGSize> imageSizes = new HashMap<String, CGSize>();
    private View openGLView;
    private Activity activity;
    private CCScene runningScene;
    private CCScene nextScene;
    private CCMenu touchedMenu;
    private long lastFrame;

    /**
     * Frames run on the main thread through this handler, where the engine steps them on its GL
     * view's render thread, so scene code here shares its thread with the activity's UI.
     */
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            mainLoop();
        }
    };

    public static CCDirector sharedDirector() {
        if (sharedDirector == null) {
            sharedDirector = new CCDirector();
        }
        return sharedDirector;
    }

    public void attachInView(View view) {
        handler = new Handler(Looper.getMainLooper());
        openGLView = view;
        activity = (Activity) view.getContext();
    }

    public Activity getActivity() {
        return activity;
    }

    public CCScene getRunningScene() {
        return runningScene;
    }

    public void runWithScene(CCScene scene) {
        nextScene = scene;
        setNextScene();
        onResume();
    }

    /** The new scene takes over at the start of the next frame. */
    public void replaceScene(CCScene scene) {
        nextScene = scene;
    }

    public void onPause() {
        handler.removeCallbacks(frame);
    }

    public void onResume() {
        handler.removeCallbacks(frame);
        lastFrame = SystemClock.uptimeMillis();
        handler.postDelayed(frame, FRAME_MS);
    }

    public void end() {
        onPause();
        nextScene = null;
        if (runningScene != null) {
            runningScene.onExit();
            runningScene.cleanup();
            runningScene = null;
        }
        openGLView = null;
    }

    private void setNextScene() {
        CCScene old = runningScene;
        runningScene = nextScene;
        nextScene = null;
        if (old != null) {
            old.onExit();
            old.cleanup();
        }
        runningScene.onEnter();
    }

    private void mainLoop() {
        long now = SystemClock.uptimeMillis();
        float dt = (now - lastFrame) / 1000f;
        lastFrame = now;
        if (nextScene != null) {
            setNextScene();
        }
        if (runningScene != null) {
            ((CCNode) runningScene).tick(dt);
        }
        // Each frame is posted 16 ms after the last one ends, so frames come somewhat slower than
        // 60 a second; dt, read from the clock, carries the real gap.
        handler.postDelayed(frame, FRAME_MS);
    }

    /** The view's size in pixels, or the display's while the view is not laid out. */
    public CGSize winSize() {
        if (openGLView != null && openGLView.getHeight() > 0) {
            return CGSize.make(openGLView.getWidth(), openGLView.getHeight());
        }
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return CGSize.make(dm.widthPixels, dm.heightPixels);
    }

    public CGPoint convertToGL(float x, float y) {
        return CGPoint.ccp(x, winSize().height - y);
    }

    public CGPoint convertToUI(CGPoint p) {
        return CGPoint.ccp(p.x, winSize().height - p.y);
    }

    /** Width and height of an asset image, read from its PNG header. */
    public CGSize imageSize(String name) {
        // Reads the width and height of an asset PNG from bytes 16 to 23 of its header,
        // big-endian, and caches them by name.
        CGSize size = imageSizes.get(name);
        if (size == null) {
            byte[] head = new byte[24];
            try {
                InputStream in = activity.getAssets().open(name);
                int n = 0;
                while (n < head.length && in.read(head, n, 1) == 1) {
                    n++;
                }
                in.close();
            } catch (IOException e) {
                throw new RuntimeException("missing image " + name, e);
            }
            size = CGSize.make(readInt(head, 16), readInt(head, 20));
            imageSizes.put(name, size);
        }
        return size;
    }

    private static int readInt(byte[] b, int at) {
        return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }

    /**
     * A touch first goes to the topmost visible menu with an item under it, which keeps it until
     * it ends; touches no menu takes end in every touch-enabled layer.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (runningScene == null) {
            return false;
        }
        // Layers here get only the end of a touch, never its beginning or moves as the engine's
        // layers do, and only the topmost menu with an item under the touch takes part.
        CGPoint p = convertToGL(event.getX(), event.getY());
        List<CCLayer> layers = new ArrayList<CCLayer>();
        collectTouchLayers(runningScene, layers);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touchedMenu = null;
            for (int i = layers.size() - 1; i >= 0 && touchedMenu == null; i--) {
                if (layers.get(i) instanceof CCMenu && ((CCMenu) layers.get(i)).ccTouchBegan(p)) {
                    touchedMenu = (CCMenu) layers.get(i);
                }
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            CCMenu menu = touchedMenu;
            touchedMenu = null;
            if (menu != null) {
                menu.ccTouchEnded(p, action == MotionEvent.ACTION_UP);
            } else if (action == MotionEvent.ACTION_UP) {
                for (CCLayer layer : layers) {
                    if (!(layer instanceof CCMenu)) {
                        layer.ccTouchesEnded(event);
                    }
                }
            }
        }
        return true;
    }

    /** Touch-enabled running layers in drawing order: children by z, after their parent. */
    private static void collectTouchLayers(CCNode node, List<CCLayer> out) {
        if (node instanceof CCLayer && ((CCLayer) node).isTouchEnabled() && node.isRunning()) {
            out.add((CCLayer) node);
        }
        for (CCNode child : node.getChildren()) {
            collectTouchLayers(child, out);
        }
    }
}
