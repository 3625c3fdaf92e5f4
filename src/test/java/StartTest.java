/*
 * Checks that start shows the splash first and that fire on the title reaches stage 18 with
 * gameState 10.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameHost {

    @Test
    public void splashThenTitleThenFireStartsGameplay() throws Exception {
        assertEquals("SplashScreen", GameHost.start().getClass().getName());
        GameHost.play();
        assertEquals(18, GameHost.get("GameCanvas.stage"));
        assertEquals(10, GameHost.get("Game.gameState"));
    }
}
