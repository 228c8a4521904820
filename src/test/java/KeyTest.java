import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class KeyTest {

    static void press(int slot) throws InterruptedException {
        // Slot 5 is KEY5; other slots follow it, so slot s is KEY5 + s - 5.
        Host.key(Host.KEY5 + slot - 5);
        Host.frames(2);
    }

    @Test
    public void scriptsSeeReleasesHoldsLastKeyMapsWaitsAndClears() throws Exception {
        Host.start();
        Host.load(8);
        press(5);
        press(5);
        // Not in key map 0, so it changes neither the counts nor the last key.
        Host.key(90);               // not in key map 0
        Host.frames(2);
        // two releases of slot 5 counted once each, nothing held in slot 6, last key slot 5
        assertArrayEquals(new int[] {2, 0, 5}, Host.results(3));

        press(7);                   // key map 1 puts code 90 in slot 6
        Host.key(90);
        Host.frames(2);
        assertArrayEquals(new int[] {2, 1, 6}, Host.results(3));

        Host.key(Host.KEY5 + 3);    // slot 8: the script waits for a key
        // After 300 ms the loop is waiting; no new frame in the next 400 ms proves it.
        Thread.sleep(300);
        int frame = GameCanvas.frameNumber;
        Thread.sleep(400);
        assertEquals("no frame while waiting", frame, GameCanvas.frameNumber);
        press(5);
        assertEquals(3, Host.results(1)[0]);

        // Slot 5 stays held after its press and release until something clears it.
        assertEquals(1, GameCanvas.keyHeld[5]);
        press(9);                   // clears the keys
        assertEquals(0, GameCanvas.keyHeld[5]);
        assertEquals(0, GameCanvas.keyHeld[9]);
    }

    @Test
    public void aKeyMapMissingFromTheFileKeepsTheCurrentOne() throws Exception {
        Host.start();
        assertEquals(true, GameCanvas.loadKeyMap(0));
        // Map 9 is absent from the file, so loadKeyMap returns false and map 0 stays in use.
        assertEquals(false, GameCanvas.loadKeyMap(9));
        Host.key(CGame.canvas.getKeyCode(Canvas.LEFT));
        assertEquals("ident key 1 still in slot 0", 1, GameCanvas.keyHeld[0]);
    }
}
