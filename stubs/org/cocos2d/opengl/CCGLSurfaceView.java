/*
 * Stand-in for cocos2d-android's CCGLSurfaceView: the engine's view. It draws nothing; its touches
 * go to the director.
 */
package org.cocos2d.opengl;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import org.cocos2d.nodes.CCDirector;

/**
 * This is a plain View here, unlike the engine's class, which extends GLSurfaceView.
 */
public class CCGLSurfaceView extends View {
    public CCGLSurfaceView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return CCDirector.sharedDirector().onTouchEvent(event);
    }
}
