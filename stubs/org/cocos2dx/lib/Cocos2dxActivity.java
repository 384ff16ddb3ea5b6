/*
 * Stand-in for the cocos2d-x engine's activity, which is not part of this repository.
 * It builds a plain GL view with no renderer, shows it and calls init(); the game itself is not run.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    private GLSurfaceView glSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        glSurfaceView = new GLSurfaceView(this);
        setContentView(glSurfaceView);
        init();
    }

    public void init() {
    }

    public GLSurfaceView getGLSurfaceView() {
        return glSurfaceView;
    }
}
