import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CameraTest {

    /** Checks the view against map.bin, seen from scroll (sx, sy) at origin (ox, oy); skips T's sprite at (tx, ty). */
    static void assertView(int sx, int sy, int ox, int oy, int tx, int ty) {
        assertEquals("scroll x", sx, ResourceLoader.scrollX);
        assertEquals("scroll y", sy, ResourceLoader.scrollY);
        // Samples every 13 px from 3 px past the origin, rather than every pixel.
        for (int x = ox + 3; x < Host.W; x += 13)
            for (int y = oy + 3; y < Host.H; y += 13) {
                // Screen to world: (x, y) minus the view origin plus the scroll.
                int wx = x - ox + sx, wy = y - oy + sy;
                // Skips a 10 x 10 box from (tx - 1, ty - 1), where T's sprite covers the tiles.
                if (wx >= tx - 1 && wx < tx + 9 && wy >= ty - 1 && wy < ty + 9)
                    continue;
                int c = wx / 16, r = wy / 16;
                // Row 0's first two cells hold TILES[2] and TILES[3], not the repeating pattern.
                int colour = r == 0 && c < 2 ? LevelTest.TILES[c + 2] : LevelTest.tile(c, r);
                assertEquals("screen " + x + "," + y, colour, Host.pixel(x, y));
            }
    }

    @Test
    public void followsSmoothlyAndJumpsMovesToATileAndTakesMargins() throws Exception {
        Host.start();
        Host.load(5);
        // T at (300, 200): the camera's centre stops half a view inside the map's right edge
        assertTrue("smooth scroll on its way: " + ResourceLoader.scrollX, ResourceLoader.scrollX > 0 && ResourceLoader.scrollX < 200);
        Host.frames(60);
        assertTrue("smooth scroll arrived: " + ResourceLoader.scrollX, ResourceLoader.scrollX >= 207);
        assertView(ResourceLoader.scrollX, ResourceLoader.scrollY, 0, 0, 300, 200);

        Host.key(Host.KEY5);
        Host.frames(2);
        assertView(0, 0, 0, 0, 40, 40);

        Host.key(Host.KEY5 + 1);
        Host.frames(2);
        // 160 - 88 and 160 - 110 put world point (160, 160) at the centre of the 176 x 220 screen.
        assertView(160 - 88, 160 - 110, 0, 0, 40, 40);

        Host.key(Host.KEY5 + 2);
        Host.frames(2);
        assertView(160 - 80, 160 - 106, 16, 8, 40, 40);
    }
}
