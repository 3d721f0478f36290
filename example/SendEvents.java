/*
 * Sends a few events through a BufferedUMPEventDispatcher and prints its counters and metrics.
 *
 * Run after `mvn -B package`, while stubs/EventSink.java runs:
 *   java -cp "target/classes:target/dependency/*" example/SendEvents.java [UMP|METRICSBEAT|DEVNULL] [url]
 */
import com.ebay.monstor.ump.BufferedUMPEventDispatcher;
import com.ebay.monstor.ump.UMPEvent;
import com.ebay.monstor.ump.UMPEventDispatcher;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Builds one dispatcher, queues three events, forces a drain, then prints the dispatcher's
 * counters and every metric sample it exposes before shutting it down.
 */
public class SendEvents
{
    public static void main(String[] args) throws Exception
    {
        // valueOf matches the enum constant name exactly, so an argument other than UMP,
        // METRICSBEAT or DEVNULL (including a lower-case one) throws IllegalArgumentException
        // before anything is built.
        UMPEventDispatcher.Target target =
            UMPEventDispatcher.Target.valueOf(args.length > 0 ? args[0] : "UMP");
        String url = args.length > 1 ? args[1] : "http://localhost:20030/events";

        // A consumer id is passed only for the UMP target and null otherwise, the same pattern the
        // tests use for the DEVNULL and METRICSBEAT targets.
        BufferedUMPEventDispatcher dispatcher =
            new BufferedUMPEventDispatcher.Builder("example_namespace", target, url,
                    target == UMPEventDispatcher.Target.UMP ? "example-consumer" : null,
                    "example_app", "example_component")
                .dimension("env", "dev")
                .build();

        // All three events share one timestamp so their source_timestamp values match.
        long now = System.currentTimeMillis();
        dispatcher.sendEvent(new UMPEvent.Builder().name("login").timestamp(now)
            .value("user", "alice").value("success", true).create());
        dispatcher.sendEvent(new UMPEvent.Builder().name("checkout").timestamp(now)
            .value("items", 3L).value("amount", 42.5).create());
        // This event carries its own region dimension, so it is dispatched in a batch apart from
        // the other two, which share only the dispatcher's env dimension.
        dispatcher.sendEvent(new UMPEvent.Builder().name("login").timestamp(now)
            .value("user", "bob").value("success", false).dimension("region", "eu").create());
        // triggerDrain returns before the posts are made, so the sleep gives the background drain
        // time to finish; if it takes longer, the counters printed below may still lag.
        dispatcher.triggerDrain();
        Thread.sleep(2000);

        System.out.println("ingested:   " + dispatcher.getIngestedEventCount());
        System.out.println("dispatched: " + dispatcher.getDispatchedEventCount());
        System.out.println("failed:     " + dispatcher.getFailedEventCount());

        // A fresh registry holds only this dispatcher's collector, so the loop prints nothing
        // else.
        CollectorRegistry registry = new CollectorRegistry();
        registry.register(dispatcher.getMetricsCollector());
        for (Collector.MetricFamilySamples family : Collections.list(registry.metricFamilySamples())) {
            for (Collector.MetricFamilySamples.Sample s : family.samples) {
                // labelValues is a List, so it prints in bracket form, for example name[login]
                // 2.0.
                System.out.println(s.name + s.labelValues + " " + s.value);
            }
        }
        // Waits up to five seconds for queued work to finish before the program exits.
        dispatcher.shutdown(5, TimeUnit.SECONDS);
    }
}
