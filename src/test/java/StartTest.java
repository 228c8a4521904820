import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsFromIdentAndKeyMapAndRunsTheFrameLoop() throws Exception {
        Host.start();
        // no entry matches, so the first entry's sound settings are taken
        assertEquals(1, SoundPlayer.soundCount);
        assertEquals(5, SoundPlayer.flags);
        // key map 0 puts the host's fire key, ident key 5, in slot 4
        Host.key(CGame.canvas.getKeyCode(Canvas.FIRE));
        assertEquals(4, GameCanvas.lastKeyIndex);
        assertEquals(1, GameCanvas.keyHeld[4]);

        int first = GameCanvas.frameNumber;
        Thread.sleep(1000);
        int frames = GameCanvas.frameNumber - first;
        // Accepts 5 to 11 frames in a second, allowing for host timing.
        assertTrue(frames + " frames in a second", frames >= 5 && frames <= 11);

        // the loading screen of chunk 1 leaves its full progress bar
        assertEquals(0xffffff, Host.pixel(100, Host.H - 11));
        Host.load(1);
        // The bar spans at least x = 9 to 166 on the loading screen's row.
        assertEquals(0xff1515, Host.pixel(9, Host.H - 11));
        assertEquals(0xff1515, Host.pixel(166, Host.H - 11));
    }
}
