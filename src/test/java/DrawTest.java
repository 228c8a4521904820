/*
 * Loads test chunk 4 and checks each kind of drawing it leaves on the host's display, pixel by
 * pixel: sprite frames, a scene object, a filled rectangle, text, numbers padded with zeros, a
 * line, the hole that clips sprites, and the orange border. It then presses slot 5, which runs a
 * frame whose paint fails. Afterwards it samples one point for about a second to confirm that
 * later frames still cycle an animation through red, green and blue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class DrawTest {

    static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, YELLOW = 0xffff00, ORANGE = 0xff8000;

    @Test
    public void drawsFramesAnimationsSceneObjectsTextNumbersRectsLinesHoleAndBorder() throws Exception {
        Host.start();
        Host.load(4);
        // the margins move the view to (8, 8) and the centred camera 8 px left and up: world = screen
        assertEquals(ORANGE, Host.pixel(3, 100));
        assertEquals(ORANGE, Host.pixel(100, Host.H - 3));
        assertEquals("frame 0", RED, Host.pixel(12, 12));
        assertEquals("frame 1, then yield", GREEN, Host.pixel(27, 12));
        assertEquals("scene object left behind", BLUE, Host.pixel(57, 12));
        assertEquals("filled rectangle", 0x00c8c8, Host.pixel(84, 14));
        assertEquals("A of AB", YELLOW, Host.pixel(11, 44));
        assertEquals("B of AB", YELLOW, Host.pixel(16, 44));
        assertEquals("the number in SCORE 7", YELLOW, Host.pixel(39, 64));
        assertEquals("first padding zero of 00042", YELLOW, Host.pixel(11, 84));
        assertEquals("the 2 of 00042", YELLOW, Host.pixel(27, 84));
        assertEquals("line", 0xffffff, Host.pixel(30, 110));
        assertEquals("the part of a sprite right of the hole", GREEN, Host.pixel(119, 47));
        assertTrue("nothing drawn inside the hole", Host.pixel(115, 47) != GREEN && Host.pixel(107, 47) != RED);
        for (int y = 0; y < Host.H; y += 4)
            assertTrue("a box outside the view leaves its object in place", Host.pixel(163, y) != 0xc800c8);

        Host.key(Host.KEY5);        // a frame whose paint fails; the frames after it are shown
        Host.frames(2);

        Set<Integer> seen = new HashSet<Integer>();
        // Sixty samples taken 20 ms apart cover roughly 1.2 s. That gives an animation that shows
        // each colour for a few frames time to show all three.
        for (int i = 0; i < 60; i++) {
            seen.add(Host.pixel(42, 12));
            Thread.sleep(20);
        }
        assertTrue("animation frames " + seen, seen.contains(RED) && seen.contains(GREEN) && seen.contains(BLUE));
    }
}
