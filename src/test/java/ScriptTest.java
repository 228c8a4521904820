/*
 * Loads chunk 2 and samples one pixel per scripted object. The samples check that objects are
 * placed, layered, culled and removed as the script directs, with black wherever nothing is drawn.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScriptTest {

    static final int RED = 0xff0000, GREEN = 0x00ff00, BLACK = 0;

    @Test
    public void objectsComputeBranchCallSpawnSortCullAndAreRemoved() throws Exception {
        Host.start();
        Host.load(2);
        assertEquals("background drawn by a called routine", BLACK, Host.pixel(150, 150));
        assertEquals("A at the position its locals work out", RED, Host.pixel(41, 41));
        // The point (46, 46) lies where A and B overlap, so red there shows that A was drawn after
        // B.
        assertEquals("A, on a higher layer, sorted over B", RED, Host.pixel(46, 46));
        assertEquals("B's frame from its jump table", GREEN, Host.pixel(50, 50));
        assertEquals("C culled outside the view and its margin", BLACK, Host.pixel(63, 63));
        assertEquals("E ran within its margin", GREEN, Host.pixel(83, 83));
        assertEquals("D removed", BLACK, Host.pixel(103, 103));
    }
}
