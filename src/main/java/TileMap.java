/**
 * Holds a grid of tile ids for a map drawn from a tile set, and has GameCore create buffers sized
 * by the tile dimensions. tileIds starts as width times height zeros. dimensions packs width and
 * height in tiles, tile width and height, two zeros, two ones and the map size in pixels; 20 by 15
 * tiles of 16 by 16 give 320 by 240. drawnX and drawnY start at Integer.MAX_VALUE.
 */
public class TileMap {

    public int drawnX;
    public int drawnY;
    public int bufferX;
    public int bufferY;
    public int cellsPerRow;
    public int rowCount;
    public int cellCount;
    public int mapWidth;
    public int mapHeight;
    public int startX;
    public int startY;
    public int endX;
    public int endY;
    public int spanCount;
    public int visibleWidth;
    public int visibleHeight;
    public int wrapWidth;
    public int wrapHeight;
    public int scrollX;
    public int scrollY;
    public SpriteSheet tileSet;
    public short[] tileIds;
    public int[] dimensions;

    public TileMap(int width, int height, SpriteSheet tileSet, int tileWidth, int tileHeight) {
        GameCore.createBuffers(tileWidth, tileHeight);

        drawnY = Integer.MAX_VALUE;
        drawnX = Integer.MAX_VALUE;

        this.tileSet = tileSet;
        tileIds = new short[width * height];

        dimensions = new int[10];

        dimensions[0] = width;
        dimensions[1] = height;
        dimensions[2] = tileWidth;
        dimensions[3] = tileHeight;
        dimensions[4] = dimensions[5] = 0;
        dimensions[6] = dimensions[7] = 1;
        dimensions[8] = width * tileWidth;
        dimensions[9] = height * tileHeight;
    }

}
