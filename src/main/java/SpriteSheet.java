import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {

    public byte[] pngData;
    public Image image;
    public Graphics graphics;
    public byte[] paletteData;

    /**
     * g may be null. The image and both arrays are stored as given, not copied.
     */
    public SpriteSheet(Image img, Graphics g, byte[] pngData, byte[] paletteData) {
        image = img;
        graphics = g;
        this.pngData = pngData;
        this.paletteData = paletteData;
    }

}
