/*
 * Static engine services for a MIDlet: resource packs read from JAR resources through an index
 * pack, byte readers over copied resources, MIDI playback through one shared Player, a
 * record-store save slot, a tile map drawn through a wrapping off-screen buffer, PNG palette
 * rewriting with CRC-32, random numbers and a bit-level buffer. initScreen must run first, since
 * it loads the index and builds the CRC table, Random and screen size that the rest rely on, and
 * shutdown undoes it. A resource request goes selectChunk, then findChunk, then loadResource if
 * its pack is not held, then readChunk. A layer change goes setViewport, then updateLayer, then
 * either redrawRegion or scrollLayer with the edge drawers, and each of these paints through
 * drawTile into the shared map buffer, which drawLayer copies to the screen. All state sits in
 * static fields, so there is one index, one loaded pack, one image pack and one map buffer at a
 * time.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so the class is used as a set of functions over shared static state and
 * is never instantiated.
 */
public class GameCore {
	/**
	 * Only the array reference is dropped; the reader object remains, and any later read through
	 * it throws NullPointerException.
	 */
	public static void releaseReader(ByteReader reader) {
		reader.data = null;
	}

	/**
	 * Offset table and body of the index pack "/h". Each index entry is two bytes of indexData:
	 * the first resource id it covers (unsigned) and the one-character name of the pack holding
	 * it.
	 */
	private static int[] indexOffsets = null;
	private static byte[] indexData = null;
	/**
	 * First id of the index entry whose non-image pack is now in packOffsets/packData; -1 means
	 * none, which no unsigned byte can equal.
	 */
	private static int loadedPack;
	private static int[] packOffsets = null;
	private static byte[] packData = null;
	/**
	 * The 'i' pack is held here apart from packOffsets/packData, so loading other packs does not
	 * evict it.
	 */
	private static int[] imageOffsets = null;
	private static byte[] imageData = null;

	/**
	 * A page of 2 keeps the image pack; any other value drops it as well as the current pack.
	 */
	public static void resetCache(int page) {
		packOffsets = null;
		packData = null;
		loadedPack = -1;
		if (page != 2) {
			imageOffsets = null;
			imageData = null;
		}
	}

	private static MIDlet midlet;

	public static void initialize(MIDlet app) {
		midlet = app;
		// loadResource always fills packOffsets/packData, so the index is loaded there and then
		// moved into the index fields.
		loadResource("/h");
		indexOffsets = packOffsets;
		indexData = packData;
		// Setting -1 ensures the next non-image request loads its real pack rather than treating
		// the index arrays still referenced by packOffsets as that pack.
		loadedPack = -1;
	}

	public static void reset() {
		indexOffsets = null;
		indexData = null;
		// -1 is not 2, so the image pack is dropped as well.
		resetCache(-1);
	}

	// Loads the pack holding the resource; 'i' packs (images) are cached separately
	private static void selectChunk(int resourceId) {
		int chunkIndex = findChunk(resourceId);
		// The entry's second byte names the pack file, so 'i' resolves to "/i".
		char ext = (char) indexData[chunkIndex * 2 + 1];
		String resourcePath = "/" + ext;
		if (ext == 'i') {
			if (imageOffsets == null) {
				// loadResource writes into packOffsets/packData, so the current pack is saved and
				// restored around loading the image pack.
				int[] tempOffsets = packOffsets;
				byte[] tempData = packData;
				loadResource(resourcePath);
				imageOffsets = packOffsets;
				imageData = packData;
				packOffsets = tempOffsets;
				packData = tempData;
			}
		} else {
			// A non-image pack is identified by its entry's first id, and requesting a different
			// one replaces the one held.
			int loadedIndex = indexData[chunkIndex * 2] & 0xff;
			if (loadedPack != loadedIndex) {
				packOffsets = null;
				packData = null;
				loadedPack = loadedIndex;
				loadResource(resourcePath);
			}
		}
	}

	/**
	 * Pack layout: a little-endian 32-bit count N, then N+1 little-endian offsets, then the body.
	 * With offsets 16, 40, 100 the body is 84 bytes, and resource 1 starts at body index 40 - 16 =
	 * 24.
	 */
	private static boolean loadResource(String path) {
		DataInputStream dis = new DataInputStream(midlet.getClass()
				.getResourceAsStream(path));
		packOffsets = null;
		packData = null;
		try {
			int sectionCount = (dis.readByte() & 0xff)
					+ ((dis.readByte() & 0xff) << 8)
					+ ((dis.readByte() & 0xff) << 16)
					+ ((dis.readByte() & 0xff) << 24);
			// The table holds one offset more than the count, and that last offset marks the end
			// of the body.
			sectionCount++;
			packOffsets = new int[sectionCount];
			int idx;
			for (idx = 0; idx < packOffsets.length; idx++) {
				packOffsets[idx] = (dis.readByte() & 0xff)
						+ ((dis.readByte() & 0xff) << 8)
						+ ((dis.readByte() & 0xff) << 16)
						+ ((dis.readByte() & 0xff) << 24);
			}
			// The body spans from the first offset to the last, so its size is their difference.
			packData = new byte[packOffsets[idx - 1] - packOffsets[0]];
			int totalRead = 0;
			int bytesRead;
			// read may return fewer bytes than requested, so reading repeats until the body is
			// full or the stream ends.
			do {
				bytesRead = dis.read(packData, totalRead, packData.length - totalRead);
				totalRead += bytesRead;
			} while (bytesRead != -1 && totalRead < packData.length);
		} catch (IOException e) {
		}
		try {
			dis.close();
		} catch (IOException e) {
		}
		releaseMemory();
		return true;
	}

	/**
	 * Entries must be sorted by ascending first id. Returns the last entry whose first id is at or
	 * below resourceId: with first ids 0, 10, 25, id 12 stops at 25 and steps back to entry 1, and
	 * id 30 stops at the last entry, 2.
	 */
	private static int findChunk(int resourceId) {
		int idx = 0;
		// The entry count is the length of the index file's own offset table less one, since that
		// table also holds the end offset.
		for (int count = indexOffsets.length - 1; idx < count; ++idx) {
			int current = indexData[idx * 2] & 0xff;
			// The second test stops at the last entry so ids above every first id land there; an
			// id below entry 0's first id yields -1.
			if (resourceId <= current || idx == count - 1) {
				if (resourceId < current) {
					idx--;
				}
				break;
			}
		}
		return idx;
	}

	public static SpriteSheet loadImage(int resourceId) {
		selectChunk(resourceId);
		// Reads through the image pack tables, so resourceId must belong to an 'i' entry. The
		// bytes must also be a PNG laid out as extractPalette expects.
		byte[] imgData = readChunk(resourceId, imageOffsets, imageData);
		return createImageFromData(imgData, 0, imgData.length);
	}

	public static ByteReader openReader(int resourceId) {
		selectChunk(resourceId);
		// The reader gets its own copy of the bytes, so a later pack switch does not change what
		// it holds.
		return new ByteReader(readChunk(resourceId, packOffsets, packData), resourceId);
	}

	/**
	 * chunkSize takes a resource id, so reader.resourceId must hold one, and that resource's pack
	 * must still be loaded.
	 */
	public static int readSize(ByteReader reader) {
		return chunkSize(reader.resourceId);
	}

	public static byte readByte(ByteReader reader) {
		// Returns the byte signed and advances the cursor by one; reading past the end throws.
		return reader.data[reader.cursor++];
	}

	public static int readInt(ByteReader reader) {
		// Little-endian like the pack headers: bytes 01 02 00 00 give 513. The cursor advances by
		// four.
		return (reader.data[reader.cursor++] & 0xff)
				+ ((reader.data[reader.cursor++] & 0xff) << 8)
				+ ((reader.data[reader.cursor++] & 0xff) << 16)
				+ ((reader.data[reader.cursor++] & 0xff) << 24);
	}

	public static byte[] readBytes(ByteReader reader, int length) {
		byte[] result = new byte[length];
		// If fewer than length bytes remain, arraycopy throws before the cursor moves, so the
		// reader keeps its position.
		System.arraycopy(reader.data, reader.cursor, result, 0, result.length);
		reader.cursor += length;
		return result;
	}

	public static byte[] loadBytes(int resourceId) {
		selectChunk(resourceId);
		// Returns a fresh copy of the raw bytes from the image pack; replaceImage uses it as the
		// source PNG.
		return readChunk(resourceId, imageOffsets, imageData);
	}

	private static int chunkSize(int resourceId) {
		int idx = findChunk(resourceId) * 2;
		// Index within the pack is the resource id minus its entry's first id.
		int local = resourceId - (indexData[idx] & 0xff);
		// The table is chosen by the entry's pack name, not by what is loaded, so the matching
		// pack must already be held.
		int[] table = (char) indexData[idx + 1] != 'i' ? packOffsets : imageOffsets;
		// Size is the next offset minus this one, and a next offset of 0 is skipped in favour of
		// the one after. With offsets 16, 40, 0, 70 and local index 1, the size is 70 - 40 = 30.
		return (table[local + 1] != 0 ? table[local + 1] : table[local + 2])
				- table[local];
	}

	private static byte[] readChunk(int resourceId, int[] offsets, byte[] body) {
		byte[] res = new byte[chunkSize(resourceId)];
		System
				.arraycopy(
						body,
						offsets[resourceId - (indexData[findChunk(resourceId) * 2] & 0xff)]
								- offsets[0], res, 0, res.length);
		return res;
	}

	/**
	 * Built by initCrcTable; crc32 and buildPng need it to be present.
	 */
	private static int[] crcTable;

	public static void initCrcTable() {
		crcTable = new int[256];
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 8; k > 0; k--) {
				if ((c & 1) == 1) {
					// This is the standard reflected CRC-32 polynomial used for PNG chunk
					// checksums.
					c = c >>> 1 ^ 0xedb88320;
				} else {
					c >>>= 1;
				}
			}
			crcTable[n] = c;
		}
	}

	public static void clearCrcTable() {
		crcTable = null;
	}

	public static int crc32(byte[] data, int offset, int length) {
		// The running value starts at all ones and is inverted at the end, so a length of 0
		// returns 0.
		int c = -1;
		while (length-- != 0) {
			c = c >>> 8 ^ crcTable[(c ^ data[offset++]) & 0xff];
		}
		return ~c;
	}

	/**
	 * A single Player is shared by all music calls. paused blocks playMusic, and looping sets the
	 * loop count of each new Player.
	 */
	private static Player player = null;
	private static PlayerListener listener = null;
	private static boolean paused = false;
	private static boolean looping = false;

	public static void stopMusic() {
		releasePlayer();
	}

	public static void setMusicListener(PlayerListener listener) {
		GameCore.listener = listener;
	}

	public static void setMusicLooping(boolean looping) {
		GameCore.looping = looping;
	}

	public static synchronized void toggleMusicPause() {
		try {
			// Pausing a looping track only stops it so it can resume later; a non-looping track is
			// released and is not restarted on resume.
			if (!paused) {
				paused = true;
				if (!looping) {
					releasePlayer();
				} else if (player != null) {
					player.stop();
				}
			} else {
				paused = false;
				// Resume needs an existing player; if there is none, the resulting exception is
				// caught below.
				if (looping) {
					player.prefetch();
					player.setLoopCount(-1);
					player.start();
				}
			}
		} catch (Exception e) {
		}
	}

	public static synchronized void playMusic(MIDlet midlet, String path) {
		try {
			// Nothing starts while paused or while a player exists in any state other than CLOSED
			// or PREFETCHED, such as STARTED. A stopped or finished track returns to PREFETCHED,
			// so a new one may then replace it.
			if (!paused
					&& (player == null || player.getState() == Player.CLOSED || player.getState() == Player.PREFETCHED)) {
				releasePlayer();
				player = Manager.createPlayer(new DataInputStream(midlet.getClass()
						.getResourceAsStream(path)), "audio/midi");
				if (listener != null) {
					// The listener is attached before start so it receives that Player's events
					// from the beginning.
					player.addPlayerListener(listener);
				}
				// The loop count is set before start, since a started Player cannot accept it; -1
				// loops without end.
				if (looping) {
					player.setLoopCount(-1);
				} else {
					player.setLoopCount(1);
				}
				player.prefetch();
				player.start();
			}
		} catch (Exception e) {
		}
	}

	public static synchronized void releasePlayer() {
		if (player != null) {
			// Each step has its own try so a failure in one still lets the rest run, and player is
			// set to null in every case.
			try {
				player.stop();
			} catch (Exception e) {
			}
			try {
				player.deallocate();
			} catch (Exception e) {
			}
			try {
				player.close();
			} catch (Exception e) {
			}
			try {
				if (listener != null) {
					player.removePlayerListener(listener);
				}
			} catch (Exception e) {
			}
			player = null;
		}
	}

	public static void initScreen(MIDlet midlet, int width, int height) {
		// Order matters: the index is loaded, then Random and the CRC table are built, then the
		// screen size is stored, which createBuffers and setViewport read later.
		initialize(midlet);
		initRandom();
		initCrcTable();
		screenWidth = width;
		screenHeight = height;
	}

	public static void shutdown() {
		stopMusic();
		releaseRandom();
		clearBitBuffer();
		clearCrcTable();
		releaseBuffers();
		// reset drops the index, so initialize must run again before any resource call.
		reset();
	}

	// Read game save files
	public static void loadSave(byte[] buffer) {
		try {
			// Uses record 1 of store "sav" and does not create the store; if the store is missing,
			// the exception is swallowed and buffer is unchanged.
			RecordStore rs = RecordStore.openRecordStore("sav", false);
			byte[] recordData = rs.getRecord(1);
			rs.closeRecordStore();
			// Copies exactly buffer.length bytes; a shorter record throws before anything is
			// copied, so buffer keeps its old contents.
			System.arraycopy(recordData, 0, buffer, 0, buffer.length);
			releaseMemory();
		} catch (Exception e) {
		}
	}

	public static void writeSave(byte[] buffer) {
		try {
			RecordStore rs = RecordStore.openRecordStore("sav", true);
			// The first record of a new store gets id 1, so later saves overwrite that record.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(buffer, 0, buffer.length);
			} else {
				rs.setRecord(1, buffer, 0, buffer.length);
			}
			rs.closeRecordStore();
			releaseMemory();
		} catch (Exception e) {
		}
	}

	public static void vibrate(Display display) {
		try {
			// Starts vibration at level 100 for 1000 ms; an IllegalStateException from the device
			// is ignored.
			DeviceControl.startVibra(100, 1000L);
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * Set by initScreen; used to clamp viewport sizes and to size the map buffer.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static DirectGraphics screenGraphics;
	public static int status = 0;

	/**
	 * Bit 2 of options flips horizontally and bit 1 vertically. Because a flip mirrors the whole
	 * image before placement, the source rectangle is mirrored too: in a 64-wide image, srcX 16
	 * and width 16 become x = 64 - 32 = 32.
	 */
	public static void drawAligned(DirectGraphics dg, SpriteSheet image, int srcX, int srcY, int width, int height, int options) {
		int x = srcX;
		int y = srcY;
		int flags = 0;
		if ((options & 2) != 0) {
			flags |= DirectGraphics.FLIP_HORIZONTAL;
			x = image.image.getWidth() - (srcX + width);
		}
		if ((options & 1) != 0) {
			flags |= DirectGraphics.FLIP_VERTICAL;
			y = image.image.getHeight() - (srcY + height);
		}
		// The whole image is drawn shifted by -x, -y so the wanted rectangle lands at the
		// destination origin, and the tile-sized destination clips the rest.
		dg.drawImage(image.image, -x, -y, Graphics.TOP | Graphics.LEFT, flags);
	}

	/**
	 * tileBuffer is a one-tile scratch image where each tile is flipped and clipped before being
	 * copied into mapBuffer.
	 */
	private static SpriteSheet tileBuffer = null;
	private static DirectGraphics tileGraphics = null;
	/**
	 * mapBuffer covers the screen rounded up to whole tiles plus two more tiles in each direction,
	 * and is used with wraparound so scrolling repaints only new edges.
	 */
	private static SpriteSheet mapBuffer = null;
	private static Graphics mapGraphics = null;
	private static int mapWidth;
	private static int mapHeight;

	public static void createBuffers(int width, int height) {
		// Buffers are created only once; calls with another tile size keep the old buffers until
		// releaseBuffers runs.
		if (mapBuffer == null) {
			tileBuffer = createMutableImage(width, height);
			tileGraphics = DirectUtils.getDirectGraphics(getGraphics(tileBuffer));
			// With a 176-pixel-wide screen and 16-pixel tiles, this is 11 + 2 + 0 = 13 tiles, or
			// 208 pixels; with 24-pixel tiles it is 7 + 2 + 1 = 10 tiles, or 240 pixels.
			mapWidth = (GameCore.screenWidth / width + 2 + (GameCore.screenWidth
					% width > 0 ? 1 : 0))
					* width;
			mapHeight = (GameCore.screenHeight / height + 2 + (GameCore.screenHeight
					% height > 0 ? 1 : 0))
					* height;
			mapBuffer = createMutableImage(mapWidth, mapHeight);
			mapGraphics = getGraphics(mapBuffer);
		}
	}

	public static void releaseBuffers() {
		releaseImage(mapBuffer);
		mapGraphics = null;
		mapBuffer = null;
		releaseImage(tileBuffer);
		tileBuffer = null;
		tileGraphics = null;
	}

	public static void clearLayer(TileMap layerData) {
		layerData.tileIds = null;
		layerData.dimensions = null;
		layerData.tileSet = null;
	}

	// Stores a tile and redraws it into the map buffer when it lies in the cached area
	public static void setTile(TileMap layerData, int column, int row, int tile, int flags) {
		// dimensions holds [0] the map width in tiles (the row stride), [2]/[3] the tile size,
		// [4]/[5] the viewport position, [6]/[7] its size and [8]/[9] the map size in pixels.
		int tileWidth = layerData.dimensions[2];
		int tileHeight = layerData.dimensions[3];
		// Each tileIds entry keeps the flip flags in the high byte and the tile number in the low
		// byte.
		layerData.tileIds[row * layerData.dimensions[0] + column] = (short) ((flags & 0xff) << 8 | tile & 0xff);
		int x = column * layerData.dimensions[2];
		int y = row * layerData.dimensions[3];
		// The buffer holds the viewport widened out to whole tiles, and a tile is repainted only
		// if it falls inside that span.
		int left = layerData.dimensions[4] / tileWidth * tileWidth;
		int top = layerData.dimensions[5] / tileHeight * tileHeight;
		int right = layerData.dimensions[4] + layerData.dimensions[6];
		int bottom = layerData.dimensions[5] + layerData.dimensions[7];
		int alignedRight = (right / tileWidth + (right % tileWidth > 0 ? 1 : 0)) * tileWidth;
		int alignedBottom = (bottom / tileHeight + (bottom % tileHeight > 0 ? 1 : 0)) * tileHeight;
		if (x >= left && x < alignedRight && y >= top && y < alignedBottom) {
			// bufferX includes the sub-tile offset, and drawTile snaps down to the grid. With
			// 16-pixel tiles, viewport x 40 and bufferX 8, the tile at x 48 goes to 8 + 16 = 24,
			// which snaps to 16.
			drawTile(layerData, (layerData.bufferX + (x - left) + mapWidth) % mapWidth,
					(layerData.bufferY + (y - top) + mapHeight) % mapHeight, tile & 0xff,
					flags & 0xff);
		}
	}

	public static void setViewport(TileMap layerData, int x, int y, int width, int height) {
		// Clamping to the screen keeps the viewport smaller than the map buffer, which has two
		// spare tiles.
		if (width > screenWidth) {
			width = screenWidth;
		}
		if (height > screenHeight) {
			height = screenHeight;
		}
		// Integer.MAX_VALUE is the marker refreshLayer sets to force a full redraw. Otherwise the
		// old position, clamped to the map's left and top edges as drawn, is kept so updateLayer
		// can compute the scroll distance.
		if (layerData.drawnX != Integer.MAX_VALUE) {
			layerData.drawnX = Math.max(0, layerData.dimensions[4]);
			layerData.drawnY = Math.max(0, layerData.dimensions[5]);
		}
		layerData.dimensions[4] = x;
		layerData.dimensions[5] = y;
		layerData.dimensions[6] = width;
		layerData.dimensions[7] = height;
		updateLayer(layerData);
	}

	// Draws the wrapped map buffer in up to four parts
	public static void drawLayer(TileMap layerData, Graphics g, int x, int y) {
		// A viewport lying wholly outside the map draws nothing.
		if (layerData.dimensions[4] + layerData.dimensions[6] <= 0
				|| layerData.dimensions[4] >= layerData.dimensions[8]
				|| layerData.dimensions[5] + layerData.dimensions[7] <= 0
				|| layerData.dimensions[5] >= layerData.dimensions[9]) {
			return;
		}
		// When the viewport hangs past the left or top edge, the map starts at 0, so drawing
		// shifts by the overhang: x -10 draws 10 pixels further right.
		if (layerData.dimensions[4] < 0) {
			x -= layerData.dimensions[4];
		}
		if (layerData.dimensions[5] < 0) {
			y -= layerData.dimensions[5];
		}
		if (layerData.visibleWidth > 0 && layerData.visibleHeight > 0) {
			// The four parts are the main block from the buffer origin, the part below it wrapped
			// from row 0, the corner from (0, 0), and the part to the right wrapped from column 0.
			g.drawRegion(mapBuffer.image, layerData.bufferX, layerData.bufferY,
					layerData.visibleWidth, layerData.visibleHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
		}
		if (layerData.visibleWidth > 0 && layerData.wrapHeight > 0) {
			g.drawRegion(mapBuffer.image, layerData.bufferX, 0,
					layerData.visibleWidth, layerData.wrapHeight, 0, x, y
							+ layerData.visibleHeight, Graphics.TOP | Graphics.LEFT);
		}
		if (layerData.wrapWidth > 0 && layerData.wrapHeight > 0) {
			g.drawRegion(mapBuffer.image, 0, 0,
					layerData.wrapWidth, layerData.wrapHeight, 0, x
							+ layerData.visibleWidth, y + layerData.visibleHeight, Graphics.TOP | Graphics.LEFT);
		}
		if (layerData.wrapWidth > 0 && layerData.visibleHeight > 0) {
			g.drawRegion(mapBuffer.image, 0, layerData.bufferY,
					layerData.wrapWidth, layerData.visibleHeight, 0, x
							+ layerData.visibleWidth, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void refreshLayer(TileMap layerData) {
		// With the drawn position at MAX_VALUE, updateLayer's delta becomes a huge negative
		// number, which forces redrawRegion.
		layerData.drawnY = Integer.MAX_VALUE;
		layerData.drawnX = Integer.MAX_VALUE;
		setViewport(layerData, layerData.dimensions[4],
				layerData.dimensions[5], layerData.dimensions[6],
				layerData.dimensions[7]);
	}

	/**
	 * scrollX/scrollY are read only by redrawRegion, which uses them to choose the buffer origin
	 * on a full redraw.
	 */
	public static void setLayerScroll(TileMap layerData, int screenX, int screenY) {
		layerData.scrollX = screenX;
		layerData.scrollY = screenY;
	}

	/**
	 * In TileMap, bufferX/bufferY hold the buffer position of the viewport's top-left pixel.
	 * visibleWidth/Height are the part drawn before the buffer edge, wrapWidth/Height the part
	 * wrapped to 0, and drawnX/drawnY the last drawn position.
	 */
	private static void updateLayer(TileMap layerData) {
		int tileWidth = layerData.dimensions[2];
		int tileHeight = layerData.dimensions[3];
		int nextX = layerData.dimensions[4];
		int nextY = layerData.dimensions[5];
		int nextWidth = layerData.dimensions[6];
		int nextHeight = layerData.dimensions[7];
		if (nextX >= layerData.dimensions[8]
				|| nextY >= layerData.dimensions[9]
				|| nextX + nextWidth <= 0
				|| nextY + nextHeight <= 0) {
			// An off-map viewport returns early and leaves drawnX/drawnY unchanged.
			return;
		}
		// The distance is measured between clamped positions: a viewport hanging past the left or
		// top edge draws the map from 0 however far it hangs.
		int deltaX = Math.max(0, nextX) - layerData.drawnX;
		int deltaY = Math.max(0, nextY) - layerData.drawnY;
		if (deltaX == 0 && deltaY == 0) {
			return;
		}
		// Bit 1 means the left edge is clipped, 8 the top edge, 2 the right edge reached and 4 the
		// bottom edge reached. scrollLayer skips drawing an edge that lies beyond the map.
		int edgeFlags = 0;
		if (nextX < 0) {
			nextWidth += nextX;
			nextX = 0;
			edgeFlags |= 1;
		}
		if (nextY < 0) {
			nextHeight += nextY;
			nextY = 0;
			edgeFlags |= 8;
		}
		if (nextX + nextWidth >= layerData.dimensions[8]) {
			nextWidth = layerData.dimensions[8] - nextX;
			edgeFlags |= 2;
		}
		if (nextY + nextHeight >= layerData.dimensions[9]) {
			nextHeight = layerData.dimensions[9] - nextY;
			edgeFlags |= 4;
		}
		// Scrolling paints at most one new column or row per side, so any move of more than one
		// tile repaints everything. With 16-pixel tiles, a move of 16 scrolls and a move of 17
		// redraws.
		if (Math.abs(deltaX) > tileWidth || Math.abs(deltaY) > tileHeight) {
			redrawRegion(layerData, nextX, nextY, nextWidth, nextHeight);
		} else {
			scrollLayer(layerData, deltaX, deltaY, nextX, nextY, nextWidth,
					nextHeight, edgeFlags);
		}
		// The clamped position is stored, and the next call measures its delta from it.
		layerData.drawnX = nextX;
		layerData.drawnY = nextY;
	}

	private static void redrawRegion(TileMap layerData, int startX, int startY, int drawWidth, int drawHeight) {
		int tileWidth = layerData.dimensions[2];
		int tileHeight = layerData.dimensions[3];
		int startTileX = startX / tileWidth;
		// The -1 keeps a region ending exactly on a grid line from taking in the next tile: startX
		// 40 with width 100 covers tiles 2 to 8.
		int endTileX = (startX + drawWidth - 1) / tileWidth;
		int startTileY = startY / tileHeight;
		int endTileY = (startY + drawHeight - 1) / tileHeight;
		int tileIndex = startTileY * layerData.dimensions[0];
		// The buffer origin restarts at scrollX/scrollY rounded up to a whole tile, and the sub-tile
		// offset is added after drawing. With 16 tiles and startX 40, drawing starts at column 2
		// and the origin gains 8.
		layerData.bufferX = (layerData.scrollX / tileWidth + (layerData.scrollX
				% tileWidth > 0 ? 1 : 0))
				* tileWidth;
		layerData.bufferY = (layerData.scrollY / tileHeight + (layerData.scrollY
				% tileHeight > 0 ? 1 : 0))
				* tileHeight;
		int drawY = layerData.bufferY;
		for (int ty = startTileY; ty <= endTileY; ++ty) {
			int drawX = layerData.bufferX;
			for (int tx = startTileX; tx <= endTileX; ++tx) {
				int tileInfo = layerData.tileIds[tileIndex + tx];
				drawTile(layerData, drawX, drawY, tileInfo & 255,
						(tileInfo & 65280) >> 8);
				drawX += tileWidth;
			}
			tileIndex += layerData.dimensions[0];
			drawY += tileHeight;
		}
		layerData.bufferX += startX % tileWidth;
		layerData.bufferY += startY % tileHeight;
		// After a full redraw the view lies in one unwrapped block.
		layerData.visibleWidth = drawWidth;
		layerData.visibleHeight = drawHeight;
		layerData.wrapHeight = 0;
		layerData.wrapWidth = 0;
		// These hold the tile-aligned bounds of what the buffer now holds, and scrolling past them
		// draws a new edge. startX + drawWidth of 100 with 16 tiles gives endX 112.
		layerData.startX = startX / tileWidth * tileWidth;
		layerData.startY = startY / tileHeight * tileHeight;
		layerData.endX = (startX + drawWidth + ((startX + drawWidth)
				% tileWidth > 0 ? tileWidth : 0))
				/ tileWidth * tileWidth;
		layerData.endY = (startY + drawHeight + ((startY + drawHeight)
				% tileHeight > 0 ? tileHeight : 0))
				/ tileHeight * tileHeight;
	}

	// Shifts the wrapped buffer origin and draws only the newly exposed tile rows/columns
	private static void scrollLayer(TileMap layerData, int movedX, int movedY, int startX, int startY, int drawWidth, int drawHeight,
			int options) {
		boolean redraw = false;
		int tileWidth = layerData.dimensions[2];
		int tileHeight = layerData.dimensions[3];
		// Adding the buffer size before % keeps the origin non-negative for moves to the left or
		// up.
		layerData.bufferX = (layerData.bufferX + movedX + mapWidth)
				% mapWidth;
		layerData.bufferY = (layerData.bufferY + movedY + mapHeight)
				% mapHeight;
		if (movedX > 0) {
			// The main block runs to the buffer edge, and the rest of the view wraps to column 0.
			layerData.visibleWidth = mapWidth - layerData.bufferX;
			if (layerData.visibleWidth >= drawWidth) {
				layerData.visibleWidth = drawWidth;
				layerData.wrapWidth = 0;
			} else {
				layerData.wrapWidth = drawWidth - layerData.visibleWidth;
			}
			// A new column is needed once the view's right edge, startX + drawWidth, reaches endX;
			// bit 2 means the map has no column beyond it.
			if (startX >= layerData.endX - drawWidth
					&& (options & 2) == 0) {
				redraw = true;
				drawEdgeRight(layerData, startX, startY, drawWidth,
						drawHeight);
			}
		} else if (movedX < 0) {
			layerData.visibleWidth = mapWidth - layerData.bufferX;
			if (layerData.visibleWidth >= drawWidth) {
				layerData.visibleWidth = drawWidth;
				layerData.wrapWidth = 0;
			} else {
				layerData.wrapWidth = drawWidth - layerData.visibleWidth;
			}
			// Moving left past the cached start bound exposes the column at startX, unless bit 1
			// says the view is clipped at the map's left edge.
			if (startX < layerData.startX && (options & 1) == 0) {
				redraw = true;
				drawEdgeLeft(layerData, startX, startY, drawWidth, drawHeight);
			}
		}
		if (movedY > 0) {
			layerData.visibleHeight = mapHeight - layerData.bufferY;
			if (layerData.visibleHeight >= drawHeight) {
				layerData.visibleHeight = drawHeight;
				layerData.wrapHeight = 0;
			} else {
				layerData.wrapHeight = drawHeight - layerData.visibleHeight;
			}
			if (startY >= layerData.endY - drawHeight
					&& (options & 4) == 0) {
				redraw = true;
				drawEdgeBottom(layerData, startX, startY, drawWidth,
						drawHeight);
			}
		} else if (movedY < 0) {
			layerData.visibleHeight = mapHeight - layerData.bufferY;
			if (layerData.visibleHeight >= drawHeight) {
				layerData.visibleHeight = drawHeight;
				layerData.wrapHeight = 0;
			} else {
				layerData.wrapHeight = drawHeight - layerData.visibleHeight;
			}
			if (startY < layerData.startY && (options & 8) == 0) {
				redraw = true;
				drawEdgeTop(layerData, startX, startY, drawWidth, drawHeight);
			}
		}
		if (redraw) {
			// After an edge is drawn, the cached tile bounds are recomputed from the new view, as
			// in redrawRegion.
			layerData.startX = startX / tileWidth * tileWidth;
			layerData.startY = startY / tileHeight * tileHeight;
			layerData.endX = (startX + drawWidth + ((startX + drawWidth)
					% tileWidth > 0 ? tileWidth : 0))
					/ tileWidth * tileWidth;
			layerData.endY = (startY + drawHeight + ((startY + drawHeight)
					% tileHeight > 0 ? tileHeight : 0))
					/ tileHeight * tileHeight;
		}
	}

	private static void drawEdgeRight(TileMap layerData, int startX, int startY, int drawWidth, int drawHeight) {
		int tileWidth = layerData.dimensions[2];
		int tileHeight = layerData.dimensions[3];
		// The column just past the view's right edge: startX 44 with width 100 and 16-pixel tiles
		// gives column 9.
		int tileX = (startX + drawWidth) / tileWidth;
		int startTileY = startY / tileHeight;
		int endTileY = (startY + drawHeight - 1) / tileHeight;
		// Its place in the buffer is one view width right of the origin, wrapped; drawTile snaps
		// it to the grid.
		int drawX = (layerData.bufferX + drawWidth + mapWidth) % mapWidth;
		int drawY = layerData.bufferY;
		int tileIndex = startTileY * layerData.dimensions[0];
		for (int ty = startTileY; ty <= endTileY; ++ty) {
			int tileInfo = layerData.tileIds[tileIndex + tileX];
			drawTile(layerData, drawX, drawY, tileInfo & 255,
					(tileInfo & 65280) >> 8);
			tileIndex += layerData.dimensions[0];
			// Rows wrap vertically as they move down the buffer.
			drawY = (drawY + tileHeight + mapHeight) % mapHeight;
		}
	}

	private static void drawEdgeBottom(TileMap layerData, int startX, int startY, int drawWidth, int drawHeight) {
		int tileWidth = layerData.dimensions[2];
		// The row just below the view's bottom edge is painted across all columns the view spans.
		int tileY = (startY + drawHeight) / layerData.dimensions[3];
		int startTileX = startX / tileWidth;
		int endTileX = (startX + drawWidth - 1) / tileWidth;
		int drawY = (layerData.bufferY + drawHeight + mapHeight) % mapHeight;
		int drawX = layerData.bufferX;
		int tileIndex = tileY * layerData.dimensions[0];
		for (int tx = startTileX; tx <= endTileX; ++tx) {
			int tileInfo = layerData.tileIds[tileIndex + tx];
			drawTile(layerData, drawX, drawY, tileInfo & 255,
					(tileInfo & 65280) >> 8);
			drawX = (drawX + tileWidth + mapWidth) % mapWidth;
		}
	}

	private static void drawEdgeLeft(TileMap layerData, int startX, int startY, int drawWidth, int drawHeight) {
		int tileWidth = layerData.dimensions[2];
		int tileHeight = layerData.dimensions[3];
		// The column containing startX is painted at the buffer origin, which scrollLayer has
		// already moved.
		int tileX = startX / tileWidth;
		int startTileY = startY / tileHeight;
		int endTileY = (startY + drawHeight - 1) / tileHeight;
		int drawX = layerData.bufferX;
		int drawY = layerData.bufferY;
		int tileIndex = startTileY * layerData.dimensions[0];
		for (int ty = startTileY; ty <= endTileY; ++ty) {
			int tileInfo = layerData.tileIds[tileIndex + tileX];
			drawTile(layerData, drawX, drawY, tileInfo & 255,
					(tileInfo & 65280) >> 8);
			tileIndex += layerData.dimensions[0];
			drawY = (drawY + tileHeight + mapHeight) % mapHeight;
		}
	}

	private static void drawEdgeTop(TileMap layerData, int startX, int startY, int drawWidth, int drawHeight) {
		int tileWidth = layerData.dimensions[2];
		// The row containing startY is painted at the buffer origin, wrapping horizontally.
		int tileY = startY / layerData.dimensions[3];
		int startTileX = startX / tileWidth;
		int endTileX = (startX + drawWidth - 1) / tileWidth;
		int drawY = layerData.bufferY;
		int drawX = layerData.bufferX;
		int tileIndex = tileY * layerData.dimensions[0];
		for (int tx = startTileX; tx <= endTileX; ++tx) {
			int tileInfo = layerData.tileIds[tileIndex + tx];
			drawTile(layerData, drawX, drawY, tileInfo & 255,
					(tileInfo & 65280) >> 8);
			drawX = (drawX + tileWidth + mapWidth) % mapWidth;
		}
	}

	private static void drawTile(TileMap layerData, int screenX, int screenY, int tileIndex, int flags) {
		int tileWidth = layerData.dimensions[2];
		int tileHeight = layerData.dimensions[3];
		// Tile numbers are 1-based: tile 1 is the tile set's top-left cell.
		tileIndex--;
		int x = screenX / tileWidth * tileWidth;
		int y = screenY / tileHeight * tileHeight;
		int gridWidth = layerData.tileSet.image.getWidth() / tileWidth;
		// Cells are read row by row across the tile set. With a 128-wide set and 16-pixel tiles
		// there are 8 per row, so tile 10 becomes index 9, which is the cell at 16, 16.
		int tileX = tileIndex % gridWidth * tileWidth;
		int tileY = tileIndex / gridWidth * tileHeight;
		// The flipped tile is drawn first into the one-tile buffer, whose size clips it, and that
		// buffer is then copied into the map buffer.
		drawAligned(tileGraphics, layerData.tileSet, tileX, tileY, tileWidth,
				tileHeight, flags);
		mapGraphics.drawImage(tileBuffer.image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void releaseImage(SpriteSheet image) {
		// Null is accepted, and the fields are cleared so their objects can be collected.
		if (image != null) {
			image.graphics = null;
			image.paletteData = null;
			image.image = null;
			image.pngData = null;
		}
	}

	public static SpriteSheet createMutableImage(int width, int height) {
		// The SpriteSheet keeps the mutable image's Graphics and has no source bytes or palette.
		Image image = Image.createImage(width, height);
		return new SpriteSheet(image, image.getGraphics(), null,
				null);
	}

	public static SpriteSheet createImageFromData(byte[] data, int offset, int length) {
		// The palette is read from the start of data, whatever offset is given.
		byte[] palette = extractPalette(data);
		return new SpriteSheet(Image.createImage(data, offset, length),
				null, data, palette);
	}

	public static byte[] getData(SpriteSheet image) {
		return image.paletteData;
	}

	public static Graphics getGraphics(SpriteSheet image) {
		return image.graphics;
	}

	/**
	 * Without an old image the source PNG is loaded from the image pack; otherwise
	 * oldImage.pngData is reused as the source bytes.
	 */
	public static SpriteSheet replaceImage(SpriteSheet oldImage, int resourceId, byte[] palette, int transparencyIndex) {
		byte[] data = null;
		if (oldImage != null) {
			data = oldImage.pngData;
		} else {
			data = loadBytes(resourceId);
		}
		// The new image, and the bytes kept with it, come from the rebuilt PNG, and the palette
		// kept is the one passed in.
		data = buildPng(data, palette, transparencyIndex);
		return new SpriteSheet(Image.createImage(data, 0, data.length),
				null, data, palette);
	}

	// Rebuilds a PNG with the chunk at offset 33 replaced and an optional tRNS chunk inserted
	public static byte[] buildPng(byte[] originalData, byte[] newPalette, int transparencyIndex) {
		byte[] newData = null;
		byte[] trnsChunk = null;
		int paletteOffset = 33;
		// PNG chunk fields are big-endian, unlike the little-endian pack headers. A chunk is a
		// 4-byte length, a 4-byte type, the data and a 4-byte CRC, so the data starts at offset
		// 41.
		int paletteLength = ((originalData[paletteOffset] & 255) << 24)
				+ ((originalData[paletteOffset + 1] & 255) << 16)
				+ ((originalData[paletteOffset + 2] & 255) << 8)
				+ (originalData[paletteOffset + 3] & 255);
		if (transparencyIndex != -1) {
			// The chunk holds 4 bytes of length, 4 of type, t + 1 alpha bytes and 4 of CRC, which
			// is 13 + t bytes in all. For t = 3, the alpha bytes are FF FF FF 00: entries before t
			// are opaque and entry t is transparent.
			trnsChunk = new byte[13 + transparencyIndex];
			for (int i = 0; i < trnsChunk.length; i++) {
				trnsChunk[i] = 0;
			}
			// Only the lowest byte of the length field is written.
			trnsChunk[3] = (byte) (transparencyIndex + 1);
			// These bytes are the chunk type named in the comment above.
			trnsChunk[4] = 116;
			trnsChunk[5] = 82;
			trnsChunk[6] = 78;
			trnsChunk[7] = 83;
			int k = 8;
			while (k < 8 + transparencyIndex) {
				trnsChunk[k] = -1;
				k++;
			}
			trnsChunk[k++] = 0;
			newData = new byte[originalData.length + trnsChunk.length];
			// The new chunk is inserted at byte 93, and everything after it shifts by its length.
			// This point follows the replaced chunk only when its length is 48, since 41 + 48 + 4
			// = 93.
			System.arraycopy(originalData, 0, newData, 0, 41 + 52);
			System.arraycopy(trnsChunk, 0, newData, 41 + 52,
					trnsChunk.length);
			System.arraycopy(originalData, 41 + 52, newData, 41 + 52
					+ trnsChunk.length, originalData.length - (41 + 52));
			// The replaced chunk lies before the insertion point, so it has the same offsets in
			// both branches. newPalette must hold at least paletteLength bytes.
			System.arraycopy(newPalette, 0, newData, paletteOffset + 8,
					paletteLength);
			// The CRC covers the type and data, from index 4 for the data length plus 4 bytes, and
			// is written into the chunk's last four bytes.
			int crc = crc32(trnsChunk, 4, trnsChunk[3] + 4);
			newData[41 + 52 + trnsChunk.length - 4] = (byte) ((crc & -16777216) >> 24);
			newData[41 + 52 + trnsChunk.length - 3] = (byte) ((crc & 16711680) >> 16);
			newData[41 + 52 + trnsChunk.length - 2] = (byte) ((crc & 65280) >> 8);
			newData[41 + 52 + trnsChunk.length - 1] = (byte) (crc & 255);
		} else {
			newData = new byte[originalData.length];
			System.arraycopy(originalData, 0, newData, 0, newData.length);
			System.arraycopy(newPalette, 0, newData, paletteOffset + 8,
					paletteLength);
		}
		// The replaced chunk's CRC follows its data and covers its type and data, so it must be
		// recomputed after the new palette is copied in.
		int crcOffset = paletteOffset + 8 + paletteLength;
		int crcLength = paletteLength + 4;
		int newCrc = crc32(newData, paletteOffset + 4, crcLength);
		newData[crcOffset] = (byte) ((newCrc & -16777216) >> 24);
		newData[crcOffset + 1] = (byte) ((newCrc & 16711680) >> 16);
		newData[crcOffset + 2] = (byte) ((newCrc & 65280) >> 8);
		newData[crcOffset + 3] = (byte) (newCrc & 255);
		return newData;
	}

	public static byte[] extractPalette(byte[] data) {
		int paletteOffset = 33;
		// The array is sized from the chunk's big-endian length field, and the data that follows
		// the type is copied into it.
		byte[] palette = new byte[((data[paletteOffset] & 255) << 24)
				+ ((data[paletteOffset + 1] & 255) << 16)
				+ ((data[paletteOffset + 2] & 255) << 8)
				+ (data[paletteOffset + 3] & 255)];
		System.arraycopy(data, paletteOffset + 8, palette, 0, palette.length);
		return palette;
	}

	public static byte[] createRgbBuffer(int pixelCount) {
		// Three bytes per pixel; writeRgb fills them.
		return new byte[pixelCount * 3];
	}

	public static int packArgb(int r, int g, int b) {
		// Alpha is 255, fully opaque, so r 1, g 2, b 3 give 0xFF010203.
		int color = 255;
		color = color << 8 | r & 255;
		color = color << 8 | g & 255;
		color = color << 8 | b & 255;
		return color;
	}

	public static void writeRgb(byte[] buffer, int index, int color) {
		int offset = index * 3;
		// Stores R, G and B at index * 3; the alpha byte of color is dropped.
		buffer[offset] = (byte) ((color & 16711680) >> 16);
		buffer[offset + 1] = (byte) ((color & 65280) >> 8);
		buffer[offset + 2] = (byte) (color & 255);
	}

	private static Random random = null;

	public static int nextRandom() {
		// Needs initRandom first; results span the whole int range, including negative values.
		return random.nextInt();
	}

	public static void initRandom() {
		random = new Random();
	}

	public static void releaseRandom() {
		random = null;
	}

	private static byte[] bitBuffer;
	private static int bitPosition;

	public static void setBitBuffer(byte[] buffer) {
		// Resets the position to bit 0 of the new buffer.
		bitBuffer = buffer;
		bitPosition = 0;
	}

	public static void setBitPosition(int bit) {
		bitPosition = bit;
	}

	public static int getBitPosition() {
		return bitPosition;
	}

	// Reads bits most significant first
	public static int readBits(int count) {
		int value = 0;
		for (int n = 1; n <= count; n++) {
			int pos = bitPosition >> 3;
			// Bit 7 of each byte comes first, and the value is built most significant bit first:
			// byte 0xA0 read with count 3 from position 0 gives binary 101, which is 5.
			int bit = bitBuffer[pos] >> 7 - (bitPosition - (pos << 3)) & 1;
			value += bit << count - n;
			bitPosition++;
		}
		return value;
	}

	/**
	 * Writes the low count bits of value, most significant first, setting or clearing each bit in
	 * place and leaving the others in the byte as they were. Reads and writes share the position,
	 * so reading back what was written needs setBitPosition first.
	 */
	public static void writeBits(int value, int count) {
		for (int n = 1; n <= count; n++) {
			int pos = bitPosition >> 3;
			byte mask = (byte) (1 << 7 - (bitPosition - (pos << 3)));
			if ((value & 1 << count - n) != 0) {
				bitBuffer[pos] = (byte) (bitBuffer[pos] | mask);
			} else {
				bitBuffer[pos] = (byte) (bitBuffer[pos] & (byte) (255 ^ mask));
			}
			bitPosition++;
		}
	}

	public static void clearBitBuffer() {
		bitBuffer = null;
	}

	/**
	 * The body is empty, so the calls after loading and saving do nothing.
	 */
	public static void releaseMemory() {
	}
}
