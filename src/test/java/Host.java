import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Runs the MIDlet in MicroEmulator's headless host, in this JVM (one JVM per test class), with the
 * test game data of src/test/resources on the classpath, and drives it from outside: keys, frames,
 * and the pixels the host's display holds.
 */
final class Host {

    /**
     * Screen size of the test device; pixel and sampling loops stay inside it.
     */
    static final int W = 176, H = 220;

    /** The key code of slot 5 in the test key map; slots 6 to 12 follow it. */
    static final int KEY5 = 75;

    /** Starts CGame and waits until its frame loop runs chunk 0 of the test scripts. */
    static void start() throws Exception {
        // Starts the host only once per JVM; later calls in the same test class return here.
        if (CGame.canvas != null)
            return;
        // With the system class loader, the test reads the same CGame and GameCanvas statics the
        // game uses.
        launch("--usesystemclassloader", "CGame");
        long until = System.currentTimeMillis() + 20000;
        // Waits for frame 2, giving up after 20 s.
        while (CGame.canvas == null || GameCanvas.frameNumber < 2) {
            if (System.currentTimeMillis() > until)
                throw new AssertionError("the frame loop did not start");
            Thread.sleep(10);
        }
    }

    /** Runs the headless host with these arguments on a thread of its own. */
    static void launch(final String... args) {
        new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        }).start();
    }

    /** Waits until the script has run n more frames. */
    static void frames(int n) throws InterruptedException {
        int target = GameCanvas.frameNumber + n;
        // Allows 200 ms per frame plus 5 s before failing.
        long until = System.currentTimeMillis() + 200L * n + 5000;
        while (GameCanvas.frameNumber < target) {
            if (System.currentTimeMillis() > until)
                throw new AssertionError("the frame loop stopped at frame " + GameCanvas.frameNumber);
            Thread.sleep(5);
        }
    }

    /** Runs r on the host's event thread, between two frames of the game loop. */
    static void between(final Runnable r) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs r on the host's event thread, so it does not race the game's key and
        // paint handling.
        CGame.display.callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } finally {
                    done.countDown();
                }
            }
        });
        if (!done.await(10, TimeUnit.SECONDS))
            throw new AssertionError("the event thread did not run");
    }

    /** Presses and releases a key as the host's keypad would. */
    static void key(final int code) throws InterruptedException {
        between(new Runnable() {
            public void run() {
                // Press and release arrive in one event, so a frame sees the press and its release
                // together.
                CGame.canvas.keyPressed(code);
                CGame.canvas.keyReleased(code);
            }
        });
    }

    /** Key slot 12 + n in the test key map makes every test chunk's dispatcher load chunk n. */
    static void load(int chunk) throws InterruptedException {
        key(100 + chunk);
        // Gives the chunk six frames to load and run.
        frames(6);
    }

    /** The first n values that the test scripts write into text 4, 48 ('0') up. */
    static int[] results(int n) {
        int[] r = new int[n];
        for (int i = 0; i < n; i++)
            r[i] = (ResourceLoader.textBytes[ResourceLoader.textOffsets[4] + i] & 0xff) - 48;
        return r;
    }

    /** The colour the host's display shows at (x, y), as 0xRRGGBB. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        // Reads what the host's display shows, not an image the game draws into.
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte to compare against 0xRRGGBB constants.
        return rgb[0] & 0xffffff;
    }
}
