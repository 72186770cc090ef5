/*
 * Runs the whole TridentAggregation topology in this process, captures standard output, and sorts
 * the printed rows. Rows whose first value starts with G are per-device results keyed by device
 * id. All other rows are bounding-box roll-ups keyed by their second value. It polls until two
 * boxes appear or two minutes pass, then checks the counts and averages.
 */
package pelvavo;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TridentAggregationTest {

    @Test
    public void printsDeviceAveragesThenBoundingBoxRollUp() throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer at once, so polling sees rows as they are
        // printed.
        System.setOut(new PrintStream(printed, true));
        // Printed rows look like "[a, b, ...]"; a bounding box is one value, "[lat,lon]".
        Map<String, String[]> devices = new HashMap<>();
        Map<String, String[]> boxes = new HashMap<>();
        try {
            TridentAggregation.main(new String[0]);
            long deadline = System.currentTimeMillis() + 120_000;
            while (boxes.size() < 2 && System.currentTimeMillis() < deadline) {
                Thread.sleep(500);
                // Each pass reparses the whole buffer, so a later row for the same key replaces an
                // earlier one.
                for (String line : printed.toString().split("\\R")) {
                    if (line.startsWith("[") && line.endsWith("]")) {
                        String[] values = line.substring(1, line.length() - 1).split(", ");
                        if (values[0].startsWith("G")) {
                            devices.put(values[0], values);
                        } else {
                            boxes.put(values[1], values);
                        }
                    }
                }
            }
        } finally {
            // Restored even when main or the wait throws.
            System.setOut(original);
        }
        assertEquals(2, boxes.size());
        assertEquals(4, devices.size());
        // The fourth value is a sum of 3281.1763740458 divided by three.
        assertEquals(3281.1763740458 / 3, Double.parseDouble(devices.get("G01111113")[3]), 1e-9);
        // "[lat,lon]" holds no comma followed by a space, so it survives the split whole. The
        // first values, 3 and 1, add up to the four devices.
        assertEquals(3, Double.parseDouble(boxes.get("[45.7147414488,-106.5561194216]")[0]), 1e-9);
        assertEquals(1, Double.parseDouble(boxes.get("[46.7147414488,-106.5561194216]")[0]), 1e-9);
    }
}
