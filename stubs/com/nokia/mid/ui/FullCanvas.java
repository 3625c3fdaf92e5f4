// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves.
// Written from its callers in src/main/java; MicroEmulator 2.0.4 has no Nokia API.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }

    /** Nokia phones map the digit keys 2/4/6/8/5 to the game actions; MicroEmulator does not. */
    public int getGameAction(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2: return UP;
            case KEY_NUM4: return LEFT;
            case KEY_NUM6: return RIGHT;
            case KEY_NUM8: return DOWN;
            case KEY_NUM5: return FIRE;
            default: return super.getGameAction(keyCode);
        }
    }
}
