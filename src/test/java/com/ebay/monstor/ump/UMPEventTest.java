/*
 * Checks UMPEvent.Builder: how typed values, the generated source fields and dimensions appear on
 * the built event, the byte size sizeof reports, and the inputs the builder rejects.
 */
package com.ebay.monstor.ump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class UMPEventTest {

    /**
     * Builds the single-entry, type-keyed map that getValues uses for each value.
     */
    private static Map<String, Object> typed(String type, Object value) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put(type, value);
        return m;
    }

    @Test
    public void builderGivesTypedValuesDimensionsAndSize() {
        UMPEvent e = new UMPEvent.Builder()
                .name("app")
                .timestamp(0L)
                .value("host", "web1")
                .value("count", 5L)
                .value("ratio", 0.5)
                .value("ok", true)
                .dimension("dc", "lvs")
                .create();

        // A timestamp of 0 ms is formatted as UTC ISO-8601 with milliseconds.
        assertEquals("1970-01-01T00:00:00.000Z", e.getTimestamp());
        UMPEvent.EventData data = e.getData();
        assertEquals("app", data.getName());
        Map<String, Map<String, Object>> expected = new HashMap<String, Map<String, Object>>();
        // The builder adds source_eventname and source_timestamp, taken from the name and the
        // formatted timestamp, next to the caller's values.
        expected.put("source_eventname", typed("string", "app"));
        expected.put("source_timestamp", typed("string", "1970-01-01T00:00:00.000Z"));
        expected.put("host", typed("string", "web1"));
        expected.put("count", typed("long", 5L));
        expected.put("ratio", typed("double", 0.5));
        expected.put("ok", typed("boolean", true));
        assertEquals(expected, data.getValues());
        assertEquals(Map.of("dc", "lvs"), e.getDimensions());
        // name 3 + timestamp 24, source_eventname 25, source_timestamp 46, host 14, count 17,
        // ratio 19, ok 17, dimension dc=lvs 5
        assertEquals(170, e.sizeof());

        // A string timestamp is accepted as given, and with no dimension call getDimensions is
        // null rather than an empty map.
        UMPEvent plain = new UMPEvent.Builder().name("app").timestamp("t").create();
        assertNull(plain.getDimensions());
    }

    @Test
    public void builderRejectsNullStringValueAndUnequalDimensions() {
        UMPEvent.Builder b = new UMPEvent.Builder().name("app");
        // The cast selects the String overload, which throws NullPointerException for a null
        // value.
        assertThrows(NullPointerException.class, () -> b.value("host", (String) null));
        // Key and value arrays of different lengths are rejected.
        assertThrows(RuntimeException.class,
                () -> b.dimensions(new String[] {"a", "b"}, new String[] {"1"}));
    }
}
