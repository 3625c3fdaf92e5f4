/*
 * Checks the MIDlet life cycle: saving on quit with MicroEmulator's file record store, stopping
 * the game thread, consuming an end-of-media event, and pausing then resuming. Each test starts
 * its own MIDlet through GameHost, and only the save test works from the title stage without
 * calling play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SaveTest extends GameHost {

    @Test
    public void quittingSavesAndANewStartReadsItBack() throws Exception {
        // A fresh home directory gives the file record store an empty place, so the second start
        // can only read what this quit wrote.
        File home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
        GameHost.start("--rms", "file");
        GameHost.call("Game", "setIntStat", 20, 4321);
        // Key -6 quits, and the loop waits up to 3 s for GameCanvas.stopped before the MIDlet is
        // started again.
        GameHost.tap(-6);
        long end = System.currentTimeMillis() + 3000;
        while (!Boolean.TRUE.equals(GameHost.object("GameCanvas.stopped")) && System.currentTimeMillis() < end) {
            GameHost.sleep(20);
        }
        GameHost.start("--rms", "file");
        assertEquals(4321, GameHost.intStat(20));
    }

    @Test
    public void stoppingTheThreadAndWaitingStopsTheGame() throws Exception {
        GameHost.start();
        GameHost.play();
        // stopThread(true) runs on a daemon thread, so if it never returns, the join times out
        // after 3 s and the assertion fails instead of the test hanging.
        Thread stopper = new Thread(() -> {
            try {
                GameHost.call("GameCanvas", "stopThread", true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        stopper.setDaemon(true);
        stopper.start();
        stopper.join(3000);
        assertFalse("stopThread(true) returns", stopper.isAlive());
        assertNull("the game was stopped", GameHost.object("GameCanvas.gameCanvas"));
    }

    @Test
    public void aTrackEndDuringPlayIsConsumed() throws Exception {
        GameHost.start();
        GameHost.play();
        // Delivers the end-of-media event the way a player would. It sets gameFlags bit 0x4000,
        // and the game loop must clear it within 200 ms.
        GameHost.call("GameCanvas.gameCanvas", "playerUpdate", null, "endOfMedia", null);
        assertNotEquals(0, GameHost.get("Game.gameFlags") & 0x4000);
        GameHost.sleep(200);
        assertEquals(0, GameHost.get("Game.gameFlags") & 0x4000);
    }

    @Test
    public void pauseAndResumeReturnToTheSameGame() throws Exception {
        GameHost.start();
        GameHost.play();
        GameHost.call("Game", "setIntStat", 20, 77);
        // Pausing and starting again shows the splash before the canvas, yet stage 18 and gold 77
        // must both survive.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        GameHost.sleep(300);
        assertEquals("the splash shows again", "SplashScreen", GameHost.display.getCurrent().getClass().getName());
        long end = System.currentTimeMillis() + 5000;
        while (GameHost.display.getCurrent().getClass().getName() != "GameCanvas" && System.currentTimeMillis() < end) {
            GameHost.sleep(20);
        }
        assertEquals(18, GameHost.get("GameCanvas.stage"));
        assertEquals(77, GameHost.intStat(20));
        int x = GameHost.get("Game.player.worldX");
        GameHost.display.keyPressed(-4);
        GameHost.sleep(300);
        GameHost.display.keyReleased(-4);
        assertNotEquals("the loop goes on", x, GameHost.get("Game.player.worldX"));
    }
}
