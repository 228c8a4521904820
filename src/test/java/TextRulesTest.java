/*
 * Loads chunk 1, then calls ResourceLoader.wrapText and padText directly on the event thread and
 * checks the texts they leave. Each wrapText call returns its line count through the static field
 * lines. As the assertions show, a first argument of 1 joins the lines into the target text with
 * |, while 0 and 2 write one line into each text from the target on.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextRulesTest {

    static int lines;

    @Test
    public void wrapsJoinedOnForcedBreaksAndAtHyphensAndPadsAndDeletes() throws Exception {
        Host.start();
        Host.load(1);
        Host.between(new Runnable() {
            public void run() {
                lines = ResourceLoader.wrapText(1, 5, 3, 64);
            }
        });
        assertEquals(2, lines);
        assertEquals("lines joined in one text", "ONE TWO THREE|FOUR", ResourceLoader.getText(5));

        Host.between(new Runnable() {
            public void run() {
                ResourceLoader.setText(6, "AB|CD");
                lines = ResourceLoader.wrapText(2, 7, 6, 200);
            }
        });
        assertEquals("a forced break", 2, lines);
        assertEquals("AB", ResourceLoader.getText(7));
        assertEquals("CD", ResourceLoader.getText(8));

        Host.between(new Runnable() {
            public void run() {
                ResourceLoader.setText(6, "ABCDE~FGHIJ");
                ResourceLoader.wrapText(0, 7, 6, 40);
            }
        });
        assertEquals("cut at the hyphen mark", "ABCDE-", ResourceLoader.getText(7));
        assertEquals("FGHIJ", ResourceLoader.getText(8));

        Host.between(new Runnable() {
            public void run() {
                ResourceLoader.setText(6, "ABCDEFGHIJ");
                // At width 20 there is no space or hyphen mark to break at, so the word is cut
                // after five letters and none are dropped.
                lines = ResourceLoader.wrapText(1, 7, 6, 20);
            }
        });
        assertEquals(2, lines);
        assertEquals("a word split with no break point keeps every letter", "ABCDE|FGHIJ", ResourceLoader.getText(7));

        Host.between(new Runnable() {
            public void run() {
                ResourceLoader.setText(5, "AB");
                // With a non-zero character, padText pads the text to the given length and then
                // appends that character. With 0 it deletes the character at the given index
                // instead.
                ResourceLoader.padText(5, 4, '>');
            }
        });
        assertEquals("padded to 4, then the direction", "AB  >", ResourceLoader.getText(5));
        Host.between(new Runnable() {
            public void run() {
                ResourceLoader.padText(5, 1, (char) 0);
            }
        });
        assertEquals("the character at 1 deleted", "A  >", ResourceLoader.getText(5));
    }
}
