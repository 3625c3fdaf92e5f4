import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {

    public byte[] pixelData;
    public Image image;
    public Graphics graphics;
    public byte[] paletteData;

    /**
     * g16or32 may be null. The image and both arrays are stored as given, not copied.
     */
    public SpriteSheet(Image img, Graphics g16or32, byte[] sourceData, byte[] dstData) {
        image = img;
        graphics = (g16or32 == null ? null : g16or32);
        pixelData = sourceData;
        paletteData = dstData;
    }

}
