/*
 * Tests ParseJson by wrapping a JSON string in a one-field tuple and collecting every value list
 * it emits. The tests check the order and types of the eight output values and how the coordinate
 * string is built. They also check that malformed JSON produces no output at all.
 */
package pelvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backtype.storm.tuple.Fields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import storm.trident.operation.TridentCollector;
import storm.trident.tuple.TridentTupleView;

public class ParseJsonTest {

    /**
     * Each call uses a fresh ParseJson and a fresh list, so results never leak between calls.
     */
    private static List<List<Object>> parse(String message) {
        List<List<Object>> emitted = new ArrayList<>();
        new ParseJson().execute(TridentTupleView.createFreshTuple(new Fields("canPlugDetails"), message),
                new TridentCollector() {
                    @Override
                    public void emit(List<Object> values) {
                        emitted.add(values);
                    }

                    @Override
                    public void reportError(Throwable t) {
                        // Failing here means malformed input must be dropped quietly, never
                        // reported through the collector.
                        throw new AssertionError(t);
                    }
                });
        return emitted;
    }

    @Test
    public void emitsEightValuesInTheDeclaredOrder() {
        List<List<Object>> emitted = parse("{\"status\":1,\"elevation\":838.8,\"datetime\":\"2017-05-24T18:55:38\","
                + "\"grainMoisture\":12.8,\"canPlugId\":\"G01111114\",\"longitude\":-106.5,\"latitude\":46.7,"
                + "\"engineRpm\":347.0,\"grainFlow\":4.3}");
        // Status comes back as a Long and latitude and longitude are folded into one "[lat,lon]"
        // string. The output order is fixed no matter how the JSON keys are ordered.
        assertEquals(Arrays.asList(Arrays.asList(1L, "G01111114", "[46.7,-106.5]", "2017-05-24T18:55:38", 347.0, 12.8, 4.3, 838.8)),
                emitted);
        // A missing latitude still yields a box string, with null in its place.
        assertEquals("[null,-106.5]", parse("{\"longitude\":-106.5}").get(0).get(2));
    }

    @Test
    public void malformedMessageEmitsNothing() {
        // The object is never closed.
        assertTrue(parse("{\"status\":1,\"canPlugId\":\"BAD\"").isEmpty());
    }
}
