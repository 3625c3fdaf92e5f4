/*
 * Checks pickups, experience, the healing spot and touch messages in the running game, each test
 * starting from the gameplay stage. Gold is read as int stat 20 and health as short stat 2 through
 * Game's getters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PickupTest extends GameHost {

    @Before
    public void enterGameplay() throws Exception {
        GameHost.start();
        GameHost.play();
    }

    @Test
    public void goldAddsItsTableValue() throws Exception {
        // Item kind 2 is worth attackData[23] * 10 gold.
        int value = GameHost.element("Game.attackData", 23) * 10;
        // Mode 6 with argument 2 drops a kind-2 item on the player's own position, so it is taken
        // at once, and gold must go from 0 to exactly its value.
        GameHost.spawn(0, 0, 6, 2);
        GameHost.sleep(300);
        assertEquals(value, GameHost.intStat(20));
    }

    @Test
    public void experienceRaisesLevelAndMaxHp() throws Exception {
        // 600 experience reaches level 2, which raises max health from 11 to 13 and fills current
        // health to it.
        GameHost.call("Game.player", "addExp", 600);
        assertEquals(2, GameHost.element("Game.stats", 1));
        assertEquals(13, GameHost.get("Game.player.maxHp"));
        assertEquals(13, GameHost.stat(2));
    }

    @Test
    public void healingSpotHealsTwoATickUpToTheMaximum() throws Exception {
        GameHost.place(3, 9);
        GameHost.call("Game", "setShortStat", 2, (short) 4);
        int hp = 4;
        long end = System.currentTimeMillis() + 3000;
        // Polling every 15 ms sees each tick, so any jump larger than 2 fails, as in 4, 6, 8, 10,
        // then 11 at the cap.
        while (hp < 11 && System.currentTimeMillis() < end) {
            int now = GameHost.stat(2);
            assertTrue("steps of 2, capped at 11: " + hp + " -> " + now, now == hp || now == Math.min(hp + 2, 11));
            hp = now;
            GameHost.sleep(15);
        }
        GameHost.sleep(200);
        assertEquals(11, GameHost.stat(2));
    }

    @Test
    public void aTouchMessageRunsToItsEndAndFireClosesIt() throws Exception {
        // The welcome trigger (5, 3) shows text 2, message id 117, on touch; the player stays on it.
        GameHost.place(5, 3);
        // The byte length of text 2 is where messagePos stops once the whole message is shown.
        int length = ((byte[]) java.lang.reflect.Array.get(GameHost.object("Game.messages"), 2)).length;
        long end = System.currentTimeMillis() + 6000;
        while (GameHost.get("Game.messagePos") < length && System.currentTimeMillis() < end) {
            GameHost.sleep(50);
        }
        assertEquals(117, GameHost.get("Game.messageId"));
        assertEquals(length, GameHost.get("Game.messagePos"));
        GameHost.tap(-5);
        GameHost.sleep(300);
        assertEquals(-1, GameHost.get("Game.messageId"));
    }
}
