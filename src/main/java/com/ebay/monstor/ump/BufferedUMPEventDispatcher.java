package com.ebay.monstor.ump;

import com.ebay.monstor.ump.payload.UMPEventBatch;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

import io.prometheus.client.Collector;
import io.prometheus.client.Counter;
import io.prometheus.client.CounterMetricFamily;
import io.prometheus.client.GaugeMetricFamily;
import io.prometheus.client.Histogram;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.joda.time.DateTime;
import org.joda.time.chrono.ISOChronology;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements UMPEventDispatcher by buffering up UMPEvents in a Queue
 * and dispatching them in batches. It spawns worker threads to service drain
 * and dispatch tasks. The queue is configured to be drained when it gets "too full"
 * either wrt max capacity or size in bytes or if it appears too stale.
 */
public class BufferedUMPEventDispatcher implements UMPEventDispatcher
{
    private static final Logger log = LoggerFactory.getLogger(BufferedUMPEventDispatcher.class);
    private static final int DEFAULT_BATCH_INTERVAL_SECONDS = 10;
    private static final int DEFAULT_WORKER_THREAD_COUNT = 2;
    private static final int DEFAULT_EVENT_QUEUE_SIZE = 500;
    private static final int DEFAULT_QUEUE_DRAIN_PERCENT_THRESHOLD = 75;
    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes.
     */
    private static final long DEFAULT_QUEUE_DRAIN_BYTES_THRESHOLD = (1024*1024*5);
    private static final String DEFAULT_METRICSBEAT_PORT = "20030";
    private static final long DEFAULT_HEARTBEAT_INTERVAL = TimeUnit.MINUTES.toMillis(10);
    /**
     * Bucket bounds are in milliseconds, matching the millisecond differences passed to
     * batchLatency.observe.
     */
    private static final double[] DEFAULT_BUCKETS =
      new double[] {0.3, 0.45, 0.75, 1.0, 3.0, 5.0, 7.0, 9.0, 11.0, 13.0, 15.0, 17.0, 19.0, 21.0, 32.0, 45.0, 75.0, 110.0, 160.0, 240.0, 360.0, 540.0, 800.0, 1200.0, 1800.0, 2700.0, 4000.0};

    /**
     * Builder class for BufferedUMPEventDispatcher to make it easier for the
     * end user to set lots of params. Make sure to call {@link #build()}
     * to construct the instance. Few of these params are required and more can be set using setters.
     */
    public static class Builder
    {
        /**
         * Constructs a Builder instance with defaults set for number of optional params
         * like - batch interval, worker thread count, queue size etc.
         * 
         * @param umpNamespace  UMP namespace under which the events will be logged
         * @param t  The target params decides if the events are to be sent to UMP, DEVNULL or METRICSBEAT
         * @param url HTTP endpoint of UMP or MetricsBeat event sink
         * @param umpConsumerId Required if target is UMP. Used for authentication purposes
         * @param appName app_name that is applied to metrics exposed by the client, and also used as a dimension on evnets
         * @param componentName component_category that is applied to metrics exposed by the client, and also used as a dimension on events
         */
        public Builder(String umpNamespace,
                       UMPEventDispatcher.Target t,
                       String url,
                       String umpConsumerId,
                       String appName,
                       String componentName)
        {
            bed.namespace = umpNamespace;
            bed.target = t;
            bed.url = url;
            bed.umpConsumerId = umpConsumerId;
            bed.appName = appName;
            bed.componentName = componentName;
        }
        
        /**
         * Constructs a Builder instance with defaults set for number of optional params
         * like - batch interval, worker thread count, queue size etc.
         * The target is default set to UMP
         * 
         * @param umpNamespace  UMP namespace under which the events will be logged
         * @param url HTTP endpoint for the UMP event sink
         * @param umpConsumerId ID of the UMP consumer. Used for authentication purposes
         * @param appName app_name that is applied to metrics exposed by the client, and also used as a dimension on evnets
         * @param componentName component_category that is applied to metrics exposed by the client, and also used as a dimension on events 
         */
        public Builder(String umpNamespace,
                       String url,
                       String umpConsumerId,
                       String appName,
                       String componentName)
        {
            bed.namespace = umpNamespace;
            bed.target = UMPEventDispatcher.Target.UMP;
            bed.url = url;
            bed.umpConsumerId = umpConsumerId;
            bed.appName = appName;
            bed.componentName = componentName;
        }
        
        /**
         * Sets the port of the MetricsBeatS event sink. Only used if EventDispatcher is configured
         * to send it's output to MetricsBeats. Typically this is a sidecar container running on the same node.
         * 
         * @param port
         * @return
         */
        public Builder metricsBeatPort(String port)
        {
            bed.metricsBeatPort = port;
        	return this;
        }
        
        /**
         * Sets a dimension name and value which will be added to every batch of events dispatched to the UMP/MetricsBeatS
         * 
         * @param name
         * @param value
         * @return
         */
        public Builder dimension(String name, String value)
        {
            // Reusing a name replaces the earlier value.
            bed.dimensions.put(name, value);
            return this;            
        }

        /**
         * Sets one or more pairs of name value pairs (in the form of String arrays) which will be added
         * to every batch of events dispatched to the UMP/MetricsBeatS
         * 
         * @param dimensionNames
         * @param dimensionValues
         * @return
         */
        public Builder dimensions(String [] dimensionNames, String [] dimensionValues)
        {
            // Pairs are matched by index, so both arrays must have the same length; a later
            // duplicate name overwrites an earlier one.
            if (dimensionNames.length != dimensionValues.length) {
                throw new RuntimeException("Need to provide same number of dimension names and values");
            }
            for (int i=0; i<dimensionNames.length; i++) {
                bed.dimensions.put(dimensionNames[i], dimensionValues[i]);
            }
            return this;
        }

        /**
         * A batch of events is created and posted to UMP/MetricsBeatS/DEVNULL every time certain number of events get accumulated in the
         * internal Queue or if a certain time interval elapses - batch time interval is set using this method. Default is 10 seconds.
         * 
         * @param batchInterval
         * @param tu
         * @return
         */
        public Builder batchInterval(long batchInterval, TimeUnit tu)
        {
            // TimeUnit.toMillis saturates at Long.MAX_VALUE instead of overflowing.
            bed.batchInterval = tu.toMillis(batchInterval);
            return this;
        }
        
        /**
         * The dispatcher periodically sends a HeartBeat Event. This value determines the gap between two heartBeat events.
         * 
         * @param heartBeatInterval
         * @param tu
         * @return
         */
        public Builder heartBeatInterval(long heartBeatInterval, TimeUnit tu) 
        {
        	bed.heartBeatInterval = tu.toMillis(heartBeatInterval);
        	return this;
        }
            
        /**
         * The number of worker threads servicing the internal queue of received events. Each thread fires in it's own with
         * no coordination between them. So tasks scheduled to threads are NOT guaranteed to be sequential. Default is 2.
         * 
         * @param count
         * @return
         */
        public Builder workerThreadCount(int count)
        {
            bed.workerThreadCount = count;
            return this;
        }
        
        /**
         * The size of the internal event queue where received events are temporarily stored before getting dispatched in batches.
         * Drain tasks are run if size goes beyond certain threshold which can be configured separately.
         * 
         * @param size
         * @return
         */
        public Builder eventQueueSize(int size)
        {
            bed.eventQueueSize = size;
            return this;
        }
        
        public Builder connectTimeout(long duration, TimeUnit tu)
        {
            bed.connectTimeout = tu.toMillis(duration);
            return this;
        }

        public Builder readTimeout(long duration, TimeUnit tu)
        {
            bed.readTimeout = tu.toMillis(duration);
            return this;
        }
        
        public Builder retries(int retries)
        {
        	bed.retries = retries;
        	return this;
        }
        
        /**
         * To ensure the internal queue does not keep filling up, you can specify the queue utilization
         * at which a drain should be triggered automatically. The default is 75% (rounded down to an int).
         * 
         * @param percentFull
         * @return
         */
        public Builder preemptiveDrainAtPercentFull(int percentFull)
        {
            bed.queueDrainPercentThreshold = percentFull;
            return this;
        }
        
        /**
         * To ensure the internal queue does not keep filling up, you can specify the max allocation threshold (in bytes)
         * for the queue at which a drain should be triggered automatically. The default is according to
         * {@link BufferedUMPEventDispatcher#DEFAULT_QUEUE_DRAIN_BYTES_THRESHOLD}
         * 
         * @param numBytes
         * @return
         */
        public Builder preemptiveDrainAtBytesUsed(long numBytes)
        {
            bed.queueDrainBytesThreshold = numBytes;
            return this;            
        }
        
        /**
         * Used by the histogram that measures batch processing latency. Allows the user to set their own
         * buckets for the histogram of milliseconds spent dispatching batches.
         * 
         * @param buckets
         * @return
         */
        public Builder histogramBuckets(double[] buckets)
        {
        	// The array goes to the Prometheus Histogram builder, which requires increasing bucket
        	// bounds. The values are milliseconds, because latency is observed in milliseconds.
        	bed.buckets = buckets;
        	return this;
        }

        /*
         * Helper method to check for null or empty string
         */
        private boolean isEmptyOrNull(String st)
        {
            return (null == st || st.isEmpty());
        }

        private static final String METRIC_NAME_RE_STR = "[a-zA-Z_:][a-zA-Z0-9_:]*";
        private static final Pattern METRIC_NAME_RE = Pattern.compile(METRIC_NAME_RE_STR);

        private void validateParams()
        {
            if (isEmptyOrNull(bed.appName) || isEmptyOrNull(bed.componentName)) {
                // some lines later on will depend on namespace and subsystem
                throw new RuntimeException("App name & Component name cannot be empty or null");
            }
            // appName and componentName become the namespace and subsystem prefixes of the
            // Prometheus metric names, so they must be valid metric-name characters.
            if (!METRIC_NAME_RE.matcher(bed.appName).matches())
                throw new IllegalArgumentException("Invalid App name: " + bed.appName + ". Has to match "
                                                       + METRIC_NAME_RE_STR);
            if (!METRIC_NAME_RE.matcher(bed.componentName).matches()) {
                throw new IllegalArgumentException("Invalid Component name: " + bed.componentName + ". Has to match "
                                                       + METRIC_NAME_RE_STR);
            }

            if (bed.target == UMPEventDispatcher.Target.UMP) {
                if (isEmptyOrNull(bed.url)) {
                    throw new RuntimeException("UMP url cannot be empty or null");
                }
                if (isEmptyOrNull(bed.umpConsumerId)) {
                    throw new RuntimeException("UMP Consumer Id cannot be null unless target is MetricsBeat");
                }
            } else if (bed.target == UMPEventDispatcher.Target.METRICSBEAT) {
                /* CAL_LABEL_NODE_NAME is the name of the kubernetes node */
                String node = System.getenv("CAL_LABEL_NODE_NAME") != null ? System.getenv("CAL_LABEL_NODE_NAME") : System.getenv("MY_NODE_NAME");
                /* CAL_LABEL_POD_NAME is the name of the kubernetes pod this component runs in */
                String pod = System.getenv("CAL_LABEL_POD_NAME") != null ? System.getenv("CAL_LABEL_POD_NAME") : System.getenv("MY_POD_NAME");
                /* CAL_LABEL_POD_NAMESPACE is the name of the kubernetes namespace this component belongs to */
                String namespace = System.getenv("CAL_LABEL_POD_NAMESPACE") != null ? System.getenv("CAL_LABEL_POD_NAMESPACE") : System.getenv("MY_NAMESPACE");

                // Without a node name the URL points to localhost and no pod or namespace
                // dimension is added. metricsBeatPort must be set before build(), because it is
                // read here.
                if (node == null) {
                    // Without a node name, fall back to an event sink on localhost
                    bed.url = "http://localhost:" + bed.metricsBeatPort + "/events";
                    String warning = "METRICSBEAT is specified as target but the required CAL_LABEL_NODE_NAME/MY_NODE_NAME env is not set so url is set to" + bed.url;
                    log.warn(warning);
                } else if (pod == null) {
                    String err = "METRICSBEAT is specified as target but the required CAL_LABEL_POD_NAME/MY_POD_NAME env is not set";
                    log.error(err);
                    throw new RuntimeException(err);
                } else if (namespace == null) {
                    String err = "METRICSBEAT is specified as target but the required CAL_LABEL_POD_NAMESPACE/MY_NAMESPACE env is not set";
                    log.error(err);
                    throw new RuntimeException(err);
                } else {
                    // For METRICSBEAT the URL is always rebuilt from the node name and
                    // metricsBeatPort, so the URL passed to the constructor is not used.
                    bed.url = "http://" + node.trim() + ":" + bed.metricsBeatPort + "/events";
                    // These entries, like app_name below, replace any user dimension with the same
                    // name.
                    bed.dimensions.put("pod", pod.trim());
                    bed.dimensions.put("namespace", namespace.trim());
                }
            }

            // The percentage must lie between 1 and 100 inclusive; it is checked only when build()
            // runs.
            if (1 > bed.queueDrainPercentThreshold || 100 < bed.queueDrainPercentThreshold) {
                throw new RuntimeException("Queue drain threshold is a percentage... should be between 1 and 100");
            }
            if (isEmptyOrNull(bed.namespace)) {
                throw new RuntimeException("UMP namespace cannot be null or empty string");
            }
            if (bed.eventQueueSize <= 0) {
                throw new RuntimeException("Event queue size has to be greater than 0");
            }
            // batchInterval becomes the scheduler's fixed delay and the staleness age, so it must
            // be at least 1 ms.
            if (1 > bed.batchInterval) {
                throw new RuntimeException("Batch Interval should be greater than 1 millisecond");
            }
            // Intervals below 60000 ms are rejected; exactly one minute is allowed.
            if (60000 > bed.heartBeatInterval) {
                throw new RuntimeException("HeartBeat interval should be greater than 1 min");
            }
            if (isEmptyOrNull(bed.appName) || isEmptyOrNull(bed.componentName)) {
                throw new RuntimeException("please provide non null values for appName and componentName");
            } else {
                bed.dimensions.put("app_name", bed.appName);
            }
            if (0 == bed.dimensions.size()) {
                throw new RuntimeException("There should be at least one dimension to build dispatcher instance");
            }
        }
        
        /**
         * Finish configuring all the various params described in other methods, call this method
         * to finish building the instance. The params are validated before the instance is constructed.
         * 
         * @return
         */
        public BufferedUMPEventDispatcher build()
        {
            validateParams();
            bed.init();
            return bed;
        }

        /**
         * All setters write straight into this one instance, so calling build() twice returns the
         * same object and runs init() on it again.
         */
        private BufferedUMPEventDispatcher bed = new BufferedUMPEventDispatcher();
    }
    
    /**
     * Used to provide metrics generated by the BufferedUMPEventDispatcher 
     * 
     */
    public static class UMPClientMetricsCollector extends Collector
    {
        private String namespace;
        private String subsystem;
        private BufferedUMPEventDispatcher ed;
        
        private UMPClientMetricsCollector(BufferedUMPEventDispatcher ed)
        {
            // Metric names are prefixed as appName_componentName_. For example, app "shop" and
            // component "cart" give "shop_cart_uec_event_queue_capacity", the same prefix the
            // Histogram and Counter get from namespace and subsystem.
            this.namespace = ed.appName;
            this.subsystem = ed.componentName;
            this.ed = ed;
        }
        
        @Override
        public List<MetricFamilySamples> collect()
        {
            List<MetricFamilySamples> mfs = new ArrayList<MetricFamilySamples>();

            mfs.add(
                new GaugeMetricFamily(decorateMetricName("uec_event_queue_drain_threshold_bytes"),
                                      "Max bytes threshold at which internal queue draining will get triggered",
                                      ed.queueDrainBytesThreshold));

            mfs.add(
                new GaugeMetricFamily(decorateMetricName("uec_event_queue_drain_threshold_percent_full"),
                                      "Percent full (of max queue length) at which draining will get triggered",
                                      ed.queueDrainPercentThreshold));

            mfs.add(
            	new GaugeMetricFamily(decorateMetricName("uec_event_queue_capacity"),
                                      "Max capacity(length) of the internal event queue",
                                       ed.eventQueueSize));

            mfs.add(
                new CounterMetricFamily(decorateMetricName("uec_total_ingested_event_count"),
                                        "Total number of events ingested by ump-event-client since startup",
                                        ed.eventCount.doubleValue()));

            // This counter has one series per event name plus the "all" series incremented for
            // every event.
            mfs.addAll(ed.totalEventCounter.collect());
            
            mfs.add(
                new CounterMetricFamily(decorateMetricName("uec_total_dropped_event_count"),
                                        "Total number of events dropped (not queued) since startup",
                                        ed.droppedEventCount.doubleValue()));
            
            mfs.add(
                new CounterMetricFamily(decorateMetricName("uec_total_sent_event_count"),
                                        "Total number of events dispatched successfully since startup",
                                        ed.sentEventCount.doubleValue()));

            mfs.add(
                new CounterMetricFamily(decorateMetricName("uec_total_failed_event_count"),
                                        "Total number of events failed to be dispatched since startup",
                                        ed.failedEventCount.doubleValue()));
            
            mfs.add(
                new CounterMetricFamily(decorateMetricName("uec_total_sent_event_batch_count"),
                                        "Total number of batches dispatched successfully since startup",
                                        ed.sentBatchCount.doubleValue()));

            mfs.add(
                new CounterMetricFamily(decorateMetricName("uec_total_failed_event_batch_count"),
                                        "Total number of batches failed to be dispatched since startup",
                                        ed.failedBatchCount.doubleValue()));
            
            mfs.add(
                new GaugeMetricFamily(decorateMetricName("uec_event_queue_used_bytes"),
                                      "Current total bytes used up by events queued but not dispatched yet",
                                      ed.eventQueueUsedBytes.doubleValue()));

            mfs.add(
                new GaugeMetricFamily(decorateMetricName("uec_event_queue_remaining_count"),
                                      "Number of events currently remaining in queue yet to be drained by a Drain Task",
                                      ed.eventQueue.size()));
            
            mfs.add(
                new GaugeMetricFamily(decorateMetricName("uec_pending_batches_count"),
                                      "Number of batches waiting to be dispatched ",
                                      ed.pendingBatchCount.doubleValue()));

            mfs.add(
                new GaugeMetricFamily(decorateMetricName("uec_active_drain_task_event_count"),
                                      "Number of events drained into  active Drain Task(s) but not finished dispatching yet",
                                      ed.activeDrainTasksEventCount.doubleValue()));
            
            mfs.add(
                new GaugeMetricFamily(decorateMetricName("uec_active_drain_tasks_count"),
                                      "Number of Drain Tasks actively in progress",
                                      ed.activeDrainTaskCount.doubleValue()));

            mfs.addAll(ed.batchLatency.collect());

            return mfs;
        }

        private String decorateMetricName(String metricName)
        {
            String fullName = metricName;
            if (null != subsystem && !subsystem.isEmpty()) {
                fullName = subsystem + '_' + fullName;
            }
            if (null != namespace && !namespace.isEmpty()) {
                fullName = namespace + '_' + fullName;
            }
            return fullName;
        }
    }

    /*
     * 
     * From here starts the implementation code for Builder to make use of when
     * constructing the wrapping instance that has all the interface methods exposed
     * by UMPEventDispatcher
     * 
     */

    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();
    
    /**
     * Bytes are added when an event is accepted into the queue and subtracted only in
     * buildBatches. The gauge therefore still includes events already drained into a task but not
     * yet batched.
     */
    private AtomicLong   eventQueueUsedBytes = new AtomicLong();
    private AtomicLong   eventCount = new AtomicLong();
    private AtomicLong   droppedEventCount = new AtomicLong();
    private AtomicLong   sentEventCount = new AtomicLong();
    private AtomicLong   failedEventCount = new AtomicLong();
    private AtomicLong   sentBatchCount = new AtomicLong();
    private AtomicLong   failedBatchCount = new AtomicLong();
    private AtomicLong   pendingBatchCount = new AtomicLong();
    private AtomicLong   activeDrainTasksEventCount = new AtomicLong();

    /*
     * Counter to track events received from clients and sent to endpoints. Counters
     * labeled by event name.
     */
    private Counter totalEventCounter;

    private Histogram batchLatency;
    private double[] buckets = DEFAULT_BUCKETS;
    private AtomicInteger activeDrainTaskCount = new AtomicInteger();
    
    // IMPL details to handle Builder Params
    private String              namespace;
    private String              appName = "";
    private String              componentName = "";
    private UMPEventDispatcher.Target target = UMPEventDispatcher.Target.UMP;
    private String              url = "";
    private boolean             useSsl = false;
    private String              umpConsumerId = ""; // Needed when target is UMP; 
    /**
     * 10 s expressed as 10000 ms.
     */
    private long                batchInterval = DEFAULT_BATCH_INTERVAL_SECONDS * 1000L;
    private int                 queueDrainPercentThreshold = DEFAULT_QUEUE_DRAIN_PERCENT_THRESHOLD;
    private long                queueDrainBytesThreshold = DEFAULT_QUEUE_DRAIN_BYTES_THRESHOLD;

    private Map<String, String> dimensions = new HashMap<String, String>();
    private HttpTransport       httpTransport;
    private HttpRequestFactory  requestFactory;
    private long                connectTimeout = DEFAULT_CONNECTION_TIMEOUT;
    private long                readTimeout    = DEFAULT_READ_TIMEOUT;
    // Retries for HTTP POST are handled by the Google HttpClient
    private int                 retries = DEFAULT_RETRIES;

    private BlockingQueue<UMPEvent>     eventQueue;
    private int                 eventQueueSize = DEFAULT_EVENT_QUEUE_SIZE;
    private int                 workerThreadCount = DEFAULT_WORKER_THREAD_COUNT;
    private ScheduledThreadPoolExecutor scheduler;
    private Semaphore           drainPermit = new Semaphore(1);
    private long                heartBeatInterval = DEFAULT_HEARTBEAT_INTERVAL;
    private String 		        metricsBeatPort = DEFAULT_METRICSBEAT_PORT;

    private BufferedUMPEventDispatcher()
    {
    }
    
    private void initPromCollectors()
    {
        batchLatency =
            Histogram.build().name("uec_event_batch_latency").namespace(appName).subsystem(componentName)
                .help("Batch processing latency including serialization, POST request and response time to UMP")
                .buckets(buckets).create();

        totalEventCounter = Counter.build().name("uec_total_input_event_count").namespace(appName)
            .subsystem(componentName).help("Total number of incoming events received since startup")
            .labelNames("name").create();
    }

    private void init()
    {
        eventQueue = new ArrayBlockingQueue<UMPEvent>(eventQueueSize);
        
        initPromCollectors();

        // This is a substring test, so any URL containing "https" anywhere selects the transport
        // built from the default SSLContext.
        if (url.contains("https")) {
            useSsl = true;
        }
        
        if (!useSsl) {
            httpTransport = new NetHttpTransport();
        } else {
            try {
                SSLContext sslContext = SSLContext.getDefault();
                httpTransport = new NetHttpTransport.Builder()
                    .setSslSocketFactory(sslContext.getSocketFactory()).build();
            } catch (Exception e) {
                log.error("Exception while building NetHttpTransport with SSL for URL {}", this.url, e);
            }
        }

        requestFactory = httpTransport.createRequestFactory(
            new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) {
                    // Timeouts are stored in milliseconds and narrowed to int here; the defaults
                    // are 20000 ms each.
                    request.setConnectTimeout((int)connectTimeout);
                    request.setReadTimeout((int)readTimeout);
                    // Set on every request through the initializer, so all POSTs share the same
                    // retry count.
                    request.setNumberOfRetries(retries);
                    // With an empty consumer id no header is set, which is the case for targets
                    // other than UMP when no id is given.
                    if (null != umpConsumerId && !umpConsumerId.isEmpty()) {
                        HttpHeaders h = new HttpHeaders();
                        h.set("X-SHERLOCK-CONSUMER-ID", umpConsumerId);
                        request.setHeaders(h);
                    }
                }
            });
        startScheduler();
    }

    private void startScheduler() {
        // Daemon threads do not keep the JVM alive, so events still queued at exit are not sent
        // unless shutdown is called first.
        scheduler = new ScheduledThreadPoolExecutor(workerThreadCount, new
            ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                t.setDaemon(true);
                return t;
            }
        });
        // A delay of 0 runs the first staleness check immediately. With a fixed delay, each run
        // starts batchInterval after the previous run finishes.
        scheduler.scheduleWithFixedDelay(new PeriodicDrainTask(),
            0, batchInterval, TimeUnit.MILLISECONDS);

        Runnable heartBeatTask = new Runnable() {
            @Override
            public void run() {
                UMPEvent e =
                    new UMPEvent.Builder()
                        .name("UmpHeartBeat")
                        .timestamp(System.currentTimeMillis())
                        .value("incident_category", "health")
                        .value("event_category", "heartbeat")
                        .value("component_category", componentName)
                        .create();
                sendEventNow(e);
                log.debug("Sent UmpHeartBeat Event");
            }
        };

        // The first heartbeat comes after one full interval. It goes through sendEventNow on a
        // scheduler thread, bypassing the queue, and counts as an ingested event.
        scheduler.scheduleWithFixedDelay(heartBeatTask, heartBeatInterval,
            heartBeatInterval, TimeUnit.MILLISECONDS);
    }

    private synchronized boolean okToAddAnotherDrainTask()
    {
        // The increment and the limit test form one reservation step, and the method is
        // synchronized so two callers cannot both pass on the last free slot. If the limit is
        // exceeded the increment is undone. For example, with workerThreadCount 2 and two tasks
        // active, a third call sees 3, restores 2 and returns false. The slot is released by the
        // finally block in DrainTask.run().
        if (activeDrainTaskCount.incrementAndGet() <= workerThreadCount)
            return true;
        else
            activeDrainTaskCount.decrementAndGet();
        return false;
    }

    @Override
    public Collector getMetricsCollector()
    {
        return new UMPClientMetricsCollector(this);
    }
    
    /**
     * Will immediately send the event without buffering or batching. To keep the overhead minimal,
     * the same thread will be used to serialize and send data to UMP/MetricsBeatS/DEVNULL. Use this
     * method with discretion. The preferred method to send events is {@link #sendEvent(UMPEvent)}
     * 
     * @param e
     */
    @Override    
    public void sendEventNow(UMPEvent e)
    {
        eventCount.incrementAndGet();
        // Each event is counted twice: once under its own name and once under "all".
        totalEventCounter.labels(e.getData().getName()).inc();
        totalEventCounter.labels("all").inc();
        new DrainTask(e).runNow();
    }

    /**
     * Buffers received UMP events in the eventQueue. A bunch of eventQueue configs - size,
     * queue drain thresholds etc determine when the eventQueue gets blown away and a bunch
     * of UMP events batched up to be sent out to UMP/MetricsBeatS/DEVNULL, i.e. dependent upon
     * where the dispatcher is configured to send the data to. 
     * 
     * @param e
     */
    @Override
    public void sendEvent(UMPEvent e)
    {
        eventCount.incrementAndGet();
        totalEventCounter.labels(e.getData().getName()).inc();
        totalEventCounter.labels("all").inc();

        // The capacity is size plus remaining capacity, and the cast truncates. With 375 of 500
        // queued the result is 75, which reaches the default threshold; 374 of 500 gives 74.8,
        // truncated to 74.
        int percentFull = (int)((eventQueue.size()*1.0/(eventQueue.size()+eventQueue.remainingCapacity()))*100.0);
        // Either threshold alone triggers a drain. The check runs before the new event is offered,
        // so the incoming event is not part of the measurement.
        if (eventQueueUsedBytes.get() >= queueDrainBytesThreshold 
            || percentFull >= queueDrainPercentThreshold)
        {    
            log.info("Internal eventQueue exceeds thresholds. It is {}% full and using up {} bytes", 
                     percentFull, eventQueueUsedBytes.get());
            // When no slot is free, no extra drain is queued, but the event is still offered to
            // the queue below.
            if (okToAddAnotherDrainTask()) {
                log.info("Triggering pre-emptive drain");
                scheduler.submit(new DrainTask());
            } else {
                log.info("No use triggering a pre-emptive drain as no more free threads available in the pool");
            }
        }
        // try to offer event to internal queue; if there is no space,
        // drop the oldest queued event and try once more
        if (eventQueue.offer(e))
            eventQueueUsedBytes.addAndGet(e.sizeof());
        else 
        {
            log.warn("Failed to insert UMP event into internal queue. Queue may not be draining fast enough");
            // Another thread may have emptied the queue since the failed offer, so poll can return
            // null. In that case nothing is dropped and only the retry below decides the outcome.
            UMPEvent oldestEvent = eventQueue.poll();
            if (null != oldestEvent) {
                droppedEventCount.incrementAndGet();
                eventQueueUsedBytes.addAndGet(-oldestEvent.sizeof());
                if (log.isWarnEnabled()) log.warn("To vacate a spot, dropped off oldest event from UMP queue: {}", oldestEvent.getData().getName());
            }
            // The freed spot can be taken by a concurrent sendEvent before this retry. If so, the
            // new event is discarded and counted as dropped instead of the old one.
            if (eventQueue.offer(e)) {
                log.info("Successfully offer()'d UMP event to internal queue after dropping oldest one");
                eventQueueUsedBytes.addAndGet(e.sizeof());
            } else {
                if (log.isWarnEnabled()) log.warn("Failed to insert UMP event even after dropping oldest one. Discarding received event: {}", e.getData().getName());
                droppedEventCount.incrementAndGet();
            }
        }
    }

    /**
     * Allows the user to explicitly trigger a drain of the internal event queue. The
     * drain is forced irrespective of which thread did the queue insert or state of
     * the queue size wrt the batching/draining configs.
     */
    public void triggerDrain()
    {
        // Reserves a slot without the workerThreadCount limit, so an explicit drain always gets
        // queued. The active count can therefore exceed workerThreadCount until those tasks
        // finish.
        activeDrainTaskCount.incrementAndGet();
        scheduler.submit(new DrainTask());
    }

    private class PeriodicDrainTask implements Runnable
    {
        @Override
        public void run() {
            // Only the head is inspected. The queue is FIFO, so the head is the earliest inserted
            // event, and its timestamp decides whether the backlog is stale.
            UMPEvent e = eventQueue.peek();
            if (null==e) return;
            try {
                // The timestamp is converted through a Joda DateTime in UTC. If conversion fails,
                // this round triggers no drain and the next run inspects the same head event
                // again.
                long oldestEventTime = new DateTime(e.getTimestamp(), ISOChronology.getInstanceUTC()).getMillis();
                // call drain if time diff is greater than batch interval
                if (((System.currentTimeMillis() - oldestEventTime) > batchInterval)) {
                    if (okToAddAnotherDrainTask()) {
                        log.debug("Triggering scheduled drain");
                        scheduler.submit(new DrainTask());
                    } else {
                    	log.debug("PeriodicTask fired, but no free threads to trigger scheduled drain.");
                    }
                } else {
                    log.debug("Oldest event in queue is not older than batch Interval. Skipping drain task");
                }
            } catch (Exception parseError) {
                log.error("UMP Event timestamp in unexpected format. Name:{} Timestamp:{}",
                          e.getData().getName(), e.getTimestamp(), parseError);
            }
        }
    }

    private class DrainTask implements Runnable
    {
        private List<UMPEvent>       events;
        private List<UMPEventBatch>  eventBatches = new ArrayList<UMPEventBatch>(1);
        private boolean              isSingleEventScenario;
        // The counters current when the task was made. reset() and shutdownNow() replace the
        // dispatcher's counters, and a task still running must not update the new ones.
        private final AtomicInteger  activeDrainTaskCount = BufferedUMPEventDispatcher.this.activeDrainTaskCount;
        private final AtomicLong     pendingBatchCount = BufferedUMPEventDispatcher.this.pendingBatchCount;

        public DrainTask()
        {
            events = new ArrayList<UMPEvent>(eventQueue.size());
        }
        
        public DrainTask(UMPEvent e)
        {
            events = new ArrayList<UMPEvent>(1);
            // A single-event task counts itself as active here because run() always decrements in
            // its finally block. It is never submitted to the scheduler, so it skips
            // okToAddAnotherDrainTask.
            activeDrainTaskCount.incrementAndGet();
            events.add(e);
            isSingleEventScenario = true;
        }
        
        @Override
        public void run()
        {
            try {
                doWork();
            } finally {
                // Every path out of a DrainTask passes here. Each reservation made by
                // okToAddAnotherDrainTask, triggerDrain or the single-event constructor is
                // released exactly once.
                activeDrainTaskCount.decrementAndGet();
                if(log.isDebugEnabled())log.debug("Active drain tasks remaining: {}", activeDrainTaskCount.get());
            }
        }

        public void runNow()
        {
            run();
        }

        private void doWork()
        {
            drainEvents();

            // Counts events held by drain tasks; it is reduced per batch as batches are
            // dispatched.
            activeDrainTasksEventCount.addAndGet(events.size());

            buildBatches();
            pendingBatchCount.addAndGet(eventBatches.size());
            dispatchBatches();
        }
                
        private void drainEvents() 
        {
            if (isSingleEventScenario) {
                return;
            }
            boolean permitAcquired = false;
            try {
                // With a single permit only one task drains at a time. The first task takes the
                // whole backlog, and later ones get only what arrived after it.
                drainPermit.acquire();
                permitAcquired = true;
                // the eventQueueUsedBytes counter will not be updated here but it will
                // after the event has been used to construct the batch and right before
                //   the HTTP POST is done
                eventQueue.drainTo(events);
            } catch (InterruptedException ie) {
                log.error("Interrupt received when draining events", ie);
                // Returning here leaves the events list empty, so doWork builds and sends nothing.
                return;
            }
            finally {
                if (permitAcquired) drainPermit.release();
            }
        }

        private void splitAndAddManyEventBatches(UMPEventBatch bigBatch, int bigBatchSize)
        {
            // 943718 is 90% of 1 MiB (1,048,576 × 0.9 = 943,718.4), truncated to an int.
            int maxBatchSize = 943718; // 90% of 1MB
            // The per-batch event count comes from the average serialized event size. For example,
            // 2,000,000 bytes over 1,000 events averages 2,000 bytes, giving 943718/2000 = 471
            // events per batch. That yields batches of 471, 471 and 58 events, and an average above
            // the limit gives batches of one event. The sub-batches are added without being
            // serialized again.
            int maxEventsPerBatch = Math.max(1, maxBatchSize/(bigBatchSize/bigBatch.getEvents().size()));
            int count = 0;
            UMPEventBatch eb = new UMPEventBatch(namespace, bigBatch.getDimensions());
            for (UMPEvent.EventData ed: bigBatch.getEvents()) {
                eb.addEventData(ed);
                count++;
                if (count == maxEventsPerBatch) {
                    eventBatches.add(eb);
                    count = 0;
                    eb = new UMPEventBatch(namespace, bigBatch.getDimensions());
                }
            }
            if (eb.getEvents().size() > 0) {
                eventBatches.add(eb);
            }
            return;
        }

        private void addEventBatch(UMPEventBatch eb)
        {
            String payload = null;
            int batchSizeBytes = 0;
            try {
                payload = JSON_MAPPER.writeValueAsString(eb);
                batchSizeBytes = payload.getBytes().length;
            } catch (JsonProcessingException ex) {
                log.error("Exception serializing UMPEventBatch as JSON", ex);
                // On a serialization error this whole batch is skipped and no counter records it.
                return;
            }
            // Compares against the same 90% of 1 MiB limit. The byte count comes from encoding the
            // JSON string with the platform default charset.
            if (batchSizeBytes <= 943718.4) { // 90% of 1MB
                eventBatches.add(eb);
                return;
            }
            // A single event cannot be split further, so it is logged and not dispatched. It is
            // not added to the failed or dropped counters.
            if (eb.getEvents().size() == 1) {
                UMPEvent.EventData ed = eb.getEvents().get(0);
                log.error("Event is too large (> 1MB) and cannot be dispatched. Name:{} Timestamp:{}", ed.getName(), ed.getTimestamp());
                return;
            }
            splitAndAddManyEventBatches(eb, batchSizeBytes);
            return;
        }

        private void buildBatches()
        {
            UMPEventBatch eb = new UMPEventBatch(namespace, dimensions);
            for (UMPEvent e: events) {
                // Single events from sendEventNow never went through the queue, so no bytes were
                // added for them and none are subtracted.
                if (!isSingleEventScenario)
                    eventQueueUsedBytes.addAndGet(0-e.sizeof());
                if (null != e.getDimensions()) {
                    // if the event provides it's own dimensions we will put all of them into that map
                    // then build a new UMPEventBatch and add the UMPEvent to that new batch and then add
                    // the new batch as a separate elem onto the List<UMPEventBatch>
                    e.getDimensions().putAll(dimensions);
                    // Each event with its own dimensions is sent in a batch of its own, because
                    // dimensions apply to a whole batch.
                    UMPEventBatch singleEventBatch = new UMPEventBatch(namespace, e.getDimensions());
                    singleEventBatch.addEvent(e);
                    addEventBatch(singleEventBatch);
                } else {
                    // we will use default dimensions configured in a single UMPEventBatch and add all
                    // the events without dimensions to that big single huge batch
                    eb.addEvent(e);
                }
            }
            if (eb.getEvents().size() > 0) {
                addEventBatch(eb);
            }
        }

        private void dispatchBatches()
        {
            if (eventBatches.size() == 0) return;
            
            for (UMPEventBatch eb: eventBatches)
            {
                String eventBatchJson = null;
                try {
                    eventBatchJson = JSON_MAPPER.writeValueAsString(eb);
                } catch (JsonProcessingException ex) {
                    log.error("Exception serializing UMPEventBatch to JSON. Continuing.", ex);
                    continue;
                }
                final long batchStartTime = System.currentTimeMillis();
                // DEVNULL counts every batch as sent without any network call, so the latency is
                // only the bookkeeping time.
                if (target.equals(UMPEventDispatcher.Target.DEVNULL)) {
                    sentBatchCount.incrementAndGet();
                    pendingBatchCount.decrementAndGet();                                                                            
                    sentEventCount.addAndGet(eb.getEvents().size());
                    activeDrainTasksEventCount.addAndGet(0 - eb.getEvents().size());
                    final long batchEndTime = System.currentTimeMillis();
                    batchLatency.observe(batchEndTime - batchStartTime);
                } else if (target.equals(UMPEventDispatcher.Target.UMP) 
                        || target.equals(UMPEventDispatcher.Target.METRICSBEAT)) {
                    HttpResponse resp = null;
                    try
                    {
                        log.debug("Sending POST of UMPEventBatch to UMP/MetricsBeat. URL:{} Data:{}", url, eventBatchJson);
                        HttpRequest request =
                            requestFactory.buildPostRequest(new GenericUrl(url),
                                new ByteArrayContent("application/json", eventBatchJson.getBytes()));

                        resp = request.execute();
                        // Only HTTP 202 counts as success; any other status, including other 2xx
                        // codes, is counted as a failed batch.
                        if (resp.getStatusCode() == 202) {
                            log.debug("POST to UMP/MetricsBeat succeeded with HTTP 202");
                            sentBatchCount.incrementAndGet();
                            pendingBatchCount.decrementAndGet();
                            sentEventCount.addAndGet(eb.getEvents().size());
                            activeDrainTasksEventCount.addAndGet(0 - eb.getEvents().size());
                            final long batchEndTime = System.currentTimeMillis();
                            batchLatency.observe(batchEndTime - batchStartTime);
                        } else {
                            log.error("POST to UMP/MetricsBeat failed with HTTP {}. URL:{} Data:{}", 
                                      resp.getStatusCode(), url, eventBatchJson);
                            failedBatchCount.incrementAndGet();
                            pendingBatchCount.decrementAndGet();
                            failedEventCount.addAndGet(eb.getEvents().size());
                            activeDrainTasksEventCount.addAndGet(0 - eb.getEvents().size());
                        }
                    } catch (Exception e) {
                        log.error("POST to UMP/MetricsBeat failed with Exception. URL:{} Data:{}", 
                        		  url, eventBatchJson, e);
                        failedBatchCount.incrementAndGet();
                        pendingBatchCount.decrementAndGet();
                        failedEventCount.addAndGet(eb.getEvents().size());
                        activeDrainTasksEventCount.addAndGet(0 - eb.getEvents().size());
                    } finally {
                        // ignore() closes the response content so the underlying connection is
                        // released even when the status was not 202.
                        try {
                            if(resp != null)
                            	resp.ignore();
                        } catch (IOException e) {
                            log.error("IOException when trying to close UMP/MetricsBeat response", e);
                        }
                    }
                }
                
                if (log.isDebugEnabled()) {
                    log.debug("UMP Events received so far:     {}", eventCount.get());
                    log.debug("UMP Events dropped so far:      {}", droppedEventCount.get());
                    log.debug("UMP Events dispatched so far:   {}", sentEventCount.get());
                    log.debug("UMP Events remaining on queue:  {}", eventQueue.size());
                    log.debug("UMP Batches dispatched so far:  {}", sentBatchCount.get());
                    log.debug("UMP Batches failed so far:      {}", failedBatchCount.get());
                    log.debug("UMP Batches pending processing: {}", pendingBatchCount.get());
                }
            }
        }
    }

    @Override
    public long getDispatchedEventBatchCount()
    {
        return sentBatchCount.get();
    }

    @Override
    public long getFailedEventBatchCount()
    {
        return failedBatchCount.get();
    }

    @Override
    public long getIngestedEventCount()
    {
        return eventCount.get();
    }

    @Override
    public long getDispatchedEventCount()
    {
        return sentEventCount.get();
    }

    @Override
    public long getDroppedEventCount()
    {
        return droppedEventCount.get();
    }

    @Override
    public long getFailedEventCount()
    {
        return failedEventCount.get();
    }

    @Override
    public long getRemainingEventCount()
    {
        return eventQueue.size();
    }

    public int getActiveDrainTaskCount()
    {
        return activeDrainTaskCount.get();
    }
    
    public void shutdownNow()
    {
        scheduler.shutdownNow();
        // Tasks still queued in the executor never run, so their finally blocks never release
        // their reserved slots. A new count keeps isTerminated() from waiting on those slots,
        // and running tasks release theirs on the count they were made with.
        activeDrainTaskCount = new AtomicInteger();
    }

    public void shutdown(long timeout, TimeUnit tu) throws Exception
    {
    	scheduler.shutdown();
        // Returns when tasks finish or the timeout elapses, whichever comes first; isTerminated()
        // tells the two apart.
        scheduler.awaitTermination(timeout, tu);
     }


    public boolean isTerminated()
    {
    	// Both conditions are needed: the executor must be done, and every reserved drain slot
    	// must have been released.
    	return (scheduler.isTerminated() && (getActiveDrainTaskCount() == 0));
    }

    @Override
    public void reset()
    {
        // The queue is cleared before the executor stops, and the counters are replaced with new
        // objects. Collectors read these fields on every scrape, so they report the restarted
        // values.
        eventQueue.clear();
        scheduler.shutdownNow();
        eventQueueUsedBytes = new AtomicLong();
        eventCount = new AtomicLong();
        droppedEventCount = new AtomicLong();
        sentEventCount = new AtomicLong();
        failedEventCount = new AtomicLong();
        sentBatchCount = new AtomicLong();
        failedBatchCount = new AtomicLong();
        pendingBatchCount = new AtomicLong();
        activeDrainTaskCount = new AtomicInteger();
        // New Counter and Histogram objects are created, so their counts restart from zero as
        // well.
        initPromCollectors();
        startScheduler();
    }
}
