/*
 * Tests BufferedUMPEventDispatcher against an HttpServer bound to a free loopback port, whose
 * handler records each POST in posts and answers with the code held in status. Each test builds
 * its dispatchers through build(), which registers them for shutdownNow in the @After method. The
 * default builder sets a one-hour batch interval, so within a test a post is caused only by
 * triggerDrain, sendEventNow, a preemptive-drain threshold or a shorter interval the test sets
 * itself. Asynchronous results are polled with await, which fails after ten seconds.
 */
package com.ebay.monstor.ump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import io.prometheus.client.CollectorRegistry;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

public class BufferedUMPEventDispatcherTest
{
    /**
     * A single shared mapper parses request bodies and converts the dimensions object in dims.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /** One POST as the endpoint received it. */
    static class Post
    {
        String path;
        /**
         * getFirst returns null when the header is absent, which the METRICSBEAT test relies on.
         */
        String consumerId;
        String contentType;
        /**
         * Raw body length in bytes, checked against the per-post size cap in the split test.
         */
        int bytes;
        JsonNode body;
    }

    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread changes it; 202
     * is the only status the dispatcher counts as delivered.
     */
    private volatile int status = 202;
    /**
     * Handler threads append while the test thread iterates, hence a copy-on-write list.
     */
    private final List<Post> posts = new CopyOnWriteArrayList<Post>();
    private final List<BufferedUMPEventDispatcher> dispatchers = new ArrayList<BufferedUMPEventDispatcher>();

    @Before
    public void startEndpoint() throws IOException
    {
        // Port 0 lets the system pick a free port, and backlog 0 selects the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Post p = new Post();
            p.path = exchange.getRequestURI().getPath();
            p.consumerId = exchange.getRequestHeaders().getFirst("X-SHERLOCK-CONSUMER-ID");
            p.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            p.bytes = body.length;
            p.body = JSON.readTree(body);
            posts.add(p);
            // A length of -1 sends the response with no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop()
    {
        for (BufferedUMPEventDispatcher d : dispatchers) {
            // Stops every dispatcher so its background threads do not outlive the test.
            d.shutdownNow();
        }
        server.stop(0);
    }

    private String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/events";
    }

    private BufferedUMPEventDispatcher.Builder builder()
    {
        // The one-hour interval keeps timer-driven drains out of each test's time window.
        return new BufferedUMPEventDispatcher.Builder("ns", url(), "consumer-1", "shop", "cart")
            .batchInterval(1, TimeUnit.HOURS);
    }

    private BufferedUMPEventDispatcher build(BufferedUMPEventDispatcher.Builder b)
    {
        BufferedUMPEventDispatcher d = b.build();
        dispatchers.add(d);
        return d;
    }

    private static UMPEvent event(String name, int i)
    {
        return new UMPEvent.Builder().name(name).timestamp(System.currentTimeMillis())
            .value("i", (long) i).create();
    }

    /**
     * Polls every 20 ms and fails with "timed out" once ten seconds pass.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static Map<?, ?> dims(Post p)
    {
        return JSON.convertValue(p.body.get("dimensions"), Map.class);
    }

    @Test
    public void builderRejectsBadSettings()
    {
        List<Consumer<BufferedUMPEventDispatcher.Builder>> bad = List.of(
            b -> b.preemptiveDrainAtPercentFull(0),
            b -> b.preemptiveDrainAtPercentFull(101),
            b -> b.eventQueueSize(0),
            b -> b.batchInterval(0, TimeUnit.MILLISECONDS),
            b -> b.heartBeatInterval(59, TimeUnit.SECONDS));
        for (Consumer<BufferedUMPEventDispatcher.Builder> setting : bad) {
            BufferedUMPEventDispatcher.Builder b = builder();
            setting.accept(b);
            assertThrows(RuntimeException.class, b::build);
        }
        // Rows cover a hyphenated app name, a component starting with a digit, an empty app name,
        // a null URL, an empty consumer id and an empty namespace.
        String[][] badArgs = {
            {"ns", url(), "c", "bad-app", "cart"},
            {"ns", url(), "c", "shop", "1cart"},
            {"ns", url(), "c", "", "cart"},
            {"ns", null, "c", "shop", "cart"},
            {"ns", url(), "", "shop", "cart"},
            {"", url(), "c", "shop", "cart"}};
        for (String[] a : badArgs) {
            assertThrows(RuntimeException.class,
                () -> new BufferedUMPEventDispatcher.Builder(a[0], a[1], a[2], a[3], a[4]).build());
        }
        assertNotNull(build(builder().heartBeatInterval(1, TimeUnit.MINUTES)));
    }

    @Test
    public void bufferedEventsReachUmpAsOneBatchOnTriggerDrain() throws Exception
    {
        // The dc dimension set on the builder is merged with the app_name dimension from the
        // constructor, as the expected map below shows.
        BufferedUMPEventDispatcher d = build(builder().dimension("dc", "lvs"));
        for (int i = 0; i < 3; i++) {
            d.sendEvent(event("login", i));
        }
        // All three events stay queued because nothing has triggered a drain yet.
        assertEquals(3, d.getRemainingEventCount());
        d.triggerDrain();
        await(() -> d.getDispatchedEventCount() == 3);

        // All three events arrive in a single POST.
        assertEquals(1, posts.size());
        Post p = posts.get(0);
        assertEquals("/events", p.path);
        assertEquals("consumer-1", p.consumerId);
        assertTrue(p.contentType.startsWith("application/json"));
        assertEquals("ns", p.body.get("namespace").asText());
        assertEquals(Map.of("app_name", "shop", "dc", "lvs"), dims(p));
        JsonNode first = p.body.get("events").get(0);
        assertEquals("login", first.get("name").asText());
        assertNotNull(first.get("timestamp").asText());
        // Each value is wrapped in an object keyed by its type, and the dispatcher adds
        // source_eventname from the event name.
        assertEquals(0, first.get("values").get("i").get("long").asLong());
        assertEquals("login", first.get("values").get("source_eventname").get("string").asText());
        assertEquals(3, p.body.get("events").size());
        assertEquals(3, d.getIngestedEventCount());
        assertEquals(1, d.getDispatchedEventBatchCount());
        assertEquals(0, d.getFailedEventCount());
        assertEquals(0, d.getRemainingEventCount());
    }

    @Test
    public void queueDrainsPreemptivelyOnPercentFullAndOnBytesUsed() throws Exception
    {
        // With a queue of 4 and a 50% threshold, the queue reaches half full after two events, so
        // at least two are sent without any triggerDrain.
        BufferedUMPEventDispatcher byPercent = build(builder().eventQueueSize(4).preemptiveDrainAtPercentFull(50));
        for (int i = 0; i < 3; i++) {
            byPercent.sendEvent(event("e", i));
        }
        await(() -> byPercent.getDispatchedEventCount() >= 2);

        // A threshold of one byte is not crossed by the first event at the moment it is added, as
        // the assertion shows; the second send starts a drain.
        BufferedUMPEventDispatcher byBytes = build(builder().preemptiveDrainAtBytesUsed(1));
        byBytes.sendEvent(event("e", 0));
        assertEquals(0, byBytes.getDispatchedEventCount());
        byBytes.sendEvent(event("e", 1));
        await(() -> byBytes.getDispatchedEventCount() >= 1);
    }

    @Test
    public void staleEventsAreSentOnTheBatchInterval() throws Exception
    {
        // No trigger is called, so only the 100 ms batch interval can send these events.
        BufferedUMPEventDispatcher d = build(builder().batchInterval(100, TimeUnit.MILLISECONDS));
        d.sendEvent(event("e", 0));
        d.sendEvent(event("e", 1));
        await(() -> d.getDispatchedEventCount() == 2);
    }

    @Test
    public void sendEventNowPostsAtOnce()
    {
        BufferedUMPEventDispatcher d = build(builder());
        // sendEventNow posts before returning, so the counts are checked without await.
        d.sendEventNow(event("now", 0));
        assertEquals(1, posts.size());
        assertEquals(1, d.getDispatchedEventCount());
        assertEquals(0, d.getRemainingEventCount());
    }

    @Test
    public void eventWithOwnDimensionsGoesInABatchOfItsOwn() throws Exception
    {
        BufferedUMPEventDispatcher d = build(builder());
        d.sendEvent(event("plain", 0));
        // An event with its own dimension cannot share a batch with the plain events.
        d.sendEvent(new UMPEvent.Builder().name("own").timestamp(System.currentTimeMillis())
            .dimension("dc", "lvs").create());
        d.sendEvent(event("plain", 1));
        d.triggerDrain();
        await(() -> d.getDispatchedEventCount() == 3);

        // Two POSTs result: the two plain events together, and the other event alone with the
        // dispatcher's and its own dimensions merged.
        assertEquals(2, posts.size());
        assertEquals(2, d.getDispatchedEventBatchCount());
        for (Post p : posts) {
            if (p.body.get("events").size() == 1) {
                assertEquals("own", p.body.get("events").get(0).get("name").asText());
                assertEquals(Map.of("app_name", "shop", "dc", "lvs"), dims(p));
            } else {
                assertEquals(2, p.body.get("events").size());
                assertEquals(Map.of("app_name", "shop"), dims(p));
            }
        }
    }

    @Test
    public void largeBatchIsSplitAndOversizedEventIsNotSent() throws Exception
    {
        BufferedUMPEventDispatcher d = build(builder());
        // Fifteen events of about 100,000 bytes each total roughly 1.5 MB, which forces the batch
        // to be split into several posts.
        String blob = "x".repeat(100000);
        for (int i = 0; i < 15; i++) {
            d.sendEvent(new UMPEvent.Builder().name("big").timestamp(System.currentTimeMillis())
                .value("i", (long) i).value("blob", blob).create());
        }
        d.triggerDrain();
        await(() -> d.getDispatchedEventCount() == 15);

        assertTrue(posts.size() > 1);
        // seen.add fails on a duplicate, and the final size of 15 shows no event was lost.
        Set<Long> seen = new HashSet<Long>();
        for (Post p : posts) {
            assertTrue(p.bytes < 943718);
            for (JsonNode e : p.body.get("events")) {
                assertTrue(seen.add(e.get("values").get("i").get("long").asLong()));
            }
        }
        assertEquals(15, seen.size());

        int before = posts.size();
        // One event of about a million bytes cannot fit in any single post, so it is dropped
        // without a POST and the dispatched count stays 15.
        d.sendEventNow(new UMPEvent.Builder().name("huge").timestamp(System.currentTimeMillis())
            .value("blob", "x".repeat(1000000)).create());
        assertEquals(before, posts.size());
        assertEquals(15, d.getDispatchedEventCount());
    }

    @Test
    public void failedDeliveriesAreCounted() throws Exception
    {
        // A 500 response fails the whole batch: both events count as failed and one batch as
        // failed.
        status = 500;
        BufferedUMPEventDispatcher err = build(builder());
        err.sendEvent(event("e", 0));
        err.sendEvent(event("e", 1));
        err.triggerDrain();
        await(() -> err.getFailedEventCount() == 2);
        assertEquals(1, err.getFailedEventBatchCount());
        assertEquals(0, err.getDispatchedEventCount());

        int port;
        // Closing the socket frees the port, so nothing is listening there and the connection is
        // refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        BufferedUMPEventDispatcher refused = build(new BufferedUMPEventDispatcher.Builder(
            "ns", "http://127.0.0.1:" + port + "/events", "c", "shop", "cart"));
        // The refused connection is counted as a failed batch before sendEventNow returns.
        refused.sendEventNow(event("e", 0));
        assertEquals(1, refused.getFailedEventBatchCount());
        assertEquals(1, refused.getFailedEventCount());
        assertEquals(0, refused.getDispatchedEventCount());
    }

    @Test
    public void statusOtherThan202FailsTheBatchAndLeavesNoActiveEvents()
    {
        // 200 is still a failure, because only 202 counts as delivered.
        status = 200;
        BufferedUMPEventDispatcher d = build(builder());
        d.sendEventNow(event("e", 0));
        assertEquals(1, d.getFailedEventBatchCount());
        assertEquals(1, d.getFailedEventCount());
        assertEquals(0, d.getDispatchedEventCount());
        CollectorRegistry registry = new CollectorRegistry();
        registry.register(d.getMetricsCollector());
        // After the failure, no events remain counted as belonging to an active drain task.
        assertEquals(0.0, registry.getSampleValue("shop_cart_uec_active_drain_task_event_count"), 0);
    }

    @Test
    public void devNullAndMetricsBeatTargets() throws Exception
    {
        // DEVNULL, with an empty URL and no consumer id, counts events as dispatched without
        // making any HTTP request.
        BufferedUMPEventDispatcher devNull = build(new BufferedUMPEventDispatcher.Builder(
            "ns", UMPEventDispatcher.Target.DEVNULL, "", null, "shop", "cart"));
        devNull.sendEvent(event("e", 0));
        devNull.triggerDrain();
        await(() -> devNull.getDispatchedEventCount() == 1);
        assertEquals(1, devNull.getDispatchedEventBatchCount());
        assertTrue(posts.isEmpty());

        // The rest of the test runs only when neither environment variable is set and is skipped
        // otherwise.
        Assume.assumeTrue(System.getenv("CAL_LABEL_NODE_NAME") == null && System.getenv("MY_NODE_NAME") == null);
        BufferedUMPEventDispatcher beat = build(new BufferedUMPEventDispatcher.Builder(
            "ns", UMPEventDispatcher.Target.METRICSBEAT, null, null, "shop", "cart")
            .metricsBeatPort(String.valueOf(server.getAddress().getPort())));
        beat.sendEventNow(event("e", 0));
        assertEquals(1, beat.getDispatchedEventCount());
        assertEquals("/events", posts.get(0).path);
        assertNull(posts.get(0).consumerId);
    }

    @Test
    public void heartBeatIsSentEveryInterval() throws Exception
    {
        // With a one-minute heartbeat, the loop waits up to 75 seconds for the first post and
        // expects exactly one, a heartbeat event that also counts as ingested.
        BufferedUMPEventDispatcher d = build(builder().heartBeatInterval(1, TimeUnit.MINUTES));
        long end = System.currentTimeMillis() + 75000;
        while (posts.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertEquals(1, posts.size());
        JsonNode e = posts.get(0).body.get("events").get(0);
        assertEquals("UmpHeartBeat", e.get("name").asText());
        assertEquals("health", e.get("values").get("incident_category").get("string").asText());
        assertEquals("heartbeat", e.get("values").get("event_category").get("string").asText());
        assertEquals("cart", e.get("values").get("component_category").get("string").asText());
        assertEquals(1, d.getIngestedEventCount());
    }

    @Test
    public void metricsCollectorMatchesCounters() throws Exception
    {
        // Queue size 50 is reported as capacity; three events are sent in one successful batch,
        // then one login fails under status 500.
        BufferedUMPEventDispatcher d = build(builder().eventQueueSize(50));
        d.sendEvent(event("login", 0));
        d.sendEvent(event("login", 1));
        d.sendEvent(event("logout", 2));
        d.triggerDrain();
        await(() -> d.getDispatchedEventCount() == 3);
        status = 500;
        d.sendEventNow(event("login", 3));

        CollectorRegistry registry = new CollectorRegistry();
        registry.register(d.getMetricsCollector());
        // Metric names are prefixed with the app and component names, and counter samples carry a
        // _total suffix.
        String p = "shop_cart_uec_";
        assertEquals(50.0, registry.getSampleValue(p + "event_queue_capacity"), 0);
        assertEquals(4.0, registry.getSampleValue(p + "total_ingested_event_count_total"), 0);
        assertEquals(3.0, registry.getSampleValue(p + "total_sent_event_count_total"), 0);
        assertEquals(1.0, registry.getSampleValue(p + "total_failed_event_count_total"), 0);
        assertEquals(1.0, registry.getSampleValue(p + "total_sent_event_batch_count_total"), 0);
        assertEquals(1.0, registry.getSampleValue(p + "total_failed_event_batch_count_total"), 0);
        String[] name = {"name"};
        // The login label counts two successful and one failed login, giving 3, while the all
        // label counts all four events.
        assertEquals(3.0, registry.getSampleValue(p + "total_input_event_count_total", name, new String[] {"login"}), 0);
        assertEquals(4.0, registry.getSampleValue(p + "total_input_event_count_total", name, new String[] {"all"}), 0);
        // The latency histogram holds one observation after one successful batch and one failed
        // batch.
        assertEquals(1.0, registry.getSampleValue(p + "event_batch_latency_count"), 0);
    }

    @Test
    public void resetEmptiesQueueAndCountersAndShutdownTerminates() throws Exception
    {
        BufferedUMPEventDispatcher d = build(builder());
        d.sendEvent(event("e", 0));
        d.sendEventNow(event("e", 1));
        // reset empties the queue and zeroes the counters, including those raised by the earlier
        // sendEventNow.
        d.reset();
        assertEquals(0, d.getRemainingEventCount());
        assertEquals(0, d.getIngestedEventCount());
        assertEquals(0, d.getDispatchedEventCount());
        assertEquals(0, d.getDispatchedEventBatchCount());

        d.sendEvent(event("e", 2));
        d.triggerDrain();
        await(() -> d.getDispatchedEventCount() == 1);
        // shutdown waits up to five seconds, after which the dispatcher reports terminated.
        d.shutdown(5, TimeUnit.SECONDS);
        assertTrue(d.isTerminated());

        BufferedUMPEventDispatcher now = build(builder());
        assertFalse(now.isTerminated());
        // shutdownNow can return before termination, so the test polls for it.
        now.shutdownNow();
        await(now::isTerminated);
    }
}
