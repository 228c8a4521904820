import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

    static Object field(Object of, String name) throws Exception {
        // The fields are private to SoundPlayer; setAccessible lets the test read them.
        Field f = SoundPlayer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    /** Whether the player's media time moves over 300 ms. */
    static boolean playing(Player player) throws InterruptedException {
        // Media time that does not move over 300 ms counts as stopped or ended.
        long t = player.getMediaTime();
        Thread.sleep(300);
        return player.getMediaTime() != t;
    }

    @Test
    public void playsSoundsInALoopOrOnceAndStopsOnPause() throws Exception {
        Host.start();
        Host.load(10);
        Host.key(Host.KEY5);        // in a loop
        Host.frames(1);
        Player player = (Player) field(CGame.soundPlayer, "currentPlayer");
        // A loop count of -1 makes the player repeat until stopped.
        assertEquals(-1, SoundPlayer.loopCount);
        Thread.sleep(800);
        assertTrue("still playing", playing(player));

        Host.between(new Runnable() {
            public void run() {
                CGame.instance.pauseApp();
            }
        });
        Thread.sleep(300);
        // After the pause the same player's media time stands still.
        assertTrue("stopped by the pause", !playing(player));

        // Waits for the loop to resume and sound to come back on before the next key.
        Thread.sleep(1500);         // resumed, with sound on again
        Host.key(Host.KEY5 + 1);    // once: the 0.2 s sound ends
        Host.frames(1);
        assertEquals(1, SoundPlayer.loopCount);
        Thread.sleep(800);
        // Played once, the 0.2 s sound has ended within 800 ms.
        assertTrue("ended", !playing(player));

        SoundPlayer.flags = 0x80;   // players made on demand (id.ent sound flag 0x80)
        Host.key(Host.KEY5);
        Host.frames(1);
        player = (Player) field(CGame.soundPlayer, "currentPlayer");
        // With players made on demand, repeating a sound builds a new player and stops the old
        // one.
        Host.key(Host.KEY5);        // the same sound again, from a new player
        Host.frames(1);
        assertTrue("the player it replaces is stopped", !playing(player));
    }
}
