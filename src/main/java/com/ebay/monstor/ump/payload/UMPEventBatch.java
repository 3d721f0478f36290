/*
 * Collects events under one namespace and one shared dimensions map for serialization together;
 * events are appended in call order, either converted from a UMPEvent or passed in as ready-made
 * EventData.
 */
package com.ebay.monstor.ump.payload;

import com.ebay.monstor.ump.UMPEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UMPEventBatch {
    private String namespace;
    private List<UMPEvent.EventData> events;
    private Map<String, String> dimensions;

    public UMPEventBatch(String namespace, Map<String, String> dimensions) {
        this.events = new ArrayList<UMPEvent.EventData>();
        this.namespace = namespace;
        this.dimensions = dimensions;
    }

    public String getNamespace() {
        return namespace;
    }
    public List<UMPEvent.EventData> getEvents() {
        return events;
    }
    public Map<String, String> getDimensions() {
        return dimensions;
    }

    public void addEvent(UMPEvent e) throws RuntimeException {
            // getData builds a fresh EventData from the event's name, timestamp and fields only,
            // so the event's own dimensions are dropped here.
            events.add(e.getData());
    }

    public void addEventData(UMPEvent.EventData ed) {
            events.add(ed);
    }
}
