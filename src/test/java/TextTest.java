import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextTest {

    @Test
    public void editsMeasuresWrapsAndLoadsTexts() throws Exception {
        Host.start();
        Host.load(7);
        assertEquals("cleared, copied, appended and a character set", "JELLOAB", ResourceLoader.getText(5));
        assertEquals("ONE TWO THREE", ResourceLoader.getText(6));
        assertEquals("FOUR", ResourceLoader.getText(7));
        // E of HELLO; length 18; AB 10 x 10 px and HELLO 25 px, in 1/64 of a 16 px cell; 2 lines;
        // HELLO 20 px in font 1
        assertArrayEquals(new int[] {'E', 18, 40, 40, 100, 2, 80}, Host.results(7));
        assertEquals("a longer text copied into AB's block stops at its end", "SCORE ^", ResourceLoader.getText(2));

        // the resource cache's 32 slots taken by other resources: a new table still loads
        Host.between(new Runnable() {
            public void run() {
                // 32 names, one per cache slot, so every slot holds another resource.
                for (String name : ("Object String Integer Long Short Byte Boolean Character Double Float Math System"
                        + " Thread Runnable Number Class Enum Error Exception Throwable Runtime Process Void Package"
                        + " Iterable Comparable Cloneable Record Module Appendable Readable Override").split(" "))
                    ResourceLoader.openStream("/java/lang/" + name + ".class");
            }
        });
        // Loads a new table through a full cache; text 0 must read "MORE".
        Host.key(Host.KEY5);
        Host.frames(2);
        assertEquals("MORE", ResourceLoader.getText(0));
    }
}
