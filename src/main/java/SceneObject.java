/**
 * A static sprite frame placed in the draw queue by script opcode 63/125. It keeps the bounds of
 * the frame it was placed with and is drawn by ScriptInterpreter.updateWorld.
 */
final class SceneObject extends ResourceLoader {

    short left;
    short right;
    short top;
    short bottom;
    short posX;
    short posY;
    short frame;
    int zOffset;            // layer << 16, added to posY for depth sorting
    boolean skipDraw;       // hides the object for one frame

    /**
     * Stores every argument unchecked, so bounds, frame and zOffset are taken as given; skipDraw
     * keeps Java's default of false until something sets it.
     */
    SceneObject(short left, short right, short top, short bottom, short posX, short posY, short frame, int zOffset)
    {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        this.posX = posX;
        this.posY = posY;
        this.frame = frame;
        this.zOffset = zOffset;
    }
}
