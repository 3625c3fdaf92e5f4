/*
 * Starts the application by showing the splash screen, which later calls createCanvas and then
 * showCanvas to start the game and make its canvas current.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainApp extends MIDlet {

    public void startApp() {
        (new SplashScreen(this)).start();
    }

    public void destroyApp(boolean unconditional) {

        GameCanvas.clearThread();
        GameCanvas.stopThread(true);
    }

    public void pauseApp() {
        this.notifyPaused();
        GameCanvas.pauseGame();
    }

    public void exit() {
        destroyApp(true);
        this.notifyDestroyed();
    }

    public void createCanvas() {
        // The null check means repeated calls set up the game only once.
        if (GameCanvas.gameCanvas == null) {
            GameCanvas.gameCanvas = new GameCanvas(this);
            GameCanvas.startGame();
        }
    }

    public void showCanvas() {
        GameCanvas.display = Display.getDisplay(this);
        GameCanvas.display.setCurrent(GameCanvas.gameCanvas);
    }
}
