/*
 * Loads chunk 11 and checks that a cell and its mirrored copy in the first row swap their left and
 * right halves. It also checks that a map cell beyond them matches map.bin.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TileMapTest {

    @Test
    public void drawsSixteenBitCellsWithTheirTransforms() throws Exception {
        Host.start();
        Host.load(11);
        int left = LevelTest.TILES[0], right = LevelTest.TILES[1];
        assertEquals(left, Host.pixel(4, 8));
        assertEquals(right, Host.pixel(12, 8));
        assertEquals("mirrored", right, Host.pixel(20, 8));
        assertEquals("mirrored", left, Host.pixel(28, 8));
        assertEquals(LevelTest.tile(4, 5), Host.pixel(4 * 16 + 8, 5 * 16 + 8));
    }
}
