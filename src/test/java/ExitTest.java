/*
 * Loads chunk 12 and presses slot 5 to end the game. It then checks that CGame is no longer ready,
 * that the first sound player slot is emptied, that the frame count stops rising, and that the
 * host no longer runs the CGame instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void endsTheLoopReleasesTheSoundAndDestroysTheMidlet() throws Exception {
        Host.start();
        Host.load(12);
        Object[] players = (Object[]) SoundTest.field(CGame.soundPlayer, "players");
        assertNotNull(players[0]);

        Host.key(Host.KEY5);
        Thread.sleep(500);
        assertTrue(!CGame.ready);
        assertNull("players released", players[0]);
        int frame = GameCanvas.frameNumber;
        Thread.sleep(300);
        assertEquals("no more frames", frame, GameCanvas.frameNumber);
        assertTrue("destroyed", MIDletBridge.getCurrentMIDlet() != CGame.instance);
    }
}
