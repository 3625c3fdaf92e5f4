/*
 * Shows an image centred on a black screen for a counted time, then builds and shows the main game
 * canvas. The constructor reads the image from a jar resource and makes the splash current. start
 * runs the timing loop on a new thread, and once the count passes totalDuration the loop calls the
 * MIDlet's createCanvas and then showCanvas.
 */
import com.alcatelonetouchx.CanvasPlus;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashScreen extends CanvasPlus implements Runnable {

    /**
     * Target length of one frame in milliseconds.
     */
    public int frameDelay = 50;
    public long totalDuration = 2000;
    public long elapsedTime = 0;
    public static MIDlet midlet;
    private Image splashImage;

    public SplashScreen(MIDlet app) {
        midlet = app;
        loadSplashImage();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Returns the current screen, or null when there is none or when it is this splash.
     */
    public static Displayable getOtherDisplayable() {
        return (Display.getDisplay(midlet).getCurrent() != null)
                ? ((Display.getDisplay(midlet).getCurrent() instanceof SplashScreen)
                ? null
                : (Display.getDisplay(midlet).getCurrent()))
                : null;
    }

    public void start() {
        new Thread(this).start();
    }

    public void run() {
        while (elapsedTime <= totalDuration) {
            // Time counts only while the splash is shown, and it counts sleep rather than drawing:
            // a 10 ms frame sleeps 40 ms and adds 40, and the loop ends once the count exceeds
            // 2000.
            if (isShown()) {
                long start = System.currentTimeMillis();
                update();
                repaint();
                serviceRepaints();
                int frameTime = (int) (System.currentTimeMillis() - start);
                if (frameTime < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - frameTime);
                    } catch (Exception e) {
                    }
                    elapsedTime += frameDelay - frameTime;
                } else {
                    elapsedTime += frameDelay;
                }
            }
        }
        onFinished();
        try {
            launchMainApp();
        } catch (Exception e) {
        }
    }

    private void onFinished() {
    }

    public void loadSplashImage() {
        try {
            // getResourceAsStream on String's class resolves the absolute path against the
            // application's resources.
            InputStream stream = "".getClass().getResourceAsStream("/minisoyo.pak");
            byte[] buffer = new byte[1024];
            int bytesRead = -1;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            while ((bytesRead = stream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            stream.close();
            byte[] imageData = outputStream.toByteArray();
            // Each byte of the resource is stored shifted up by one.
            for (int i = 0; i < imageData.length; i++) {
                imageData[i] = (byte) (imageData[i] - 1);
            }
            splashImage = Image.createImage(imageData, 0, imageData.length);
        } catch (Exception e) {
            // Any failure reading or creating the image ends the MIDlet.
            midlet.notifyDestroyed();
        }
    }

    public void update() {
    }

    public void launchMainApp() throws Exception {
        ((MainApp) midlet).createCanvas();
        ((MainApp) midlet).showCanvas();
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(16777215);
        // When the image was not loaded only the black fill is drawn.
        if (splashImage != null) {
            // The image is centred on the screen.
            g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
