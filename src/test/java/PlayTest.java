/*
 * Holds right from the start point until the player stops at the map's right wall, then checks
 * that the view scrolled to the edge.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends GameHost {

    @Test
    public void holdingRightWalksToTheWallAndScrolls() throws Exception {
        GameHost.start();
        GameHost.play();
        int x = GameHost.get("Game.player.worldX");
        GameHost.display.keyPressed(-4);
        for (int i = 0; i < 5; i++) {
            GameHost.sleep(110);
            int next = GameHost.get("Game.player.worldX");
            assertTrue("x grows while RIGHT is held", next > x);
            x = next;
        }
        GameHost.sleep(4000);
        x = GameHost.get("Game.player.worldX");
        GameHost.sleep(300);
        assertEquals("stopped", x, GameHost.get("Game.player.worldX"));
        // The right wall is column 19 (x 304); the body box reaches 6 px right of the centre.
        assertTrue((x >> 8) + 6 < 304 && (x >> 8) + 6 >= 304 - 8);
        // The map is 20 columns of 16 px, or 320 px wide, and the view is 176 px wide, so the
        // viewport's last x is 320 - 176 = 144.
        assertEquals("the view followed to the map's right edge", 320 - 176, GameHost.viewportX());
        GameHost.display.keyReleased(-4);
    }
}
