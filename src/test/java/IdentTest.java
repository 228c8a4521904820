import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class IdentTest {

    /** A public static int of the engine class, as loaded by the host's MIDlet class loader. */
    static int get(String className, String field) throws Exception {
        // With -appclasspath the engine classes are loaded by the MIDlet's loader, so the test's
        // own copies would hold other statics; this reads the game's copies by reflection.
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        return loader.loadClass(className).getField(field).getInt(null);
    }

    @Test
    public void takesTheEntryThatMatchesTheScreenAndTheHostsKeys() throws Exception {
        // the MIDlet's own class loader reads ident/id.ent before the main data
        Host.launch("-appclasspath", new File("target/test-classes/ident").getAbsolutePath(),
                "-appclasspath", new File("target/classes").getAbsolutePath(), "CGame");
        long until = System.currentTimeMillis() + 20000;
        // Same start wait as Host.start, but through the MIDlet's class loader.
        while (MIDletBridge.getCurrentMIDlet() == null || get("GameCanvas", "frameNumber") < 2) {
            if (System.currentTimeMillis() > until)
                throw new AssertionError("the frame loop did not start");
            Thread.sleep(10);
        }
        // Entry 1 is taken only if it matches the screen and the host's keys.
        assertEquals("sound count of entry 1", 2, get("SoundPlayer", "soundCount"));
        assertEquals(1, get("SoundPlayer", "flags"));
    }
}
