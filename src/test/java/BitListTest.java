/*
 * Writes nine coloured 4 x 4 rectangles into draw-op list 2 through ResourceLoader's bit writer,
 * reads the list back and draws it onto an offscreen image, all on the host's event thread. It
 * then checks each rectangle's colour from the test thread. The static pixels array carries the
 * sampled colours out of the Runnable, because the assertions run only after Host.between returns.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BitListTest {

    static final int[] pixels = new int[9];

    @Test
    public void recordsReadBackAcrossWordBoundaries() throws Exception {
        Host.start();
        Host.between(new Runnable() {
            public void run() {
                Image image = Image.createImage(Host.W, Host.H);
                // rectangle records are 76 bits: their fields start at every offset in a word, and the
                // ninth record at bit 608 starts a word
                ResourceLoader.beginWrite(2);
                for (int i = 0; i < 9; i++) {
                    ResourceLoader.colorR = (short) (i * 30);
                    ResourceLoader.colorG = (short) (255 - i * 30);
                    ResourceLoader.colorB = (short) (i * 7 + 1);
                    ResourceLoader.writeRect(false, 7, i * 10, i, 4, 4);
                }
                ResourceLoader.writeBits(0, 31);
                ResourceLoader.writeBits(0, 31);
                ResourceLoader.beginRead(2);
                ResourceLoader.drawOps(image.getGraphics(), null);
                for (int i = 0; i < 9; i++) {
                    int[] rgb = new int[1];
                    // Sampling at (i * 10 + 2, i + 2) lands inside record i's rectangle at (i *
                    // 10, i); record 3, for example, covers x 30 to 33 and y 3 to 6 and is sampled
                    // at (32, 5).
                    image.getRGB(rgb, 0, 1, i * 10 + 2, i + 2, 1, 1);
                    pixels[i] = rgb[0] & 0xffffff;
                }
            }
        });
        // The expected colour packs the three channels as 0xRRGGBB; record 2 gives 60 << 16 | 195
        // << 8 | 15.
        for (int i = 0; i < 9; i++)
            assertEquals("record " + i, i * 30 << 16 | (255 - i * 30) << 8 | (i * 7 + 1), pixels[i]);
    }
}
