import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ScriptRulesTest {

    @Test
    public void divisionByZeroPairsWithoutMatchTableDefaultAndOperandKinds() throws Exception {
        Host.start();
        // Chunk 13 writes five results into text 4.
        Host.load(13);
        // unchanged by /0, no pair ran on, the table's default, operand 120 = register 45, no target: 0
        assertArrayEquals(new int[] {7, 1, 1, 11, 0}, Host.results(5));
    }
}
