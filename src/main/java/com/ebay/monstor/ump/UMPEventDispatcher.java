package com.ebay.monstor.ump;

import io.prometheus.client.Collector;

/**
 * Batch counters track delivery attempts of whole batches; event counters track the events inside
 * them.
 */
public interface UMPEventDispatcher {

    /**
     * Destination chosen for dispatched events.
     */
    public static enum Target {
        UMP,
        METRICSBEAT,
        DEVNULL
    }

    /**
     * Shared defaults for implementations; units are not fixed by this interface.
     */
    public static final long DEFAULT_CONNECTION_TIMEOUT = 20000L;
    public static final long DEFAULT_READ_TIMEOUT = 20000L;
    /**
     * Retry count applied per failed delivery by implementations that use it.
     */
    public static final int DEFAULT_RETRIES = 3;
    public static final int DEFAULT_TRACE_INTERVAL_SECS = 60;

    /**
     * Send an event to the configured target.
     * @param event UMPEvent to be sent.
     */
    void sendEvent(UMPEvent event);

    /** Send an event immediately to the configured target without buffering.
     */
    void sendEventNow(UMPEvent event);

    /**
     * Get the current count of UMP event batches dispatched
     */
    long getDispatchedEventBatchCount();

    /**
     * Get count of event batches that failed delivery
     */
    long getFailedEventBatchCount();

    /**
     * Get the current count of UMP events dispatched.
     */
    long getDispatchedEventCount();

    /**
     * Get the count of events posted by the caller to sendEvent.
     */
    long getIngestedEventCount();

    /**
     * Get the count of dropped events
     */
    long getDroppedEventCount();

    /**
     * Get count of UMP events that failed delivery.
     */
    long getFailedEventCount();

    /**
     * Get count of events remaining in local queues
     */
    long getRemainingEventCount();

    /**
     * reset internal counters and local queues
     */
    void reset();

    /**
     * Get a metrics collector
     */
    Collector getMetricsCollector();
}
