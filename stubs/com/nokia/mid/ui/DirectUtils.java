// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves.
// Written from its callers in src/main/java: only getDirectGraphics is used.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Impl(g);
    }

    /** Draws through MIDP 2 Graphics.drawRegion, turning the Nokia flip flags into a transform. */
    static class Impl implements DirectGraphics {
        private final Graphics g;

        Impl(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            // Rotation values in manipulation are ignored, unlike Nokia's DirectGraphics, which
            // also rotates.
            int flips = manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL);
            int transform;
            if (flips == FLIP_HORIZONTAL) {
                transform = Sprite.TRANS_MIRROR;
            } else if (flips == FLIP_VERTICAL) {
                transform = Sprite.TRANS_MIRROR_ROT180;
            } else if (flips != 0) {
                transform = Sprite.TRANS_ROT180;
            } else {
                transform = Sprite.TRANS_NONE;
            }
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }
    }
}
