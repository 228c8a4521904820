/*
 * MIDlet entry point that keeps the display, canvas and sound player in statics; constructing it
 * creates the GameCanvas, whose thread starts the game, and pausing is routed to
 * GameCanvas.suspend.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CGame extends MIDlet {

    public static Display display;
    public static GameCanvas canvas;
    public static CGame instance;
    public static boolean soundOn = true;
    public static SoundPlayer soundPlayer;
    public static boolean ready = true;


    public CGame() {
        instance = this;
        display = Display.getDisplay(this);
        canvas = new GameCanvas();
    }

    public static void exit() {
        // Sound players are released on exit only when bit 0 of the sound flags read from id.ent
        // is set.
        if ((SoundPlayer.flags & 1) != 0) {
			if (soundPlayer != null) {
				soundPlayer.releaseAll();
			}
        }
        instance.notifyDestroyed();
    }

    public void startApp()
    {
        display.setCurrent(canvas);
    }

    public void pauseApp()
    {
        GameCanvas.suspend();
    }

    protected void destroyApp(boolean isDestroy){}

}
