// Stand-in for the Alcatel vendor API (com.alcatelonetouchx), which no registry serves.
// Written from its caller SplashScreen.
package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;

public abstract class CanvasPlus extends Canvas {

    protected CanvasPlus() {
        setFullScreenMode(true);
    }

    /**
     * SplashScreen polls this in a loop without sleeping until the display shows the canvas; the
     * lock makes each call see the display thread's change instead of a value the JIT kept.
     */
    public synchronized boolean isShown() {
        return super.isShown();
    }
}
