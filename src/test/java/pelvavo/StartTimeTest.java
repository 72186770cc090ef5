/*
 * Checks StartTime as a combiner: combine keeps its first argument, and the identity value is
 * null.
 */
package pelvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTimeTest {

    @Test
    public void combineKeepsTheFirstValueAndZeroIsNull() {
        StartTime startTime = new StartTime();
        // The later second timestamp is dropped.
        assertEquals("2017-05-24T18:55:38", startTime.combine("2017-05-24T18:55:38", "2017-05-25T09:00:00"));
        assertNull(startTime.zero());
    }
}
