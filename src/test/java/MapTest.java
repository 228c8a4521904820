import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class MapTest {

    @Test
    public void readsCellFlagsScansTheMapAndGivesItsSize() throws Exception {
        Host.start();
        // Chunk 6 writes seven results into text 4.
        Host.load(6);
        // flag under the object, 1 below the map, the scan's cell (5, 3) and flag 7, 24 x 24 cells
        assertArrayEquals(new int[] {7, 1, 5, 3, 7, 24, 24}, Host.results(7));
    }
}
