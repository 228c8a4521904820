/*
 * Drives suspend and resume in two ways: by calling pauseApp on the event thread, and by sending
 * hideNotify and showNotify to the canvas. CGame.soundOn and the key arrays show whether each took
 * effect. Slots 30 and 31 of keyHeld mark the pause, and the same slots of keyPending mark the
 * resume.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseTest {

    @Test
    public void pauseAppSuspendsAndTheShownCanvasResumes() throws Exception {
        Host.start();
        Host.key(Host.KEY5);
        Host.between(new Runnable() {
            public void run() {
                CGame.instance.pauseApp();
            }
        });
        assertTrue("sound muted", !CGame.soundOn);
        assertEquals("keys cleared", 0, GameCanvas.keyHeld[5]);
        assertEquals("pause marker", 1, GameCanvas.keyHeld[31]);
        assertEquals(1, GameCanvas.keyHeld[30]);

        Thread.sleep(1500);         // the loop sees the canvas shown and resumes
        assertTrue("sound restored", CGame.soundOn);
        assertEquals("resume marker", 1, GameCanvas.keyPending[31]);
        assertEquals(1, GameCanvas.keyPending[30]);
    }

    static void notify(final boolean shown) throws InterruptedException {
        Host.between(new Runnable() {
            public void run() {
                if (shown)
                    CGame.canvas.showNotify();
                else
                    CGame.canvas.hideNotify();
            }
        });
    }

    @Test
    public void hideAndShowSuspendAndResumeButAHideRightAfterFireIsIgnored() throws Exception {
        Host.start();
        // A fire press just before hideNotify makes that hide be ignored. Waiting 1.1 s before the
        // second hide lets it suspend the game.
        Host.key(CGame.canvas.getKeyCode(Canvas.FIRE));
        notify(false);
        assertTrue("ignored", CGame.soundOn);
        Thread.sleep(1100);
        notify(false);
        assertTrue("suspended", !CGame.soundOn);
        notify(true);
        assertTrue("resumed", CGame.soundOn);
    }
}
