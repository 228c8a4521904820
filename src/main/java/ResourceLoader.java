/*
 * Keeps the shared state for loading resources, drawing a scrolling tile map, laying out text and
 * replaying packed draw commands, all in static fields. Resources are read once into a 32-slot
 * byte cache and served from it as streams, images, and map or text tables. computeLayout needs
 * the map size that loadMap sets, and initBuffers needs the window size that computeLayout sets;
 * only then can updateScroll, redrawAll and drawScene paint map cells into a wrapping off-screen
 * buffer and copy it to the screen around a clip hole. Text slots from loadText are measured,
 * wrapped and drawn through BitmapFont, and drawOps replays ops that the write methods pack into
 * three bit lists.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the program has one map, one scene buffer, one text table and one
 * command buffer at a time, shared by all callers.
 */
public abstract class ResourceLoader {
    /**
     * Set while a loadText call shows its own progress; a loadText that starts while it is set
     * reports in the 40 to 80 range instead of 0 to 100.
     */
    public static boolean textLoading = false;
    public static byte loadingProgress;
    public static boolean textDone = false;
    /**
     * Forces the next redrawAll to repaint every cell even if the scroll position has not changed;
     * set by initBuffers and resetBuffers, cleared by redrawAll.
     */
    protected static boolean dirty;
    /**
     * Modes 0 and 4 make updateScroll ease toward the camera; mode 2 makes drawScene centre the
     * buffer without scrolling and makes redrawAll start at slot 0.
     */
    protected static int viewMode;
    public static int imageMask = 65535;
    public static byte[] tempBytes;
    public static int activeId;
    public static int callStackTop;
    /**
     * Base-layer cells: only one of cellBytes and cellShorts is allocated, as byteCells says. A
     * byte cell keeps a 2-bit transform above a 6-bit tile index, a short cell a 2-bit transform
     * above a 14-bit index.
     */
    private static byte[] cellBytes;
    private static short[] cellShorts;
    private static boolean byteCells;
    /**
     * One byte per base cell; all zero unless the map file carries its flag block.
     */
    public static byte[] cellFlags;
    public static int screenW;
    public static int screenH;
    /**
     * While true, updateScroll and drawScene do no tile work, so only script output is drawn.
     */
    public static boolean noTiles = true;
    public static int viewW;
    public static int viewH;
    /**
     * originX and originY are the view's top-left on screen; with marginRight and marginBottom
     * they bound the view rectangle used by computeLayout, drawScene and drawTile.
     */
    public static short originX;
    public static short originY;
    public static short marginRight;
    public static short marginBottom;
    /**
     * A screen rectangle that drawScene leaves unpainted; op 8 in drawOps sets it with exclusive
     * right and bottom edges.
     */
    public static short clipLeft;
    public static short clipTop;
    public static short clipRight;
    public static short clipBottom;
    /**
     * Colour that writeRect appends for ops 6, 7 and 11; it starts as white.
     */
    public static short colorR = 255;
    public static short colorG = 255;
    public static short colorB = 255;
    public static short borderRed;
    public static short borderGreen;
    public static short borderBlue;
    public static boolean dirtyScreen;
    public static byte pendingEvents;
    /**
     * Map size in cells, stored as one byte each in the map file, so each is 0 to 255.
     */
    public static int cols;
    public static int rows;
    public static int colsCopy;
    public static int rowsCopy;
    public static int cellCount;
    public static int pixelW;
    public static int pixelH;
    /**
     * Tile size in pixels, also one byte each; computeLayout divides by it, so a zero fails there.
     */
    public static int tileW;
    public static int tileH;
    /**
     * View size rounded up to whole tiles: viewW when it is a multiple of tileW, otherwise one
     * tile more.
     */
    public static int firstColX;
    public static int firstRowY;
    /**
     * Camera limits in 1/128-pixel units, so the camera point, which is the view's centre, stays
     * half a view inside the map on each side.
     */
    public static int minX;
    public static int maxX;
    public static int minY;
    public static int maxY;
    /**
     * startCol and startRow count the tiles covering the rounded view; the window adds one more
     * column and row so a view straddling tile edges still has every visible cell in the buffer.
     */
    public static int startCol;
    public static int startRow;
    public static int winCols;
    public static int winRows;
    public static int winPixelW;
    public static int winPixelH;
    /**
     * Tile indexes below atlasSplit come from atlasA, laid out atlasACols per row; the rest, less
     * atlasSplit, come from atlasB at atlasBCols per row.
     */
    public static int atlasBCols;
    public static int atlasACols;
    public static int atlasSplit;
    /**
     * Map pixel at the view's top-left, derived from smoothX and smoothY.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * smoothX and smoothY follow camX and camY and, like them and the fixed half sizes, are in
     * 1/128-pixel units, pixels shifted left by 7.
     */
    public static int smoothX;
    public static int smoothY;
    public static int camX;
    public static int camY;
    public static int deltaX;
    public static int deltaY;
    public static int halfW;
    public static int halfH;
    public static int halfWFixed;
    public static int halfHFixed;
    public static int overlayCols;
    /**
     * Scroll position at the last full redraw; redrawAll skips its work while it matches.
     */
    private static int lastScrollX;
    private static int lastScrollY;
    /**
     * Each eased update moves the smooth point by one eighth of the remaining distance.
     */
    private static int smoothDiv = 8;
    public static Image atlasA;
    public static Image atlasB;
    public static boolean followCamera = false;
    public static boolean drawScript = false;
    private static byte[] overlayBytes;
    private static short[] overlayShorts;
    private static boolean overlayByteMode;
    /**
     * When set, drawCell draws the overlay layer from overlayImage beneath the base tile and
     * caches both raw values per slot.
     */
    public static boolean hasOverlay;
    public static boolean hasFrameMask;
    public static Image overlayImage;
    public static BitmapFont[] fonts;
    /**
     * Resource cache of 32 slots; a slot is found only by the String hash of the lowercased name,
     * and key 0 marks a free slot.
     */
    private static byte[][] cacheData = new byte[32][];
    private static int[] cacheKeys = new int[32];
    /**
     * Decoded images keyed by the hashes of the lowercased name and mask name, 0 without a mask;
     * new images take the first free slot and are returned uncached when none is free.
     */
    private static Image[] imageCache = new Image[32];
    private static int[] imageKeys = new int[32];
    private static int[] imageSubKeys = new int[32];
    /**
     * Map cell at the view's top-left, and the cell the buffer was last brought up to date for,
     * which updateScroll compares to find newly exposed rows and columns.
     */
    private static int blockCol;
    private static int blockRow;
    private static int lastBlockCol;
    private static int lastBlockRow;
    /**
     * Off-screen buffer holding the window of cells at wrapped positions: outside mode 2, cell
     * column c sits in slot column c % winCols, and rows likewise.
     */
    protected static Image sceneBuffer = null;
    private static Graphics bufferGraphics;
    /**
     * Raw cell value last drawn in each buffer slot, -1 when stale; tileCacheAux holds the overlay
     * value.
     */
    protected static short[] tileCache;
    private static short[] tileCacheAux;
    /**
     * Name of the loaded text resource; loadText skips reloading when asked for it again.
     */
    private static String textName;
    private static int textCount;
    /**
     * Slot i's bytes run from textOffsets[i] up to textOffsets[i + 1]; a 0 byte may end a slot
     * early, and the last byte before it is the '|' end mark.
     */
    public static short[] textOffsets;
    public static byte[] textBytes;
    /**
     * Cached width per slot, -1 when it must be measured again; heights and flags come from the
     * same measurement.
     */
    public static short[] textWidths;
    private static short[] textHeights;
    private static byte[] textFlags;
    public static byte currentFont;
    /**
     * Extra spacing set by text code 172; measuring, drawing and wrapping reset it to 0 first.
     */
    public static byte charSpacing;
    /**
     * Subtracted from every width that measureText stores.
     */
    public static byte widthTrim;
    /**
     * Bit stream state: writePos, bitPos and writeAcc are the writer's word index, bit offset and
     * partly filled word; the read fields mirror them for the reader.
     */
    private static int[] bitBuf;
    private static int writePos;
    private static int bitPos;
    private static int readPos;
    private static int readBitPos;
    private static int writeAcc;
    private static int readAcc;

    /**
     * Reads until maxLen bytes are in or read returns 0 or -1, since one read may return fewer
     * bytes than asked; maxLen -1 means the whole array. Returns the count, or 0 on IOException
     * even if bytes had already arrived.
     */
    public static int readInto(InputStream in, byte[] dest, int start, int maxLen) {
        if (maxLen == -1) {
            maxLen = dest.length;
        }

        try {
            int readLen;
            int thisRead;
            for (readLen = 0; readLen < maxLen && (thisRead = in.read(dest, readLen, maxLen - readLen)) > 0; readLen += thisRead) {
            }
            return readLen;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234. At end of stream read gives -1, which makes
     * the result negative.
     */
    public static int readLe16(InputStream in) {
        try {
            return in.read() | in.read() << 8;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Little-endian 32-bit value, low byte first; a -1 from the end of stream makes the result
     * negative.
     */
    public static int readLe32(InputStream in) {
        try {
            return in.read() | in.read() << 8 | in.read() << 16 | in.read() << 24;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Big-endian, the order PNG chunk lengths are stored in: bytes 0, 0, 0, 13 give 13.
     */
    private static int readBe32(InputStream in) {
        try {
            return in.read() << 24 | in.read() << 16 | in.read() << 8 | in.read();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Reads a whole resource into the byte cache under the hash of its lowercased name, buffering
     * at most 500 chunks of 1 KB. The first free of 32 slots is used; with all full the last slot
     * is replaced. Any exception, such as a missing resource, leaves it uncached.
     */
    private static void loadResource(String name) {
        if (findCached(name) == null) {
            // A missing resource gives a null stream; the first read then throws into the catch
            // below, and the close throws again inside its own catch.
            InputStream in = CGame.instance.getClass().getResourceAsStream(name.toLowerCase());
            byte[][] chunks = new byte[500][];
            int chunkIndex = 0;
            int totalRead = 0;
            int fill = 0;

            try {
                while (true) {
                    // Chunks are allocated only as reading reaches them, 1 KB each.
                    if (chunks[chunkIndex] == null) {
                        chunks[chunkIndex] = new byte[1024];
                    }

                    int readCount;
                    // Fills the rest of the current chunk; one chunk may take several reads.
                    if ((readCount = in.read(chunks[chunkIndex], fill, 1024 - fill)) <= 0) {
                        break;
                    }

                    // A full chunk moves on to the next, so every chunk before chunkIndex holds
                    // exactly 1024 bytes.
                    if ((fill += readCount) == 1024) {
                        fill = 0;
                        ++chunkIndex;
                    }

                    totalRead += readCount;
                }

                // Packs the chunks into one array: for 2500 bytes chunkIndex is 2 and fill 452, so
                // chunks 0 and 1 go to offsets 0 and 1024, and 452 bytes of chunk 2 go to 2048.
                byte[] packed = new byte[totalRead];

                for (int chunk = 0; chunk < chunkIndex; ++chunk) {
                    System.arraycopy(chunks[chunk], 0, packed, chunk << 10, 1024);
                }

                System.arraycopy(chunks[chunkIndex], 0, packed, chunkIndex << 10, fill);
                String key = name.toLowerCase();

                for (int i = 0; i < 32; ++i) {
                    // Key 0 marks a free slot; only the last slot is ever replaced.
                    if (cacheKeys[i] == 0 || i == 31) {
                        // Hashed the same way findCached hashes, so a name given in any letter
                        // case finds this slot.
                        cacheKeys[i] = key.hashCode();
                        cacheData[i] = packed;
                        break;
                    }
                }
            } catch (Exception e) {
            }

            try {
                in.close();
            } catch (Exception e) {
            }
        }

    }

    public static InputStream openStream(String name) {
        // Resource names are absolute, so a bare name gets a leading slash, and it is cached under
        // that form.
        if (!name.startsWith("/")) {
            name = "/" + name;
        }

        loadResource(name);
        // Every call wraps the one cached array in a new stream, so each caller reads from the
        // start and shares no position.
        byte[] data = findCached(name);
        // A missing resource gives null rather than a stream.
        return data == null ? null : new ByteArrayInputStream(data);
    }

    public static Image loadImage(String name, String mask) {
        try {
            String maskKey = mask;
            String nameKey = name.toLowerCase();
            if (mask != null) {
                maskKey = mask.toLowerCase();
            }

            // A lookup matches only when both the name hash and the mask hash match, so the same
            // image with different masks is cached separately.
            int nameHash = nameKey.hashCode();
            int maskHash = 0;
            if (maskKey != null) {
                maskHash = maskKey.hashCode();
            }

            Image cached = null;

            for (int i = 0; i < 32; ++i) {
                if (imageKeys[i] == nameHash && imageSubKeys[i] == maskHash) {
                    cached = imageCache[i];
                    break;
                }
            }

            if (cached != null) {
                return cached;
            }

            // The palette is patched into a copy, so the cached bytes of the plain image stay
            // unchanged for other callers.
            boolean hasMask = mask != null;
            String lowerName = name.toLowerCase();
            // The image bytes come through the shared resource cache, so a later openStream of the
            // same name needs no new read.
            loadResource(lowerName);
            byte[] pngData = findCached(lowerName);
            byte[] pngCopy = pngData;

            if (hasMask) {
                pngCopy = new byte[pngData.length];
                System.arraycopy(pngData, 0, pngCopy, 0, pngData.length);
            }

            if (mask != null) {
                // copy the PLTE chunk of the mask image into the PNG data
                InputStream in = openStream(mask);
                // Skips the 8-byte PNG signature; each chunk then has a 4-byte big-endian length,
                // a 4-byte type, its data and a 4-byte CRC.
                in.skip(8L);
                byte[] magic = new byte[4];

                while (true) {
                    int chunkLen = readBe32(in);
                    readInto(in, magic, 0, 4);
                    if (magic[0] == 80 && magic[1] == 76 && magic[2] == 84 && magic[3] == 69) {
                        // Takes the palette data together with its CRC, so the copy keeps a
                        // matching checksum once placed.
                        byte[] palRef = new byte[chunkLen + 4];
                        readInto(in, palRef, 0, palRef.length);
                        in.close();
                        // Walks the image's own chunks, starting just after its signature.
                        int pos = 8;

                        while (true) {
                            int chunkSize = (pngCopy[pos++] & 255) << 24;
                            chunkSize |= (pngCopy[pos++] & 255) << 16;
                            chunkSize |= (pngCopy[pos++] & 255) << 8;
                            chunkSize |= pngCopy[pos++] & 255;
                            if (pngCopy[pos] == 80 && pngCopy[pos + 1] == 76 && pngCopy[pos + 2] == 84 && pngCopy[pos + 3] == 69) {
                                pos += 4;
                                // The two palettes must hold the same number of bytes, else no
                                // image is made and null is returned.
                                if (chunkSize != palRef.length - 4) {
                                    return null;
                                }

                                System.arraycopy(palRef, 0, pngCopy, pos, palRef.length);
                                break;
                            }

                            // From the type field, skips the type, the data and the CRC, which is
                            // chunkSize + 8 bytes.
                            pos += chunkSize + 8;
                        }
                        break;
                    }

                    // Skips the data and CRC of a mask chunk that is not the palette.
                    in.skip(chunkLen + 4);
                }
            }

            // Any failure above, such as a missing resource giving null data, lands in the catch
            // and returns null.
            Image img = Image.createImage(pngCopy, 0, pngCopy.length);

            // Only a free slot is used; with all 32 in use the image is still returned but decoded
            // again on the next call.
            for (int slot = 0; slot < 32; ++slot) {
                if (imageKeys[slot] == 0) {
                    imageKeys[slot] = nameHash;
                    imageSubKeys[slot] = maskHash;
                    imageCache[slot] = img;
                    break;
                }
            }

            return img;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first slot whose key equals the name's hash; the name itself is never compared.
     */
    private static byte[] findCached(String name) {
        String lowercaseName = name.toLowerCase();
        int hash = lowercaseName.hashCode();

        for (int i = 0; i < 32; ++i) {
            if (cacheKeys[i] == hash) {
                return cacheData[i];
            }
        }

        return null;
    }

    protected static boolean loadMap(String mapName, int layer, int compression) {
        // A map file holds columns, rows, tile width and tile height as single bytes, then a
        // storage byte: 1 means one byte per cell, anything else a little-endian short per cell.
        String resourcePath = "/" + mapName + ".bin";
        InputStream in = openStream(resourcePath);

        try {
            colsCopy = cols = in.read();
            rowsCopy = rows = in.read();
            tileW = in.read();
            tileH = in.read();
            cellCount = cols * rows;
            int storage = in.read();
            // Layer 0 is the base layer and layer 1 the overlay; the other array of that layer is
            // dropped, so byteCells or overlayByteMode alone picks the one in use.
            if (storage == 1) {
                if (layer == 0) {
                    cellBytes = new byte[cellCount];
                    cellShorts = null;
                    byteCells = true;
                } else {
                    overlayBytes = new byte[cellCount];
                    overlayShorts = null;
                    overlayByteMode = true;
                }

                byte[] dest = cellBytes;
                if (layer == 1) {
                    dest = overlayBytes;
                }

                readInto(in, dest, 0, cellCount);
            } else {
                if (layer == 0) {
                    cellShorts = new short[cellCount];
                    cellBytes = null;
                    byteCells = false;
                } else {
                    overlayShorts = new short[cellCount];
                    overlayBytes = null;
                    overlayByteMode = false;
                }

                short[] dest = cellShorts;
                if (layer == 1) {
                    dest = overlayShorts;
                }

                // Cells are read row by row, column fastest, matching col + row * cols in
                // drawCell.
                for (int i = 0; i < cellCount; ++i) {
                    int val = readLe16(in);
                    dest[i] = (short)val;
                }
            }

            // Only the base layer has flags: a byte of 1 after the cells means cellCount flag
            // bytes follow, otherwise cellFlags stays all zero.
            if (layer == 0) {
                cellFlags = new byte[cellCount];
                if (in.read() == 1) {
                    readInto(in, cellFlags, 0, cellCount);
                }
            }

            // Returns true once all reads are done; a missing file or any exception returns false,
            // with some arrays possibly already replaced.
            in.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Example: a 176-pixel-wide view with 24-pixel tiles has 176 % 24 = 8, so firstColX is 200,
     * startCol 8, winCols 9 and winPixelW 216; with 16-pixel tiles firstColX is 176, startCol 11
     * and winCols 12.
     */
    protected static void computeLayout() {
        viewW = screenW - originX - marginRight;
        viewH = screenH - originY - marginBottom;
        // Half the view in pixels and in 1/128-pixel units, used to turn the camera centre into
        // the top-left scroll position.
        halfW = viewW >> 1;
        halfH = viewH >> 1;
        halfWFixed = halfW << 7;
        halfHFixed = halfH << 7;
        pixelW = cols * tileW;
        pixelH = rows * tileH;
        if (viewW % tileW == 0) {
            firstColX = viewW;
        } else {
            firstColX = viewW + tileW;
        }

        if (viewH % tileH == 0) {
            firstRowY = viewH;
        } else {
            firstRowY = viewH + tileH;
        }

        // viewW << 6 is half the view in 1/128-pixel units, so the camera centre gets no nearer
        // than half a view to either map edge.
        minX = viewW << 6;
        maxX = (pixelW << 7) - minX;
        minY = viewH << 6;
        maxY = (pixelH << 7) - minY;
        startCol = firstColX / tileW;
        startRow = firstRowY / tileH;
        winCols = startCol + 1;
        winRows = startRow + 1;
        winPixelW = winCols * tileW;
        winPixelH = winRows * tileH;
    }

    protected static void clampCamera() {
        // Each axis is clamped on its own; when the map is narrower than the view, minX exceeds
        // maxX, so a low value is raised to minX while a high one is lowered to maxX.
        if (camX < minX) {
            camX = minX;
        } else if (camX > maxX) {
            camX = maxX;
        }

        if (camY < minY) {
            camY = minY;
        } else if (camY > maxY) {
            camY = maxY;
        }

    }

    protected static void updateScroll() {
        // Nothing scrolls unless followCamera is set, but updateWorld at the end still runs on
        // every call.
        if (followCamera) {
            if (viewMode == 0 || viewMode == 4) {
                // Integer division by smoothDiv eases the smooth point: with camX 12800 and
                // smoothX 0 the first step adds 1600; a gap under 8 units is never closed.
                deltaX = camX - smoothX;
                deltaY = camY - smoothY;
                smoothX += deltaX / smoothDiv;
                smoothY += deltaY / smoothDiv;
            }

            // Subtraction binds before the shift: smoothX 12800 with halfW 88, so halfWFixed
            // 11264, gives scrollX (12800 - 11264) >> 7 = 12.
            scrollX = smoothX - halfWFixed >> 7;
            scrollY = smoothY - halfHFixed >> 7;
            if (!noTiles) {
                int endCol = 0;
                int firstNewCol = -1;
                boolean movedLeft = false;
                boolean movedRight = false;
                boolean movedUp = false;
                boolean movedDown = false;
                // A negative block skips the buffer update for this call; Java division truncates
                // toward zero, so scrollX -5 with 16-pixel tiles still gives block 0.
                blockCol = scrollX / tileW;
                blockRow = scrollY / tileH;
                if (blockCol >= 0 && blockRow >= 0) {
                    // A move of less than a whole window on both axes keeps the cells already in
                    // the buffer; a larger jump goes to redrawAll.
                    if (blockCol - lastBlockCol < winCols && blockCol - lastBlockCol > -winCols && blockRow - lastBlockRow < winRows && blockRow - lastBlockRow > -winRows) {
                        // the buffer wraps around, only cells that scrolled into view are redrawn
                        int slotCol = blockCol % winCols;
                        int firstSlotCol = slotCol;
                        int slotRow = blockRow % winRows;
                        // Column pass: draws each newly exposed column over the window's full
                        // height.
                        if (lastBlockCol != blockCol) {
                            int steps;
                            if (lastBlockCol < blockCol) {
                                // Moving right, the new columns start one window past the old
                                // block: with winCols 12, last block 3 and new block 5, columns 15
                                // and 16 are drawn into slots 3 and 4. Moving left, the new
                                // columns start at blockCol itself.
                                firstNewCol = lastBlockCol + winCols;
                                steps = blockCol - lastBlockCol;
                                movedRight = true;
                            } else {
                                steps = lastBlockCol - blockCol;
                                firstNewCol = blockCol;
                                movedLeft = true;
                            }

                            if (steps > winCols) {
                                steps = winCols;
                            }

                            endCol = firstNewCol + steps;
                            int endRow = blockRow + winRows;
                            // Columns and rows past the map's edge are not drawn.
                            if (endCol > cols) {
                                endCol = cols;
                            }

                            if (endRow > rows) {
                                endRow = rows;
                            }

                            // The loop starts at blockCol even when only later columns are drawn,
                            // so slotCol stays equal to col % winCols as it advances.
                            for (int col = blockCol; col < endCol; ++col) {
                                if (movedRight && col >= firstNewCol || movedLeft) {
                                    int rowSlot = slotRow;
                                    for (int row = blockRow; row < endRow; ++row) {
                                        drawCell(col, row, slotCol, rowSlot, -1, null);
                                        ++rowSlot;
                                        if (rowSlot == winRows) {
                                            rowSlot = 0;
                                        }
                                    }
                                }

                                ++slotCol;
                                if (slotCol == winCols) {
                                    slotCol = 0;
                                }
                            }
                        }

                        // Row pass: draws newly exposed rows only in the columns the column pass
                        // did not already redraw.
                        if (lastBlockRow != blockRow) {
                            int firstNewRow;
                            int steps;
                            if (lastBlockRow < blockRow) {
                                firstNewRow = lastBlockRow + winRows;
                                steps = blockRow - lastBlockRow;
                                movedDown = true;
                            } else {
                                steps = lastBlockRow - blockRow;
                                firstNewRow = blockRow;
                                movedUp = true;
                            }

                            // After a left move the first columns up to endCol are fresh, so the
                            // row pass starts at endCol, where slotCol already stands; after a
                            // right move it stops before firstNewCol and restarts slotCol at
                            // blockCol's slot.
                            int fromCol = blockCol;
                            if (lastBlockCol > blockCol) {
                                fromCol = endCol;
                            }

                            int toCol = blockCol + winCols;
                            if (lastBlockCol < blockCol) {
                                toCol = firstNewCol;
                                slotCol = firstSlotCol;
                            }

                            if (steps > winRows) {
                                steps = winRows;
                            }

                            int endRow = firstNewRow + steps;
                            if (toCol > cols) {
                                toCol = cols;
                            }

                            if (endRow > rows) {
                                endRow = rows;
                            }

                            // Moving down draws rows from firstNewRow on; moving up, endRow is
                            // blockRow plus the step, so every row visited is new. rowSlot tracks
                            // row % winRows the way slotCol tracks columns.
                            for (int col = fromCol; col < toCol; ++col) {
                                int rowSlot = slotRow;
                                for (int row = blockRow; row < endRow; ++row) {
                                    if (movedDown && row >= firstNewRow || movedUp) {
                                        drawCell(col, row, slotCol, rowSlot, -1, null);
                                    }

                                    ++rowSlot;
                                    if (rowSlot == winRows) {
                                        rowSlot = 0;
                                    }
                                }

                                ++slotCol;
                                if (slotCol == winCols) {
                                    slotCol = 0;
                                }
                            }
                        }

                        // Records the block now in the buffer for the next comparison; redrawAll
                        // records it in the other branch.
                        lastBlockCol = blockCol;
                        lastBlockRow = blockRow;
                    } else {
                        redrawAll();
                    }
                }
            }
        }

        ScriptInterpreter.updateWorld();
    }

    /**
     * Tile work runs only while noTiles is false; the buffer copy leaves out the clip hole, and
     * script output is then painted on top, whether or not tiles were drawn.
     */
    protected static void drawScene(Graphics g) {
        if (!noTiles) {
            int originOffsetX;
            int originOffsetY;
            if (viewMode != 2) {
                // Java's % keeps the dividend's sign, so the offset lies in (-winPixelW, 0]:
                // scrollX 200 with winPixelW 192 gives -8, where wrapped slot column 0 lands on
                // screen.
                originOffsetX = -scrollX % winPixelW;
                originOffsetY = -scrollY % winPixelH;
            } else {
                // Mode 2 does not scroll: the rounded-up view is centred, offset by half the
                // rounding, which is zero or negative.
                originOffsetX = viewW - firstColX >> 1;
                originOffsetY = viewH - firstRowY >> 1;
            }

            short originLeft = originX;
            short originTop = originY;
            short originRight = (short)(originLeft + viewW);
            short originBottom = (short)(originTop + viewH);
            // the clip rectangle is a hole that is left undrawn; nothing is drawn if it covers the view
            if (clipLeft > originLeft || clipTop > originTop || clipBottom < originBottom || clipRight < originRight) {
                // The hole is cut down to the view so the strips drawn below stay inside it.
                short holeLeft = clipLeft;
                short holeRight = clipRight;
                short holeTop = clipTop;
                short holeBottom = clipBottom;
                if (holeLeft < originLeft) {
                    holeLeft = originLeft;
                }

                if (holeTop < originTop) {
                    holeTop = originTop;
                }

                if (holeRight > originRight) {
                    holeRight = originRight;
                }

                if (holeBottom > originBottom) {
                    holeBottom = originBottom;
                }

                // The buffer is placed at two positions per axis, winPixelW and winPixelH apart,
                // so its wrapped parts join into one continuous picture of the window.
                int baseX = originOffsetX + originLeft;
                int baseY = originOffsetY + originTop;
                short midX = (short)(baseX + winPixelW);
                short midY = (short)(baseY + winPixelH);
                short endX = (short)(midX + winPixelW);
                short endY = (short)(midY + winPixelH);

                // the wrapping buffer is drawn as four quadrants
                for (int quadrant = 4; quadrant != 0; --quadrant) {
                    short left;
                    short right;
                    short top;
                    short bottom;
                    // Quadrants 4, 3, 2 and 1 are the top-left, top-right, bottom-left and
                    // bottom-right copies.
                    switch (quadrant) {
                        case 1:
                            left = midX;
                            right = endX;
                            top = midY;
                            bottom = endY;
                            break;
                        case 2:
                            left = (short)baseX;
                            right = midX;
                            top = midY;
                            bottom = endY;
                            break;
                        case 3:
                            left = midX;
                            right = endX;
                            top = (short)baseY;
                            bottom = midY;
                            break;
                        default:
                            left = (short)baseX;
                            right = midX;
                            top = (short)baseY;
                            bottom = midY;
                            break;
                    }

                    // imageX and imageY keep the copy's unclamped place for drawImage, while the
                    // edges are clamped to the view for clipping.
                    short imageX = left;
                    short imageY = top;
                    if (left < originLeft) {
                        left = originLeft;
                    }

                    if (top < originTop) {
                        top = originTop;
                    }

                    if (right > originRight) {
                        right = originRight;
                    }

                    if (bottom > originBottom) {
                        bottom = originBottom;
                    }

                    // A copy that meets the hole is drawn as up to four clipped strips: above it,
                    // left of it, right of it and below it; empty strips are skipped.
                    if (right > holeLeft && left < holeRight && top < holeBottom && bottom > holeTop) {
                        if (right - left > 0 && holeTop - top > 0) {
                            g.setClip(left, top, right - left, holeTop - top);
                            g.drawImage(sceneBuffer, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                        }

                        if (holeLeft - left > 0 && bottom - holeTop > 0) {
                            g.setClip(left, holeTop, holeLeft - left, bottom - holeTop);
                            g.drawImage(sceneBuffer, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                        }

                        if (right - holeRight > 0 && bottom - holeTop > 0) {
                            g.setClip(holeRight, holeTop, right - holeRight, bottom - holeTop);
                            g.drawImage(sceneBuffer, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                        }

                        if (holeRight - holeLeft > 0 && bottom - holeBottom > 0) {
                            g.setClip(holeLeft, holeBottom, holeRight - holeLeft, bottom - holeBottom);
                            g.drawImage(sceneBuffer, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        // A copy clear of the hole is clipped from the view's top-left corner to
                        // the copy's clamped bottom-right.
                        g.setClip(originLeft, originTop, right - originLeft, bottom - originTop);
                        g.drawImage(sceneBuffer, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

        if (drawScript) {
            ScriptInterpreter.paint(g, false);
        }

    }

    /**
     * Creates the scene buffer, firstColX + 24 by firstRowY + 24 pixels, or the window's size in
     * pixels where tiles are larger. It marks every tile slot stale (-1) and sets dirty so the
     * next redrawAll paints all cells.
     */
    public static void initBuffers() {
        tileCache = null;
        tileCacheAux = null;
        dirty = true;

        try {
            sceneBuffer = null;
            bufferGraphics = null;
            sceneBuffer = Image.createImage(Math.max(firstColX + 24, winPixelW), Math.max(firstRowY + 24, winPixelH));
        } catch (NullPointerException e) {
        }

        bufferGraphics = sceneBuffer.getGraphics();
        tileCache = new short[winCols * winRows];
        tileCacheAux = new short[winCols * winRows];

        for (int i = 0; i < winCols * winRows; ++i) {
            tileCache[i] = -1;
            tileCacheAux[i] = -1;
        }

    }

    /**
     * Like initBuffers but keeps the scene buffer; the slot arrays are replaced only when winCols
     * * winRows changed, and every slot becomes stale.
     */
    public static void resetBuffers() {
        dirty = true;
        int oldSize;
        if (tileCache != null) {
            oldSize = tileCache.length;
        } else {
            oldSize = -1;
        }

        if (winCols * winRows != oldSize) {
            tileCache = null;
            tileCache = new short[winCols * winRows];
            tileCacheAux = null;
            tileCacheAux = new short[winCols * winRows];
        }

        for (int i = 0; i < winCols * winRows; ++i) {
            tileCache[i] = -1;
            tileCacheAux[i] = -1;
        }

    }

    /**
     * Repaints every cell of the window into its wrapped slot, but only when dirty,
     * ScriptInterpreter.cameraMoved, or a whole-pixel change of the scroll position asks for it.
     */
    static void redrawAll() {
        if (dirty || ScriptInterpreter.cameraMoved || scrollX != lastScrollX || scrollY != lastScrollY) {
            lastScrollX = scrollX;
            lastScrollY = scrollY;
            dirty = false;
            blockCol = scrollX / tileW;
            blockRow = scrollY / tileH;
            int endCol = blockCol + winCols;
            if (endCol > cols) {
                endCol = cols;
            }

            int endRow = blockRow + winRows;
            if (endRow > rows) {
                endRow = rows;
            }

            int slotX;
            int slotY;
            // Mode 2 fills slots from 0, matching drawScene's unscrolled placement; other modes
            // use wrapped slots, so block column 14 with winCols 12 starts at slot 2.
            if (viewMode != 2) {
                slotX = blockCol % winCols;
                slotY = blockRow % winRows;
            } else {
                slotY = slotX = 0;
            }

            for (int col = blockCol; col < endCol; ++col) {
                int rowSlot = slotY;
                for (int row = blockRow; row < endRow; ++row) {
                    drawCell(col, row, slotX, rowSlot, -1, null);
                    ++rowSlot;
                    if (rowSlot == winRows) {
                        rowSlot = 0;
                    }
                }

                ++slotX;
                if (slotX == winCols) {
                    slotX = 0;
                }
            }

            lastBlockCol = blockCol;
            lastBlockRow = blockRow;
        }

    }

    /**
     * Draws one map cell into buffer slot (slotX, slotY). With an overlay, a slot whose cached
     * base and overlay values both match is skipped; without one the cell is always drawn and only
     * its base value is recorded.
     */
    private static void drawCell(int col, int row, int slotX, int slotY, int overlayCheck, Graphics g) {
        int overlayMode = -1;
        int overlayIndex = -1;
        int overlayRaw = -1;
        // Cell and slot indexes are row by row; a cell index past the base array returns without
        // drawing.
        int cellIdx = col + row * cols;
        int slotIdx = slotX + slotY * winCols;
        if (cellIdx >= 0 && slotIdx >= 0) {
            // a cell packs the transform in the top 2 bits and the tile index below
            int cellRaw;
            int mode;
            int cf;
            if (byteCells) {
                if (cellIdx >= cellBytes.length) {
                    return;
                }

                // Example: byte 0x85 (133) is transform 2 and tile 5; short 0x4003 is transform 1
                // and tile 3.
                cellRaw = cellBytes[cellIdx] & 255;
                mode = cellRaw >>> 6;
                cf = cellRaw & 63;
            } else {
                if (cellIdx >= cellShorts.length) {
                    return;
                }

                cellRaw = cellShorts[cellIdx] & 0xffff;
                mode = cellRaw >>> 14;
                cf = cellRaw & 16383;
            }

            if (hasOverlay) {
                if (overlayByteMode) {
                    overlayRaw = overlayBytes[cellIdx] & 255;
                    overlayMode = overlayRaw >>> 6;
                    overlayIndex = overlayRaw & 63;
                } else {
                    overlayRaw = overlayShorts[cellIdx] & 0xffff;
                    overlayMode = overlayRaw >>> 14;
                    overlayIndex = overlayRaw & 16383;
                }
            }

            if (hasOverlay) {
                if (slotIdx >= tileCache.length || slotIdx >= tileCacheAux.length) {
                    System.err.println("err");
                    return;
                }

                if (tileCache[slotIdx] == cellRaw && tileCacheAux[slotIdx] == overlayRaw) {
                    return;
                }

                tileCacheAux[slotIdx] = (short)overlayRaw;
            }

            tileCache[slotIdx] = (short)cellRaw;
            int tileX = slotX * tileW;
            int tileY = slotY * tileH;
            if (hasOverlay) {
                // The overlay is drawn first, underneath; a base tile index of 0 leaves only the
                // overlay showing.
                drawTile(tileX, tileY, overlayIndex, overlayMode, 1, null);
                if (cf == 0) {
                    return;
                }
            }

            drawTile(tileX, tileY, cf, mode, 0, null);
        }

    }

    /**
     * Copies one tile from its atlas to (x, y) on g, or on the scene buffer when g is null,
     * clipped to that tile's area.
     */
    private static void drawTile(int x, int y, int cf, int m, int layer, Graphics g) {
        Image img = atlasA;
        int hx;
        int hy;
        if (g == null) {
            g = bufferGraphics;
        }

        // The overlay grid is overlayCols tiles wide: index 10 with overlayCols 8 is the tile at
        // column 2, row 1.
        if (layer == 1) {
            img = overlayImage;
            hx = cf % overlayCols;
            hy = cf / overlayCols;
            hx *= tileW;
            hy *= tileH;
        } else {
            if (atlasA == null) {
                img = atlasB;
            }

            // Example: with atlasSplit 64 and atlasBCols 8, index 70 becomes 6 in atlasB, column 6
            // of row 0. With atlasA null, indexes below the split still use atlasACols but are
            // read from atlasB.
            if (cf >= atlasSplit) {
                cf -= atlasSplit;
                img = atlasB;
                hx = cf % atlasBCols;
                hy = cf / atlasBCols;
                hx *= tileW;
                hy *= tileH;
            } else {
                hx = cf % atlasACols;
                hy = cf / atlasACols;
                hx *= tileW;
                hy *= tileH;
            }
        }

        if (hy >= img.getHeight()) {
            System.err.print("hx " + hx + " hy " + hy + " cf " + cf + " m " + m + " w " + img.getWidth() + " h " + img.getHeight());
        }

        int clipX = x;
        int clipY = y;
        int clipW = tileW;
        int clipH = tileH;
        // Layer -1 clips to the view rectangle rather than to the tile alone, so a tile drawn
        // straight onto the screen stays inside the margins.
        if (layer == -1) {
            if (x <= originX) {
                clipW -= originX - x;
                clipX = originX;
            }

            if (y <= originY) {
                clipH -= originY - y;
                clipY = originY;
            }

            if (clipX + clipW > screenW - marginRight) {
                clipW = screenW - marginRight - clipX;
            }

            if (clipY + clipH > screenH - marginBottom) {
                clipH = screenH - marginBottom - clipY;
            }

            g.setClip(clipX, clipY, clipW, clipH);
        } else {
            g.setClip(x, y, tileW, tileH);
        }

        // An untransformed tile is drawn by offsetting the whole atlas so that the clip shows just
        // the wanted tile.
        if (m == 0) {
            g.drawImage(img, x - hx, y - hy, Graphics.TOP | Graphics.LEFT);
        } else {
            // Cell transforms map onto the MIDP Sprite transform codes: cell 1 becomes
            // TRANS_MIRROR (2), a horizontal flip; cell 2 becomes TRANS_MIRROR_ROT180 (1), a
            // vertical flip; and 3 stays TRANS_ROT180.
            switch (m) {
                case 1:
                    m = 2;
                    break;
                case 2:
                    m = 1;
                    break;
                case 3:
                    m = 3;
                    break;
            }

            // MIDP treats an anchor of 0 as top-left.
            g.drawRegion(img, hx, hy, tileW, tileH, m, x, y, 0);
        }

    }

    /**
     * Marks every width unknown, so the next textWidth or textHeight measures again.
     */
    public static void clearTextCache() {
        for (int i = 0; i < textCount; ++i) {
            textWidths[i] = -1;
        }

    }

    /**
     * Overwrites the slot's bytes in place, keeping only the low 8 bits of each char, then adds
     * the '|' end mark unless the value already ends with one. The value must fit before the next
     * slot's offset; a 0 follows when room is left so textLength stops there.
     */
    public static void setText(int slot, String value) {
        int ptr = textOffsets[slot];
        int length = value.length();

        for (int i = 0; i < value.length(); ++i) {
            textBytes[ptr++] = (byte)value.charAt(i);
        }

        if (length == 0 || value.charAt(length - 1) != '|') {
            textBytes[ptr++] = 124;
        }

        if (ptr != textOffsets[slot + 1]) {
            textBytes[ptr] = 0;
        }

        textWidths[slot] = -1;
    }

    /**
     * Counts bytes up to a 0 or the slot's end and subtracts one, leaving out the closing '|':
     * bytes 'A', 'B', '|', 0 give 2. An empty slot gives 0, not -1.
     */
    public static int textLength(int slot) {
        short end = textOffsets[slot + 1];
        int i = textOffsets[slot];

        int length;
        for (length = -1; i < end && textBytes[i] != 0; ++length) {
            ++i;
        }

        if (length > 0) {
            return length;
        } else {
            length = 0;
            return length;
        }
    }

    /**
     * The cached width is reused only if it was measured in the current font, or if the text picks
     * its own font at its start (flag 0x10).
     */
    public static int textWidth(int slot) {
        if (textWidths[slot] != -1 && ((textFlags[slot] & 15) == currentFont || (textFlags[slot] & 16) != 0)) {
            return textWidths[slot];
        } else {
            measureText(slot, currentFont);
            return textWidths[slot];
        }
    }

    /**
     * Same reuse rule as textWidth; one measurement fills width and height together.
     */
    public static int textHeight(int slot) {
        if (textWidths[slot] != -1 && ((textFlags[slot] & 15) == currentFont || (textFlags[slot] & 16) != 0)) {
            return textHeights[slot];
        } else {
            measureText(slot, currentFont);
            return textHeights[slot];
        }
    }

    /**
     * Each byte is widened to a char by sign extension, so bytes above 127 come back as chars
     * above 0xFF00; wrapText masks them with & 255.
     */
    public static String getText(int slot) {
        int len = textLength(slot);
        short start = textOffsets[slot];
        char[] chars = new char[len];

        for (int i = 0; i < len; ++i) {
            chars[i] = (char)textBytes[start + i];
        }

        return new String(chars, 0, len);
    }

    /**
     * Returns at once when fonts is null or empty; otherwise it loads the named table, with an
     * empty or null name meaning text.txt.
     */
    public static boolean loadText(String resourceName) {
        if (fonts != null && fonts.length >= 1) {
            if (resourceName == null || resourceName.length() == 0) {
                resourceName = "text.txt";
            }

            if (textName == null) {
                textName = "";
            }

            // Asking for the current name again keeps the loaded table; any other name drops the
            // old table first.
            if (resourceName.compareTo(textName) == 0) {
                return true;
            } else {
                textWidths = null;
                textHeights = null;
                textBytes = null;
                textOffsets = null;
                currentFont = 0;
                textName = resourceName;
                boolean loading = false;
                // Only the outermost call shows progress from 0; it calls refreshAndWait(0) before
                // reading starts.
                if (!textLoading) {
                    textLoading = true;
                    loading = true;
                    ScriptInterpreter.refreshAndWait(0);
                }

                String path;
                // The extension is replaced with .txt: menu.dat reads /menu.txt, and a name
                // without a dot gets .txt added.
                int dot = textName.lastIndexOf(46);
                if (dot != -1) {
                    path = textName.substring(0, dot) + ".txt";
                } else {
                    path = textName + ".txt";
                }

                InputStream in = openStream("/" + path);

                try {
                    // The file starts with a little-endian count, then count + 1 little-endian
                    // offsets, the last being the total byte size, then the bytes. Offsets are
                    // kept as shorts, so values past 32767 turn negative.
                    textOffsets = new short[(textCount = (short)readLe16(in)) + 1];
                    textWidths = new short[textCount];
                    textHeights = new short[textCount];
                    textFlags = new byte[textCount];

                    for (int i = 0; i <= textCount; ++i) {
                        int offset = readLe16(in);
                        textOffsets[i] = (short)offset;
                    }

                    short totalBytes = textOffsets[textCount];
                    textBytes = new byte[totalBytes + 2];
                    readInto(in, textBytes, 0, totalBytes);

                    for (int i = 0; i < totalBytes; ++i) {
                        byte current = textBytes[i];
                        // a space before '?', '!' or ':' becomes a non-breaking space
                        if (i > 0 && (current == 63 || current == 33 || current == 58) && textBytes[i - 1] == 32) {
                            textBytes[i - 1] = -96;
                        }

                        // Progress is reported every 1024 bytes: an outermost load maps reading to
                        // 0–50 and measuring to 50–100, a nested one to 40–60 and 60–80. With 4096
                        // bytes, byte 2048 reports 25 in an outermost load.
                        if (i % 1024 == 0) {
                            int progress;
                            if (loading) {
                                progress = 50 * i / totalBytes;
                            } else {
                                progress = 40 + 20 * i / totalBytes;
                            }

                            ScriptInterpreter.refreshAndWait(progress);
                        }
                    }

                    in.close();
                } catch (Exception e) {
                }

                charSpacing = 0;

                // Every slot is measured once in font 0, filling the width cache before any text
                // is drawn; progress is reported every 32 slots.
                for (int i = 0; i < textCount; ++i) {
                    measureText(i, currentFont);
                    if (i % 32 == 0) {
                        int progress;
                        if (loading) {
                            progress = 50 + 50 * i / textCount;
                        } else {
                            progress = 60 + 20 * i / textCount;
                        }

                        ScriptInterpreter.refreshAndWait(progress);
                    }
                }

                // Only the call that set textLoading clears it.
                if (loading) {
                    textLoading = false;
                    textDone = false;
                }

                return true;
            }
        } else {
            return true;
        }
    }

    // Text control bytes: '^' (94) number placeholder, '|' (124) line break,
    // 164 line height change, 170 font change, 172 spacing change; each of the last three takes one argument byte.
    private static void drawText(Graphics g, int fontIndex, int x, int y, int alignX, int alignY, int slot, int value) {
        // An out-of-range font index falls back to font 0.
        if (fontIndex >= fonts.length) {
            fontIndex = 0;
        }

        charSpacing = 0;
        int lineHeight = fonts[fontIndex].lineHeight();
        // The line loop runs over length + 1 bytes, so it includes the closing '|' and flushes the
        // last line.
        int numTotal = textLength(slot) + 1;
        // Re-measures under the same rule as textWidth, but for fontIndex rather than currentFont.
        if (textWidths[slot] == -1 || (textFlags[slot] & 15) != fontIndex && (textFlags[slot] & 16) == 0) {
            measureText(slot, fontIndex);
        }

        byte flags = textFlags[slot];
        // Fast path: single-line text (0x80) with no inline codes (0x20), and either no '^' (0x40)
        // or no number to insert, is drawn with one font call; -999999 is the value meaning no
        // number.
        if ((flags & 128) != 0 && ((flags & 64) == 0 || value == -999999) && (flags & 32) == 0) {
            int start = textOffsets[slot];
            int len = textLength(slot);
            // A leading font code, byte 170 read as -86 when signed, and its argument are skipped
            // and the font switched; argument '0' (48) selects font 0.
            if (textBytes[start] == -86) {
                fontIndex = textBytes[start + 1] - 48;
                start += 2;
                len -= 2;
                lineHeight = fonts[fontIndex].lineHeight();
            }

            BitmapFont font = fonts[fontIndex];
            if (alignX == 1) {
                x -= textWidths[slot] >> 1;
            } else if (alignX == 2) {
                x -= textWidths[slot];
            }

            // BitmapFont.drawText is given y plus half a line height for the first line; alignY 1
            // lifts it by half the text height and 2 by the full height.
            int baseY = y + (lineHeight >> 1);
            if (alignY == 1) {
                baseY -= textHeights[slot] >> 1;
            } else if (alignY == 2) {
                baseY -= textHeights[slot];
            }

            font.drawText(g, textBytes, start, len, x, baseY, false);
            return;
        }

        BitmapFont font = fonts[fontIndex];
        // Without a value the '^' stays as itself; otherwise the number's decimal text replaces
        // it.
        String numberText = "^";
        if (value != -999999) {
            numberText = Integer.toString(value);
        }

        byte[] numberBytes = new byte[numberText.length()];

        for (int i = numberText.length() - 1; i >= 0; --i) {
            numberBytes[i] = (byte)numberText.charAt(i);
        }

        int textStart = textOffsets[slot];
        int lineStart = textStart;
        int lineWidth = 0;
        int lineY = y;
        if (alignY == 1) {
            lineY -= textHeights[slot] >> 1;
        } else if (alignY == 2) {
            lineY -= textHeights[slot];
        }

        boolean centered = false;
        boolean hasControl = false;
        int savedLineHeight = lineHeight;
        BitmapFont savedFont = font;
        byte savedSpacing = charSpacing;

        // Each line is measured first; at '|' or the final byte it is placed by alignX and drawn,
        // then the next line starts lineHeight lower.
        for (int charIndex = 0; charIndex < numTotal; ++charIndex) {
            int charValue = textBytes[textStart + charIndex] & 255;
            switch (charValue) {
                case 94: {
                    int numberWidth = 0;
                    for (int n = 0; n < numberBytes.length && numberBytes[n] != 0; ++n) {
                        // A '^' adds the width of the inserted number, each digit plus
                        // charSpacing.
                        numberWidth += font.glyphWidths[font.glyphIndex(numberBytes[n])] + charSpacing;
                    }

                    lineWidth += numberWidth;
                    hasControl = true;
                    break;
                }
                case 124:
                    break;
                case 164:
                    // Code 164 sets the line height to the font's height plus the argument minus
                    // 52, so argument 52 keeps the font's own height and 56 adds 4 pixels.
                    lineHeight = font.lineHeight() + textBytes[textStart + charIndex + 1] - 52;
                    // centered makes the half-line drop to the first line's middle happen only
                    // once, whichever of code 164 or the first drawn line comes first.
                    if (!centered) {
                        lineY += lineHeight >> 1;
                    }

                    centered = true;
                    hasControl = true;
                    ++charIndex;
                    break;
                case 170:
                    font = fonts[textBytes[textStart + charIndex + 1] - 48];
                    lineHeight = font.lineHeight();
                    hasControl = true;
                    ++charIndex;
                    break;
                case 172:
                    charSpacing = (byte)(textBytes[textStart + charIndex + 1] - 52);
                    hasControl = true;
                    ++charIndex;
                    break;
                default:
                    lineWidth += font.charWidth(charValue);
                    break;
            }

            if ((charIndex == numTotal - 1 || charValue == 124) && lineWidth > 0) {
                // The line is taken as one pixel narrower; alignX 1 then centres it on x and 2
                // ends it at x.
                --lineWidth;
                int lineX = x;
                int lineEnd = textStart + charIndex;
                if (alignX == 1) {
                    lineX -= lineWidth >> 1;
                } else if (alignX == 2) {
                    lineX -= lineWidth;
                }

                if (!centered) {
                    lineY += lineHeight >> 1;
                    centered = true;
                }

                // A line with no codes is drawn in one call; otherwise it is replayed from the
                // font, height and spacing in force at its start, drawing the text between codes
                // and applying each code as it is reached.
                if (!hasControl) {
                    font.drawText(g, textBytes, lineStart, lineEnd - lineStart, lineX, lineY, false);
                } else {
                    lineHeight = savedLineHeight;
                    font = savedFont;
                    charSpacing = savedSpacing;

                    int pos;
                    for (pos = lineStart; pos < lineEnd; ++pos) {
                        switch (textBytes[pos] & 255) {
                            case 94: {
                                // At '^' the text before it is drawn, then the number from where
                                // that text ended.
                                int afterText = font.drawText(g, textBytes, lineStart, pos - lineStart, lineX, lineY, false);
                                lineX = font.drawText(g, numberBytes, 0, numberBytes.length, afterText, lineY, false);
                                lineStart = pos + 1;
                                break;
                            }
                            case 164:
                                if (pos - lineStart > 0) {
                                    lineX = font.drawText(g, textBytes, lineStart, pos - lineStart, lineX, lineY, false);
                                }

                                lineHeight = font.lineHeight() + textBytes[pos + 1] - 52;
                                ++pos;
                                lineStart = pos + 1;
                                break;
                            case 170:
                                if (pos - lineStart > 0) {
                                    lineX = font.drawText(g, textBytes, lineStart, pos - lineStart, lineX, lineY, false);
                                }

                                font = fonts[textBytes[pos + 1] - 48];
                                lineHeight = font.lineHeight();
                                ++pos;
                                lineStart = pos + 1;
                                break;
                            case 172:
                                if (pos - lineStart > 0) {
                                    lineX = font.drawText(g, textBytes, lineStart, pos - lineStart, lineX, lineY, false);
                                }

                                charSpacing = (byte)(textBytes[pos + 1] - 52);
                                ++pos;
                                lineStart = pos + 1;
                                break;
                            default:
                                break;
                        }
                    }

                    if (pos - lineStart > 0) {
                        font.drawText(g, textBytes, lineStart, pos - lineStart, lineX, lineY, false);
                    }

                    // The state at the line's end becomes the start state for the next line, so
                    // codes carry over from line to line.
                    savedLineHeight = lineHeight;
                    savedFont = font;
                    savedSpacing = charSpacing;
                }

                hasControl = false;
                lineWidth = 0;
                // The next line starts after the '|', with its width and hasControl reset.
                lineStart = lineEnd + 1;
                lineY += lineHeight;
            }
        }
    }

    // Flags: low 4 bits font, 0x10 font set at start, 0x20 inline codes, 0x40 number placeholder, 0x80 single line.
    private static void measureText(int slot, int fontIndex) {
        // Sets the slot's width to its widest line less widthTrim and its height to the line count
        // times the line height last in force. Example: 'AB|CD|' with 6-pixel characters gives two
        // lines, width 12 - widthTrim, height twice the line height.
        int numLines = 1;
        int length = 0;
        BitmapFont font = fonts[fontIndex];
        int lineHeight = font.lineHeight();
        int total = textLength(slot);
        charSpacing = 0;
        textWidths[slot] = 0;
        textFlags[slot] = (byte)fontIndex;

        for (int i = 0; i < total; ++i) {
            int value = textBytes[textOffsets[slot] + i] & 255;
            switch (value) {
                case 94:
                    // A '^' is measured as three '0' widths, whatever number is drawn later.
                    length += font.charWidth(48) * 3;
                    textFlags[slot] |= 64;
                    break;
                case 124:
                    ++numLines;
                    if (textWidths[slot] < length) {
                        textWidths[slot] = (short)length;
                    }

                    length = 0;
                    break;
                case 164:
                    ++i;
                    // The height in force at the end multiplies every line in the total, not only
                    // the lines after this code.
                    lineHeight = textBytes[textOffsets[slot] + i];
                    lineHeight = font.lineHeight() + lineHeight - 52;
                    textFlags[slot] |= 32;
                    break;
                case 170:
                    ++i;
                    fontIndex = textBytes[textOffsets[slot] + i] - 48;
                    if (fontIndex >= fonts.length) {
                        font = fonts[0];
                    } else {
                        font = fonts[fontIndex];
                    }

                    lineHeight = font.lineHeight();
                    // A font code right at the start, where i is 1 after the skip, replaces the
                    // flags with that font plus 0x10, so the text keeps its width in any font;
                    // anywhere else it marks inline codes (0x20).
                    if (i == 1) {
                        textFlags[slot] = (byte)(fontIndex | 16);
                    } else {
                        textFlags[slot] |= 32;
                    }
                    break;
                case 172:
                    ++i;
                    charSpacing = (byte)(textBytes[textOffsets[slot] + i] - 52);
                    textFlags[slot] |= 32;
                    break;
                default:
                    length += font.charWidth(value);
            }
        }

        if (textWidths[slot] < length) {
            textWidths[slot] = (short)length;
        }

        textWidths[slot] -= widthTrim;
        textHeights[slot] = (short)(lineHeight * numLines);
        // Only single-line text gets the 0x80 flag that allows drawText's fast path.
        if (numLines == 1) {
            textFlags[slot] |= 128;
        }

    }

    /**
     * Breaks sourceSlot's text into lines no wider than maxWidth and returns the line count. Mode
     * bit 1 joins all lines, separated by '|', into targetSlot; without it each line goes to its
     * own slot from targetSlot on. Mode bit 2 makes each '|' in the source a forced break; without
     * it '|' counts as a space.
     */
    public static int wrapText(int mode, int targetSlot, int sourceSlot, int maxWidth) {
        int numLines = 0;
        if (sourceSlot >= 0 && targetSlot >= 0 && sourceSlot < textCount && targetSlot < textCount) {
            // An extra '|' ends the text so the last line is always flushed.
            String sourceText = getText(sourceSlot) + '|';
            String output = "";
            int lineWidth = 0;
            int charIdx = 0;
            int lastSpace = -1;
            int lastHyphen = -1;
            int len = sourceText.length();
            int phrase = 0;
            BitmapFont localFont = fonts[currentFont];
            charSpacing = 0;

            while (charIdx < len) {
                char c = sourceText.charAt(charIdx);
                // Masked with & 255 because getText widens bytes by sign extension; a space
                // records a break point and falls through to add its width.
                switch (c & 255) {
                    case 32:
                        lastSpace = charIdx;
                    default:
                        lineWidth += localFont.charWidth(c);
                        break;
                    case 124:
                        if ((mode & 2) != 0) {
                            lastSpace = -1;
                            // An impossible width forces a break at this '|' on the next check.
                            lineWidth = 9999;
                            break;
                        }

                        lastSpace = charIdx;
                        lineWidth += localFont.charWidth(32);
                        break;
                    case 126:
                        // '~' marks a place where a word may be hyphenated
                        lastSpace = charIdx;
                        lastHyphen = charIdx;
                        break;
                    // Code 164 and its argument add no width.
                    case 164:
                        ++charIdx;
                        break;
                    case 170: {
                        ++charIdx;
                        int f = sourceText.charAt(charIdx) - 48;
                        if (f >= 0 && f < fonts.length) {
                            localFont = fonts[f];
                        }
                        break;
                    }
                    case 172:
                        ++charIdx;
                        charSpacing = (byte)(sourceText.charAt(charIdx) - 52);
                        break;
                }

                ++charIdx;
                int measured = lineWidth;
                // If the break would fall on a '~', room for the '-' added there is counted too.
                if (lastHyphen != -1 && lastHyphen == lastSpace) {
                    measured += localFont.charWidth(45);
                }

                // Keeps reading while the line fits and text remains.
                if (measured <= maxWidth && charIdx < len) {
                    continue;
                }

                int cut;
                // An overlong line breaks at the last space, '|' or '~'. With 6-pixel characters
                // and maxWidth 30, adding the second B of 'AAA BBB' makes 36, so 'AAA' is cut at
                // the space and the next line starts at the first B.
                if (measured > maxWidth && lastSpace != -1) {
                    cut = lastSpace;
                } else {
                    cut = charIdx;
                    // A forced '|' is not copied into the line. A split word goes on from the cut,
                    // unless a space or '|' follows it, which is dropped like any break.
                    if (sourceText.charAt(charIdx - 1) == '|') {
                        --cut;
                    }

                    lastSpace = cut;
                    if (cut == charIdx && sourceText.charAt(cut) != ' ' && sourceText.charAt(cut) != '|') {
                        --lastSpace;
                    }
                }

                String sub = sourceText.substring(phrase, cut);
                // Below mode 2, '|' bytes inside a line become spaces.
                if (mode < 2) {
                    sub = sub.replace('|', ' ');
                }

                StringBuffer buffered = new StringBuffer(sub);

                // Every '~' is removed from the line.
                for (int w = 0; w < buffered.length(); ++w) {
                    if (buffered.charAt(w) == '~') {
                        buffered.deleteCharAt(w);
                        --w;
                    }
                }

                // A break at a '~' ends the line with a hyphen.
                if (lastSpace == lastHyphen) {
                    buffered.append('-');
                }

                buffered.append('|');
                if ((mode & 1) != 0) {
                    output = output + buffered.toString();
                } else {
                    // Each line takes the next slot; the range check above covered only targetSlot
                    // itself.
                    setText(targetSlot++, buffered.toString());
                }

                // Scanning restarts just after the break character, which belongs to neither line.
                charIdx = phrase = lastSpace + 1;
                lastHyphen = -1;
                lastSpace = -1;
                lineWidth = 0;
                ++numLines;
            }

            if ((mode & 1) != 0) {
                // setText adds the closing '|', so a trailing one is removed first.
                if (output.endsWith("|")) {
                    output = output.substring(0, output.length() - 1);
                }

                setText(targetSlot, output);
            }

            return numLines;
        } else {
            return 0;
        }
    }

    /**
     * Fits a slot's text to width characters. Shorter text, when direction is not 0, is padded
     * with spaces and closed with the direction byte and '|': 'AB' at width 4 becomes 'AB', two
     * spaces, the direction byte, then '|'. Longer text has its byte at width overwritten by the
     * direction byte, or with direction 0 that byte is removed by shifting the rest of the slot
     * left.
     */
    public static void padText(int slot, int width, char direction) {
        // A negative width changes nothing.
        if (width < 0) {
            return;
        }

        short start = textOffsets[slot];
        short next = textOffsets[slot + 1];
        int len = textLength(slot);
        if (len <= width) {
            if (direction == 0) {
                return;
            }

            while (len < width) {
                textBytes[start + len++] = 32;
            }

            textBytes[start + len++] = (byte)direction;
            textBytes[start + len++] = 124;
            if (start + len < next) {
                textBytes[start + len] = 0;
            }
        } else {
            int i;
            if (direction != 0) {
                textBytes[start + width] = (byte)direction;
            } else {
                for (i = width + start; i < next - 1; ++i) {
                    textBytes[i] = textBytes[i + 1];
                }

                textBytes[i] = 0;
            }
        }

        textWidths[slot] = -1;
    }

    /**
     * Allocates three 700-word command lists, opens list 1 and writes op 7 as its first command: a
     * canvas-sized rectangle filled with colorR/G/B, placed at the view origin since its mode bit
     * is 0.
     */
    public static void initStream() {
        bitBuf = new int[2100];
        beginWrite(1);
        writeRect(false, 7, 0, 0, CGame.canvas.getWidth(), CGame.canvas.getHeight());
    }

    // The bit buffer holds three command lists of 700 ints each.
    public static void beginWrite(int slot) {
        // Slot 0, 1 or 2 starts writing at word 0, 700 or 1400 with an empty accumulator.
        writePos = 700 * slot;
        bitPos = 0;
        writeAcc = 0;
    }

    /**
     * Loads the list's first word so readBits can take bits from it at once.
     */
    public static void beginRead(int slot) {
        readPos = 700 * slot;
        readBitPos = 0;
        readAcc = bitBuf[readPos];
    }

    /**
     * Packs value's low count bits from the lowest free bit; count must be 1 to 31, as (1 << 32) -
     * 1 is 0 in Java. The partly filled word stays in writeAcc until 32 bits complete it.
     */
    public static void writeBits(int value, int count) {
        value &= (1 << count) - 1;
        writeAcc |= value << bitPos;
        bitPos += count;
        // Example: at bitPos 28 a 12-bit 0xABC puts its low 4 bits in bits 28–31, stores the word,
        // and keeps 0xAB in writeAcc with bitPos 8.
        if (bitPos > 31) {
            bitBuf[writePos] = writeAcc;
            ++writePos;
            bitPos -= 32;
            writeAcc = value >>> count - bitPos;
        }

    }

    /**
     * Takes count bits from the lowest unread bit; bits that run past the word come from the low
     * bits of the next word, placed above those already taken.
     */
    private static int readBits(int count) {
        int value = readAcc >>> readBitPos;
        value &= (1 << count) - 1;
        readBitPos += count;
        if (readBitPos > 31) {
            ++readPos;
            readBitPos -= 32;
            readAcc = bitBuf[readPos];
            int mask = (1 << readBitPos) - 1;
            // Example: at readBitPos 28 a 12-bit read takes 4 bits here and the low 8 bits of the
            // next word, shifted up by 4.
            value |= (readAcc & mask) << count - readBitPos;
        }

        return value;
    }

    /**
     * Writes an op 1 record: drawOps reads forceRedraw as Sprite.altMode, screenSlot and tag as
     * the x and y coordinates, and scriptId as the 16-bit number passed to sprite.draw.
     */
    public static void writeHeader(boolean forceRedraw, int scriptId, int screenSlot, int tag) {
        writeBits(1, 5);
        writeBits(forceRedraw ? 1 : 0, 1);
        writeBits(screenSlot, 12);
        writeBits(tag, 12);
        writeBits(scriptId, 16);
    }

    /**
     * paletteSlot is written where drawOps reads the opcode, so this layout matches ops 3, 4 and
     * 5; the rest follows drawOps' order, ending with the current font and a 31-bit value that
     * drawOps sign-extends to the range -2^30 to 2^30 - 1.
     */
    public static void writeSpawn(boolean paletteVisible, int paletteSlot, int x, int y, int alignX, int alignY, int textIndex, int value) {
        writeBits(paletteSlot, 5);
        writeBits(paletteVisible ? 1 : 0, 1);
        writeBits(x, 12);
        writeBits(y, 12);
        writeBits(alignX, 2);
        writeBits(alignY, 2);
        writeBits(currentFont, 4);
        writeBits(textIndex, 16);
        writeBits(value, 31);
    }

    /**
     * paletteSlot becomes the opcode drawOps reads: 6 outline, 7 filled, 8 clip hole, 9 or 10
     * ignored, 11 line with signed deltas in w and h. The colour is appended only for the opcodes
     * that read one.
     */
    public static void writeRect(boolean fill, int paletteSlot, int x, int y, int w, int h) {
        writeBits(paletteSlot, 5);
        writeBits(fill ? 1 : 0, 1);
        writeBits(x, 12);
        writeBits(y, 12);
        writeBits(w, 11);
        writeBits(h, 11);
        if (paletteSlot == 6 || paletteSlot == 7 || paletteSlot == 11) {
            writeBits(colorR, 8);
            writeBits(colorG, 8);
            writeBits(colorB, 8);
        }

    }

    /**
     * Replays one list from the position beginRead set, until opcode 0. Ops 1 and 2 call
     * sprite.draw, 3 to 5 draw text or numbers, 6 and 7 rectangles, 8 sets the clip hole for
     * drawScene, and 11 draws a line; 9 and 10 read their size and draw nothing.
     */
    public static void drawOps(Graphics g, Sprite sprite) {
        int opCode;
        while ((opCode = readBits(5)) != 0) {
            if (opCode <= 12) {
                Sprite.altMode = readBits(1) != 0;
                int x = readBits(12);
                int y = readBits(12);
                // sign-extend the 12-bit coordinates
                x = x << 20 >> 20;
                // 0xFFF becomes -1, so coordinates range from -2048 to 2047.
                y = y << 20 >> 20;
                // Coordinates of ops 6 to 9, 11 and 12 are relative to the view origin unless the
                // mode bit is set; ops 1 to 5 and 10 keep them as written. The bit is also left in
                // Sprite.altMode for the sprite calls.
                if (opCode != 1 && opCode != 2 && opCode != 3 && opCode != 4 && opCode != 5 && opCode != 10 && !Sprite.altMode) {
                    x += originX;
                    y += originY;
                }

                switch (opCode) {
                    case 1:
                        // Ops 1 and 2 pass the 16-bit number that follows to sprite.draw and
                        // differ only in the last argument.
                        sprite.draw(g, readBits(16), x, y, false);
                        break;
                    case 2:
                        sprite.draw(g, readBits(16), x, y, true);
                        break;
                    case 3:
                    case 4:
                    case 5: {
                        int alignX = readBits(2);
                        int alignY = readBits(2);
                        int fontIndex = readBits(4);
                        int textIndex = readBits(16);
                        // Shifting the 31 bits up and back restores the sign that writeSpawn
                        // wrote.
                        int value = readBits(31) << 1 >> 1;
                        switch (opCode) {
                            case 3:
                                // Op 3 passes -999999, which drawText takes as no number, so any
                                // '^' is drawn as itself.
                                drawText(g, fontIndex, x, y, alignX, alignY, textIndex, -999999);
                                break;
                            case 4:
                                drawText(g, fontIndex, x, y, alignX, alignY, textIndex, value);
                                break;
                            case 5: {
                                // textIndex holds the pad mode in its upper bits and the digit count in the low 4 bits
                                int padMode = textIndex >> 4;
                                // Example: value 42 with 5 digits gives '00042' when padMode is 1,
                                // and three spaces then '42' otherwise; a number longer than
                                // digits is drawn whole.
                                int digits = textIndex & 15;
                                BitmapFont font = fonts[fontIndex];
                                charSpacing = 0;
                                int charWidth = font.charWidth(48);
                                int drawX = x;
                                String numStr = Integer.toString(value);
                                int numLen = numStr.length();
                                int padCount = digits - numLen;
                                if (padCount < 0) {
                                    padCount = 0;
                                }

                                byte[] numBuf = new byte[numLen + padCount];

                                for (int i = 0; i < padCount; ++i) {
                                    numBuf[i] = (byte)(padMode == 1 ? 48 : 32);
                                }

                                for (int i = 0; i < numLen; ++i) {
                                    numBuf[padCount + i] = (byte)numStr.charAt(i);
                                }

                                // Alignment uses the field width, digits times the width of '0'
                                // less one, not the width of the drawn text.
                                int fieldWidth = digits * charWidth - 1;
                                if (alignX == 1) {
                                    drawX -= fieldWidth >> 1;
                                } else if (alignX == 2) {
                                    drawX -= fieldWidth;
                                }

                                int lineHeight = font.lineHeight();
                                // As in drawText, the font is given the line's middle: y plus half
                                // a line, lifted by half a line for alignY 1 and a full line for
                                // 2.
                                int drawY = y + (lineHeight >> 1);
                                if (alignY == 1) {
                                    drawY -= lineHeight >> 1;
                                } else if (alignY == 2) {
                                    drawY -= lineHeight;
                                }

                                font.drawText(g, numBuf, 0, numLen + padCount, drawX, drawY, true);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10: {
                        int width = readBits(11);
                        int height = readBits(11);
                        switch (opCode) {
                            case 6:
                            case 7:
                                // Java evaluates arguments left to right, so the three reads come
                                // out as red, green, then blue.
                                g.setColor(readBits(8), readBits(8), readBits(8));
                                if (opCode == 7) {
                                    // The fill is one pixel larger on each axis but clipped to
                                    // width by height, so exactly that area is painted; the clip
                                    // stays set afterwards.
                                    g.setClip(x, y, width, height);
                                    g.fillRect(x, y, width + 1, height + 1);
                                } else {
                                    // The outline resets the clip to the full screen and draws its
                                    // edges width - 1 and height - 1 apart, so it covers width by
                                    // height pixels.
                                    g.setClip(0, 0, screenW, screenH);
                                    width -= 1;
                                    height -= 1;
                                    g.drawLine(x, y, x + width, y);
                                    g.drawLine(x + width, y, x + width, y + height);
                                    g.drawLine(x + width, y + height, x, y + height);
                                    g.drawLine(x, y + height, x, y);
                                }
                                break;
                            case 8:
                                // The hole's right and bottom lie one past the rectangle, the
                                // exclusive edges drawScene compares against.
                                clipLeft = (short)x;
                                clipRight = (short)(x + width + 1);
                                clipTop = (short)y;
                                clipBottom = (short)(y + height + 1);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 11: {
                        int rawDeltaX = readBits(11);
                        int rawDeltaY = readBits(11);
                        // The 11-bit deltas are sign-extended, giving -1024 to 1023.
                        int signedDeltaX = rawDeltaX << 21 >> 21;
                        int signedDeltaY = rawDeltaY << 21 >> 21;
                        int red = readBits(8);
                        int green = readBits(8);
                        int blue = readBits(8);
                        g.setClip(0, 0, screenW, screenH);
                        g.setColor(red, green, blue);
                        g.drawLine(x, y, x + signedDeltaX, y + signedDeltaY);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
}
