/*
 * Runs the game's fixed-rate loop on its own thread and routes each tick, paint and key press to
 * Game's menu routines when stage is below 18 and to its game routines otherwise. startGame sets
 * up the screen, the core and the Game subsystems in a fixed order, enters stage 17 and starts the
 * thread; stopGame releases them in the matching order. The loop and paint share the flags word.
 * Bit 1 marks a frame waiting to be painted and holds back the next tick until paint clears it.
 * Bit 2 asks the loop to switch to nextStage, or to stop when 0x100 is also set, and bit 8 makes
 * key events be ignored.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends FullCanvas implements Runnable, PlayerListener {

    public static Graphics screenGraphics = null;
    public static MainApp mainApp;
    public static GameCanvas gameCanvas = null;
    public static Display display = null;
    /**
     * run keeps looping while this is non-null, so setting it to null from any thread ends the
     * loop at its next check.
     */
    public static volatile Thread gameThread = null;
    public static boolean stopped = false;
    public static boolean paused = false;
    public static boolean redrawPending = false;
    public static long lastTickTime = 0;
    public static long startTime = 0;
    public static int screenWidth;
    public static int screenHeight;
    public static int stage;
    public static int nextStage;
    public static int previousStage;
    public static int frameCount;
    public static int tickRate;
    public static int tickCounter;
    public static int flags;
    public static byte fillValue;

    public GameCanvas(MainApp app) {
        mainApp = app;
    }

    /**
     * gameCanvas must already be set, because the screen size is read from it. GameCore gets the
     * screen and the canvas before any Game setup runs.
     */
    public static void startGame() {

        GameCore.releaseMemory();
        screenWidth = getScreenWidth();
        screenHeight = getScreenHeight();
        GameCore.initScreen(mainApp, screenWidth, screenHeight);
        GameCore.setMusicListener(gameCanvas);

        Game.initCore();
        Game.loadSettings();
        Game.loadResources();
        Game.initAudio();
        Game.initData();

        // Replaces every flag with 16 alone, so no frame is marked pending and no stage change or
        // stop is requested when the loop starts.
        flags = 16;
        Game.prepareStart();

        setStage(17);
        // The loop's 55 ms period is set inside run.
        startThread(55);
    }

    public static void stopGame() {

        Game.releaseCore();
        Game.saveSettings();
        Game.releaseResources();
        Game.releaseAudio();
        Game.releaseData();

        Game.releaseAll();
        GameCore.shutdown();
        GameCore.screenGraphics = null;

        stopped = true;
        gameCanvas = null;
        display = null;
    }

    public static void stopThread(boolean wait) {
        if (!stopped && gameThread != null) {
            // Dropping the reference ends the loop; with wait, the caller stops the game only
            // after the loop's last tick.
            Thread running = gameThread;
            clearThread();
            while (wait && running.isAlive()) {
            }
            stopGame();
        }
    }

    public void run() {

        stopped = false;

        while (gameThread != null) {
            // While paused, or while bit 1 shows the last frame is still unpainted, the loop goes
            // straight back to its check without sleeping.
            if (paused) {
                continue;
            }
            if ((flags & 1) != 0) {
                continue;
            }

            flags |= 1;

            long frameStart = System.currentTimeMillis();

            redrawPending = false;

            // A stage change takes a whole tick and runs no update; bit 1 is cleared here because
            // no repaint was asked for, so paint would not clear it.
            if ((flags & 2) != 0) {
                flags &= ~2;

                if ((flags & 0x100) != 0) {
                    clearThread();
                    stopGame();
                    break;
                }

                setStage(nextStage);
                flags &= ~1;
                continue;
            }

            boolean idle;
            // The 0x20000 bit is read before the update and cleared only if it was set then, so a
            // bit set during this tick's update lasts until the next tick.
            boolean needRepaint = (flags & 0x20000) != 0;

            tickCounter++;

            if (stage < 18) {
                idle = Game.updateMenu();
            } else {
                idle = Game.updateGame();
            }

            // When the update returns true no repaint is asked for, and bit 1 is cleared here
            // instead of in paint.
            if (!idle) {
                gameCanvas.repaint();
            } else {
                flags &= ~1;
            }

            if (needRepaint) {
                flags &= ~0x20000;
            }

            // Pads each tick to 55 ms: a tick whose work took 20 ms sleeps 35 ms, and one taking
            // 55 ms or more does not sleep.
            long elapsed = System.currentTimeMillis() - frameStart;
            try {
                if (elapsed < 55) {
                    Thread.sleep(55 - elapsed);
                }
            } catch (InterruptedException ie) {
            }
        }

        // Reached when the thread reference is cleared or a stop request breaks out; the MIDlet is
        // then told to exit.
        mainApp.exit();
        stopped = true;
    }

    public void paint(Graphics g) {
        // Repaints the system asks for while no frame is pending draw nothing, so the screen
        // changes only after a loop tick.
        if (paused) {
            return;
        }
        if ((flags & 1) == 0) {
            return;
        }

        GameCore.screenGraphics = DirectUtils.getDirectGraphics(g);

        g.setClip(0, 0, screenWidth, screenHeight);

        if (stage < 18) {
            Game.paintMenu(g);
        } else {
            Game.paintGame(g);
        }

        flags &= ~1;
    }

    public void keyPressed(int keyCode) {
        if ((flags & 8) != 0) {
            return;
        }

        Game.setKeyState(mapKey(keyCode), true);

        // The '#' key also toggles the music pause.
        if (keyCode == KEY_POUND) {
            GameCore.toggleMusicPause();
        }

        if (stage < 18) {
            Game.menuKeyPressed(keyCode);
        } else {
            Game.gameKeyPressed(keyCode);
        }
    }

    public void keyReleased(int keyCode) {
        if ((flags & 8) != 0) {
            return;
        }

        Game.setKeyState(mapKey(keyCode), false);
    }

    public static int getScreenWidth() {
        // Never reports less than 176 by 208; a screen 128 pixels wide is reported as 176 wide.
        return Math.max(176, gameCanvas.getWidth());
    }

    public static int getScreenHeight() {
        return Math.max(208, gameCanvas.getHeight());
    }

    public static void vibrate() {
        GameCore.vibrate(display);
    }

    public static void startThread(int delay) {
        clearThread();
        gameThread = new Thread(gameCanvas);
        gameThread.start();
    }

    public static void clearThread() {
        gameThread = null;
    }

    public void showNotify() {
        paused = false;
    }

    public void hideNotify() {
        paused = true;
    }

    public static void pauseGame() {
        if (!stopped) {
            redrawPending = true;
            Game.onPause();
        }
    }

    public void playerUpdate(Player p, String event, Object data) {
        // Only end-of-media events matter; in a game stage with gameState 10 and gameFlags bit
        // 0x800 clear, bit 0x4000 is set in gameFlags.
        if (event != END_OF_MEDIA) {
            return;
        }

        if (stage >= 18 && Game.gameState == 10 && (Game.gameFlags & 0x800) == 0) {
            Game.gameFlags |= 0x4000;
        }
    }

    /**
     * Records the old stage, restarts tickCounter and clears bit 8 so keys are accepted again;
     * entering a menu stage also resets cache 2 and releases memory.
     */
    public static void setStage(int s) {
        previousStage = stage;
        stage = s;
        tickCounter = 0;

        flags &= ~8;

        if (stage < 18) {
            Game.enterMenuStage();
            GameCore.resetCache(2);
            GameCore.releaseMemory();
        } else {
            Game.enterGameStage();
        }
    }

    // The left soft key and the digit keys 1, 3, 7 and 9 are passed through unmapped.
    public static int mapKey(int key) {
        int action = key;
        // Key -6 skips getGameAction and is returned as it is.
        if (key != -6) {
            // Key -7 is looked up as KEY_NUM5 for its game action.
            if (key == -7) {
                key = KEY_NUM5;
            }

            action = gameCanvas.getGameAction(key);

            // For a digit key such as KEY_NUM3 the game action is thrown away and the key code 51
            // itself is returned.
            switch (key) {
                case KEY_NUM1:
                case KEY_NUM3:
                case KEY_NUM7:
                case KEY_NUM9:
                    action = key;
                    break;
                default:
                    break;
            }
        }

        return action;
    }
}
