import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class StartTest {

    @After
    public void stop() throws Exception {
        GameHost.stop();
    }

    @Test
    public void splashThenTitleThenFireStartsGameplay() throws Exception {
        assertEquals("SplashScreen", GameHost.start().getClass().getName());
        GameHost.play();
        assertEquals(18, GameHost.get("GameCanvas.stage"));
        assertEquals(10, GameHost.get("Game.gameState"));
    }
}
