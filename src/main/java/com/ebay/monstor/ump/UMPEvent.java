package com.ebay.monstor.ump;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.chrono.ISOChronology;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An event consumed by the UMP analytics. Use the {@link Builder} to construct events.
 *
 * Additionally, you can add a <code>dimension</code> to an event. These are static attributes
 * that do not change for all in events in the same stream (i.e. all events from the same instance
 * of the same application would have the same set of dimensions.
 *
 * <p>All UMPEvents have a pre-defined field <code>source_eventname</code> of type string, which is
 * set to the event name.
 *
 * <p>All UMPEvents have a pre-defined field named <code>source_timestamp</code> of type string,
 * which maps to the timestamp on the client event.
 *
 * <p> Strings, Longs, Doubles and Booleans are the only supported data types, represented by
 * <code>string</code>, <code>long</code>, <code>double</code> and <code>boolean</code> type names
 * respectively
 */

public class UMPEvent {

    private static final Logger log = LoggerFactory.getLogger(UMPEvent.class);

    private String name; //used to identify a collection of events
    private String timestamp; //origin (client) timestamp
    private List<EventValue> eventValues;
    private Map<String, String> dimensions;
    private int objSize = 0;  //approximate size in bytes of name, timestamp, fields and dimensions

    /**
     * Represents a field name-type-value triplet
     */
    private static class EventValue {
        public final String name;
        public final String type;
        public final Object value;
        private int objSize = 0; //this takes into considerations all the strings that make up the object

        public EventValue(String name, String type, Object value, int objSize) {
            this.name = name;
            this.type = type;
            this.value = value;
            this.objSize = objSize;
        }

        public int sizeof() {
            return objSize;
        }
    }

    /**
     * Container to help serialize events in JSON format
     */
    public class EventData {
        private final String name;
        private final String timestamp;
        private final Map<String, Map <String, Object>> values;

        public EventData(String name, String timestamp, List<EventValue> eventValues) {
            this.name = name;
            this.timestamp = timestamp;

            //use default load factor to determine map capacity
            values = new HashMap<String, Map <String, Object>>((int)(eventValues.size()/0.75f + 1));

            for (EventValue e: eventValues) {
                // Capacity 2 holds the single type entry without resizing.
                Map <String, Object> typeAndVal = new HashMap <String, Object> (2); //type -> value
                typeAndVal.put(e.type, e.value);
                // A repeated field name keeps only the last value, though every added EventValue
                // still counts toward sizeof().
                values.put(e.name, typeAndVal);
            }
        }

        public String getName() {
            return this.name;
        }

        public String getTimestamp() {
            return this.timestamp;
        }

        public Map<String, Map <String, Object>> getValues() {
            return this.values;
        }
    }

    /**
     * Requires non-null name and timestamp, since both are measured with getBytes(); otherwise a
     * NullPointerException is thrown here.
     */
    UMPEvent(String name, String timestamp, List<EventValue> eventValues) {
        this.name = name;
        this.timestamp = timestamp;
        this.eventValues = eventValues;

        //name and timestamp
        objSize += name.getBytes().length;
        objSize += timestamp.getBytes().length;

        //event fields
        for (EventValue ev: eventValues) {
            objSize += ev.sizeof();
        }
    }

    UMPEvent(String name, String timestamp, List<EventValue> eventValues,
             Map<String, String> inDimensions) {
         this(name, timestamp, eventValues);
         // An empty or null map leaves dimensions null, so getDimensions() returns null rather
         // than an empty map.
         if(inDimensions != null && !inDimensions.isEmpty()) {
             dimensions = inDimensions;

             //dimensions
             for (Map.Entry<String, String> entry : dimensions.entrySet()) {
                 // A null dimension name or value throws NullPointerException here.
                 objSize += entry.getKey().getBytes().length + entry.getValue().getBytes().length;
             }
         }
    }

    public int sizeof() {
        return this.objSize;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Built fresh on each call from the current field list.
     */
    public EventData getData() {
        return new EventData(name, timestamp, eventValues);
    }

    public Map<String, String> getDimensions() {
        return dimensions;
    }

    /**
     * UMPEvent.Builder is used for constructing UMPEvents.
     */
    public static class Builder {
        /**
         * Byte lengths of the type names, added into each field's size.
         */
        private static final int STRING_LEN = "string".getBytes().length;
        private static final int LONG_LEN = "long".getBytes().length;
        private static final int DOUBLE_LEN = "double".getBytes().length;
        private static final int BOOLEAN_LEN = "boolean".getBytes().length;

        private static final String SOURCE_EVENT_NAME = "source_eventname";
        private static final int SOURCE_EVENT_NAME_LEN = SOURCE_EVENT_NAME.getBytes().length;
        private static final String SOURCE_TIMESTAMP = "source_timestamp";
        private static final int SOURCE_TIMESTAMP_LEN = SOURCE_TIMESTAMP.getBytes().length;

        private String name;
        private String timestamp;
        /**
         * These collections are handed to the event by create() as they are, so calls on this
         * builder afterwards change that event's fields and dimensions but not its sizeof().
         */
        private List<EventValue> eventValues = new ArrayList<EventValue>();
        private Map<String, String> dimensions = new HashMap<String, String>();

        /**
         * Set of event with given name
         * @param name name of the "event collection" (generally to identify streams)
         */
        public Builder name(String name) {
            this.name = name;
            // For name "app" the size is 16 + 6 + 3 = 25.
            int size = SOURCE_EVENT_NAME_LEN + STRING_LEN + name.getBytes().length;
            EventValue ev = new EventValue(SOURCE_EVENT_NAME, "string", name, size);
            eventValues.add(ev);
            return this;
        }

        /**
         * Set the event timestamp (time since epoch) at the origin within the application.
         */
        public Builder timestamp(long timeSinceEpoch) {
            //format the timestamp as ISO-8601 in UTC
            DateTime dt = new DateTime(timeSinceEpoch, ISOChronology.getInstanceUTC());
            // ISO-8601 in UTC, e.g. 0 gives "1970-01-01T00:00:00.000Z", so size is 16 + 6 + 24 =
            // 46.
            this.timestamp = dt.toString();

            int size = SOURCE_TIMESTAMP_LEN + STRING_LEN + timestamp.getBytes().length;
            EventValue ev = new EventValue(SOURCE_TIMESTAMP, "string", timestamp, size);
            eventValues.add(ev);
            return this;
        }

        /**
         * Set the event timestamp (String) at the origin within the application.
         */
        public Builder timestamp(String timestamp) {
            this.timestamp = timestamp;

            int size = SOURCE_TIMESTAMP_LEN + STRING_LEN + timestamp.getBytes().length;
            EventValue ev = new EventValue(SOURCE_TIMESTAMP, "string", timestamp, size);
            eventValues.add(ev);
            return this;
        }

        /**
         * Add a field having a string value to the event
         */
        public Builder value(String name, String value) throws NullPointerException {
            // Checked before getBytes() so the error names the field and event instead of failing
            // with a bare NullPointerException.
            if (value == null) {
                String error = "Value of " + name + " field of event " + this.name
                        + " is null. UMP does not support null values";
                log.error(error);
                throw new NullPointerException(error);
            }
            int size = name.getBytes().length + STRING_LEN + value.getBytes().length;
            EventValue ev = new EventValue(name, "string", value, size);
            eventValues.add(ev);
            return this;
        }

        /**
         * Add a field having a long value to the event. Note that we are cheating here by
         * not even reflecting on the passed argument to get it's length (always 8 bytes for long)
         */
        public Builder value(String name, long value) {
            // Value counts as a fixed 8 bytes, e.g. field "count" gives 5 + 4 + 8 = 17.
            int size = name.getBytes().length + LONG_LEN + 8;
            EventValue ev = new EventValue(name, "long", value, size);
            eventValues.add(ev);
            return this;
        }

        /**
         * Add a field having a double value to the event. Note that we are cheating here by
         * not even reflecting on the passed argument to get it's length (always 8 bytes for double)
         */
        public Builder value(String name, double value) {
            int size = name.getBytes().length + DOUBLE_LEN + 8;
            EventValue ev = new EventValue(name, "double", value, size);
            eventValues.add(ev);
            return this;
        }

        /**
         * Add a field having a boolean value to the event. Note that we are cheating here by
         * not even reflecting on the passed argument to get it's length (always 8 bytes for boolean)
         */
        public Builder value(String name, boolean value) {
            int size = name.getBytes().length + BOOLEAN_LEN + 8;
            EventValue ev = new EventValue(name, "boolean", value, size);
            eventValues.add(ev);
            return this;
        }

        /**
         * Add an event dimension into the builder that is associated with events to form a stream.
         *
         * @param name  name of dimension
         * @param value and the value of the dimension for all events in the stream
         */
        public Builder dimension(String name, String value) {
            // A repeated dimension name replaces the earlier value.
            dimensions.put(name, value);
            return this;
        }

        /**
         * Add dimensions into the builder that are associated with events to form a stream.
         *
         * @param names  name of dimensions
         * @param values value of dimensions for all events in the stream (indexes on names)
         */
        public Builder dimensions(String[] names, String[] values) {
            // Rejected before any put, so a mismatch leaves the builder's dimensions unchanged.
            if (names.length != values.length) {
                throw new RuntimeException("Need to provide same number of dimension names and values");
            }
            for (int i = 0; i < names.length; i++) {
                dimensions.put(names[i], values[i]);
            }
            return this;
        }

        /**
         * Create an @code{UMPEvent} from the data added to the @code{Builder}
         */
        public UMPEvent create() {
            // name and timestamp must have been set first or the constructor throws
            // NullPointerException.
            return new UMPEvent(name, timestamp, eventValues, dimensions);
        }
    }

}
