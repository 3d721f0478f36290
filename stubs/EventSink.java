/*
 * Stand-in for the UMP event ingestion endpoint and the MetricsBeat sidecar, which cannot be had
 * here. It listens on localhost, prints one line for each POST (path, X-SHERLOCK-CONSUMER-ID
 * header and JSON body as received) and answers 202, the status the dispatcher counts as success.
 *
 * Run: java stubs/EventSink.java [port]   (default 20030, the dispatcher's MetricsBeat port)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class EventSink {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 20030;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                String consumerId = exchange.getRequestHeaders().getFirst("X-SHERLOCK-CONSUMER-ID");
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("POST " + exchange.getRequestURI().getPath()
                        + " X-SHERLOCK-CONSUMER-ID: " + (consumerId == null ? "(none)" : consumerId)
                        + " " + body);
                exchange.sendResponseHeaders(202, -1);
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Event sink listening on http://localhost:" + port + "/");
    }
}
