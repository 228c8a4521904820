/*
 * Loads chunk 9, where slot 5 loads the saved game and slot 6 sets script slot 3 to 42 and saves;
 * the results text is checked after each. Between the save and the last load, byte 6 of record 1
 * in the record store "Elocom" is rewritten to 99. Reading 99 afterwards shows that slot 3 was
 * loaded from the store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {

    static byte[] record;

    @Test
    public void savesAndLoadsTheGameInTheRecordStore() throws Exception {
        Host.start();
        Host.load(9);
        Host.key(Host.KEY5);        // load, with no record store yet
        Host.frames(2);
        assertEquals("no saved game", 0, Host.results(1)[0]);

        Host.key(Host.KEY5 + 1);    // slot 3 = 42, save
        Host.frames(2);
        assertEquals("saved", 1, Host.results(3)[2]);
        Host.between(new Runnable() {
            public void run() {
                try {
                    RecordStore store = RecordStore.openRecordStore("Elocom", false);
                    record = store.getRecord(1);
                    record[6] = 99;
                    store.setRecord(1, record, 0, record.length);
                    store.closeRecordStore();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // The saved game fills a 256-byte record.
        assertEquals(256, record.length);

        Host.key(Host.KEY5);        // load, and read slot 3
        Host.frames(2);
        assertArrayEquals(new int[] {1, 99}, Host.results(2));
    }
}
