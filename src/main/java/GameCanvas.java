/*
 * Full-screen canvas that runs the game loop and turns device keys into action flags. The first
 * run() call waits until paint has run once, matches the device in id.ent to get key codes and
 * sound settings, loads key map 0 from k.map and starts the script interpreter. Each later call
 * does one frame (scroll update, repaint, pacing) and requeues itself with callSerially. keyHeld,
 * keyPending and keyTemp are shared arrays of action slots read elsewhere, and suspend and resume
 * mute or restore sound and reset keys around hide, show and pause events.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public static long pauseUntil = 0L;

    /**
     * Thirty triples of device key codes, one triple per action slot; any of the three codes
     * triggers that action, and a 0 code never matches.
     */
    private static short[] keyMap;			// from k.map
    public static byte[] keyHeld;
    /**
     * Per-action flags set on release; keyHeld is set on press. Slot 30 reflects any action and
     * slot 31 marks a suspend or resume.
     */
    public static byte[] keyPending;	// 32 bits, ~ 33didgets
    private static byte[] keyTemp;
    public static int lastKeyIndex;
    public static int frameNumber = 0;
    private static int frameDelay;

    private Thread thread;

    public static boolean scriptStarted = false;
    private long lastFpsTime = 0L;
    private long now = 0L;
    private long frameCount = 0L;
    private static int fpsValue;
    private int frameSum;

    private long lastGameTick = 0L;
    private long frameTime = 0L;
    private long frames = 0L;

    /**
     * Device key codes from the chosen id.ent record; entries 0 to 3 are left, right, up and down,
     * and the press time of entry 4 is recorded as lastPressTime.
     */
    private static int[] keyCodes = new int[10]; // from ident
    private static boolean needFullRepaint = true;
    public static byte mode = 0;
    private boolean loaded = false;
    private static long lastPressTime = 0L;

    /**
     * Sound setting saved by suspend: -1 when nothing is saved, otherwise 1 or 0.
     */
    private static byte savedSound = -1;

    private static boolean painting = false;        // запрет заваливания очереди стека вызовов методов paint
    private static boolean repaintPending = false;
    private boolean ready = false;
    private static boolean paused = false;
    private static long lastIdleTime = 0L;
    private int[] frameHistory = new int[16];
    private int historyIndex = 0;
    private static boolean initDone = false;

    /**
     * id.ent holds a count byte, then records of three little-endian 16-bit values (one not
     * checked, then width and height), ten 16-bit key codes and eight trailing bytes. A record
     * matches when its size equals the screen and its first four codes map to LEFT, RIGHT, UP and
     * DOWN; a code the platform rejects with IllegalArgumentException counts as no match.
     */
    private boolean checkIdent(boolean debug)
    {
        int screenW = getWidth();
        int screenH = getHeight();
        boolean found = false;

        try
        {
            InputStream is = ResourceLoader.openStream("/id.ent");
            int n = is.read();
            int i = 0;
            while ( i < n )
            {
                int w0 = ResourceLoader.readLe16(is);//w0
                int w  = ResourceLoader.readLe16(is);//w1
                int h  = ResourceLoader.readLe16(is);//h1
                for(int j = 0; j < 10; j++)
                    keyCodes[j] = (short)ResourceLoader.readLe16(is);

                try
                {
                    found = ( w==screenW && h==screenH && getGameAction( keyCodes[0] ) == LEFT &&
                              getGameAction( keyCodes[1] ) == RIGHT && getGameAction( keyCodes[2] ) == UP &&
                              getGameAction( keyCodes[3] ) == DOWN);
                }
                catch ( IllegalArgumentException e )
                {
                }

                // Records that do not match skip their trailing bytes. With debug set, the first
                // record is taken even without a match, and its first five codes are replaced by
                // the platform's codes for the directions and fire.
                if (!found && !debug)
                {
                    is.skip(8);
                }
                else
                {
                    if (!found)
                    {
                        keyCodes[0] = getKeyCode(LEFT);
                        keyCodes[1] = getKeyCode(RIGHT);
                        keyCodes[2] = getKeyCode(UP);
                        keyCodes[3] = getKeyCode(DOWN);
                        keyCodes[4] = getKeyCode(FIRE);
                    }

                    // The first two trailing bytes set the sound flags and sound count, and the
                    // other six are read and discarded. Without a match and without debug,
                    // keyCodes keeps the last record's codes.
                    int sbyte = is.read();
                    SoundPlayer.flags = sbyte;
                    sbyte = is.read();
                    SoundPlayer.soundCount = sbyte;
                    sbyte = is.read();
                    sbyte = is.read();
                    sbyte = is.read();
                    sbyte = is.read();
                    sbyte = is.read();
                    sbyte = is.read();
                    break;
                }
                i++;
            }


            is.close();
            return found;
        }
        catch ( Exception e )
        {
        }

        // A read error returns the result found so far.
        return found;
    }

    /**
     * k.map holds blocks of an id byte followed by 81 key bytes; blocks with other ids are skipped
     * and end of file returns false. Each nonzero byte below 20 is a 1-based index into keyCodes,
     * so 3 becomes keyCodes[2], the UP code; other bytes are stored as raw key codes. Only the
     * first 27 of the 30 triples are filled.
     */
    public final static boolean loadKeyMap(int menuId)
    {
        int m = -1;
        InputStream stream;
        try
        {
            stream = ResourceLoader.openStream("/k.map");
            while(m != menuId)
            {
                m = stream.read();
                if(m == -1)
                    return false;
                if (menuId != m)
                    stream.skip(3 * 27);
            }
            for (int i = 0; i < 3 * 27; i++)
            {
                m = stream.read();
                if ((m <20) && (m != 0))
                    m = keyCodes[m - 1];
                keyMap[i] = (short)m;
            }
            stream.close();
        }
        catch(Exception e)
        {
            return false;
        }
        return true;
    }

    public GameCanvas()
    {
        setFullScreenMode(true);
        ResourceLoader.tempBytes = new byte[3 * 20]; // 3 x 20
        ResourceLoader.activeId = -1;
        // Room for 30 triples; entries left at 0 never match, since setKeyState ignores key 0.
        keyMap = new short[3 * 30];
        keyTemp = new byte[33];
        keyHeld = new byte[33];
        keyPending = new byte[33];
        // The thread runs run() once for loading and the first frame; later frames are queued
        // through callSerially.
        thread = new Thread(this);
        thread.start();

    }

    /**
     * j counts triples, so a key listed in several triples sets several actions. A press sets
     * keyTemp and keyHeld for the action and for slot 30, and stores the action in lastKeyIndex
     * when it is below 13. A release clears keyTemp and sets keyPending, while keyHeld stays set
     * until it is cleared elsewhere.
     */
    private void setKeyState(int key, byte s, boolean bug)
    {
        int j = 0;
        if (key == 0)
            return;

        if (s != 0)
        {
            for (int i = 0; i < keyMap.length; i += 3)
            {
                if (keyMap[i] == key || keyMap[i + 1] == key || keyMap[i + 2] == key)
                {
                    keyTemp[j] = 1;
                    keyTemp[30] = 1;

                    keyHeld[j] = 1;
                    keyHeld[30] = 1;
                    if (j < 13)
                    {
                        lastKeyIndex = j;
                    }
                }
                j++;
            }
        }
        else
        {
            for (int i = 0; i < keyMap.length; i += 3)
            {
                if (keyMap[i] == key || keyMap[i + 1] == key || keyMap[i + 2] == key)
                {
                    keyTemp[j] = 0;
                    keyTemp[30] = 0;

                    keyPending[j] = 1;
                    keyPending[30] = 1;
                }
                j++;
            }
        }
    }

    public final void keyPressed(int p1)
    {
        // Until pauseUntil has passed, every key event clears all flags and is dropped.
        if (pauseUntil > System.currentTimeMillis())
        {
            clearKeys(false);
            return;
        }

        // The time of this press lets showNotify and hideNotify ignore visibility changes that
        // come within 50 ms and 1 s of it.
        if (p1 == keyCodes[4])
            lastPressTime  = System.currentTimeMillis();

        // Bit 0 of pendingEvents asks for a key reset on the next press and bit 1 on the next
        // release; either one zeroes all pending events.
        if ((ResourceLoader.pendingEvents & 1) != 0)
        {
            ResourceLoader.pendingEvents = 0;
            clearKeys(false);
        }

        setKeyState(p1, (byte)1, true);
    }

    public final void keyReleased(int key)
    {
        if (pauseUntil > System.currentTimeMillis())
        {
            clearKeys(false);
            return;
        }

        if ((ResourceLoader.pendingEvents & 2) != 0)
        {
            ResourceLoader.pendingEvents = 0;
            clearKeys(false);
        }

        setKeyState(key, (byte)0, true);
    }

    /**
     * Clears slots 0 to 31; with flag set slot 31 is kept so a suspend or resume mark survives.
     * Slot 32 is left as it is.
     */
    public final static void clearKeys(boolean flag)
    {
        for(int i = 0; i < 32; i++)
            if(i != 31 || !flag)
                keyPending[i] = keyHeld[i] = keyTemp[i] = 0;
    }

    /**
     * Marks the resume in keyPending slots 31 and 30, restores the sound setting saved by suspend
     * and clears the paint guards so the next frame can repaint.
     */
    private static void resume()
    {
        needFullRepaint = true;
        paused = false;
        clearKeys(true);
        keyPending[31] = 1;
        keyPending[30] = 1;
        ResourceLoader.pendingEvents = 0;

        // savedSound is -1 when no suspend came before, and soundOn then stays unchanged.
        if(savedSound != -1)
            CGame.soundOn = savedSound != 0;
        savedSound = -1;

        if(CGame.soundPlayer != null)
            CGame.soundPlayer.setVolume(SoundPlayer.volume);

        if(CGame.soundPlayer != null)
            CGame.soundPlayer.stop(1);

        painting = false;
        repaintPending = false;
        paused = false;
    }

    /**
     * Only the first of repeated suspends saves soundOn, so a later call cannot save the already
     * muted value.
     */
    public static void suspend()
    {
        needFullRepaint = true;
        clearKeys(true);
        keyHeld[31] = 1;
        keyHeld[30] = 1;

        paused = true;
        ResourceLoader.pendingEvents = 0;

        if(savedSound == -1)
        {
            savedSound = (byte)(CGame.soundOn ? 1 : 0);
            CGame.soundOn = false;
        }

        if(CGame.soundPlayer != null) {
            CGame.soundPlayer.stop(1);
        }
    }


    protected final void showNotify() {
        // Ignored within 50 ms of a press of the keyCodes[4] key.
        if (lastPressTime + 50 > System.currentTimeMillis()) return;
        resume();
    }

    protected final void hideNotify() {
        if(lastPressTime + 1000 > System.currentTimeMillis()) return;
        suspend();
    }

    public final void paint(Graphics graphics)
    {
        int W, H, p1, p2, p3;

        // After a suspend or resume the whole canvas is cleared to white before anything else is
        // drawn.
        if (needFullRepaint)
        {
            graphics.setClip(0, 0, getWidth(), getHeight());

            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, getWidth(), getHeight());

            needFullRepaint = false;
        }

        if(!CGame.ready)
            return;

        // While images load only a progress bar is drawn, with 8-pixel side margins, 12 pixels
        // above the bottom and 4 pixels high. Example: a 240-pixel-wide screen at 50% gives a
        // 224-pixel bar and a 112-pixel fill.
        if (ResourceLoader.textLoading)
        {
            // loading progress
            W = getWidth();
            H = getHeight();
            p1 = W - 8 - 8;
            p3 = H - 12;
            p2 = p1 * ResourceLoader.loadingProgress / 100;    // %
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.setColor(0x000000);        // back color

            graphics.fillRect(8, p3, p1, 4);

            graphics.setColor(0);        // border color
            graphics.drawRect(8 - 1, p3 - 1, p1 + 1, 5);

            graphics.setColor(0xffff80);     // inside color
            graphics.fillRect(8, p3, p1, 4);

            graphics.setColor(0xff1515);    // progress color
            graphics.fillRect(8, p3, p2, 4);
            repaintPending = false;
            return;
        }

        // The first paint past loading sets ready, which lets the waiting first run() call
        // continue.
        ready = true;

        if(!loaded)
            return;

        // painting blocks a nested paint while the scene is still drawing.
        if (painting)
            return;

        painting = true;
        try
        {
            // Fills the four strips around the game view with the border color: above originY,
            // left of originX, and the right and bottom margins.
            if (ResourceLoader.dirtyScreen)
            {
                graphics.setColor(ResourceLoader.borderRed, ResourceLoader.borderGreen, ResourceLoader.borderBlue);
                graphics.setClip(0, 0, ResourceLoader.screenW,  ResourceLoader.screenH);
                W = ResourceLoader.screenW;
                H = ResourceLoader.screenH;
                graphics.fillRect(0, 0, W, ResourceLoader.originY);
                graphics.fillRect(0, ResourceLoader.originY, ResourceLoader.originX, H);
                graphics.fillRect(W - ResourceLoader.marginRight, ResourceLoader.originY, ResourceLoader.marginRight, H);
                graphics.fillRect(ResourceLoader.originX, H - ResourceLoader.marginBottom, W, ResourceLoader.marginBottom);

                ResourceLoader.dirtyScreen = false;
            }

            if (ResourceLoader.drawScript)
            {
                ResourceLoader.drawScene(graphics);
            }

            frameTime = System.currentTimeMillis();
            frames++;
            // repaint bench
            if (frameTime - lastGameTick > 999L)
            {
                frames = 0L;
                lastGameTick = System.currentTimeMillis();
            }
            painting = false;
            repaintPending = false;
        }
        catch(Exception e)
        {
            // After a drawing error the guards are still reset so later frames can paint.
            e.printStackTrace();
            painting = false;
            repaintPending = false;
        }
    } // paint

    public final void run() {
        boolean inCall;

        if (!loaded)
        {
            setFullScreenMode(true);
            try {
                // Blocks until paint has run once, polling every 10 ms.
                while( !ready ) {
                    Thread.sleep(10);
                }
            } catch ( InterruptedException e) {}

            CGame.ready = true;
            boolean identOK = checkIdent(false);

            // With no matching device, the second pass takes the first record with the platform's
            // own key codes.
            if( !identOK )
            {
                System.err.println("ident failed");
                checkIdent(true);
            }

            loadKeyMap(0);
            // The view starts as the full screen.
            ResourceLoader.screenW = getWidth();
            ResourceLoader.screenH = getHeight();
            ResourceLoader.viewW   = ResourceLoader.screenW;
            ResourceLoader.viewH   = ResourceLoader.screenH;

            frameDelay = 100;
            clearKeys(false);
            ScriptInterpreter.initialize();

            loaded = true;
        }
        try{
            inCall = false;
            if (!initDone)
            {
                initDone = true;
            }
            long lastTime = System.currentTimeMillis();

            // While events are pending the frame is skipped: the pass sleeps 50 ms and requeues
            // itself without updating or painting.
            inCall = ResourceLoader.pendingEvents != 0;

            if(inCall)
            {
                lastIdleTime = System.currentTimeMillis();
                try {
                    Thread.sleep(50); // 20 fps
                } catch( InterruptedException interruptedexception){}
                if(CGame.ready)
                    CGame.display.callSerially(this); // requestRepaint
                return;
            }

            //pause
            // If the app was paused but the canvas is shown again, resume after one second.
            if(paused && CGame.canvas.isShown())
            {
                try {
                    Thread.sleep(1000);
                } catch( InterruptedException interruptedexception){}
                showNotify();
            }

            if(GameCanvas.scriptStarted)
                ResourceLoader.updateScroll();

            now = System.currentTimeMillis();
            frameCount++;
            // fpsValue is the number of run() passes counted in the last full second.
            if(now - lastFpsTime > 999L)
            {
                fpsValue = (int)frameCount;
                frameCount = 0;
                lastFpsTime = System.currentTimeMillis();
            }


            //perfomance bench
            historyIndex++;
            // frameHistory is a ring of the last 16 fpsValue samples and frameSum their running
            // total, so a slot's old value is subtracted before the new one is added.
            historyIndex &= 0xf;

            frameSum -= frameHistory[historyIndex];
            frameSum += fpsValue;
            frameHistory[historyIndex] = fpsValue;

            // repaintPending stays true until paint finishes, so at most one repaint is queued,
            // and serviceRepaints blocks this pass until it has run.
            if(!repaintPending)
            {
                repaintPending = true;
                repaint();
                serviceRepaints(); //здесь пересчёт и блокировка !
            }

            lastIdleTime = System.currentTimeMillis();
            // Waits until frameDelay ms after lastTime, but at least 5 ms. Example: with
            // frameDelay 100, a 30 ms pass waits 70 ms and a 120 ms pass waits 5 ms.
            long milis = frameDelay - (lastIdleTime - lastTime);
            lastTime = System.currentTimeMillis();
            int min = 5;
            if(milis <= min)
                milis = min;
            milis += lastTime;
            do
                Thread.yield();
            while(System.currentTimeMillis() <= milis);

            // Requeues run() for the next frame on the event thread; suspend and exit are reached
            // only when CGame.ready is false or an exception was thrown.
            if(CGame.ready)
            {
                CGame.display.callSerially(this); // requestRepaint
                return;
            }

        }catch (Exception e) {
            e.printStackTrace();
        }

        CGame.canvas.suspend();
        CGame.exit();
    }

    public final void playerUpdate(Player player, String s, Object obj) {
        // When the audio device becomes unavailable, the canvas suspends, waits 100 ms and
        // resumes, which stops sound and resets key flags.
        if(s.equals(PlayerListener.DEVICE_UNAVAILABLE))
        {
            try
            {
                suspend();
                Thread.sleep(100);
                resume();
            }
            catch ( InterruptedException e )
            {
            }
        }
    }

}
