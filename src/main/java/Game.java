import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game itself: its data tables, the player record, the title stage 17 and the gameplay stage
 * 18, and the map, spawn and damage services that Sprite, Enemy and Player2 call. Everything is
 * static; GameCanvas drives it. World positions are 8.8 fixed point, directions 0 up, 1 right,
 * 2 down, 3 left, and every layer argument is the tile layer 0.
 */
public class Game {

    // Resource ids: the data pack 'a' holds 0 to 31 and the image pack 'i' starts at 32.
    static final int RES_ENEMY_DATA = 0;
    static final int RES_ENEMY_STATS = 1;
    static final int RES_ENEMY_INFO = 2;
    static final int RES_OBJECT_FLAGS = 3;
    static final int RES_ENEMY_SPAWN = 4;
    static final int RES_ANIM_TABLE = 5;
    static final int RES_ATTACK_DATA = 6;
    static final int RES_TYPE_IDS = 7;
    static final int RES_DROP_TABLE = 8;
    static final int RES_PALETTES = 9;
    static final int RES_MESSAGES = 10;
    static final int RES_MAP = 11;
    // Graphic set k has its region table at 12 + k and its animation data at 22 + k.
    static final int RES_SHEET_DATA = 12;
    static final int RES_SPRITE_DATA = 22;
    static final int SET_COUNT = 10;
    static final int IMG_TILES = 32;
    static final int IMG_SHEET = 33;
    static final int IMG_MARKER = 34;

    static final String MUSIC = "/m.mid";

    public static Player2 player;
    public static Sprite[] actors;
    public static int[] argBuf;

    // The player record (the save), see the byte layout in updateStats and respawn of Player2.
    // Bytes 29 and up hold one bit per map record that is gone for good (setMapFlag).
    public static byte[] stats;
    public static byte[] inventory;
    public static byte[] messageFlags;
    public static int nextLevelExp;

    public static int keyState;
    public static int gameFlags;
    public static int gameState;
    public static int hudFlags;
    public static int hitEffect;
    public static int viewX;
    public static int viewY;
    public static int warpInfo;

    public static byte[] enemyData;
    public static int[] enemyStats;
    public static byte[] enemyInfo;
    public static int[] objectFlags;
    public static byte[] enemySpawn;
    public static byte[] animTable;
    public static byte[] attackData;
    public static byte[] typeIds;
    public static byte[] dropTable;
    public static byte[] palettes;
    public static byte[][] messages;

    public static SpriteSheet tileSet;
    public static SpriteSheet[] sheets;
    public static SpriteSheet[] frames;
    public static SpriteSheet[] frameData;
    public static SpriteSheet[] weaponFrames;
    public static SpriteSheet[] elementFrames;
    public static byte[][] weaponFrameData;
    public static byte[][] weaponImageData;
    public static byte[][] sheetData;
    public static byte[][] spriteData;

    public static int[] mapDims;
    public static byte[] tileMap;
    public static byte[] occupied;
    public static short[] mapObjects;
    public static int objectCount;
    public static TileMap[] layers;
    public static int[] tileHits;
    public static int cameraX;
    public static int cameraY;

    public static int triggerItem;
    public static int triggerMessage;
    public static int triggerType;
    public static int triggerRecord;
    public static int messageId = -1;
    public static int messagePos;

    // Floating numbers: value, x, y, style and the ticks left to show each.
    public static int[][] numbers = new int[6][5];

    private static boolean menuDirty;

    public static void initCore() {
        actors = new Sprite[16];
        // Slots 0 and 1 hold no actor. The player is kept apart and drawn as slot 1.
        for (int i = 2; i < 16; i++) {
            actors[i] = new Enemy(i);
        }
        player = new Player2();
        argBuf = new int[4];
        tileHits = new int[32];
        layers = new TileMap[1];
        stats = new byte[37];
        inventory = new byte[4];
        messageFlags = new byte[4];
    }

    // The save is the record followed by the inventory and the read-message bits.
    private static byte[] saveData(byte[] save, boolean toSave) {
        // This order is the save layout: record bytes 0 to 36, inventory 37 to 40, read-message
        // bits 41 to 44.
        byte[][] parts = {stats, inventory, messageFlags};
        int at = 0;
        for (int i = 0; i < parts.length; i++) {
            if (toSave) {
                System.arraycopy(parts[i], 0, save, at, parts[i].length);
            } else {
                System.arraycopy(save, at, parts[i], 0, parts[i].length);
            }
            at += parts[i].length;
        }
        return save;
    }

    public static void loadSettings() {
        // Defaults stand when there is no save: level 1, 11 HP, no entrance (start record).
        stats[1] = 1;
        setShortStat(2, (short) 11);
        stats[28] = -1;
        // The buffer is filled with the defaults first, so when no save is loaded into it, copying
        // it back leaves those defaults in place. Its size is 37 record bytes + 4 inventory + 4
        // message bits = 45.
        byte[] save = saveData(new byte[stats.length + 8], true);
        GameCore.loadSave(save);
        saveData(save, false);
    }

    public static void saveSettings() {
        GameCore.writeSave(saveData(new byte[stats.length + 8], true));
    }

    private static byte[] readTable(int id) {
        ByteReader reader = GameCore.openReader(id);
        byte[] data = GameCore.readBytes(reader, GameCore.readSize(reader));
        GameCore.releaseReader(reader);
        return data;
    }

    private static int[] readInts(int id) {
        ByteReader reader = GameCore.openReader(id);
        // Values are read as whole 4-byte ints; any leftover bytes are skipped.
        int[] values = new int[GameCore.readSize(reader) / 4];
        for (int i = 0; i < values.length; i++) {
            values[i] = GameCore.readInt(reader);
        }
        GameCore.releaseReader(reader);
        return values;
    }

    private static SpriteSheet recolour(SpriteSheet base, int palette) {
        // Palette index 0 becomes transparent.
        return GameCore.replaceImage(base, IMG_SHEET, getPaletteData(palette), 0);
    }

    /**
     * Graphic sets: 0 player, 1 items and level-up, 2 weapon, sparks and death puff, 3 bursts, 4
     * element weapon, 5 shots; 6 + i is the data of typeIds variant i, whose image is sheets[8 + i].
     * Each image is the shared sheet recoloured with the palette of the same number.
     */
    public static void loadResources() {
        palettes = readTable(RES_PALETTES);
        sheetData = new byte[SET_COUNT][];
        spriteData = new byte[SET_COUNT][];
        for (int k = 0; k < SET_COUNT; k++) {
            sheetData[k] = readTable(RES_SHEET_DATA + k);
            spriteData[k] = readTable(RES_SPRITE_DATA + k);
        }
        tileSet = GameCore.loadImage(IMG_TILES);
        SpriteSheet base = GameCore.loadImage(IMG_SHEET);
        // 12 entries: sets 0 to 5, the marker at 6, nothing at 7, and variant images 8 to 11.
        sheets = new SpriteSheet[8 + SET_COUNT - 6];
        for (int k = 0; k < sheets.length; k++) {
            sheets[k] = k == 6 ? GameCore.loadImage(IMG_MARKER) : k == 7 ? null : recolour(base, k);
        }
        // Enemy rows get palettes 12 and 13, the element weapons 14 to 17.
        frames = new SpriteSheet[28 + 16];
        frames[0] = recolour(base, 12);
        frames[1] = recolour(base, 13);
        frameData = new SpriteSheet[9];
        frameData[1] = sheets[3];
        frameData[4] = sheets[1];
        elementFrames = new SpriteSheet[9];
        for (int e = 5; e < 9; e++) {
            // Elements 5 to 8 use palettes 14 to 17.
            elementFrames[e] = recolour(base, 9 + e);
        }
        // These share the arrays above, so they are released through sheets and sheetData.
        weaponFrames = sheets;
        weaponFrameData = spriteData;
        weaponImageData = sheetData;
        GameCore.releaseImage(base);
    }

    // GameCanvas.startGame has already registered the canvas as the music listener, and each
    // track is opened when it plays, so there is nothing more to set up.
    public static void initAudio() {
    }

    public static void initData() {
        enemyData = readTable(RES_ENEMY_DATA);
        enemyStats = readInts(RES_ENEMY_STATS);
        enemyInfo = readTable(RES_ENEMY_INFO);
        objectFlags = readInts(RES_OBJECT_FLAGS);
        enemySpawn = readTable(RES_ENEMY_SPAWN);
        animTable = readTable(RES_ANIM_TABLE);
        attackData = readTable(RES_ATTACK_DATA);
        typeIds = readTable(RES_TYPE_IDS);
        dropTable = readTable(RES_DROP_TABLE);
        // Messages are texts separated by zero bytes; message id 115 + i is text i.
        byte[] text = readTable(RES_MESSAGES);
        // Texts end at a zero byte. Bytes after the last zero are not kept.
        int count = 0;
        for (int i = 0; i < text.length; i++) {
            if (text[i] == 0) {
                count++;
            }
        }
        messages = new byte[count][];
        int start = 0;
        count = 0;
        for (int i = 0; i < text.length; i++) {
            if (text[i] == 0) {
                messages[count] = new byte[i - start];
                System.arraycopy(text, start, messages[count++], 0, i - start);
                start = i + 1;
            }
        }
        // Object rows draw with their variant's image.
        for (int row = 0; row * 5 < enemyInfo.length; row++) {
            for (int i = 0; i < typeIds.length; i++) {
                if (typeIds[i] == enemyInfo[row * 5]) {
                    frames[28 + row] = sheets[8 + i];
                }
            }
        }
    }

    public static void prepareStart() {
        keyState = 0;
        gameFlags = 0;
        gameState = 0;
    }

    private static void toStage(int stage) {
        GameCanvas.nextStage = stage;
        GameCanvas.flags |= 2;
    }

    public static void enterMenuStage() {
        keyState = 0;
        gameState = 0;
        menuDirty = true;
        GameCore.stopMusic();
        GameCore.setMusicLooping(true);
        GameCore.playMusic(GameCanvas.mainApp, MUSIC);
    }

    public static boolean updateMenu() {
        boolean idle = !menuDirty;
        // Returns false only on the first call after enterMenuStage.
        menuDirty = false;
        return idle;
    }

    public static void paintMenu(Graphics g) {
        int w = GameCanvas.screenWidth;
        int h = GameCanvas.screenHeight;
        g.setColor(0x102040);
        g.fillRect(0, 0, w, h);
        g.setColor(0xF0C020);
        g.fillRect(w / 2 - 40, h / 3 - 20, 80, 40);
        g.setColor(0xFFFFFF);
        g.drawString("PRESS FIRE", w / 2, h * 2 / 3, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Left soft key: quit", w / 2, h * 2 / 3 + 20, Graphics.TOP | Graphics.HCENTER);
    }

    public static void menuKeyPressed(int keyCode) {
        int action = GameCanvas.mapKey(keyCode);
        if (action == Canvas.FIRE) {
            toStage(18);
        } else if (keyCode == -6) {
            // Quit: the next tick runs stopGame, which saves, and the MIDlet ends.
            GameCanvas.flags |= 0x102;
        }
    }

    public static void setKeyState(int action, boolean down) {
        int bits = 0;
        switch (action) {
            case Canvas.FIRE:
                bits = 1;
                break;
            case Canvas.UP:
                bits = 4;
                break;
            case Canvas.DOWN:
                bits = 8;
                break;
            case Canvas.LEFT:
                bits = 16;
                break;
            case Canvas.RIGHT:
                bits = 32;
                break;
            case Canvas.KEY_NUM1:
                // A corner key sets two directions. Releasing it clears both, even if another key
                // still holds one of them.
                bits = 4 | 16;
                break;
            case Canvas.KEY_NUM3:
                bits = 4 | 32;
                break;
            case Canvas.KEY_NUM7:
                bits = 8 | 16;
                break;
            case Canvas.KEY_NUM9:
                bits = 8 | 32;
                break;
            default:
                break;
        }
        if (down) {
            keyState |= bits;
        } else {
            keyState &= ~bits;
        }
    }

    /**
     * The map resource: columns, rows, tile width and height (one byte each), the visual tile of
     * each cell, the collision byte of each cell, the record count, then five little-endian shorts
     * per record.
     */
    public static void enterGameStage() {
        keyState = 0;
        gameFlags = 0;
        messageId = -1;
        ByteReader reader = GameCore.openReader(RES_MAP);
        int columns = GameCore.readByte(reader) & 255;
        int rows = GameCore.readByte(reader) & 255;
        int tileWidth = GameCore.readByte(reader) & 255;
        int tileHeight = GameCore.readByte(reader) & 255;
        // Index 1 is columns, 2 rows, 4 and 5 map size in pixels, 6 and 7 tile size. Indices 0 and
        // 3 stay 0. Example: 40 columns of 16 pixels gives 640.
        mapDims = new int[] {0, columns, rows, 0, columns * tileWidth, rows * tileHeight, tileWidth, tileHeight};
        if (layers[0] != null) {
            GameCore.clearLayer(layers[0]);
        }
        layers[0] = new TileMap(columns, rows, tileSet, tileWidth, tileHeight);
        byte[] tiles = GameCore.readBytes(reader, columns * rows);
        for (int cell = 0; cell < tiles.length; cell++) {
            GameCore.setTile(layers[0], cell % columns, cell / columns, tiles[cell] & 255, 0);
        }
        tileMap = GameCore.readBytes(reader, columns * rows);
        // Occupancy starts empty on every map entry.
        occupied = new byte[columns * rows];
        objectCount = GameCore.readByte(reader) & 255;
        mapObjects = new short[objectCount * 5];
        for (int i = 0; i < mapObjects.length; i++) {
            // Java evaluates operands left to right, so the first byte read is always the low one.
            // The cast to short makes the high byte's sign the value's sign.
            mapObjects[i] = (short) ((GameCore.readByte(reader) & 255) | GameCore.readByte(reader) << 8);
        }
        GameCore.releaseReader(reader);

        // All enemy slots are freed before spawning, so nothing carries over from before.
        for (int i = 2; i < 16; i++) {
            ((Enemy) actors[i]).setIdle();
        }
        // Entity records 0x8000 | type << 6 | row: type 1 spawns enemyData row, type 3 enemyInfo
        // row (an object whose map flag is the record number). Type 19 is the start point.
        for (int n = 0; n < objectCount; n++) {
            // Records are signed shorts, so the mask is needed before comparing against 0x8000.
            int word = mapObjects[n * 5] & 0xffff;
            int type = (word & 0x7c0) >> 6;
            // Bit n from byte 29 of the record. Bytes 29 to 36 give 64 bits, so only records 0 to
            // 63 can be marked gone.
            if ((word & 0xe000) == 0x8000 && (type == 1 || type == 3) && !hasItem(n, 29 * 8, 1, stats)) {
                // The sum is computed before the shift, so this is the box centre in pixels, e.g.
                // (16 + 48) >> 1 = 32. It is then shifted to 8.8.
                int x = mapObjects[n * 5 + 1] + mapObjects[n * 5 + 3] >> 1;
                int y = mapObjects[n * 5 + 2] + mapObjects[n * 5 + 4] >> 1;
                int slot = spawnFx(x << 8, y << 8, type, word & 0x3f, -1, 0, -1);
                if (slot != -1 && type == 3) {
                    ((Enemy) actors[slot]).flagId = n;
                }
            }
        }

        player.loadData(0, 0, 0, -1);
        player.setQuad(null);
        player.init();
        player.respawn();
        updateView();
        gameState = 10;
        GameCore.stopMusic();
        // Not looped: updateGame plays it again when gameFlags bit 0x4000 is set.
        GameCore.setMusicLooping(false);
        GameCore.playMusic(GameCanvas.mainApp, MUSIC);
    }

    public static boolean updateGame() {
        // Player2 sets fillValue 5 when its game-over state 4 runs out.
        if (GameCanvas.fillValue == 5) {
            GameCanvas.fillValue = 0;
            saveSettings();
            toStage(17);
            return false;
        }
        // The track played to its end: start it again.
        if ((gameFlags & 0x4000) != 0) {
            gameFlags &= ~0x4000;
            GameCore.playMusic(GameCanvas.mainApp, MUSIC);
        }
        player.tick();
        // The state 4 test stops the 54-tick timer from being re-armed every tick while HP stays
        // at or below zero.
        if (getShortStat(2) <= 0 && player.state != 4) {
            player.state = 4;
            player.timer = 54;
        }
        for (int i = 2; i < 16; i++) {
            Enemy actor = (Enemy) actors[i];
            // Actor flag bit 0x10 marks an active slot throughout. Inactive slots are neither
            // updated nor drawn.
            if ((actor.actorFlags & 0x10) != 0) {
                actor.updateAi();
                actor.posX = toScreenX(0, actor.worldX);
                actor.posY = toScreenY(0, actor.worldY);
            }
        }
        player.posX = toScreenX(0, player.worldX);
        player.posY = toScreenY(0, player.worldY);
        if (messageId != -1) {
            // Bit 128 marks a shown message, so its touch trigger does not start it again.
            gameFlags |= 128;
            // Two characters appear per tick, capped at the text length so paintMessage's
            // substring stays in range. A 30-byte text is fully shown after 15 ticks.
            messagePos = Math.min(messagePos + 2, messages[messageId - 115].length);
        }
        for (int i = 0; i < numbers.length; i++) {
            if (numbers[i][4] > 0) {
                // Each number rises one pixel per tick for its 18 ticks.
                numbers[i][4]--;
                numbers[i][2]--;
            }
        }
        return false;
    }

    public static void paintGame(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCore.drawLayer(layers[0], g, viewX, viewY);
        // Actors and the player (as slot 1) are drawn in ascending draw layer.
        int[] order = new int[16];
        int count = 0;
        // An insertion sort on draw layer. The strict > keeps equal layers in slot order, so the
        // player (slot 1) is drawn first among ties. Slot 1 is tested before actors[1] is touched,
        // because that slot holds no actor.
        for (int i = 1; i < 16; i++) {
            if (i == 1 || (actors[i].actorFlags & 0x10) != 0) {
                int j = count++;
                while (j > 0 && drawLayer(order[j - 1]) > drawLayer(i)) {
                    order[j] = order[j - 1];
                    j--;
                }
                order[j] = i;
            }
        }
        for (int j = 0; j < count; j++) {
            if (order[j] == 1) {
                player.render(g);
                player.paintSprite(g);
            } else {
                actors[order[j]].render(g);
            }
        }
        for (int i = 0; i < numbers.length; i++) {
            if (numbers[i][4] > 0) {
                g.setColor(numbers[i][3] == 18 ? 0xFFE040 : numbers[i][3] == 27 ? 0x40FF40 : 0xFF4040);
                // World pixels minus the camera, plus the view offset, as the tile layer is drawn.
                g.drawString(String.valueOf(numbers[i][0]), viewX + numbers[i][1] - cameraX,
                        viewY + numbers[i][2] - cameraY, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        g.setColor(0);
        // A 14-pixel status bar is drawn over the top of the map.
        g.fillRect(0, 0, GameCanvas.screenWidth, 14);
        g.setColor(0xFFFFFF);
        g.drawString("HP " + getShortStat(2) + "/" + player.maxHp + "  Lv " + (stats[1] & 255) + "  G "
                + getIntStat(20), 2, 1, Graphics.TOP | Graphics.LEFT);
        if (messageId != -1) {
            paintMessage(g);
        }
    }

    private static int drawLayer(int slot) {
        // The player's layer is its pixel row, clamped to 0 to 1023 like any other getLayer value.
        return slot == 1 ? getLayer(0, player.worldY >> 8) : ((Enemy) actors[slot]).drawLayer;
    }

    private static void paintMessage(Graphics g) {
        Font font = g.getFont();
        int w = GameCanvas.screenWidth;
        int h = GameCanvas.screenHeight;
        g.setColor(0x000080);
        g.fillRect(4, h - 64, w - 8, 60);
        g.setColor(0xFFFFFF);
        g.drawRect(4, h - 64, w - 9, 59);
        String text = new String(messages[messageId - 115], 0, messagePos);
        int y = h - 62;
        // Words are wrapped to the box width.
        while (text.length() > 0) {
            int end = text.length();
            // The line is cut back to the last space while it is too wide. A space at index 0 does
            // not count, so one over-long word is drawn whole.
            while (font.stringWidth(text.substring(0, end)) > w - 16 && text.lastIndexOf(' ', end - 1) > 0) {
                end = text.lastIndexOf(' ', end - 1);
            }
            g.drawString(text.substring(0, end), 8, y, Graphics.TOP | Graphics.LEFT);
            // trim drops the space at the cut, so the next line does not start with it.
            text = text.substring(end).trim();
            y += font.getHeight();
        }
    }

    public static void gameKeyPressed(int keyCode) {
        if (keyCode == -6) {
            // Back to the title; the record is saved on the way.
            saveSettings();
            toStage(17);
        } else if (GameCanvas.mapKey(keyCode) == Canvas.FIRE) {
            if (messageId != -1) {
                // A fully shown message closes and counts as read.
                if (messagePos >= messages[messageId - 115].length) {
                    GameCore.setBitBuffer(messageFlags);
                    // One bit per text index. The 4 flag bytes hold 32 bits, so only texts 0 to 31
                    // get a read bit.
                    GameCore.setBitPosition(messageId - 115);
                    GameCore.writeBits(1, 1);
                    messageId = -1;
                }
            } else if (triggerMessage != -1 && (gameFlags & 128) == 0) {
                // FIRE on a message trigger shows it; once read, FIRE attacks there.
                showMessage((triggerMessage & 0xfff) + 115);
            }
        } else if (keyCode == Canvas.KEY_STAR) {
            // The star key selects the next element whose power byte is above zero; 0 is the
            // plain sword.
            int element = stats[15];
            // Cycles 1, 2, 3, 4, 0, with power bytes at stats[16] to stats[19]. Element 0 needs no
            // power, so the loop always ends. Example: from 2, with only 4 powered, it skips 3 and
            // picks 4.
            do {
                element = (element + 1) % 5;
            } while (element != 0 && stats[15 + element] == 0);
            stats[15] = (byte) element;
            player.refreshWeapon();
        }
    }

    public static void onPause() {
        GameCore.stopMusic();
    }

    public static void releaseCore() {
        player.releaseResources();
        for (int i = 2; i < 16; i++) {
            actors[i].releaseResources();
        }
        actors = null;
    }

    public static void releaseResources() {
        for (int k = 0; k < sheets.length; k++) {
            GameCore.releaseImage(sheets[k]);
        }
        for (int k = 0; k < frames.length; k++) {
            GameCore.releaseImage(frames[k]);
        }
        for (int e = 5; e < 9; e++) {
            GameCore.releaseImage(elementFrames[e]);
        }
        GameCore.releaseImage(tileSet);
        sheets = frames = frameData = weaponFrames = elementFrames = null;
        tileSet = null;
    }

    public static void releaseAudio() {
        GameCore.stopMusic();
        GameCore.setMusicListener(null);
    }

    public static void releaseData() {
        if (layers[0] != null) {
            GameCore.clearLayer(layers[0]);
        }
        enemyData = enemyInfo = enemySpawn = animTable = attackData = typeIds = dropTable = palettes = null;
        enemyStats = objectFlags = null;
        messages = sheetData = spriteData = null;
        tileMap = occupied = null;
        mapObjects = null;
    }

    public static void releaseAll() {
        player = null;
        stats = inventory = messageFlags = null;
        layers = null;
    }

    // ---- Graphics data for Sprite.loadData ----

    public static SpriteSheet getSpriteSheet(int id) {
        return sheets[id];
    }

    public static byte[] getSheetData(int id) {
        return sheetData[id];
    }

    public static byte[] getSpriteData(int id) {
        return spriteData[id];
    }

    public static byte[] getPaletteData(int id) {
        byte[] palette = new byte[48];
        // Palettes are 48 bytes each, e.g. palette 12 starts at byte 576.
        System.arraycopy(palettes, id * 48, palette, 0, 48);
        return palette;
    }

    // ---- The player record ----

    public static int getShortStat(int offset) {
        // The high byte is left signed so the sign carries, e.g. bytes 0xF6 and 0xFF read as -10.
        return (short) ((stats[offset] & 255) | stats[offset + 1] << 8);
    }

    public static void setShortStat(int offset, short value) {
        stats[offset] = (byte) value;
        stats[offset + 1] = (byte) (value >> 8);
    }

    public static int getIntStat(int offset) {
        return (stats[offset] & 255) | (stats[offset + 1] & 255) << 8 | (stats[offset + 2] & 255) << 16
                | stats[offset + 3] << 24;
    }

    public static void setIntStat(int offset, int value) {
        for (int i = 0; i < 4; i++) {
            stats[offset + i] = (byte) (value >> 8 * i);
        }
    }

    /**
     * Field index of width bits, counted from bit base, is non-zero in the bit field.
     */
    public static boolean hasItem(int index, int base, int width, byte[] bits) {
        GameCore.setBitBuffer(bits);
        GameCore.setBitPosition(base + index * width);
        return GameCore.readBits(width) != 0;
    }

    public static void addItem(int item) {
        GameCore.setBitBuffer(inventory);
        GameCore.setBitPosition(item * 2);
        int count = GameCore.readBits(2);
        GameCore.setBitPosition(item * 2);
        // The 2-bit count saturates at 3 instead of wrapping to 0.
        GameCore.writeBits(count < 3 ? count + 1 : 3, 2);
        gameFlags |= 2;
    }

    /**
     * An item trigger takes the item from the inventory, if held, and is then gone for good.
     */
    public static void useItem(int item) {
        if (hasItem(item, 0, 2, inventory)) {
            GameCore.setBitPosition(item * 2);
            GameCore.writeBits(0, 2);
            // Writes the same bit that findTrigger and enterGameStage test (byte 29, bit
            // triggerRecord). If the item is not held, nothing changes and the trigger stays.
            setMapFlag(triggerRecord, 0, 1, 29);
            gameFlags |= 2;
        }
    }

    /**
     * Sets field flagId (width bits from bit base) of the record bytes from offset on, so the map
     * record flagId stays gone when the map is entered again.
     */
    public static void setMapFlag(int flagId, int base, int width, int offset) {
        GameCore.setBitBuffer(stats);
        // Example: record 5 at offset 29, base 0 and width 1 is bit 237.
        GameCore.setBitPosition(offset * 8 + base + flagId * width);
        GameCore.writeBits(1, width);
    }

    public static boolean hasMessage(int id) {
        // Valid ids run from 115 to 114 + messages.length.
        return id >= 115 && id - 115 < messages.length;
    }

    public static void showMessage(int id) {
        messageId = id;
        messagePos = 0;
        gameFlags |= 128;
    }

    /**
     * Trigger records are 0x2000 | kind << 9 | value: kind 0 a healing spot, 1 a message (value
     * bits 0-7 the index, bit 8 shows it on touch), 2 an item that is used there.
     */
    public static int findTrigger(int left, int top, int right, int bottom) {
        triggerItem = triggerMessage = triggerType = -1;
        for (int n = 0; n < objectCount; n++) {
            int word = mapObjects[n * 5] & 0xffff;
            // Record corners are pixels, shifted to 8.8 to compare with the box. Touching edges
            // count as overlap. The first matching record wins.
            if ((word & 0xe000) == 0x2000 && !hasItem(n, 29 * 8, 1, stats) && right >= mapObjects[n * 5 + 1] << 8
                    && bottom >= mapObjects[n * 5 + 2] << 8 && left <= mapObjects[n * 5 + 3] << 8
                    && top <= mapObjects[n * 5 + 4] << 8) {
                // Kind is bits 9 and 10. Kind 3 is treated like kind 2.
                int kind = word >> 9 & 3;
                if (kind == 0) {
                    triggerType = 1;
                } else if (kind == 1) {
                    triggerMessage = word & 0xff | (word & 0x100) << 4;
                } else {
                    triggerItem = word & 0x1ff;
                }
                triggerRecord = n;
                return 1;
            }
        }
        // A shown message stays closed until the player steps off its trigger.
        if (messageId == -1) {
            gameFlags &= ~128;
        }
        return 0;
    }

    public static void showNumber(int value, int x, int y, int style, int halfWidth, int halfHeight) {
        for (int i = 0; i < numbers.length; i++) {
            if (numbers[i][4] == 0) {
                numbers[i][0] = value;
                numbers[i][1] = x;
                numbers[i][2] = y - halfHeight;
                numbers[i][3] = style;
                // If all six slots are showing a number, the new one is dropped.
                numbers[i][4] = 18;
                return;
            }
        }
    }

    /**
     * Enemy passes (level, attack, the player's defence, -1, boss); Player2 passes (level, attack,
     * the target's level, the target's defence, third swing).
     */
    public static int rollDamage(int level, int power, int third, int fourth, boolean strong) {
        // With fourth at -1, third is the defence.
        int defence = fourth == -1 ? third : fourth;
        // Example: level 6, attack 10, defence 4 gives 10 + 3 - 2 = 11. A strong hit adds half,
        // making 16. The result is never below 1.
        int damage = power + (level >> 1) - (defence >> 1);
        if (strong) {
            damage += damage >> 1;
        }
        return damage < 1 ? 1 : damage;
    }

    public static int randRange(int low, int high) {
        // The unsigned shift makes the random value non-negative before %, so the result stays
        // within low to high inclusive.
        return low + (GameCore.nextRandom() >>> 1) % (high - low + 1);
    }

    public static int rollChance(int n) {
        return (GameCore.nextRandom() >>> 1) % n;
    }

    public static void playSfx(int id, boolean loop) {
        GameCore.setMusicLooping(loop);
        GameCore.playMusic(GameCanvas.mainApp, "/s" + id + ".mid");
    }

    // ---- Actors ----

    /**
     * Starts a free actor (slots 2 to 15): mode 1 is a copy of enemy row arg5, mode 3 a map object
     * of enemyInfo row arg5, any other mode an effect. Returns the slot, or -1.
     */
    public static int spawnFx(int x, int y, int mode, int arg5, int drawLayer, int arg6, int extra) {
        if (mode == 6 && arg5 == -1) {
            // A random drop: item kinds 0 to 6, or nothing.
            arg5 = randRange(-3, 6);
            if (arg5 < 0) {
                return -1;
            }
        }
        for (int i = 2; i < 16; i++) {
            Enemy actor = (Enemy) actors[i];
            if ((actor.actorFlags & 0x10) == 0) {
                if (mode == 1 || mode == 3) {
                    actor.assignSprite(x, y, mode, arg5);
                    // Variant -1 means the row was not usable, so the slot is freed again.
                    if (actor.variant == -1) {
                        actor.setIdle();
                        return -1;
                    }
                } else {
                    actor.setMode(mode, x, y, drawLayer, arg5, arg6);
                }
                return i;
            }
        }
        return -1;
    }

    public static void initSprite(int slot, int imageSet, int dataSet, SpriteSheet image, byte[] palette, int kind) {
        Sprite sprite = actors[slot];
        sprite.loadData(imageSet, dataSet, dataSet, -1);
        if (image != null) {
            sprite.frame = image;
        }
        sprite.kind = kind;
        sprite.resetState(-65536);
    }

    // The game draws every active slot, so an actor leaving play needs no unlinking.
    public static void removeSprite(Enemy actor) {
    }

    // Actors have no owners in this game.
    public static void setOwner(int owner, Enemy actor) {
    }

    public static boolean canSpawn() {
        for (int i = 2; i < 16; i++) {
            if ((actors[i].actorFlags & 0x10) == 0) {
                return true;
            }
        }
        return false;
    }

    public static int countActive() {
        return countKind(1);
    }

    // Returns how many active actors have kind.
    public static int countKind(int kind) {
        int count = 0;
        for (int i = 2; i < 16; i++) {
            if ((actors[i].actorFlags & 0x10) != 0 && actors[i].kind == kind) {
                count++;
            }
        }
        return count;
    }

    // ---- The map ----

    public static int getLayer(int layer, int y) {
        return y < 0 ? 0 : y > 1023 ? 1023 : y;
    }

    public static int toScreenX(int layer, int x) {
        // dimensions[4] and [5] are the layer origin in pixels, shifted to 8.8 here.
        return x - (layers[layer].dimensions[4] << 8);
    }

    public static int toScreenY(int layer, int y) {
        return y - (layers[layer].dimensions[5] << 8);
    }

    /**
     * Non-zero when the cell holding x, y is outside the map, a wall or occupied.
     */
    public static int isBlocked(int layer, int x, int y) {
        // Checked before dividing because Java division truncates toward zero: a small negative x
        // would otherwise land in column 0.
        if (x < 0 || y < 0) {
            return 1;
        }
        int column = (x >> 8) / mapDims[6];
        int row = (y >> 8) / mapDims[7];
        if (column >= mapDims[1] || row >= mapDims[2]) {
            return 1;
        }
        // Only the low two bits decide collision: values 1 and 2 block, while 0 and 3 do not.
        int tile = tileMap[row * mapDims[1] + column] & 3;
        return tile == 1 || tile == 2 || occupied[row * mapDims[1] + column] != 0 ? 1 : 0;
    }

    public static int blockedDirs(int layer, int x, int y, boolean flag) {
        int tileWidth = mapDims[6] << 8;
        int tileHeight = mapDims[7] << 8;
        // Bit 1 is up, 2 right, 4 down and 8 left, matching the direction numbering. Each probe is
        // one tile away from x, y.
        return isBlocked(layer, x, y - tileHeight) | isBlocked(layer, x + tileWidth, y) << 1
                | isBlocked(layer, x, y + tileHeight) << 2 | isBlocked(layer, x - tileWidth, y) << 3;
    }

    public static void setTileFlag(int layer, int x, int y, byte value) {
        int column = (x >> 8) / mapDims[6];
        int row = (y >> 8) / mapDims[7];
        if (x >= 0 && y >= 0 && column < mapDims[1] && row < mapDims[2]) {
            occupied[row * mapDims[1] + column] = value;
        }
    }

    /**
     * Writes cell << 8 | type for each breakable cell under the box: a blocking cell whose upper six
     * bits hold its type + 1. Returns the count.
     */
    public static int hitTiles(int layer, int[] out, int left, int top, int right, int bottom) {
        int count = 0;
        if (right <= left || bottom <= top) {
            return 0;
        }
        // Rows and columns are clamped, so a box partly off the map only visits cells inside it.
        for (int row = Math.max(0, (top >> 8) / mapDims[7]); row <= Math.min(mapDims[2] - 1, (bottom >> 8) / mapDims[7]); row++) {
            for (int column = Math.max(0, (left >> 8) / mapDims[6]); column <= Math.min(mapDims[1] - 1, (right >> 8) / mapDims[6]); column++) {
                int cell = tileMap[row * mapDims[1] + column] & 255;
                // Example: cell byte 13 has low bits 1 (blocking) and upper bits 3, so it is
                // written as type 2. Hits beyond out.length are not reported.
                if ((cell & 3) != 0 && cell >> 2 != 0 && count < out.length) {
                    out[count++] = (row * mapDims[1] + column) << 8 | (cell >> 2) - 1;
                }
            }
        }
        return count;
    }

    /**
     * Centres the camera on x, y (pixels), kept inside the map.
     */
    public static void scrollTo(int layer, int x, int y, boolean snap, boolean clamp) {
        // Clamped to the map: with a 176-pixel screen on a 640-pixel map, x = 20 gives 0 and x =
        // 100 gives 12. A map narrower than the screen stays at 0.
        cameraX = Math.max(0, Math.min(x - GameCanvas.screenWidth / 2, mapDims[4] - GameCanvas.screenWidth));
        cameraY = Math.max(0, Math.min(y - GameCanvas.screenHeight / 2, mapDims[5] - GameCanvas.screenHeight));
    }

    public static void updateView() {
        GameCore.setViewport(layers[0], cameraX, cameraY, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
