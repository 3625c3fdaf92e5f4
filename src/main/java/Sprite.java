/*
 * Plays frame animations stored in byte tables and draws their frames from a sprite sheet image.
 * setAnimation points curOffset at animation i, which is byte 4*i of spriteData, and seekFrame and
 * advanceFrame step dataPos through that animation's frame records. paintAt draws the current
 * record's rectangle from sheetData, with every stored byte doubled. updateQuads turns up to three
 * boxes, from the animation and the current frame, into 8.8 fixed-point coordinates in quadBuffer;
 * setAnimation, advanceFrame and setFacing rebuild it. Data must be loaded with loadData before
 * setAnimation or drawing, and render draws and then advances one tick.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {

    public SpriteSheet frame;
    public byte[] sheetData;
    public byte[] spriteData;
    public byte[] paletteData;
    public byte[] extraData;
    public int animTimer;
    public byte mirrorFlags;
    public int stateFlags;
    public int offsetX;
    public int offsetY;
    public int accumX;
    public int accumY;
    public int drawX;
    public int drawY;
    public int partWidth;
    public int partHeight;
    /**
     * Three boxes of four ints each, as left, top, right and bottom: box 0 at index 0, the frame
     * box at 4 and box 1 at 8.
     */
    public int[] quadBuffer;
    /**
     * Byte offset of the current animation in spriteData, or -1 when none is set.
     */
    public int curOffset;
    private int dataPos;
    private int frameTicks;
    private int frameFlags;
    private int frameCount;
    private byte frameIndex;
    public int worldX;
    public int worldY;
    public int direction;
    public int posX;
    public int posY;
    public int speedX;
    public int speedY;
    public byte facingMask;
    public int actorFlags;
    public int maskBits;
    public int health;
    public int timer;
    public byte state;
    public int kind;
    public int slot;
    public int hitWidth;
    public int hitHeight;

    public void setQuad(int[] coords) {
    }

    public Sprite() {
        frame = null;
        sheetData = null;
        spriteData = null;
        paletteData = null;
        extraData = null;

        animTimer = 0;

        quadBuffer = new int[12];

        resetState(0);

        health = 0;
        kind = 0;
        slot = 0;
        posY = 0;
        posX = 0;
        facingMask = 4;

        // initState runs last, so its values win, for example facingMask ends at 2, not 4.
        initState();
    }

    /**
     * stateFlags keeps only the bits set in keepMask: 0 clears all of them, and 65535 << 16
     * keeps the upper 16.
     */
    public void resetState(int keepMask) {
        dataPos = 0;
        frameTicks = 1;
        curOffset = -1;
        animTimer = 0;
        mirrorFlags = 0;
        offsetY = 0;
        offsetX = 0;
        accumY = 0;
        accumX = 0;
        stateFlags &= keepMask;
        frameFlags = 0;
        frameCount = 0;
        frameIndex = 0;
    }

    public void releaseAll() {
        clearData();
        quadBuffer = null;
    }

    public void clearData() {
        frame = null;
        sheetData = null;
        spriteData = null;
        paletteData = null;
        extraData = null;
        resetState(0);
    }

    public void loadData(int frameId, int sheetId, int spriteId, int paletteId) {
        frame = Game.getSpriteSheet(frameId);
        sheetData = Game.getSheetData(sheetId);
        spriteData = Game.getSpriteData(spriteId);
        // A paletteId of -1 leaves any earlier palette in place.
        if (paletteId != -1) {
            paletteData = Game.getPaletteData(paletteId);
        }
    }

    public int getCurrentIndex() {
        // Gives back the index last passed to setAnimation, or -1 when none is set, since -1 >> 2
        // is -1.
        return curOffset >> 2;
    }

    public static boolean isAnimationDone(Sprite s) {
        if ((s.stateFlags & 1) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isAtEnd(Sprite s) {
        // The compared byte is byte 5 of the frame record when frame flag 4 is set, and 0
        // otherwise.
        if (getFrameFlags(s) == s.frameTicks) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isLooping() {
        if ((spriteData[curOffset + 0] & 128) != 0) {
            return true;
        }
        return false;
    }

    public static int getFrameFlags(Sprite s) {
        return (s.frameFlags & 4) == 0 ? 0 : s.spriteData[s.dataPos + 5] & 255;
    }

    public void seekFrame(int target) {
        // Out-of-range targets are clamped: with 5 frames, a target of 9 plays frame 4 and -2
        // plays frame 0.
        if (target >= frameCount) {
            target = frameCount - 1;
        } else if (target < 0) {
            target = 0;
        }

        frameIndex = (byte) target;

        int pos = curOffset + 3;
        // The frameCount bytes from header byte 3 form an offset table; entry t times 4, counted
        // from the table's end, locates frame t's record.
        dataPos = pos + frameCount + ((spriteData[pos + target] & 255) << 2);
        frameFlags = spriteData[dataPos];
    }

    public void setAnimation(int index) {
        // Asking again for the current animation restarts it only if it does not loop and has
        // finished; otherwise it keeps playing.
        if (curOffset == index << 2) {
            if (!isLooping() && isAnimationDone(this)) {
                resetFrame();
            }
        } else {
            curOffset = index << 2;
            frameCount = spriteData[curOffset + 1] & 255;
            resetFrame();

            // Header bits 32 and 16 say whether boxes 0 and 1 are present, and are kept as
            // stateFlags bits 2 and 4.
            if ((spriteData[curOffset + 0] & 32) != 0) {
                stateFlags |= 2;
            } else {
                stateFlags &= -3;
            }

            if ((spriteData[curOffset + 0] & 16) != 0) {
                stateFlags |= 4;
            } else {
                stateFlags &= -5;
            }
        }

        updateQuads();
    }

    public void updateQuads() {
        boolean hasBox = false;
        int dataOffset = 0;

        if (quadBuffer == null || curOffset == -1) {
            return;
        }

        for (int qi = 0; qi < 3; qi++) {
            int quadOffset;
            int addX = 0;
            int addY = 0;

            if (qi == 0) {
                hasBox = (stateFlags & 2) != 0;
                dataOffset = curOffset;
                // Box 0 sits after the table, at 4 times header byte 2, and box 1 follows it 4
                // bytes later only when box 0 exists.
                dataOffset += (spriteData[dataOffset + 2] & 255) << 2;
                dataOffset += 3;
                dataOffset += frameCount;
                quadOffset = 0;
                if ((stateFlags & 262144) != 0) {
                    addX = accumX;
                    addY = accumY;
                }
            } else if (qi == 1) {
                if (hasBox) {
                    dataOffset += 4;
                }
                hasBox = (stateFlags & 4) != 0;
                quadOffset = 8;
                if ((stateFlags & 1048576) != 0) {
                    addX = accumX;
                    addY = accumY;
                }
            } else {
                // The frame box follows the 4-byte record head, and also the 4 timing bytes when
                // frame flag 4 is set.
                hasBox = (frameFlags & 8) != 0;
                dataOffset = dataPos;
                dataOffset += 4;
                dataOffset += (frameFlags & 4) == 0 ? 0 : 4;
                quadOffset = 4;
                if ((stateFlags & 524288) != 0) {
                    addX = offsetX;
                    addY = offsetY;
                }
            }

            int ra;
            int rb;
            int rc;
            int rd;

            if (hasBox) {
                int i = dataOffset;
                // Positions are signed bytes and sizes unsigned; for example x 2 and width 6 give
                // left 512 and right 2048 in 8.8 fixed point.
                ra = spriteData[i++] + addX;
                rb = spriteData[i++] + addY;
                rc = spriteData[i++] & 255;
                rd = spriteData[i] & 255;
            } else {
                ra = rb = rc = rd = 0;
            }

            quadBuffer[quadOffset] = ra << 8;
            quadBuffer[quadOffset + 1] = rb << 8;
            quadBuffer[quadOffset + 2] = ra + rc << 8;
            quadBuffer[quadOffset + 3] = rb + rd << 8;

            // A horizontal mirror reflects the box about x 0, so the example box becomes left
            // -2048 and right -512.
            if ((mirrorFlags & 2) != 0) {
                int tmp = quadBuffer[quadOffset + 2];
                quadBuffer[quadOffset + 2] = -quadBuffer[quadOffset];
                quadBuffer[quadOffset] = -tmp;
            }
        }
    }

    private void resetFrame() {
        seekFrame(0);
        frameTicks = 1;
        stateFlags &= -2;
        offsetX = offsetY = accumX = accumY = 0;
    }

    public void paintAt(Graphics g, int x, int y) {
        if ((frameFlags & 16) != 0) {
            return;
        }

        int pos = (spriteData[dataPos + 3] & 255) << 2;

        int frX = (sheetData[pos + 0] & 255) << 1;
        int frY = (sheetData[pos + 1] & 255) << 1;
        int frW = (sheetData[pos + 2] & 255) << 1;
        int frH = (sheetData[pos + 3] & 255) << 1;

        // Frame flags 1 and 2 map to drawRegion's transform bits 2, a horizontal mirror, and 1, a
        // vertical flip; the sprite's own mirrorFlags then toggle them.
        int fm = 0;
        if ((frameFlags & 1) != 0) {
            fm |= 2;
        }
        if ((frameFlags & 2) != 0) {
            fm |= 1;
        }

        fm ^= mirrorFlags;

        // A mirrored frame is placed on the far side of the anchor: with offset 4 and width 20 at
        // x 100 it spans 104 to 124 unmirrored and 76 to 96 mirrored.
        if ((mirrorFlags & 2) != 0) {
            x -= spriteData[dataPos + 1] + frW + offsetX;
        } else {
            x += spriteData[dataPos + 1] + offsetX;
        }

        if ((mirrorFlags & 1) != 0) {
            y -= spriteData[dataPos + 2] + frH + offsetY;
        } else {
            y += spriteData[dataPos + 2] + offsetY;
        }

        drawX = Game.viewX + x;
        drawY = Game.viewY + y;
        partWidth = frW;
        partHeight = frH;

        g.drawRegion(frame.image, frX, frY, partWidth, partHeight, fm, drawX, drawY, Graphics.TOP | Graphics.LEFT);

        // Second paint
        if ((stateFlags & 65536) != 0) {
            // Draws the frame again, horizontally flipped, beside the first one: to its right, or
            // to its left when mirrored. partWidth is doubled to span both.
            g.drawRegion(frame.image, frX, frY, partWidth, partHeight, fm ^ 2, drawX + ((mirrorFlags & 2) != 0 ? -partWidth : partWidth), drawY, Graphics.TOP | Graphics.LEFT);
            partWidth <<= 1;
        }
    }

    public void paintPart(Graphics g, int x, int y, int animIdx, int partIdx, boolean useOffset, int flipMask) {
        int pos = animIdx << 2;
        // Finds record partIdx of animation animIdx the same way seekFrame does, without changing
        // curOffset, dataPos or the timers.
        pos += 3 + (spriteData[pos + 1] & 255) + ((spriteData[pos + 3 + partIdx] & 255) << 2);

        int ff = spriteData[pos++] & 255;

        int fm = 0;
        if ((ff & 1) != 0) {
            fm |= 2;
        }
        if ((ff & 2) != 0) {
            fm |= 1;
        }
        fm ^= flipMask;

        drawX = Game.viewX + x;
        drawY = Game.viewY + y;

        // With useOffset false the record's two offset bytes are skipped and the part is drawn at
        // x, y.
        if (useOffset) {
            drawX += spriteData[pos++];
            drawY += spriteData[pos++];
        } else {
            pos += 2;
        }

        pos = (spriteData[pos] & 255) << 2;

        int px = (sheetData[pos++] & 255) << 1;
        int py = (sheetData[pos++] & 255) << 1;
        int pw = (sheetData[pos++] & 255) << 1;
        int ph = (sheetData[pos] & 255) << 1;

        g.drawRegion(frame.image, px, py, pw, ph, fm, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }

    public void advanceFrame() {
        // With delay 3 a new frame stays for two calls and the third moves on, so it shows for
        // three ticks; without frame flag 4 every call advances.
        int delay = (frameFlags & 4) == 0 ? 1 : spriteData[dataPos + 4] & 255;

        frameTicks++;

        if (frameTicks > delay) {
            int pos = curOffset + 3 + frameCount;
            int last = pos + ((spriteData[pos - 1] & 255) << 2);

            if (dataPos == last) {
                accumX = accumY = 0;

                // A non-looping animation stops on its last frame with stateFlags bit 1 set, and
                // frameTicks held at delay so the next call finds the end again.
                if ((spriteData[curOffset + 0] & 128) == 0) {
                    stateFlags |= 1;
                    frameTicks = delay;
                    return;
                }

                // A looping one restarts at the record right after the table, as frame 0.
                dataPos = pos;
                frameFlags = spriteData[dataPos];
                frameIndex = 0;
            } else {
                // Record size is 4 bytes plus 4 for each of frame flags 4 and 8, so a record with
                // both is 12 bytes.
                int sz = 1;
                if ((frameFlags & 4) != 0) {
                    sz++;
                }
                if ((frameFlags & 8) != 0) {
                    sz++;
                }

                dataPos += sz << 2;
                frameFlags = spriteData[dataPos];
                frameIndex++;
            }

            frameTicks = 1;
            offsetY = offsetX = 0;
            updateQuads();
        } else {
            // While a frame holds, bytes 6 and 7 move it each tick; offsetX and offsetY reset on
            // every new frame, while accumX and accumY build up until the animation restarts or
            // ends.
            if ((frameFlags & 4) != 0) {
                offsetX += spriteData[dataPos + 6];
                offsetY += spriteData[dataPos + 7];
                accumX += spriteData[dataPos + 6];
                accumY += spriteData[dataPos + 7];
            }

            // 28 << 16 covers stateFlags bits 262144, 524288 and 1048576, the ones that add moving
            // offsets to boxes, so only then are the boxes rebuilt between frames.
            if ((stateFlags & 28 << 16) != 0) {
                updateQuads();
            }
        }
    }

    public void initState() {
        hitWidth = 2;
        state = 0;
        maskBits = 0;
        speedY = 0;
        speedX = 0;
        timer = 0;
        actorFlags = 0;
        actorFlags |= 1;
        facingMask = 2;
        mirrorFlags = 0;

        // Keeps bits 65536 and up, such as the second-paint and box-offset bits, while the done
        // and box-present bits are cleared.
        resetState(65535 << 16);
    }

    public void releaseResources() {
        releaseAll();
    }

    public void resetSprite() {
        clearData();
    }

    public void setMaskBits(Sprite s, int mask, int bits) {
        // Clears the bits in mask and then sets bits: maskBits 15 with mask 3 and bits 1 gives 13.
        s.maskBits = s.maskBits & ~mask | bits;
    }

    public void toggleVisible() {
        actorFlags ^= 0x1;
    }

    public void playAnimation(int index) {
        setAnimation(index);
    }

    public void setFacing(byte facingMask, byte mirrorFlags) {
        this.facingMask = facingMask;
        this.mirrorFlags = mirrorFlags;
        updateQuads();
    }

    public void render(Graphics g) {
        if ((actorFlags & 1) != 0) {
            // Positions are 8.8 fixed point, so posX 25600 draws at x 100.
            paintAt(g, posX >> 8, posY >> 8);
        }
        // The animation advances only while actorFlags bits 2 and 4 are clear, independent of
        // drawing.
        if ((actorFlags & 6) == 0) {
            advanceFrame();
        }
    }

}
