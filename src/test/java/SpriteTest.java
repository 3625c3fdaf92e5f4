import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpriteTest {

    @Test
    public void aFrameShownForMoreThan127TicksEnds() {
        // One non-looping animation with one extended frame shown for 200 ticks (the layout is in
        // tools/mkdata.py).
        Sprite sprite = new Sprite();
        // (byte) 200 is stored as -56; the animation only ends on time if the duration is read
        // unsigned.
        sprite.spriteData = new byte[] {0, 1, 0, 0, 4, 0, 0, 0, (byte) 200, 0, 0, 0};
        sprite.setAnimation(0);
        // After 199 advances the frame is still showing; the 200th ends it.
        for (int tick = 1; tick < 200; tick++) {
            sprite.advanceFrame();
        }
        assertFalse(Sprite.isAnimationDone(sprite));
        sprite.advanceFrame();
        assertTrue("the animation has finished", Sprite.isAnimationDone(sprite));
    }
}
