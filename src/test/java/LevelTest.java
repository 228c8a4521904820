/*
 * Loads chunk 3 and checks its text and a cell flag. It also compares the frame layer, a layer
 * tile, a grid of map tiles, a sprite and drawn text against the known colours of the test data.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelTest {

    static final int[] TILES = {0x0000a0, 0x00a000, 0xa00000, 0xa0a000};

    /** The colour of map cell (c, r) of map.bin away from its first two cells. */
    static int tile(int c, int r) {
        // The cells of map.bin cycle through the four colours by c + 2r; cell (3, 1) gives index 5
        // % 4 = 1, which is green.
        return TILES[(c + 2 * r) % 4];
    }

    @Test
    public void loadsTheChunkWithItsSpritesTextTilesLayerAndFrame() throws Exception {
        Host.start();
        Host.load(3);
        assertEquals("HELLO", ResourceLoader.getText(0));
        assertEquals(7, ResourceLoader.cellFlags[5 + 3 * 24]);
        assertEquals("the frame layer in its mask's palette under base cell 0", 0xa000a0, Host.pixel(5, 5));
        assertEquals("layer tile 1 in the level's palette", TILES[3], Host.pixel(20, 5));
        for (int c = 2; c < 11; c += 3)
            for (int r = 1; r < 13; r += 5)
                assertEquals("tile " + c + "," + r, tile(c, r), Host.pixel(c * 16 + 8, r * 16 + 8));
        assertEquals("sprite frame 0", 0xff0000, Host.pixel(103, 103));
        assertEquals("the H of HELLO", 0xffff00, Host.pixel(21, 154));
        assertEquals("the gap after it", tile(1, 9), Host.pixel(24, 154));
    }
}
