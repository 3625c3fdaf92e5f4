/*
 * Drives combat in the running game through GameHost. Each test enters gameplay, then presses
 * keys, spawns or moves actors and edits game state by reflection, and checks the result after
 * fixed sleeps or polling loops with deadlines. The tests look for actors in Game.actors from slot
 * 2 upward, and they treat kind 1 as an enemy and kind 3 as a barrier. Positions are 8.8 fixed
 * point, so a pixel offset is shifted left by 8 before it is added.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class CombatTest extends GameHost {

    @Before
    public void enterGameplay() throws Exception {
        GameHost.start();
        GameHost.play();
    }

    @Test
    public void swingsKillAnEnemyForExperience() throws Exception {
        // Faces right, so the swings reach the enemy that is spawned 18 px to the right.
        GameHost.tap(-4);
        GameHost.spawn(18, 0, 1, 0);
        long end = System.currentTimeMillis() + 10000;
        // Int stat 5 is the experience, and it stays 0 until the kill, so the 10 s deadline ends
        // the loop if the kill never comes. For example, a level byte of 2 gives maxHealth 10 and
        // an expected 30.
        while (GameHost.intStat(5) == 0 && System.currentTimeMillis() < end) {
            // The enemy fights back; the test keeps the player alive.
            GameHost.call("Game", "setShortStat", 2, (short) 11);
            GameHost.display.keyPressed(-5);
            GameHost.sleep(350);
            GameHost.display.keyReleased(-5);
            GameHost.sleep(60);
        }
        // maxHealth is 5 * level (enemyData byte 6); the kill gives maxHealth * 3.
        assertEquals(15 * GameHost.element("Game.enemyData", 6), GameHost.intStat(5));
    }

    @Test
    public void touchingAnEnemyHurts() throws Exception {
        GameHost.spawn(0, 0, 1, 0);
        GameHost.sleep(300);
        assertTrue(GameHost.stat(2) < 11);
    }

    @Test
    public void aSwingBreaksTheTileBelow() throws Exception {
        // Stands the player at column 12, row 11, and tapping down aims the swing at row 12. In
        // the 20-column map that cell has index 12 * 20 + 12 = 252.
        GameHost.place(12, 11);
        GameHost.tap(-2);
        int cell = 12 * 20 + 12;
        // The low two bits of a tileMap cell are its wall bits, and they must read 1 before the
        // swing.
        assertEquals(1, GameHost.element("Game.tileMap", cell) & 3);
        GameHost.tap(-5);
        GameHost.sleep(200);
        assertEquals("the wall bits are cleared", 0, GameHost.element("Game.tileMap", cell) & 3);
        Object layer = java.lang.reflect.Array.get(GameHost.object("Game.layers"), 0);
        short[] tiles = (short[]) layer.getClass().getField("tileIds").get(layer);
        assertEquals("tile 11 is drawn", 11, tiles[cell] & 255);
    }

    @Test
    public void aWanderingEnemyPausesWhenItsStepsRunOut() throws Exception {
        // The map's first enemy is far from the start point, so it wanders without alert.
        int slot = 2;
        while (GameHost.actor(slot, "kind") != 1) {
            slot++;
        }
        long end = System.currentTimeMillis() + 3000;
        while (GameHost.actor(slot, "state") != 2 && System.currentTimeMillis() < end) {
            GameHost.sleep(20);
        }
        Object enemy = java.lang.reflect.Array.get(GameHost.object("Game.actors"), slot);
        // A stepCount of 1 leaves only one step, so the walk must end within 1.5 s and turn into
        // state 1.
        enemy.getClass().getField("stepCount").setInt(enemy, 1);
        end = System.currentTimeMillis() + 1500;
        while (GameHost.actor(slot, "state") == 2 && System.currentTimeMillis() < end) {
            GameHost.sleep(20);
        }
        assertEquals("the last step ends in a pause", 1, GameHost.actor(slot, "state"));
    }

    @Test
    public void aShotsDrawnAreaTakesInItsMarker() throws Exception {
        // A shot draws the 24 px marker centred behind its 16 px frame, so its drawn area must
        // reach the marker's right edge as well as its left.
        int slot = GameHost.spawn(60, 0, 10, 0);
        GameHost.addFlags(slot, 2);
        GameHost.sleep(200);
        // The marker's left edge on screen is viewX plus the pixel x (posX >> 8) minus half of 24.
        // For example, viewX 0 and posX 100 << 8 give 88, so drawX must be 88 and drawX +
        // partWidth must be 112.
        int markerX = GameHost.get("Game.viewX") + (GameHost.actor(slot, "posX") >> 8) - 12;
        assertEquals(markerX, GameHost.actor(slot, "drawX"));
        assertEquals(markerX + 24, GameHost.actor(slot, "drawX") + GameHost.actor(slot, "partWidth"));
    }

    @Test
    public void theStarKeySelectsAnElementThatOpensItsBarrier() throws Exception {
        // Enemies are frozen so that only the swing acts; enemyInfo row 12 gives way to element 1.
        int barrier = -1;
        for (int slot = 2; slot < 16; slot++) {
            if (GameHost.actor(slot, "kind") == 1) {
                GameHost.addFlags(slot, 2);
            } else if (GameHost.actor(slot, "kind") == 3 && GameHost.actor(slot, "typeIndex") == 12) {
                barrier = slot;
            }
        }
        // The flagId is read before the swing because the slot stops being a barrier afterwards.
        int record = GameHost.actor(barrier, "flagId");
        // Stats byte 16 marks element 1 as held, and the star key (code 42) then puts it into
        // stats byte 15 as the selected element.
        java.lang.reflect.Array.setByte(GameHost.object("Game.stats"), 16, (byte) 1);
        GameHost.tap(42);
        assertEquals(1, GameHost.element("Game.stats", 15));
        GameHost.place(11, 16);
        GameHost.tap(-2);
        GameHost.tap(-5);
        GameHost.sleep(200);
        assertTrue("the barrier's slot is no longer a barrier", GameHost.actor(barrier, "kind") != 3);
        assertTrue("its map flag is set", (Boolean) GameHost.call("Game", "hasItem", record, 29 * 8, 1, GameHost.object("Game.stats")));
    }

    @Test
    public void thePlayerWalksAgainAfterASwingWithElementFour() throws Exception {
        // Element 4 swings with the stand animation; a swing must end so that the arrows move again.
        java.lang.reflect.Array.setByte(GameHost.object("Game.stats"), 19, (byte) 1);
        // Stats byte 19, set above, marks element 4 as held, just as byte 16 does for element 1 in
        // the barrier test.
        GameHost.tap(42);
        assertEquals(4, GameHost.element("Game.stats", 15));
        GameHost.tap(-5);
        GameHost.sleep(300);
        int x = GameHost.get("Game.player.worldX");
        GameHost.display.keyPressed(-4);
        GameHost.sleep(300);
        GameHost.display.keyReleased(-4);
        assertTrue("the player moves right", GameHost.get("Game.player.worldX") > x);
    }
}
