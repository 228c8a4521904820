/*
 * Runs the bytecode that drives the game's script objects once per frame and records what they
 * draw. updateWorld walks a shared queue that holds object ids and complemented scene-object
 * indices in draw order. It lets each live object run through execute until it yields or ends,
 * then bubble-sorts the queue by layer and y. Finally it rotates the three command-buffer indices
 * that paint later reads. execute decodes each opcode and its indirection flags through readByte,
 * readShort and resolveOperand, reaching global, per-object and target-object registers. Its
 * extended opcodes load level chunks with their images and maps, spawn objects, move the camera
 * and keep a 256-byte save block in the record store; initialize must run first so the queue,
 * object table and cache hashes exist.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

final class ScriptInterpreter extends ResourceLoader {
    /**
     * Static, so shared by all objects: holds the opcode being executed, or the sub-opcode after
     * the extended prefix 63, and is overwritten by the next fetch.
     */
    private static short opcode;
    private static int operandFlags;                // indirection bits, one per operand, shifted after each read
    private static byte[] script;                   // bytecode of the loaded chunk
    /**
     * Number of object slots handed out so far; a new object gets index allocCount when no lower
     * slot is free, and queue positions are computed from allocCount plus sceneCount.
     */
    private static int allocCount;
    /**
     * Indexed by object id; a null entry is a free slot, and updateWorld nulls entries whose
     * script ended or was marked removed.
     */
    private static ScriptInterpreter[] objects;
    /**
     * Count of live entries at the front of queue; enqueue shrinks it when dropping dead entries
     * and grows it when appending.
     */
    private static int queueSize;
    /**
     * A non-negative entry is an index into objects, a negative one is the bitwise complement of a
     * sceneObjects index, and -9999 is a placeholder that the run loop skips.
     */
    private static short[] queue;                   // execution and draw order
    /**
     * More than 99 is raised to 9999 in updateWorld, which in practice means sorting until a pass
     * makes no swap.
     */
    private static short pendingTicks;              // sort passes requested for this frame
    /**
     * Current position of the updateWorld run loop; static so that enqueue can move it back when
     * it removes an entry in front of it.
     */
    private static int queueIndex;
    public static Sprite spriteSheet;
    /**
     * Static sprites placed by extended opcode 125; they are drawn from the queue but run no
     * script.
     */
    private static SceneObject[] sceneObjects;
    private static int sceneCount;
    /**
     * Set after each chunk load; the next camera-follow op snaps the scroll position at once and
     * clears it.
     */
    private static boolean needsRedraw;
    /**
     * Remembered so that a chunk load can tell, by comparing hash codes, whether the text file
     * changed since the sprite sheet was built.
     */
    private static String textFileName = "text.txt";
    /**
     * Set by opcode 51 and used by the next chunk load as the tile image name and fallback map
     * name; the load clears it again.
     */
    private static String levelName;
    private static String layerName;
    /**
     * Names set by script opcodes are only acted on by the chunk-load opcode (63/11), which
     * compares their hash codes with cacheHashes to skip reloading unchanged resources.
     */
    private static String spriteSheetName;
    private static String tileMapName;
    private static String frameMapName;
    private static String pendingName;
    private static String frameName;
    private static String frameMaskName;
    /**
     * Slot use: 0 level image, 1 layer image, 2 sprite sheet, 5 overlay frame, 6 frame mask, 7
     * loaded chunk index, 8 always -1, 9 text file. A value of -1 means nothing is cached for that
     * slot.
     */
    private static int[] cacheHashes;               // hashes of the loaded resources
    /**
     * Size of this object's coordinate cell in pixels; tile size in world mode, a fraction of the
     * screen in the grid anchor modes set by extended opcode 1.
     */
    private short cellWidth;
    private short cellHeight;
    /**
     * The three indices rotate: updateWorld swaps front and back after a frame is built, and paint
     * swaps front and spare before replaying.
     */
    private static int frameBuffer;
    private static int backBuffer;
    private static int spareBuffer;
    /**
     * Operand kinds 0..52 address this array directly, and kinds 120..127 map onto its last eight
     * entries 45..52.
     */
    private static int[] registers = new int[53];       // global script registers
    /**
     * Addressed as 16-bit little-endian slots at twice the slot number by extended opcodes 2 and
     * 3, and stored as record 1.
     */
    private static byte[] saveData = new byte[256];     // persisted in the record store
    /**
     * Set when the camera jumps; updateWorld then rebuilds the whole tile view at the end of the
     * frame.
     */
    public static boolean cameraMoved;
    /**
     * Set by extended opcode 27; the object is freed when its turn in the queue next comes up
     * rather than at once.
     */
    private boolean removed;
    /**
     * Offset into script where this object resumes; saved across frames, so a yield continues from
     * the next instruction.
     */
    private int pc;                    // bytecode cursor
    /**
     * Set by opcode 22 and jumped back to by opcode 13.
     */
    private int loopStart;
    /**
     * Result register for compares, arithmetic and probes, tested by the conditional branch
     * opcodes.
     */
    private int condition;
    private short cycleOffset;               // animation cycle offset
    private byte repeatCounter;                   // animation repeat counter
    /**
     * 1 when the last cull test let something draw, read back by extended opcode 75.
     */
    private byte visible;
    /**
     * 0 means world coordinates culled against the view; any other value pins the object to the
     * screen through offsetX/offsetY.
     */
    private byte anchorMode;
    private byte depth;                             // -1 = never culled
    /**
     * First frame of the animation last played, used to detect a change of animation.
     */
    private short lastFrame;
    /**
     * Destination of the last taken jump; opcode 7 uses it as the call target.
     */
    private int jumpTarget;
    private short frame;                            // sprite frame; -1 = none
    /**
     * World pixel position, or screen position minus the anchor offset for anchored objects; -1
     * for posX marks a newly spawned object that has not been placed and turns off culling.
     */
    private short posX;
    private short posY;
    /**
     * Draw-order layer shifted left by 16, so it outweighs any posY in the sort key.
     */
    private int zOffset;
    /**
     * Bounding box in world pixels, used for culling, probes, overlap tests and scene-object
     * copies.
     */
    private short left;
    private short right;
    private short top;
    private short bottom;
    private short screenX;                          // render position X (world - camera)
    private short screenY;                          // render position Y
    private int preciseX;               // x in 1/128 pixels
    private int preciseY;               // y in 1/128 pixels
    private short subX;                     // offset inside the cell
    private short subY;
    /**
     * Cell coordinates and subX/subY together always describe posX/posY, subX in 0..cellWidth-1
     * after each move.
     */
    private short cellX;
    private short cellY;
    /**
     * Addressed by operand kinds 60..86, or by another object through kinds 128 and up when it
     * targets this one.
     */
    private int[] locals = new int[27];            // per-object script registers
    /**
     * Object or complemented scene index used by target-relative operands, removal and position
     * reads; -1 means no target.
     */
    private short targetIndex;
    /**
     * Set at spawn to the parent's id; extended opcode 65 tests overlap against it.
     */
    private short lookTarget;
    /**
     * This object's index in objects; also pushed as the owner byte on the call stack.
     */
    private short selfId;
    /**
     * Direction state used by the bouncing animation mode, flipped at each end of the cycle.
     */
    private boolean pingPong;                    // animation direction mode
    /**
     * Direction of the last animation call, compared to restart the cycle when it changes.
     */
    private boolean lastPingPong;                    // last animation direction
    private short offsetX;                      // anchor offset x
    private short offsetY;                      // anchor offset y

    public static boolean initialize() {
        // A one-entry table lets loadChunk run before resetObjects builds the real 90-slot table.
        objects = new ScriptInterpreter[1];
        objects[0] = new ScriptInterpreter(0, (short) 0);
        loadChunk(0, 0);
        scrollX = 0;
        scrollY = 0;
        resetObjects();
        // Every cache slot starts at -1 so the first chunk load reloads all resources.
        cacheHashes = new int[10];
        for (int i = 0; i < 10; i++) {
            cacheHashes[i] = -1;
        }
        ResourceLoader.initStream();
        // Front, back and spare buffers start as indices 0, 1 and 2.
        frameBuffer = 0;
        backBuffer = 1;
        spareBuffer = 2;
        GameCanvas.scriptStarted = true;
        return true;
    }

    /**
     * Reads entry index of the chunk archive into script; returns false on an I/O error, leaving
     * the caller's state as it is.
     */
    private static boolean loadChunk(int index, int offset) {
        InputStream stream = ResourceLoader.openStream("/allscripts1.bin");
        try {
            // The archive starts with two bytes that are skipped, followed by a table of 3-byte
            // little-endian chunk offsets.
            stream.read();
            stream.read();
            stream.skip(index * 3);
            byte b = (byte) stream.read();
            byte b1 = (byte) stream.read();
            byte b2 = (byte) stream.read();
            // After reading the entry the stream sits at 5 + 3*index, so skipping offset - 3 -
            // 3*index lands at 2 + offset: offsets count from after the header. Example: index 2
            // with offset 100 reads bytes 8..10, then skips 91 to byte 102.
            stream.skip(((b & 0xff) | (b1 & 0xff) << 8 | (b2 & 0xff) << 16) - 3 - index * 3);
            refreshAndWait(10);
            // A chunk is a 4-byte length, one skipped byte and then that many bytecode bytes.
            int length = ResourceLoader.readLe32(stream);
            stream.skip(1L);
            script = new byte[length];
            ResourceLoader.readInto(stream, script, 0, length);
            stream.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Object 0 is placed at queue[0] with pc 0, so the chunk's code runs from its start on the
     * next updateWorld. The queue holds 180 entries, room for 90 objects plus 90 scene objects.
     */
    private static void resetObjects() {
        sceneCount = 0;
        sceneObjects = new SceneObject[90];
        queue = new short[180];
        queueSize = 1;
        allocCount = 1;
        objects = new ScriptInterpreter[90];
        objects[0] = new ScriptInterpreter(0, (short) 0);
        queue[0] = 0;
    }

    /**
     * Shows loading progress during long operations by forcing a synchronous repaint with the
     * given percentage, then yielding the thread for about 10 ms so the frame can reach the
     * screen.
     */
    public static void refreshAndWait(int progress) {
        // Only active while textDone is set, by extended opcode 225; chunk loads and save or load
        // operations clear it again at their end.
        if (!textDone) {
            return;
        }
        loadingProgress = (byte) progress;
        CGame.canvas.repaint();
        CGame.canvas.serviceRepaints();
        // Busy-yields rather than sleeping; the loop ends once the clock passes the deadline.
        long until = System.currentTimeMillis() + 10L;
        do {
            Thread.yield();
        } while (System.currentTimeMillis() <= until);
    }

    /**
     * pc is the entry offset in the current script; new objects use the map tile size as their
     * cell size and start with no target.
     */
    private ScriptInterpreter(int pc, short selfId) {
        this.pc = pc;
        this.cellWidth = (short) tileW;
        this.cellHeight = (short) tileH;
        this.targetIndex = -1;
        this.selfId = selfId;
    }

    /**
     * Builds one frame: runs or draws every queue entry in order, sorts the queue by depth,
     * rebuilds tiles after a camera jump, and publishes the finished command buffer.
     */
    public static void updateWorld() {
        // Kept outside the loops because the sort's skip loops assign them and the later
        // comparison reads them.
        short idFirst = 0;
        short idSecond = 0;
        // Scripts raise pendingTicks during this pass (spawn opcode 49, extended opcode 73) to
        // request sort passes afterwards.
        pendingTicks = 0;
        cameraMoved = false;
        // The frame counter is compared with key hold times by opcode 46.
        GameCanvas.frameNumber++;
        queueIndex = 0;
        // queueSize is re-read each time because spawns append entries during the pass, so a new
        // object runs in the same frame it was created.
        while (queueIndex < queueSize) {
            next: {
                short id;
                if ((id = queue[queueIndex]) != -9999) {
                    // A script that cleared CGame.ready, through extended opcode 24 or an
                    // exception, stops the frame at once; sorting and the buffer swap are skipped.
                    if (!CGame.ready) {
                        return;
                    }
                    if (id >= 0) {
                        if (objects[id] != null) {
                            if (objects[id].removed)
                                objects[id] = null;
                            else {
                                byte depth;
                                // Culling applies only to objects with depth other than -1, placed
                                // (posX not -1) and showing a frame. A positive depth widens the
                                // view by that many tiles: depth 2 with 16-pixel tiles keeps an
                                // object running up to 32 pixels outside.
                                if ((depth = objects[id].depth) != -1 && objects[id].posX != -1 && objects[id].frame != -1) {
                                    int marginY = 0;
                                    int marginX = 0;
                                    if (objects[id].depth > 0) {
                                        marginX = depth * tileW;
                                        marginY = depth * tileH;
                                    }
                                    int viewLeft = scrollX;
                                    // An object entirely outside the widened view does not run
                                    // this frame, so its script does not advance.
                                    if (objects[id].right < viewLeft - marginX || objects[id].left > viewLeft + viewW + marginX || objects[id].top > scrollY + viewH + marginY || objects[id].bottom < scrollY - marginY)
                                        break next;
                                }
                                // execute resets activeId to -1 and sets it only when a return
                                // hands control to another owner, so the loop keeps running owners
                                // until one yields or ends; a true result frees the object this
                                // turn began with.
                                activeId = id;
                                do {
                                    boolean done = objects[activeId].execute(activeId);
                                    if (!CGame.ready) {
                                        return;
                                    }
                                    if (done)
                                        objects[id] = null;
                                } while (activeId != -1);
                                // The call stack is emptied after each object so frames left by
                                // one object's calls never reach the next.
                                callStackTop = 0;
                            }
                        }
                    } else {
                        int index = ~id;
                        if (sceneObjects[index] != null) {
                            drawScript = true;
                            // A skip flag set by enqueue suppresses just one draw and is cleared
                            // here.
                            if (sceneObjects[index].skipDraw)
                                sceneObjects[index].skipDraw = false;
                            else {
                                SceneObject scene = sceneObjects[index];
                                // Scene objects draw only once a camera op has run and when their
                                // box overlaps the view, edges inclusive, at their position minus
                                // the scroll.
                                if (SceneObject.followCamera) {
                                    if (scene.left <= SceneObject.scrollX + SceneObject.viewW && scene.top <= SceneObject.scrollY + SceneObject.viewH && scene.right >= SceneObject.scrollX && scene.bottom >= SceneObject.scrollY)
                                        ResourceLoader.writeHeader(false, scene.frame, scene.posX - SceneObject.scrollX, scene.posY - SceneObject.scrollY);
                                }
                            }
                        }
                    }
                }
            }
            queueIndex++;
        }
        // More than 99 requested passes becomes 9999 so sorting continues until a pass makes no
        // swap.
        if (pendingTicks > 99)
            pendingTicks = 9999;
        int sorted = 0;
        // Bubble sort: each pass compares neighbouring live entries and swaps them when the first
        // has the larger key, and the passes end early once one pass makes no swap.
        for (int pass = 0; pass < pendingTicks && sorted == 0; pass++) {
            sorted = 1;
            int last = queueSize - 1;
            int pos = 0;
            scan:
            while (pos < last) {
                // Freed objects and scene slots are stepped over, so only live entries are
                // compared; pos advances with the skips so the next pair starts at the entry just
                // compared.
                int first = pos;
                while (true) {
                    int skipped = 0;
                    if (first <= last) {
                        if ((idFirst = queue[first]) >= 0) {
                            if (objects[idFirst] == null) {
                                skipped = 1;
                                first++;
                                pos++;
                            }
                        } else if (sceneObjects[~idFirst] == null) {
                            skipped = 1;
                            first++;
                            pos++;
                        }
                        if (skipped != 0)
                            continue;
                    }
                    if (first <= last) {
                        int second = first + 1;
                        while (true) {
                            int skippedSecond = 0;
                            if (second <= last) {
                                if ((idSecond = queue[second]) >= 0) {
                                    if (objects[idSecond] == null) {
                                        skippedSecond = 1;
                                        second++;
                                        pos++;
                                    }
                                } else if (sceneObjects[~idSecond] == null) {
                                    skippedSecond = 1;
                                    second++;
                                    pos++;
                                }
                                if (skippedSecond != 0)
                                    continue;
                            }
                            if (second <= last) {
                                // The key is zOffset plus posY; zOffset holds the layer shifted by
                                // 16, so layer 1 at y 50 (65586) sorts after layer 0 at y 1000.
                                int keyFirst;
                                if (idFirst >= 0)
                                    keyFirst = objects[idFirst].zOffset + objects[idFirst].posY;
                                else
                                    keyFirst = sceneObjects[~idFirst].zOffset + sceneObjects[~idFirst].posY;
                                int keySecond;
                                if (idSecond >= 0)
                                    keySecond = objects[idSecond].zOffset + objects[idSecond].posY;
                                else
                                    keySecond = sceneObjects[~idSecond].zOffset + sceneObjects[~idSecond].posY;
                                // Equal keys are never swapped, so entries of equal depth keep
                                // their queue order.
                                if (keyFirst > keySecond) {
                                    queue[first] = idSecond;
                                    queue[second] = idFirst;
                                    sorted = 0;
                                }
                                pos++;
                                continue scan;
                            }
                            break;
                        }
                    }
                    break;
                }
                break;
            }
        }
        // A camera jump marks the whole tile view for rebuilding unless the level has no tile map.
        if (!noTiles && cameraMoved) {
            needsRedraw = false;
            ResourceLoader.redrawAll();
        }
        // The finished list becomes the front buffer, and the former front index becomes the back
        // buffer that the next frame writes into.
        int swap = frameBuffer;
        frameBuffer = backBuffer;
        backBuffer = swap;
        ResourceLoader.writeBits(0, 31);
        ResourceLoader.writeBits(0, 31);
        ResourceLoader.beginWrite(backBuffer);
    }

    /**
     * Reads a zero-terminated string from the bytecode, casting each byte straight to a char, and
     * leaves pc after the terminator.
     */
    private String readString() {
        StringBuffer buffer = new StringBuffer();
        while (script[this.pc] != (byte) 0)
            buffer.append((char) script[this.pc++]);
        this.pc++;
        return buffer.toString();
    }

    /**
     * Reads a signed byte operand; when the lowest remaining flag bit is set the byte names a
     * register whose value is returned instead. The shift moves the next operand's bit into place.
     */
    private int readByte() {
        int value = script[this.pc++];
        if ((operandFlags & 1) != 0)
            value = this.resolveOperand(value);
        operandFlags >>= 1;
        return value;
    }

    // reads a little-endian signed 16-bit operand
    private int readShort() {
        int value = script[this.pc + 1] << 8 | script[this.pc] & 0xff;
        this.pc += 2;
        // Only the low byte of the 16-bit value picks the register when the flag bit is set.
        if ((operandFlags & 1) != 0) {
            value = this.resolveOperand(value);
        }
        operandFlags >>= 1;
        return value;
    }

    /**
     * Maps the low 8 bits of an operand to a register: 0..59 global, 60..119 this object's locals,
     * 120..127 the globals 45..52, and 128 and up the target object's locals. Example: a byte of
     * -126 has low bits 130 and reads locals[2] of the target.
     */
    private int resolveOperand(int operand) {
        int kind;
        if ((kind = operand & 0xff) < 60)
            return registers[kind];
        if (kind < 120)
            return this.locals[kind - 60];
        if (kind < 128)
            return registers[kind - 120 + 45];
        // With no target (index -1) or an empty slot the lookup throws and 0 is returned.
        try {
            return objects[this.targetIndex].locals[kind - 128];
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Store counterpart of resolveOperand with the same kind ranges; a store to a missing target
     * is dropped.
     */
    private void writeOperand(int kind, int value) {
        int k = kind & 0xff;
        if (k < 0x3C) {
            registers[k] = value;
        } else if (k < 0x78) {
            this.locals[k - 0x3C] = value;
        } else if (k < 0x80) {
            registers[k - 0x78 + 0x2D] = value;
        } else {
            try {
                objects[this.targetIndex].locals[k - 0x80] = value;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Turns a script distance in 1/64 of a cell into 1/128-pixel units. Example: cellWidth 16 and
     * 64 gives 64*16*2 = 2048, which is 16 pixels after shifting right by 7.
     */
    private int cellToPixelX(int cell) {
        return cell * this.cellWidth << 1;
    }

    private int cellToPixelY(int cell) {
        return cell * this.cellHeight << 1;
    }

    /**
     * Inverse of cellToPixelY: 1/128 pixels to 1/64 cells. Example: 2048 with cellHeight 16 gives
     * 1024/16 = 64.
     */
    private int pixelToCellY(int pixel) {
        return (pixel >> 1) / this.cellHeight;
    }

    private int pixelToCellX(int pixel) {
        return (pixel >> 1) / this.cellWidth;
    }

    // sets the current frame and recomputes the world bounding box
    // (position + frame offset, extended by frame width/height)
    private void setFrame(short frame) {
        // The box follows posX/posY at the time of the call; opcode 9 shifts it when moving, but
        // placement opcodes 18, 34 and 35 leave it stale until the next setFrame.
        this.frame = frame;
        this.left = (short) (this.posX + spriteSheet.getOffsetX(this.frame));
        this.top = (short) (this.posY + spriteSheet.getOffsetY(this.frame));
        this.right = (short) (this.left + spriteSheet.getWidth(this.frame));
        this.bottom = (short) (this.top + spriteSheet.getHeight(this.frame));
    }

    // cull test: computes the screen position and returns true when the
    // object must be drawn
    private boolean updateVisibility() {
        this.visible = 0;
        // Until a camera op has set followCamera nothing is drawn and visible stays 0.
        if (!followCamera) {
            return false;
        }
        // World objects get screen = world minus scroll and are rejected only when their box is
        // entirely right of, below, left of or above the view.
        if (this.anchorMode == 0) {
            this.screenX = (short) (this.posX - scrollX);
            this.screenY = (short) (this.posY - scrollY);
            if (this.left > scrollX + viewW)
                return false;
            if (this.top > scrollY + viewH)
                return false;
            if (this.left < scrollX && this.right < scrollX)
                return false;
            if (this.top < scrollY && this.bottom < scrollY)
                return false;
        } else {
            // Screen-anchored objects are placed by their anchor offset and never culled.
            this.screenX = (short) (this.posX + this.offsetX);
            this.screenY = (short) (this.posY + this.offsetY);
        }
        this.visible = 1;
        return true;
    }

    // cull test and sprite draw of the current frame
    private void drawSprite() {
        if (!updateVisibility())
            return;
        ResourceLoader.writeHeader(this.anchorMode != 0, this.frame, this.screenX, this.screenY);
        drawScript = true;
    }

    // sizes the bounds from text block arg3 and the alignments arg1/arg2, then draws it
    private void drawFrame(int kind, int arg1, int arg2, int arg3, int arg4) {
        // The box collapses to the object's position; only text kinds 3 and 4 widen it from the
        // text block size, with alignment values 0, 1 and 2, so other kinds are culled as a point.
        this.left = this.right = this.posX;
        this.top = this.bottom = this.posY;
        if (kind == 4 || kind == 3) {
            int width = ResourceLoader.textWidth(arg3);
            switch (arg1) {
                case 0:
                    this.right += width;
                case 1:
                    this.left -= width >> 1;
                    this.right += width >> 1;
                    break;
                case 2:
                    this.left -= width;
                    break;
            }
            int height = ResourceLoader.textHeight(arg3);
            switch (arg2) {
                case 0:
                    this.bottom += height;
                    this.top -= height >> 1;
                    this.bottom += height >> 1;
                    break;
                case 1:
                    this.top -= height >> 1;
                    this.bottom += height >> 1;
                    break;
                case 2:
                    this.top -= height;
                    break;
            }
        }
        // The command is written only when the cull test passes; the text block and style travel
        // as arguments.
        if (!this.updateVisibility())
            return;
        ResourceLoader.writeSpawn(this.anchorMode != 0, kind, this.screenX, this.screenY, arg1, arg2, arg3, arg4);
        drawScript = true;
    }

    // positions a rectangle at the object and draws it;
    // kind 8 without a size resets the rectangle shifts instead
    private void drawBox(short kind, short w, short h, short ox, short oy) {
        // A kind 8 call with zero size clears the four clip fields and draws nothing.
        if (kind == 8 && w == 0 && h == 0) {
            ResourceLoader.clipLeft = 0;
            ResourceLoader.clipTop = 0;
            ResourceLoader.clipRight = 0;
            ResourceLoader.clipBottom = 0;
            return;
        }
        // The box is aligned around the position: ox 1 centres it, ox 2 puts its right edge there.
        // Example: posX 100, width 20, ox 1 gives left 90, right 110.
        short posX = this.posX;
        short posY = this.posY;
        this.left = this.right = this.posX;
        this.top = this.bottom = this.posY;
        if (ox == 1)
            this.left -= w >> 1;
        else if (ox == 2)
            this.left -= w;
        this.right = (short) (this.left + w);
        if (oy == 1)
            this.top -= h >> 1;
        else if (oy == 2)
            this.top -= h;
        this.bottom = (short) (this.top + h);
        // The position is moved to the box's top-left for the cull test so screenX/screenY become
        // the rectangle's corner, then restored.
        this.posX = this.left;
        this.posY = this.top;
        this.updateVisibility();
        this.posX = posX;
        this.posY = posY;
        if (this.visible == 0)
            return;
        ResourceLoader.writeRect(this.anchorMode != 0, kind, this.screenX, this.screenY, w, h);
        drawScript = true;
    }

    public static void paint(Graphics graphics, boolean z) {
        // Exchanges the front and spare indices and replays the list now at spare; this is the
        // list updateWorld last published when no paint ran since.
        int tmp = spareBuffer; spareBuffer = frameBuffer; frameBuffer = tmp;
        ResourceLoader.beginRead(spareBuffer);
        ResourceLoader.drawOps(graphics, spriteSheet);
    }

    /**
     * Reads record 1 of the record store into saveData with progress updates, returning false when
     * the store is missing, has no records, the record cannot be read or the store cannot be
     * closed.
     */
    private static boolean loadGameFromStore() {
        ResourceLoader.textLoading = true;
        refreshAndWait(0);
        refreshAndWait(5);
        refreshAndWait(10);
        refreshAndWait(15);
        RecordStore store = null;
        int count = 0;
        try {
            store = RecordStore.openRecordStore("Elocom", false);
            count = store.getNumRecords();
        } catch (Exception e) {
            ResourceLoader.textLoading = false;
            return false;
        }
        if (count == 0) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
            ResourceLoader.textLoading = false;
            return false;
        }
        try {
            // A record longer than the 256-byte buffer makes getRecord throw, which lands in the
            // failure branch.
            store.getRecord(1, saveData, 0);
            refreshAndWait(80);
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
            ResourceLoader.textLoading = false;
            return false;
        }
        try {
            if (store != null)
                store.closeRecordStore();
        } catch (Exception e) {
            ResourceLoader.textLoading = false;
            return false;
        }
        // On success textLoading and textDone are both cleared, so further progress calls draw
        // nothing until a script sets textDone again.
        refreshAndWait(85);
        refreshAndWait(90);
        refreshAndWait(95);
        ResourceLoader.textLoading = false;
        ResourceLoader.textDone = false;
        return true;
    }

    /**
     * Writes saveData as the single record of the record store with progress updates; any failure
     * while opening or writing returns false, and close errors are ignored.
     */
    private static boolean saveGameToStore() {
        RecordStore store = null;
        ResourceLoader.textLoading = true;
        refreshAndWait(0);
        refreshAndWait(5);
        refreshAndWait(10);
        refreshAndWait(15);
        boolean result = false;
        try {
            try {
                // Deleting first means the store is recreated empty, so addRecord normally runs
                // and the data becomes record 1.
                RecordStore.deleteRecordStore("Elocom");
            } catch (Exception e) {
            }
            store = RecordStore.openRecordStore("Elocom", true);
            if (store.getNumRecords() > 0)
                store.setRecord(1, saveData, 0, saveData.length);
            else
                store.addRecord(saveData, 0, saveData.length);
            System.err.println("rmssize: " + saveData.length);
            result = true;
            refreshAndWait(80);
        } catch (Exception e) {
        }
        try {
            if (store != null)
                store.closeRecordStore();
        } catch (Exception e) {
        }
        refreshAndWait(85);
        refreshAndWait(90);
        refreshAndWait(95);
        ResourceLoader.textLoading = false;
        ResourceLoader.textDone = false;
        return result;
    }

    // creates a child object and inserts it into the execution queue
    private void spawnObject(int type, int z) {
        this.targetIndex = -1;
        // Keeps the last free slot found, so the highest free index below allocCount is reused.
        for (int index = 0; index < allocCount; index++)
            if (objects[index] == null)
                this.targetIndex = (short) index;
        if (this.targetIndex == -1) {
            // At most 89 objects exist; when full, the spawn does nothing and targetIndex stays -1
            // for later target ops.
            if (allocCount >= 89)
                return;
            this.targetIndex = (short) allocCount;
            queue[allocCount + sceneCount] = this.targetIndex;
            allocCount++;
        }
        // The new object's pc is the operand, an entry offset into the current script, so spawning
        // starts a routine of the same chunk.
        objects[this.targetIndex] = new ScriptInterpreter(type, this.targetIndex);
        // posX -1 keeps the child from being culled until its script places it.
        objects[this.targetIndex].posX = -1;
        // The parent becomes the child's look target for the overlap test of extended opcode 65.
        objects[this.targetIndex].lookTarget = this.selfId;
        objects[this.targetIndex].zOffset = z;
        // Appending at the queue end lets the child run later in the same pass; targetIndex still
        // names it, so the parent can set its locals at once.
        this.enqueue(this.targetIndex);
    }

    // moves id to the end of the execution queue, dropping freed entries
    // (scene objects use ~index); a scene object sorting before this
    // object is marked to skip its next draw
    private void enqueue(int id) {
        for (int index = 0; index < queueSize; index++) {
            short entry;
            // Matches the entry being re-added plus any entry whose object or scene slot has been
            // freed.
            if ((entry = queue[index]) == id || entry >= 0 && objects[entry] == null || entry < 0 && sceneObjects[~entry] == null) {
                int tail = queueSize - index - 1;
                System.arraycopy(queue, index + 1, queue, index, tail);
                queue[--queueSize] = 0;
                // Keeps queueIndex on the same entry: with queueIndex 5 and a removal at 2 it
                // becomes 4, and the run loop's increment then reaches what was at 6.
                if (queueIndex > index)
                    queueIndex--;
                // The shifted array puts a new entry at this index, so it is checked again.
                index--;
            }
        }
        queue[queueSize++] = (short) id;
        if (id < 0) {
            // A scene object placed with a smaller key than its creator skips its next draw.
            int key = this.zOffset + this.posY;
            if (sceneObjects[~id].zOffset + sceneObjects[~id].posY < key)
                sceneObjects[~id].skipDraw = true;
        }
    }

    // animates and draws sprite frames; on each starting condition
    // (new first frame, direction change, repeat counter exhausted) new loop values are set;
    // with mode set the animation bounces between its ends
    private void advanceAnimation(boolean mode) {
        short minLeft = 0;
        short maxRight = 0;
        short minTop = 0;
        short maxBottom = 0;
        // Operands: first frame, cell count, frames per cell (also the step between cells), repeat
        // rate and a mask of which frames of a cell to draw.
        short firstFrame = (short) this.readByte();
        short count = (short) this.readByte();
        short step = (short) this.readByte();
        int hasBounds = 0;
        boolean pingPong = false;
        int rate;
        // A negative rate selects the reverse direction, which starts from the last cell and
        // counts down.
        if ((rate = this.readByte()) < 0) {
            pingPong = true;
            rate = -rate;
        }
        // In bouncing mode the direction comes from the object's own pingPong state, ignoring the
        // rate's sign.
        if (mode)
            pingPong = this.pingPong;
        // Each cell lasts rate calls: the counter is reloaded when it has run out, and a new
        // animation or direction also restarts the offset.
        if (firstFrame != this.lastFrame || this.lastPingPong != pingPong || this.repeatCounter <= 0) {
            this.repeatCounter = (byte) rate;
            if (firstFrame != this.lastFrame || this.lastPingPong != pingPong)
                this.cycleOffset = pingPong ? (short) ((count - 1) * step) : (short) 0;
        }
        this.lastPingPong = pingPong;
        int mask = this.readByte();
        this.lastFrame = firstFrame;
        // The frame shown is taken before the offset advances, so the first call shows the
        // starting cell.
        short current = (short) (this.cycleOffset + firstFrame);
        this.repeatCounter--;
        if (this.repeatCounter == 0)
            if (pingPong)
                this.cycleOffset -= step;
            else
                this.cycleOffset += step;
        // Past the end, normal mode wraps to 0 and bouncing mode reverses at the last cell; below
        // 0, normal mode wraps to the last cell and bouncing mode reverses at the second cell.
        if (this.cycleOffset >= count * step)
            if (mode) {
                this.pingPong = !this.pingPong;
                this.cycleOffset = (short) ((count - 1) * step);
            } else
                this.cycleOffset = 0;
        if (this.cycleOffset < 0)
            if (mode) {
                this.pingPong = !this.pingPong;
                this.cycleOffset = step;
            } else
                this.cycleOffset = (short) ((count - 1) * step);
        // Draws up to step frames of the cell, bit n of the mask selecting frame current+n.
        // Example: first 10, count 3, step 2, rate 4, mask 3 draws 10 and 11 for four calls, then
        // 12 and 13, then 14 and 15, then 10 and 11 again.
        for (int n = 0; n < step; n++) {
            if ((mask & 1) == 1) {
                this.setFrame(current);
                this.drawSprite();
                if (hasBounds == 0) {
                    minLeft = this.left;
                    maxRight = this.right;
                    minTop = this.top;
                    maxBottom = this.bottom;
                    hasBounds = 1;
                } else {
                    if (minLeft > this.left)
                        minLeft = this.left;
                    if (maxRight < this.right)
                        maxRight = this.right;
                    if (minTop > this.top)
                        minTop = this.top;
                    if (maxBottom < this.bottom)
                        maxBottom = this.bottom;
                }
            }
            current++;
            mask >>>= 1;
        }
        // The box becomes the union of the drawn frames; when the mask selects none it collapses
        // to zero.
        this.left = minLeft;
        this.right = maxRight;
        this.top = minTop;
        this.bottom = maxBottom;
    }

    // script interpreter: executes bytecode until it yields (return false)
    // or stops the pass (return true); a call into another object's code
    // continues with that object (activeId)
    private boolean execute(int id) {
        try {
            // activeId stays -1 unless a return hands control to another owner, which tells
            // updateWorld's loop to stop.
            activeId = -1;
            while (true) {
                // The top two bits of the opcode byte choose indirection: 0 none, 1 all operands,
                // 2 a following mask byte, 3 the first two operands; the low six bits are the
                // opcode.
                operandFlags = ((opcode = (short) script[this.pc++]) & 0xc0) >> 6;
                opcode &= 0x3f;
                // -1 keeps every bit set through the arithmetic shifts, so all operands are
                // resolved.
                if (operandFlags == 1)
                    operandFlags = -1;
                else if (operandFlags == 2)
                    operandFlags = script[this.pc++] & 0xff;
                // Many opcodes test operandFlags != 0 for their value operand, so any set flag
                // turns that operand into a register read; destination register bytes are used as
                // kinds directly.
                switch (opcode) {
                    // Set: writes a literal byte, or a register's value when any flag is set, into
                    // the destination kind.
                    case 0:
                        this.writeOperand(script[this.pc++], operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++]);
                        continue;

                    // Branch if condition equals the value; the signed offset counts from the
                    // offset byte itself, and a not-taken branch steps over it.
                    case 1: {
                        int value = script[this.pc++];
                        if (operandFlags != 0)
                            value = this.resolveOperand(value);
                        byte offset = script[this.pc];
                        if (this.condition == value) {
                            this.pc += offset;
                            this.jumpTarget = this.pc;
                            continue;
                        }
                        this.pc++;
                        continue;
                    }

                    // Branch if condition differs from the value, with the same offset rule as
                    // opcode 1.
                    case 2: {
                        int value = script[this.pc++];
                        if (operandFlags != 0)
                            value = this.resolveOperand(value);
                        byte offset = script[this.pc];
                        if (this.condition != value) {
                            this.pc += offset;
                            this.jumpTarget = this.pc;
                            continue;
                        }
                        this.pc++;
                        continue;
                    }

                    // Set with a 16-bit little-endian literal, resolved only through flag bit 0.
                    case 3:
                        this.writeOperand(script[this.pc++], this.readShort());
                        continue;

                    // Unsigned offset 0..255 from the offset byte, made backwards when any flag is
                    // set.
                    case 4: {
                        int offset = script[this.pc] & 0xff;
                        if (operandFlags != 0)
                            offset = -offset;
                        this.pc += offset;
                        this.jumpTarget = this.pc;
                        continue;
                    }

                    // Absolute jump to an unsigned 16-bit script offset.
                    case 5:
                        this.jumpTarget = this.readShort() & 0xffff;
                        this.pc = this.jumpTarget;
                        continue;

                    // Compare for equality: the first operand is always a register, the second a
                    // literal unless flags are set; condition becomes 1 or 0.
                    case 6:
                        if (this.resolveOperand(script[this.pc++]) == (operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++])) {
                            this.condition = 1;
                            continue;
                        }
                        this.condition = 0;
                        continue;

                    case 7: {
                        // call: pushes the owner and its return position
                        this.jumpTarget = this.readShort() & 0xffff;
                        short caller = this.selfId;
                        // Three bytes per frame are pushed: owner id, then high and low bytes of
                        // the return offset, which is the pc just after the 16-bit target. Opcode
                        // 15 pops them in reverse.
                        tempBytes[callStackTop++] = (byte) this.selfId;
                        int returnPc = objects[caller].pc;
                        tempBytes[callStackTop++] = (byte) (returnPc >> 8);
                        tempBytes[callStackTop++] = (byte) returnPc;
                        objects[caller].pc = this.jumpTarget;
                        if (caller == this.selfId)
                            continue;
                        activeId = caller;
                        continue;
                    }

                    // Loads condition with a literal, or a register value when any flag is set.
                    case 8:
                        this.condition = script[this.pc++];
                        if (operandFlags != 0)
                            this.condition = this.resolveOperand(this.condition);
                        continue;

                    // Moves the object by dx, dy in 1/64 cells and keeps box, pixel position and
                    // cell split in step.
                    case 9: {
                        int dx = this.readByte();
                        int dy = this.readByte();
                        if (dx != 0)
                            this.preciseX += this.cellToPixelX(dx);
                        if (dy != 0)
                            this.preciseY += this.cellToPixelY(dy);
                        // The whole-pixel change is derived from the precise position, so
                        // fractional moves accumulate until they cross a pixel.
                        short oldX = this.posX;
                        this.posX = (short) (this.preciseX >> 7);
                        short deltaX = (short) (oldX - this.posX);
                        short oldY = this.posY;
                        this.posY = (short) (this.preciseY >> 7);
                        short deltaY = (short) (oldY - this.posY);
                        this.left -= deltaX;
                        this.right -= deltaX;
                        this.top -= deltaY;
                        this.bottom -= deltaY;
                        // Renormalises the in-cell offset: cellWidth 16, subX 14 and a 4-pixel
                        // move right give subX 18, then subX 2 and cellX one higher.
                        this.subX -= deltaX;
                        while (this.subX < 0) {
                            this.subX += this.cellWidth;
                            this.cellX--;
                        }
                        while (this.subX >= this.cellWidth) {
                            this.subX -= this.cellWidth;
                            this.cellX++;
                        }
                        this.subY -= deltaY;
                        while (this.subY < 0) {
                            this.subY += this.cellHeight;
                            this.cellY--;
                        }
                        while (this.subY >= this.cellHeight) {
                            this.subY -= this.cellHeight;
                            this.cellY++;
                        }
                        continue;
                    }

                    // Add: the register gets register plus operand, and condition keeps the sum.
                    case 10: {
                        byte reg = script[this.pc++];
                        this.condition = this.resolveOperand(reg) + (operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++]);
                        this.writeOperand(reg, this.condition);
                        continue;
                    }

                    // Increment the register, result also in condition.
                    case 11: {
                        byte reg = script[this.pc++];
                        this.condition = this.resolveOperand(reg) + 1;
                        this.writeOperand(reg, this.condition);
                        continue;
                    }

                    // Subtract the operand from the register, result also in condition.
                    case 12: {
                        byte reg = script[this.pc++];
                        this.condition = this.resolveOperand(reg) - (operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++]);
                        this.writeOperand(reg, this.condition);
                        continue;
                    }

                    // Jump back to the point marked by opcode 22.
                    case 13:
                        this.pc = this.loopStart;
                        continue;

                    // Less-than compare of a register with a literal or register; condition 1 or
                    // 0.
                    case 14:
                        if (this.resolveOperand(script[this.pc++]) < (operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++])) {
                            this.condition = 1;
                            continue;
                        }
                        this.condition = 0;
                        continue;

                    case 15: {
                        // return: pops the return position and its owner
                        callStackTop--;
                        // Operands evaluate left to right, so the low byte is popped before the
                        // high byte, and the owner byte remains at the new stack top.
                        int returnPc = (tempBytes[callStackTop--] & 0xff) | (tempBytes[callStackTop--] & 0xff) << 8;
                        byte caller = tempBytes[callStackTop];
                        objects[this.selfId].pc = returnPc & 0xffff;
                        // A frame pushed by another owner ends this run and lets updateWorld
                        // continue with that owner.
                        if (caller != this.selfId) {
                            activeId = caller;
                            return false;
                        }
                        continue;
                    }

                    // Greater-than compare, otherwise like opcode 14.
                    case 16:
                        if (this.resolveOperand(script[this.pc++]) > (operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++])) {
                            this.condition = 1;
                            continue;
                        }
                        this.condition = 0;
                        continue;

                    // Yield: the object resumes after this opcode next frame.
                    case 17:
                        return false;

                    // Places the object at x, y measured from a view or screen anchor. Low two
                    // bits of align: 1 centre, 2 or 3 right edge; bits 2..3: 4 middle, 8 or 12
                    // bottom. Example: world mode, viewW 176, align 1, x -10, scrollX 100 gives
                    // posX 178.
                    case 18: {
                        int x = this.readByte();
                        int y = this.readByte();
                        int align = this.readByte() & 0xff;
                        switch (align & 3) {
                            case 1:
                                if (this.anchorMode == 0) {
                                    x += viewW >> 1;
                                    break;
                                }
                                x += screenW >> 1;
                                break;
                            case 2:
                            case 3:
                                if (this.anchorMode == 0) {
                                    x += viewW;
                                    break;
                                }
                                x += screenW;
                                break;
                            default:
                                break;
                        }
                        switch (align & 0xc) {
                            case 4:
                                if (this.anchorMode == 0) {
                                    y += viewH >> 1;
                                    break;
                                }
                                y += screenH >> 1;
                                break;
                            case 8:
                            case 12:
                                if (this.anchorMode == 0) {
                                    y += viewH;
                                    break;
                                }
                                y += screenH;
                                break;
                            default:
                                break;
                        }
                        if (this.anchorMode == 0) {
                            x += scrollX;
                            y += scrollY;
                        }
                        // The anchor offset is subtracted because updateVisibility adds it back
                        // for anchored objects.
                        int newX = x - this.offsetX;
                        int newY = y - this.offsetY;
                        this.posX = (short) newX;
                        this.posY = (short) newY;
                        this.preciseX = this.posX << 7;
                        this.preciseY = this.posY << 7;
                        // Cell split is skipped with a zero cell size to avoid dividing by zero.
                        if (this.cellWidth > 0 && this.cellHeight > 0) {
                            this.cellX = (short) (this.posX / this.cellWidth);
                            this.cellY = (short) (this.posY / this.cellHeight);
                            this.subX = (short) (this.posX % this.cellWidth);
                            this.subY = (short) (this.posY % this.cellHeight);
                        }
                        continue;
                    }

                    // Key test on keyPending: a positive index jumps when the key is pending and
                    // consumes it; a negative index jumps when it is not pending and consumes
                    // nothing.
                    case 19: {
                        int flag = this.readByte();
                        this.jumpTarget = this.readShort() & 0xffff;
                        if (flag < 0) {
                            if (GameCanvas.keyPending[-flag] == 0)
                                this.pc = this.jumpTarget;
                            continue;
                        }
                        if (GameCanvas.keyPending[flag] != 0) {
                            this.pc = this.jumpTarget;
                            GameCanvas.keyPending[flag] = 0;
                        }
                        continue;
                    }

                    // Decrement the register, result also in condition.
                    case 20: {
                        byte reg = script[this.pc++];
                        this.condition = this.resolveOperand(reg) - 1;
                        this.writeOperand(reg, this.condition);
                        continue;
                    }

                    // Stores condition into a register.
                    case 21:
                        this.writeOperand(script[this.pc++], this.condition);
                        continue;

                    // Marks the loop start at the instruction after this one.
                    case 22:
                        this.loopStart = this.pc;
                        continue;

                    // Multiply register by operand.
                    case 23: {
                        byte reg = script[this.pc++];
                        this.writeOperand(reg, this.resolveOperand(reg) * (operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++]));
                        continue;
                    }

                    // Divide register by operand; a zero divisor leaves the register as it is.
                    case 24: {
                        byte reg = script[this.pc++];
                        int divisor = script[this.pc++];
                        if (operandFlags != 0)
                            divisor = this.resolveOperand(divisor);
                        if (divisor != 0)
                            this.writeOperand(reg, this.resolveOperand(reg) / divisor);
                        continue;
                    }

                    // Shows a frame and draws it, then continues.
                    case 25:
                        this.setFrame((short) (operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++]));
                        this.drawSprite();
                        continue;

                    // Shows a frame, draws it and yields for the frame.
                    case 26:
                        this.setFrame((short) (operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++]));
                        this.drawSprite();
                        return false;

                    // Text operands are biased by 2, so operand 2 names block 0; this draws that
                    // block as kind 3 with the two alignment operands.
                    case 27: {
                        int text = this.readByte() - 2;
                        this.drawFrame(3, this.readByte(), this.readByte(), text, -32768);
                        continue;
                    }

                    // Reads a signed 16-bit little-endian entry of a table inside the bytecode, at
                    // table + 2*index; the high byte keeps its sign.
                    case 28: {
                        byte reg = script[this.pc++];
                        int table = this.readShort() & 0xffff;
                        int index = this.readByte() << 1;
                        this.writeOperand(reg, (script[table + index] & 0xff) + (script[table + index + 1] << 8));
                        continue;
                    }

                    // Reads a signed byte entry of a table inside the bytecode.
                    case 29: {
                        byte reg = script[this.pc++];
                        int table = this.readShort() & 0xffff;
                        int index = this.readByte();
                        this.writeOperand(reg, script[table + index]);
                        continue;
                    }

                    // Shift register left by the operand.
                    case 30: {
                        byte reg = script[this.pc++];
                        this.writeOperand(reg, this.resolveOperand(reg) << (operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++]));
                        continue;
                    }

                    // Arithmetic shift right, so negative values stay negative.
                    case 31: {
                        byte reg = script[this.pc++];
                        this.writeOperand(reg, this.resolveOperand(reg) >> (operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++]));
                        continue;
                    }

                    // Sets the drawing colour components, each masked to 0..255.
                    case 32:
                        ResourceLoader.colorR = (short) (this.readByte() & 0xff);
                        ResourceLoader.colorG = (short) (this.readByte() & 0xff);
                        ResourceLoader.colorB = (short) (this.readByte() & 0xff);
                        continue;

                    // Draws a rectangle whose size is given in 1/64 cells; fill 0 selects kind 7,
                    // anything else kind 6.
                    case 33: {
                        int fill = this.readShort();
                        int rawWidth = this.readShort();
                        int width = this.cellToPixelX(rawWidth) >> 7;
                        // A positive size that rounds to zero pixels is raised to 1 so small boxes
                        // still show; a zero width or height draws nothing.
                        if (width == 0 && rawWidth > 0)
                            width = 1;
                        int rawHeight = this.readShort();
                        int height = this.cellToPixelY(rawHeight) >> 7;
                        if (height == 0 && rawHeight > 0)
                            height = 1;
                        int alignX = this.readShort();
                        int alignY = this.readShort();
                        int kind;
                        if (fill == 0)
                            kind = 7;
                        else
                            kind = 6;
                        if (height != 0 && width != 0)
                            this.drawBox((short) kind, (short) width, (short) height, (short) alignX, (short) alignY);
                        continue;
                    }

                    // Centres the object in cell (cellX, cellY) and clears its frame. Example:
                    // cellWidth 16, cellX 3 gives subX 8 and posX 56.
                    case 34:
                        this.cellX = (short) this.readShort();
                        this.cellY = (short) this.readShort();
                        this.frame = -1;
                        this.subX = (short) (this.cellWidth >> 1);
                        this.posX = (short) (this.cellX * this.cellWidth + this.subX);
                        this.preciseX = this.posX << 7;
                        this.frame = -1;
                        this.subY = (short) (this.cellHeight >> 1);
                        this.posY = (short) (this.cellY * this.cellHeight + this.subY);
                        this.preciseY = this.posY << 7;
                        continue;

                    // Places the object at a position in 1/64 cells and derives its cell split.
                    // Example: cellWidth 16 and 96 give posX 24, cellX 1, subX 8.
                    case 35:
                        this.frame = -1;
                        this.preciseX = this.cellToPixelX(this.readShort());
                        this.preciseY = this.cellToPixelY(this.readShort());
                        this.posX = (short) (this.preciseX >> 7);
                        this.posY = (short) (this.preciseY >> 7);
                        this.cellX = (short) (this.posX / this.cellWidth);
                        this.cellY = (short) (this.posY / this.cellHeight);
                        this.subX = (short) (this.posX - this.cellX * this.cellWidth);
                        this.subY = (short) (this.posY - this.cellY * this.cellHeight);
                        continue;

                    case 37: {
                        // jump table over the range low..high, default offset first
                        int value = this.readByte();
                        int low = this.readShort();
                        int high = this.readShort();
                        // Layout after the range: a 2-byte default offset, then one 2-byte offset
                        // per value, all relative to the default's position. Example: low 3 and
                        // value 5 read the entry at base + 6.
                        int base = this.pc;
                        if (value >= low && value <= high) {
                            this.pc += (value - low << 1) + 2;
                            this.pc = base + this.readShort();
                            this.jumpTarget = this.pc;
                            continue;
                        }
                        this.pc = base + this.readShort();
                        continue;
                    }

                    // Writes a 16-bit little-endian value into a table inside the loaded bytecode;
                    // the change lasts until the chunk is reloaded.
                    case 39: {
                        int value = this.readByte();
                        int table = this.readShort() & 0xffff;
                        int index = this.readByte() << 1;
                        script[table + index] = (byte) value;
                        script[table + index + 1] = (byte) (value >> 8);
                        continue;
                    }

                    // Converts pixels to 1/64 cells. Example: 8 pixels with cellHeight 16 gives
                    // 512/16 = 32, half a cell.
                    case 40:
                        this.writeOperand(script[this.pc++], (this.readByte() << 6) / this.cellHeight);
                        continue;

                    case 41:
                        this.writeOperand(script[this.pc++], (this.readByte() << 6) / this.cellWidth);
                        continue;

                    case 42: {
                        byte reg = script[this.pc++];
                        // A 32-bit little-endian literal is added to the offset of its own last
                        // byte, giving an offset into the script: a literal 10 starting at 200
                        // stores 213.
                        int value = (script[this.pc++] & 0xff) | (script[this.pc++] & 0xff) << 8 | (script[this.pc++] & 0xff) << 16 | (script[this.pc++] & 0xff) << 24;
                        this.writeOperand(reg, value + (this.pc - 1));
                        continue;
                    }

                    // Plays one animation step and yields.
                    case 43:
                        this.advanceAnimation(false);
                        return false;

                    case 44: {
                        // reads the map cell under a point of the object
                        short probeOffsetX = (short) (this.cellToPixelX(this.readByte()) >> 7);
                        short probeOffsetY = (short) (this.cellToPixelY(this.readByte()) >> 7);
                        int newFrame = this.readByte();
                        int anchor = this.readByte();
                        // Anchor 5 measures from the position, so a frame change is skipped there.
                        if (newFrame != -1 && anchor != 5)
                            this.setFrame((short) newFrame);
                        short probeX;
                        short probeY;
                        // Anchors: 0 box centre, 1 bottom-left, 2 bottom-right, 3 top centre, 4
                        // bottom centre, 5 position; any other value uses the position without
                        // offsets.
                        switch (anchor) {
                            case 0:
                                probeX = (short) ((this.left + this.right >> 1) + probeOffsetX);
                                probeY = (short) ((this.top + this.bottom >> 1) + probeOffsetY);
                                break;
                            case 1:
                                probeX = (short) (probeOffsetX + this.left);
                                probeY = (short) (probeOffsetY + this.bottom);
                                break;
                            case 2:
                                probeX = (short) (probeOffsetX + this.right);
                                probeY = (short) (probeOffsetY + this.bottom);
                                break;
                            case 3:
                                probeX = (short) ((this.left + this.right >> 1) + probeOffsetX);
                                probeY = (short) (probeOffsetY + this.top);
                                break;
                            case 4:
                                probeX = (short) ((this.left + this.right >> 1) + probeOffsetX);
                                probeY = (short) (probeOffsetY + this.bottom);
                                break;
                            case 5:
                                probeX = (short) (probeOffsetX + this.posX);
                                probeY = (short) (probeOffsetY + this.posY);
                                break;
                            default:
                                probeX = this.posX;
                                probeY = this.posY;
                                break;
                        }
                        // Anchored objects convert the probe back to world pixels by adding the
                        // scroll and the anchor offset.
                        if (this.anchorMode != 0) {
                            probeX += scrollX + this.offsetX;
                            probeY += scrollY + this.offsetY;
                        }
                        int cell;
                        // condition gets the map cell's flag byte; a point outside the map reads
                        // as 1.
                        if ((cell = (short) (probeX / this.cellWidth) + (short) (probeY / this.cellHeight) * cols) < cellCount && cell >= 0) {
                            this.condition = cellFlags[cell];
                            continue;
                        }
                        this.condition = 1;
                        continue;
                    }

                    // Selects the target object from a register value.
                    case 45:
                        this.targetIndex = (short) this.resolveOperand(script[this.pc++]);
                        continue;

                    // Key hold test: a negative index continues only while the hold value is set
                    // and not later than the current frame, otherwise jumps; a positive index
                    // jumps when set and clears it.
                    case 46: {
                        int timer = this.readByte();
                        this.jumpTarget = this.readShort() & 0xffff;
                        if (timer < 0) {
                            if (GameCanvas.keyHeld[-timer] != 0 && GameCanvas.keyHeld[-timer] <= GameCanvas.frameNumber)
                                continue;
                            this.pc = this.jumpTarget;
                            continue;
                        }
                        if (GameCanvas.keyHeld[timer] != 0) {
                            this.pc = this.jumpTarget;
                            GameCanvas.keyHeld[timer] = 0;
                        }
                        continue;
                    }

                    case 48:
                        ScriptInterpreter.tileMapName = this.readString();
                        continue;

                    // Spawns at layer z (shifted by 16) and requests sorting until the queue is
                    // ordered, so the child is drawn at its depth this frame.
                    case 49: {
                        int z = this.readByte();
                        this.spawnObject(this.readShort() & 0xffff, z << 16);
                        pendingTicks = 1000;
                        continue;
                    }

                    // Ends the object: updateWorld frees its slot.
                    case 50:
                        return true;

                    case 51:
                        // Marks dirty so the new level name is acted on.
                        levelName = this.readString();
                        dirty = true;
                        continue;

                    case 52:
                        GameCanvas.clearKeys(false);
                        continue;

                    // Spawns at layer 0 without requesting a sort.
                    case 53:
                        this.spawnObject(this.readShort() & 0xffff, 0);
                        continue;

                    // "*" turns the overlay off; any other name turns it on, to be loaded by the
                    // next chunk load.
                    case 54:
                        if ((frameName = this.readString()).equals("*")) {
                            overlayImage = null;
                            hasOverlay = false;
                            continue;
                        }
                        dirty = true;
                        hasOverlay = true;
                        continue;

                    case 55:
                        frameMapName = this.readString();
                        continue;

                    // Extended opcodes: the next byte selects the operation, replacing opcode.
                    case 63:
                        switch (opcode = (short) (script[this.pc++] & 0xff)) {
                            case 0:
                                layerName = this.readString();
                                dirty = true;
                                continue;

                            // Sets the anchor mode; every non-zero mode also stops culling by
                            // setting depth -1.
                            case 1:
                                this.anchorMode = (byte) this.readByte();
                                if (this.anchorMode != 0)
                                    this.depth = -1;
                                switch (this.anchorMode) {
                                    case 0:
                                        this.cellWidth = (short) tileW;
                                        this.cellHeight = (short) tileH;
                                        this.offsetX = 0;
                                        this.offsetY = 0;
                                        break;
                                    // Mode 1 divides the screen into an 8 by 8 grid and centres
                                    // the leftover. Example: screenW 180 gives cellWidth 22 and
                                    // offsetX 2.
                                    case 1:
                                        this.cellWidth = (short) (screenW >> 3);
                                        this.cellHeight = (short) (screenH >> 3);
                                        this.offsetX = (short) (screenW - (this.cellWidth << 3) >> 1);
                                        this.offsetY = (short) (screenH - (this.cellHeight << 3) >> 1);
                                        break;
                                    case 2:
                                        this.cellWidth = (short) (screenW >> 4);
                                        this.cellHeight = (short) (screenH >> 4);
                                        this.offsetX = (short) (screenW - (this.cellWidth << 4) >> 1);
                                        this.offsetY = (short) (screenH - (this.cellHeight << 4) >> 1);
                                        break;
                                    case 3:
                                        this.cellWidth = (short) (screenW / 15);
                                        this.cellHeight = (short) (screenH / 15);
                                        this.offsetX = (short) (screenW - this.cellWidth * 15 >> 1);
                                        this.offsetY = (short) (screenH - this.cellHeight * 15 >> 1);
                                        break;
                                    // Modes 4 to 6 keep tile-sized cells centred horizontally;
                                    // vertically 4 shifts up half a tile, 5 centres and 6 sits
                                    // half a tile above the bottom.
                                    case 4:
                                        this.cellWidth = (short) tileW;
                                        this.cellHeight = (short) tileH;
                                        this.offsetX = (short) (screenW - tileW >> 1);
                                        this.offsetY = (short) (-tileH >> 1);
                                        break;
                                    case 5:
                                        this.cellWidth = (short) tileW;
                                        this.cellHeight = (short) tileH;
                                        this.offsetX = (short) (screenW - tileW >> 1);
                                        this.offsetY = (short) (screenH - tileH >> 1);
                                        break;
                                    case 6:
                                        this.cellWidth = (short) tileW;
                                        this.cellHeight = (short) tileH;
                                        this.offsetX = (short) (screenW - tileW >> 1);
                                        this.offsetY = (short) (screenH - (tileH >> 1));
                                        break;
                                    default:
                                        break;
                                }
                                continue;

                            // Stores a 16-bit value little-endian in save slot index.
                            case 2: {
                                int value = this.readByte();
                                int index = this.readByte() << 1;
                                saveData[index++] = (byte) value;
                                saveData[index] = (byte) (value >> 8);
                                continue;
                            }

                            // Reads save slot index back as a signed 16-bit value.
                            case 3: {
                                byte reg = script[this.pc++];
                                int index = this.readByte() << 1;
                                this.writeOperand(reg, (saveData[index] & 0xff) + (saveData[index + 1] << 8));
                                continue;
                            }

                            // Sets the culling margin in tiles; -1 never culls.
                            case 4:
                                this.depth = (byte) this.readByte();
                                continue;

                            // Plays a sound only when sound is on, creating the player on first
                            // use.
                            case 5: {
                                int sound = this.readByte();
                                if (CGame.soundOn) {
                                    if (CGame.soundPlayer == null)
                                        CGame.soundPlayer = new SoundPlayer();
                                    CGame.soundPlayer.play(sound);
                                }
                                continue;
                            }

                            // Logical or of the operand and register, stored as 0 or 1.
                            case 6: {
                                byte reg = script[this.pc++];
                                this.condition = (operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++]) == 0 && this.resolveOperand(reg) == 0 ? 0 : 1;
                                this.writeOperand(reg, this.condition);
                                continue;
                            }

                            // Logical not of the register.
                            case 7: {
                                byte reg = script[this.pc++];
                                this.condition = this.resolveOperand(reg) == 0 ? 1 : 0;
                                this.writeOperand(reg, this.condition);
                                continue;
                            }

                            // Logical and of the operand and register, stored as 0 or 1.
                            case 8: {
                                byte reg = script[this.pc++];
                                this.condition = (operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++]) != 0 && this.resolveOperand(reg) != 0 ? 1 : 0;
                                this.writeOperand(reg, this.condition);
                                continue;
                            }

                            case 11: {
                                // loads another script chunk together with its level resources
                                int chunk = this.readByte();
                                // View margins and origin reset to zero, so the new level uses the
                                // full screen until op 157 runs.
                                ResourceLoader.marginBottom = 0;
                                ResourceLoader.originX = 0;
                                ResourceLoader.marginRight = 0;
                                ResourceLoader.originY = 0;
                                noTiles = false;
                                ResourceLoader.textLoading = true;
                                refreshAndWait(0);
                                refreshAndWait(5);
                                // On success the chunk index is remembered and every running
                                // object is dropped while resources load; the queue is rebuilt by
                                // resetObjects below.
                                if (ScriptInterpreter.loadChunk(chunk, 0)) {
                                    ScriptInterpreter.cacheHashes[7] = chunk;
                                    refreshAndWait(20);
                                    allocCount = 0;
                                    objects = new ScriptInterpreter[1];
                                    objects[0] = new ScriptInterpreter(0, (short) 0);
                                    queue = null;
                                    if (ScriptInterpreter.spriteSheetName != null) {
                                        int hash = ScriptInterpreter.spriteSheetName.hashCode();
                                        int textHash = ScriptInterpreter.textFileName.hashCode();
                                        // The sprite sheet is rebuilt when its name or the text
                                        // file changed, passing whether the sheet name itself is
                                        // unchanged; otherwise only its images are reloaded.
                                        if (hash != ScriptInterpreter.cacheHashes[2] || textHash != ScriptInterpreter.cacheHashes[9]) {
                                            ScriptInterpreter.spriteSheet = null;
                                            ScriptInterpreter.spriteSheet = new Sprite(ScriptInterpreter.spriteSheetName, hash == ScriptInterpreter.cacheHashes[2]);
                                            refreshAndWait(40);
                                            if (fonts != null && fonts.length > 0)
                                                ResourceLoader.loadText(ScriptInterpreter.textFileName);
                                            ScriptInterpreter.cacheHashes[2] = hash;
                                            ScriptInterpreter.cacheHashes[9] = textHash;
                                        } else {
                                            ScriptInterpreter.spriteSheet.loadImages();
                                        }
                                    }
                                    refreshAndWait(80);
                                    ScriptInterpreter.needsRedraw = true;
                                    if (hasOverlay) {
                                        int frameHash = ScriptInterpreter.frameName.hashCode();
                                        int overlayHash = -1;
                                        if (ScriptInterpreter.frameMaskName != null && !ScriptInterpreter.frameMaskName.equals("*"))
                                            overlayHash = ScriptInterpreter.frameMaskName.hashCode();
                                        // The overlay image reloads when the frame or mask name
                                        // changed; the mask hash is -1 without a mask, and the
                                        // mask path is passed only when hasFrameMask is set. The
                                        // frame map is loaded into map slot 1 each time.
                                        if (frameHash != ScriptInterpreter.cacheHashes[5] || overlayHash != ScriptInterpreter.cacheHashes[6])
                                            ScriptInterpreter.overlayImage = ScriptInterpreter.loadImage("/" + ScriptInterpreter.frameName + ".png", hasFrameMask ? "/" + ScriptInterpreter.frameMaskName + ".png" : null);
                                        ScriptInterpreter.cacheHashes[5] = frameHash;
                                        ScriptInterpreter.cacheHashes[6] = overlayHash;
                                        ScriptInterpreter.loadMap(ScriptInterpreter.frameMapName, 1, 0);
                                    } else {
                                        ScriptInterpreter.overlayImage = null;
                                        ScriptInterpreter.cacheHashes[5] = -1;
                                        ScriptInterpreter.cacheHashes[6] = -1;
                                    }
                                    refreshAndWait(85);
                                    int levelHash = -1;
                                    int layerHash = -1;
                                    String requestedMapName;
                                    // The tile map name falls back to the level name when it is
                                    // unset or "*".
                                    if (ScriptInterpreter.tileMapName != null && !ScriptInterpreter.tileMapName.equals("*"))
                                        requestedMapName = ScriptInterpreter.tileMapName;
                                    else
                                        requestedMapName = ScriptInterpreter.levelName;
                                    // A missing or "*" level name means the level has no tiles.
                                    if (ScriptInterpreter.levelName != null && !ScriptInterpreter.levelName.equals("*")) {
                                        levelHash = ScriptInterpreter.levelName.hashCode();
                                        noTiles = false;
                                    } else {
                                        noTiles = true;
                                    }
                                    if (ScriptInterpreter.layerName != null)
                                        layerHash = ScriptInterpreter.layerName.hashCode();
                                    boolean levelChanged = false;
                                    // cacheHashes[8] is only ever -1 in this class, so the level
                                    // image reloads exactly when its name hash changes.
                                    if (levelHash != ScriptInterpreter.cacheHashes[0] || -1 != ScriptInterpreter.cacheHashes[8]) {
                                        ScriptInterpreter.atlasB = null;
                                        if (!noTiles)
                                            ScriptInterpreter.atlasB = ScriptInterpreter.loadImage("/" + ScriptInterpreter.levelName + ".png", null);
                                        ScriptInterpreter.cacheHashes[0] = levelHash;
                                        ScriptInterpreter.cacheHashes[8] = -1;
                                        levelChanged = true;
                                    }
                                    refreshAndWait(90);
                                    if (!noTiles) {
                                        if (ScriptInterpreter.loadMap(requestedMapName, 0, 0)) {
                                            ScriptInterpreter.computeLayout();
                                            // Tile columns per atlas row follow from the image
                                            // widths and the tile width set by the map load.
                                            ScriptInterpreter.atlasBCols = ScriptInterpreter.atlasB.getWidth() / tileW;
                                            if (ScriptInterpreter.hasOverlay)
                                                ScriptInterpreter.overlayCols = ScriptInterpreter.overlayImage.getWidth() / tileW;
                                        }
                                    } else {
                                        // A level without tiles gets a fixed 100 by 100 grid of
                                        // 16-pixel cells.
                                        ScriptInterpreter.tileW = 16;
                                        ScriptInterpreter.tileH = 16;
                                        ScriptInterpreter.cols = 100;
                                        ScriptInterpreter.rows = 100;
                                        ScriptInterpreter.colsCopy = 100;
                                        ScriptInterpreter.rowsCopy = 100;
                                        ScriptInterpreter.computeLayout();
                                    }
                                    if (ScriptInterpreter.layerName != null && !ScriptInterpreter.layerName.equals("*")) {
                                        if (layerHash != ScriptInterpreter.cacheHashes[1] || levelChanged) {
                                            String paletteName = null;
                                            if (ScriptInterpreter.levelName != null && !ScriptInterpreter.levelName.equals("*"))
                                                paletteName = "/" + ScriptInterpreter.levelName + ".png";
                                            // The layer image is loaded with the level image as
                                            // its second source. atlasSplit is its tile count: 128
                                            // by 64 pixels with 16-pixel tiles gives 8 * 64 / 16 =
                                            // 32.
                                            ScriptInterpreter.atlasACols = (ScriptInterpreter.atlasA = ScriptInterpreter.loadImage("/" + ScriptInterpreter.layerName + ".png", paletteName)).getWidth() / tileW;
                                            ScriptInterpreter.atlasSplit = ScriptInterpreter.atlasACols * ScriptInterpreter.atlasA.getHeight() / tileH;
                                        }
                                    } else {
                                        ScriptInterpreter.atlasACols = 0;
                                        ScriptInterpreter.atlasSplit = 0;
                                    }
                                    ScriptInterpreter.cacheHashes[1] = layerHash;
                                    // A level image one pixel wide is treated as no image.
                                    if (ScriptInterpreter.atlasB != null && ScriptInterpreter.atlasB.getWidth() == 1)
                                        ScriptInterpreter.atlasB = null;
                                    refreshAndWait(95);
                                    if (ResourceLoader.tileCache == null)
                                        ResourceLoader.initBuffers();
                                    else
                                        ResourceLoader.resetBuffers();
                                    refreshAndWait(97);
                                    // Object 0 restarts the new chunk from offset 0 and is never
                                    // culled; nothing draws until a camera op sets followCamera.
                                    ScriptInterpreter.resetObjects();
                                    objects[0].depth = -1;
                                    ScriptInterpreter.followCamera = false;
                                    ScriptInterpreter.drawScript = false;
                                    ResourceLoader.imageMask = 65535;
                                    refreshAndWait(100);
                                    // Level names are cleared so the next chunk must name its
                                    // level again, while layer and sheet names stay for the hash
                                    // checks.
                                    ScriptInterpreter.levelName = null;
                                    ScriptInterpreter.pendingName = null;
                                    ResourceLoader.textLoading = false;
                                    ScriptInterpreter.textDone = false;
                                    // Sets pauseUntil 200 ms ahead and clears pending keys.
                                    GameCanvas.pauseUntil = System.currentTimeMillis() + 200L;
                                    GameCanvas.clearKeys(false);
                                } else {
                                    ResourceLoader.textLoading = false;
                                }
                                // The run ends either way; after a successful load the object that
                                // executed this is no longer in the object table.
                                return false;
                            }

                            case 13: {
                                // appends a text block and a '|' separator to another block
                                int dest = this.readByte() - 2;
                                int src = this.readByte() - 2;
                                StringBuffer buffer = new StringBuffer(ResourceLoader.getText(dest));
                                String appended;
                                // A source that is just "|" is appended unchanged; any other text
                                // gets a "|" added after it.
                                if (!(appended = ResourceLoader.getText(src)).equals("|"))
                                    appended = appended + "|";
                                buffer.append(appended);
                                ResourceLoader.setText(dest, buffer.toString());
                                continue;
                            }

                            // Selects the current font from a literal or register.
                            case 14:
                                ResourceLoader.currentFont = (byte) (operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++]);
                                continue;

                            case 15:
                                // the camera follows this object
                                camX = this.posX << 7;
                                camY = this.posY << 7;
                                clampCamera();
                                // In view modes 1 and 5 a camera move larger than the tile window
                                // marks dirty, and right after a chunk load the scroll snaps to
                                // the target instead of easing.
                                if (viewMode == 1 || viewMode == 5) {
                                    if (Math.abs(smoothX - camX) > firstColX << 7 || Math.abs(smoothY - camY) > firstRowY << 7 || dirty) {
                                        dirty = true;
                                    }
                                    if (ScriptInterpreter.needsRedraw) {
                                        scrollX = camX - halfWFixed >> 7;
                                        scrollY = camY - halfHFixed >> 7;
                                        cameraMoved = true;
                                        needsRedraw = false;
                                    }
                                    smoothX = camX;
                                    smoothY = camY;
                                }
                                // From now on objects and scene sprites are drawn.
                                followCamera = true;
                                continue;

                            case 16:
                                // Takes effect at the next chunk load.
                                spriteSheetName = this.readString();
                                continue;

                            // Writes a text block's size, in 1/64 cells, to two registers.
                            // Example: 40 pixels with cellWidth 16 gives 2560/16 = 160, two and a
                            // half cells.
                            case 17: {
                                int text = this.readByte() - 2;
                                byte regWidth = script[this.pc++];
                                byte regHeight = script[this.pc++];
                                this.writeOperand(regWidth, this.pixelToCellX(ResourceLoader.textWidth(text) << 7));
                                this.writeOperand(regHeight, this.pixelToCellY(ResourceLoader.textHeight(text) << 7));
                                continue;
                            }

                            // Absolute jump when condition equals the value.
                            case 18: {
                                int value = this.readByte();
                                int target = this.readShort() & 0xffff;
                                if (this.condition == value) {
                                    this.pc = target;
                                    this.jumpTarget = this.pc;
                                }
                                continue;
                            }

                            // Absolute jump when condition differs from the value.
                            case 19: {
                                int value = this.readByte();
                                int target = this.readShort() & 0xffff;
                                if (this.condition != value) {
                                    this.pc = target;
                                    this.jumpTarget = this.pc;
                                }
                                continue;
                            }

                            case 20: {
                                // value/offset pairs searched in order
                                int value = this.readByte();
                                int count = this.readShort();
                                // Offsets are relative to the position after the count; with no
                                // match pc ends just past the table, 4 bytes per pair.
                                int base = this.pc;
                                for (int entry = 0; entry < count; entry++) {
                                    if (value == this.readShort()) {
                                        this.pc = base + this.readShort();
                                        this.jumpTarget = this.pc;
                                        break;
                                    }
                                    this.pc += 2;
                                }
                                continue;
                            }

                            case 22: {
                                // Signed 16-bit little-endian offset measured from its high byte.
                                int offset = (script[this.pc++] & 0xff) | script[this.pc] << 8;
                                this.pc += offset;
                                this.jumpTarget = this.pc;
                                continue;
                            }

                            case 24:
                                // Stops the game: updateWorld sees ready false and returns at
                                // once.
                                CGame.ready = false;
                                return true;

                            // Removes the target: a scene object's slot is cleared at once, an
                            // object is marked and freed at its next queue turn.
                            case 27:
                                if (this.targetIndex < 0) {
                                    int index;
                                    if ((index = ~this.targetIndex) < sceneCount)
                                        sceneObjects[index] = null;
                                    continue;
                                }
                                if (this.targetIndex < allocCount + sceneCount && objects[this.targetIndex] != null)
                                    objects[this.targetIndex].removed = true;
                                continue;

                            case 28:
                                // Writes the object's x in 1/64 cells: preciseX 3072 with
                                // cellWidth 16 gives 96.
                                this.writeOperand(script[this.pc++], this.pixelToCellX(this.preciseX));
                                continue;

                            case 29:
                                this.writeOperand(script[this.pc++], this.pixelToCellY(this.preciseY));
                                continue;

                            case 30:
                                // Chooses the camera behaviour tested by the follow op.
                                viewMode = script[this.pc++];
                                continue;

                            // Draws a text block as kind 4 with a style and two alignments.
                            case 31: {
                                int text = this.readByte() - 2;
                                int style = this.readByte();
                                this.drawFrame(4, this.readByte(), this.readByte(), text, style);
                                continue;
                            }

                            // Draws kind 5; the two middle operands pack into one value, low |
                            // high << 4, so 3 and 2 give 35.
                            case 32: {
                                int style = this.readByte();
                                int low = this.readByte();
                                int combined = low | this.readByte() << 4;
                                this.drawFrame(5, this.readByte(), this.readByte(), combined, style);
                                continue;
                            }

                            case 33:
                                // Writes cellX to a register and to condition.
                                this.writeOperand(script[this.pc++], this.condition = this.cellX);
                                continue;

                            case 35:
                                GameCanvas.loadKeyMap((byte) this.readByte());
                                continue;

                            case 36:
                                this.writeOperand(script[this.pc++], this.targetIndex);
                                continue;

                            // condition is 1 when saving worked.
                            case 38:
                                this.condition = ScriptInterpreter.saveGameToStore() ? 1 : 0;
                                continue;

                            // condition is 1 when loading worked; saveData then holds the stored
                            // block.
                            case 39:
                                this.condition = ScriptInterpreter.loadGameFromStore() ? 1 : 0;
                                continue;

                            // Reads one byte of a text block, or 0 when the index is outside the
                            // block's length.
                            case 52: {
                                byte reg = script[this.pc++];
                                int text = this.readByte() - 2;
                                int index = this.readByte();
                                if (ResourceLoader.textLength(text) > index && index >= 0) {
                                    this.writeOperand(reg, ResourceLoader.textBytes[ResourceLoader.textOffsets[text] + index]);
                                    continue;
                                }
                                this.writeOperand(reg, 0);
                                continue;
                            }

                            case 53: {
                                char ch = (char) this.readByte();
                                ResourceLoader.padText(this.readByte() - 2, this.readByte(), ch);
                                continue;
                            }

                            case 61:
                                // "*" means no frame mask.
                                if ((ScriptInterpreter.frameMaskName = this.readString()).equals("*")) {
                                    ScriptInterpreter.hasFrameMask = false;
                                    continue;
                                }
                                ScriptInterpreter.hasFrameMask = true;
                                continue;

                            case 62:
                            case 178: {
                                // moves the camera to a tile position
                                int x = this.readByte();
                                int y = this.readByte();
                                // Opcode 62 takes whole tiles; 178 takes 1/64 tiles, so with
                                // 16-pixel tiles 64 gives 2048, 16 pixels. The camera and scroll
                                // jump at once with no easing.
                                int shift = 7;
                                if (opcode == 178)
                                    shift = 1;
                                camX = x * tileW << shift;
                                camY = y * tileH << shift;
                                clampCamera();
                                smoothX = camX;
                                smoothY = camY;
                                deltaX = 0;
                                deltaY = 0;
                                scrollX = smoothX - halfWFixed >> 7;
                                scrollY = smoothY - halfHFixed >> 7;
                                followCamera = true;
                                cameraMoved = true;
                                continue;
                            }

                            // Overlap test with the look target, edges inclusive; on a hit
                            // condition is 1 and the look target becomes the target, otherwise the
                            // target is cleared.
                            case 65: {
                                int newFrame;
                                if ((newFrame = this.readByte()) != -1)
                                    this.setFrame((short) newFrame);
                                this.condition = 0;
                                this.targetIndex = -1;
                                if (objects[this.lookTarget] != null && !objects[this.lookTarget].removed && objects[this.lookTarget].left <= this.right
                                        && objects[this.lookTarget].right >= this.left && objects[this.lookTarget].top <= this.bottom && objects[this.lookTarget].bottom >= this.top) {
                                    this.condition = 1;
                                    this.targetIndex = this.lookTarget;
                                }
                                continue;
                            }

                            // Reads a signed 32-bit little-endian entry at table + 4*index.
                            case 66: {
                                byte reg = script[this.pc++];
                                int table = this.readShort() & 0xffff;
                                int index = this.readByte() << 2;
                                this.writeOperand(reg, (script[table + index] & 0xff) + ((script[table + index + 1] & 0xff) << 8)
                                        + ((script[table + index + 2] & 0xff) << 16) + (script[table + index + 3] << 24));
                                continue;
                            }

                            case 67: {
                                // current step of a running animation, 0 when it is not running
                                int firstFrame = this.readByte();
                                int count = this.readByte();
                                int step = this.readByte();
                                this.readByte();
                                if (firstFrame != this.lastFrame) {
                                    this.condition = 0;
                                    continue;
                                }
                                // While the cell has more than one call left the current step is
                                // reported; on its last call the next step is reported, or 0 when
                                // the last cell ends. Example: count 3, step 2, cycleOffset 2
                                // gives 2; cycleOffset 4 gives 0.
                                if (this.repeatCounter > 1) {
                                    this.condition = this.cycleOffset / step;
                                    continue;
                                }
                                if (this.cycleOffset + step >= count * step) {
                                    this.condition = 0;
                                    continue;
                                }
                                this.condition = this.cycleOffset / step + 1;
                                continue;
                            }

                            // Bitwise and of register and operand, also in condition.
                            case 68: {
                                byte reg = script[this.pc++];
                                this.condition = this.resolveOperand(reg) & (operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++]);
                                this.writeOperand(reg, this.condition);
                                continue;
                            }

                            case 71:
                                // Selects the look target from a register value.
                                this.lookTarget = (short) this.resolveOperand(script[this.pc++]);
                                continue;

                            case 73:
                                // Adds sort passes for this frame.
                                ScriptInterpreter.pendingTicks += script[this.pc++] & 0xff;
                                continue;

                            case 75:
                                // condition gets the result of the last cull test.
                                this.condition = this.visible;
                                continue;

                            // Resets a text block to "|" followed by a terminator when there is
                            // room, and marks its width for recalculation.
                            case 79: {
                                int text = this.readByte() - 2;
                                int pos = ResourceLoader.textOffsets[text];
                                ResourceLoader.textBytes[pos] = 124;
                                pos++;
                                if (pos < ResourceLoader.textOffsets[text + 1])
                                    ResourceLoader.textBytes[pos] = 0;
                                ResourceLoader.textWidths[text] = -1;
                                continue;
                            }

                            case 80: {
                                int dest = this.readByte() - 2;
                                int src = this.readByte() - 2;
                                short end = ResourceLoader.textOffsets[src + 1];
                                int to = ResourceLoader.textOffsets[dest];
                                // Copying stops at a 0 character or at the end of the source
                                // or destination block.
                                for (int from = ResourceLoader.textOffsets[src]; from < end && ResourceLoader.textBytes[from] != 0 && to < ResourceLoader.textOffsets[dest + 1]; from++) {
                                    ResourceLoader.textBytes[to] = ResourceLoader.textBytes[from];
                                    to++;
                                }
                                // A terminator is written only when the destination has room; the
                                // width is marked for recalculation.
                                if (to < ResourceLoader.textOffsets[dest + 1])
                                    ResourceLoader.textBytes[to] = 0;
                                ResourceLoader.textWidths[dest] = -1;
                                continue;
                            }

                            case 83:
                                // Writes a text block's width in 1/64 cells.
                                this.writeOperand(script[this.pc++], this.pixelToCellX(ResourceLoader.textWidth(this.readByte() - 2) << 7));
                                continue;

                            case 84:
                                this.condition = GameCanvas.lastKeyIndex;
                                this.writeOperand(script[this.pc++], this.condition);
                                continue;

                            case 86:
                                // Sets the draw layer; the shift makes it outweigh posY in the
                                // sort key.
                                this.zOffset = this.readByte() << 16;
                                continue;

                            // Writes the map's column and row counts.
                            case 87: {
                                byte regCols = script[this.pc++];
                                byte regRows = script[this.pc++];
                                this.writeOperand(regCols, colsCopy);
                                this.writeOperand(regRows, rowsCopy);
                                continue;
                            }

                            case 89:
                                try {
                                    // Reads the target's x in 1/64 cells; without a target the
                                    // register is left unchanged, though its operand byte is still
                                    // consumed.
                                    this.writeOperand(script[this.pc++], this.pixelToCellX(objects[this.targetIndex].preciseX));
                                    continue;
                                } catch (Exception e) {
                                    continue;
                                }

                            case 90:
                                try {
                                    // Same for the target's y.
                                    this.writeOperand(script[this.pc++], this.pixelToCellY(objects[this.targetIndex].preciseY));
                                    continue;
                                } catch (Exception e) {
                                    continue;
                                }

                            // Writes the screen size in pixels.
                            case 95: {
                                byte regWidth = script[this.pc++];
                                byte regHeight = script[this.pc++];
                                this.writeOperand(regWidth, screenW);
                                this.writeOperand(regHeight, screenH);
                                continue;
                            }

                            // Remainder of register by operand; a zero divisor leaves the register
                            // unchanged.
                            case 97: {
                                byte reg = script[this.pc++];
                                int divisor;
                                if ((divisor = this.readByte()) != 0)
                                    this.writeOperand(reg, this.resolveOperand(reg) % divisor);
                                continue;
                            }

                            case 100:
                                // Consumes one byte into opcode, which the next fetch overwrites.
                                opcode = (short) (script[this.pc++] & 0xff);
                                continue;

                            case 101:
                                // Plays an animation step in bouncing mode without yielding.
                                this.advanceAnimation(true);
                                continue;

                            case 117:
                                ResourceLoader.widthTrim = (byte) this.readByte();
                                continue;

                            case 118:
                                // Sets the animation cycle offset directly.
                                this.cycleOffset = (short) this.readByte();
                                continue;

                            case 123:
                                // Plays an animation step without yielding.
                                this.advanceAnimation(false);
                                continue;

                            case 124:
                                // Loads a text file and remembers its name for the cache check at
                                // chunk loads.
                                ResourceLoader.loadText(textFileName = this.readString());
                                continue;

                            case 125: {
                                // places a static scene object with the current frame
                                int newFrame = this.readByte();
                                int z = this.readByte();
                                int slot = -1;
                                this.setFrame((short) newFrame);
                                // Reuses the first free scene slot, otherwise takes a new one up
                                // to 90.
                                for (int index = 0; index < sceneCount; index++) {
                                    if (sceneObjects[index] == null) {
                                        slot = index;
                                        break;
                                    }
                                }
                                if (slot == -1) {
                                    if (sceneCount >= 90)
                                        continue;
                                    slot = sceneCount;
                                    queue[sceneCount + allocCount] = -9999;
                                    sceneCount++;
                                }
                                // The scene object copies the frame's box and position, so it
                                // keeps drawing after this object moves on.
                                sceneObjects[slot] = new SceneObject(this.left, this.right, this.top, this.bottom,
                                        this.posX, this.posY, this.frame, z << 16);
                                // Scene slots are stored complemented: slot 0 becomes -1, slot 5
                                // becomes -6. The target is set so op 27 can remove it later.
                                this.enqueue(~slot);
                                this.targetIndex = (short) ~slot;
                                continue;
                            }

                            case 131:
                                // Writes the look target id to a register.
                                this.writeOperand(script[this.pc++], this.lookTarget);
                                continue;

                            case 146:
                                // Marks a text block's width for recalculation.
                                ResourceLoader.textWidths[this.readShort() - 2] = -1;
                                continue;

                            case 147:
                                // Wraps text with a width of whole cells: 10 with cellWidth 16
                                // gives 160 pixels; condition keeps the result.
                                this.condition = ResourceLoader.wrapText(this.readByte(), this.readByte() - 2, this.readByte() - 2, this.readByte() * this.cellWidth);
                                continue;

                            // Replaces the box with offsets in 1/64 cells from the position; an
                            // inverted range leaves it as it was.
                            case 154: {
                                int minX = this.cellToPixelX(this.readByte()) >> 7;
                                int minY = this.cellToPixelY(this.readByte()) >> 7;
                                int maxX = this.cellToPixelX(this.readByte()) >> 7;
                                int maxY = this.cellToPixelY(this.readByte()) >> 7;
                                if (maxX >= minX && maxY >= minY) {
                                    this.left = (short) (this.posX + minX);
                                    this.top = (short) (this.posY + minY);
                                    this.right = (short) (this.posX + maxX);
                                    this.bottom = (short) (this.posY + maxY);
                                }
                                continue;
                            }

                            case 157:
                                // sets the view margins and recomputes the view geometry
                                originX = (short) (this.cellToPixelX(this.readByte()) >> 7);
                                originY = (short) (this.cellToPixelY(this.readByte()) >> 7);
                                marginRight = (short) (this.cellToPixelX(this.readByte()) >> 7);
                                marginBottom = (short) (this.cellToPixelY(this.readByte()) >> 7);
                                // Margins come in 1/64 cells of this object. Example: screenW 176,
                                // no margins, tileW 16: viewW 176 divides evenly, so startCol 11,
                                // winCols 12, winPixelW 192, halfW 88.
                                viewW = screenW - originX - marginRight;
                                viewH = screenH - originY - marginBottom;
                                // A view width that does not divide by the tile width needs one
                                // extra tile column: 170 gives 186.
                                if (viewW % tileW == 0)
                                    firstColX = viewW;
                                else
                                    firstColX = viewW + tileW;
                                if (viewH % tileH == 0)
                                    firstRowY = viewH;
                                else
                                    firstRowY = viewH + tileH;
                                // The limits hold half the view, in 1/128 pixels, in from each map
                                // edge; viewW 176 gives minX 11264, 88 pixels.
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
                                halfW = viewW >> 1;
                                halfH = viewH >> 1;
                                halfWFixed = halfW << 7;
                                halfHFixed = halfH << 7;
                                scrollX = smoothX - halfWFixed >> 7;
                                scrollY = smoothY - halfHFixed >> 7;
                                // Scroll is recomputed from the smoothed camera and kept
                                // non-negative, then all tile buffers are rebuilt.
                                if (scrollX < 0)
                                    scrollX = 0;
                                if (scrollY < 0)
                                    scrollY = 0;
                                ResourceLoader.resetBuffers();
                                ResourceLoader.redrawAll();
                                continue;

                            case 160:
                                // Copies the current colour to the border colour and marks the
                                // screen for redraw.
                                borderRed = ResourceLoader.colorR;
                                borderGreen = ResourceLoader.colorG;
                                borderBlue = ResourceLoader.colorB;
                                dirtyScreen = true;
                                continue;

                            case 161:
                                // Clears keys, stores the event count and yields.
                                GameCanvas.clearKeys(false);
                                pendingEvents = (byte) this.readByte();
                                return false;

                            case 165:
                                // Clears condition.
                                this.condition = 0;
                                continue;

                            case 170:
                                // Converts 1/64 cells to pixels: 32 with cellWidth 16 gives 8.
                                this.writeOperand(script[this.pc++], this.readByte() * this.cellWidth >> 6);
                                continue;

                            case 172: {
                                int mode;
                                // A mode of 0 or 1 gives a loop count of 1; any other value gives
                                // -1.
                                if ((mode = this.readByte()) == 0)
                                    mode = 1;
                                if (mode != 1)
                                    mode = -1;
                                SoundPlayer.loopCount = mode;
                                continue;
                            }

                            case 177:
                                // Writes a text block's length.
                                this.writeOperand(script[this.pc++], ResourceLoader.textLength(this.readByte() - 2));
                                continue;

                            case 195:
                                // Consumes one operand byte with no other effect.
                                this.pc++;
                                continue;

                            case 196:
                                // Sub-op 0 consumes one operand and sub-op 1 three, with no other
                                // effect.
                                switch (script[this.pc++] & 0xff) {
                                    case 0:
                                        this.readByte();
                                        continue;
                                    case 1:
                                        this.readByte();
                                        this.readByte();
                                        this.readByte();
                                        continue;
                                    default:
                                        continue;
                                }

                            case 210: {
                                // scans the map from a cell for the next value in min..max
                                byte regX = script[this.pc++];
                                byte regY = script[this.pc++];
                                byte regValue = script[this.pc++];
                                int min = this.readByte();
                                int max = this.readByte();
                                // A mode operand of 0 scans along rows; any other value scans down
                                // columns.
                                int rowMajor = this.readByte() == 0 ? 1 : 0;
                                int x = this.resolveOperand(regX);
                                int y = this.resolveOperand(regY);
                                // A negative start is clamped so the first step lands on cell 0 of
                                // that line.
                                if (rowMajor != 0) {
                                    if (y < 0)
                                        y = 0;
                                    if (x < 0)
                                        x = -1;
                                } else {
                                    if (x < 0)
                                        x = 0;
                                    if (y < 0)
                                        y = -1;
                                }
                                this.condition = 0;
                                // Steps to the next cell before testing, so the start cell itself
                                // is excluded. Example: row-major, cols 10, from (9, 0) the next
                                // cell is (0, 1).
                                while (true) {
                                    if (rowMajor != 0) {
                                        x++;
                                        if (x >= cols) {
                                            x = 0;
                                            y++;
                                            if (y >= rows)
                                                break;
                                        }
                                    } else {
                                        y++;
                                        if (y >= rows) {
                                            y = 0;
                                            x++;
                                            if (x >= cols)
                                                break;
                                        }
                                    }
                                    int cell;
                                    // Cells outside the flag array end the scan.
                                    if ((cell = x + y * cols) >= cellCount || cell < 0)
                                        break;
                                    byte value;
                                    if ((value = cellFlags[cell]) >= min && value <= max) {
                                        this.condition = 1;
                                        this.writeOperand(regValue, value);
                                        break;
                                    }
                                }
                                // The last visited coordinates are written back even without a
                                // match, so repeated calls continue the scan; a row-major miss
                                // ends at x 0, y rows.
                                this.writeOperand(regX, x);
                                this.writeOperand(regY, y);
                                continue;
                            }

                            case 225:
                                // Enables progress drawing in refreshAndWait.
                                ResourceLoader.textDone = true;
                                continue;

                            // A 32-bit little-endian immediate, resolvable through flag bit 0,
                            // becomes the image mask.
                            case 229: {
                                int value = script[this.pc + 3] << 8 | script[this.pc + 2] & 0xff;
                                value = value << 8 | script[this.pc + 1] & 0xff;
                                value = value << 8 | script[this.pc] & 0xff;
                                this.pc += 4;
                                if ((operandFlags & 1) != 0)
                                    value = this.resolveOperand(value);
                                operandFlags >>= 1;
                                ResourceLoader.imageMask = value;
                                continue;
                            }

                            case 231:
                                // Kind 8 box sized in 1/64 cells with raw alignment values; a zero
                                // size clears the clip fields instead.
                                this.drawBox((short) 8, (short) (this.cellToPixelX(this.readShort()) >> 7), (short) (this.cellToPixelY(this.readShort()) >> 7), (short) this.readShort(), (short) this.readShort());
                                continue;

                            case 240:
                                // Consumes one operand byte with no other effect.
                                this.pc++;
                                continue;

                            case 251: {
                                // Draws a kind 11 box from the position, sized in 1/64 cells,
                                // raising a positive size that rounds to zero to 1.
                                int rawWidth = this.readShort();
                                int width = this.cellToPixelX(rawWidth) >> 7;
                                if (width == 0 && rawWidth > 0)
                                    width = 1;
                                int rawHeight = this.readShort();
                                int height = this.cellToPixelY(rawHeight) >> 7;
                                if (height == 0 && rawHeight > 0)
                                    height = 1;
                                this.drawBox((short) 11, (short) width, (short) height, (short) 0, (short) 0);
                                continue;
                            }

                            case 255:
                                // Sub-op 3 prints the object id and a value to the error stream;
                                // others do nothing.
                                switch (script[this.pc++] & 0xff) {
                                    case 3: {
                                        int value = this.readByte();
                                        System.err.println("ObjID: " + this.selfId + "   Break " + value);
                                        continue;
                                    }
                                    default:
                                        continue;
                                }

                            // Unknown extended codes consume only their code byte.
                            default:
                                continue;
                        }

                    // Unknown opcodes consume only the opcode byte, so their operands would be
                    // read as opcodes.
                    default:
                        continue;
                }
            }
        } catch (Exception e) {
            // Any runtime error, such as a read past the script, stops the game; updateWorld
            // checks ready first and returns before freeing the object.
            e.printStackTrace();
            CGame.ready = false;
            return true;
        }
    }
}
