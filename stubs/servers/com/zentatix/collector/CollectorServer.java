/*
 * Stand-in for the analytics collector that the ZentaTix hits are sent to (the real one cannot be
 * had here): an HTTP server on loopback that takes each hit, keeps its fields (the query's and the
 * form-encoded body's) and prints them. main() runs it; tests start it and read what it received.
 */
package com.zentatix.collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CollectorServer {

    /** The port of the address in the app's string resource zentatix_collector_url. */
    public static final int PORT = 18731;
    public static final String PATH = "/hit";

    private final int port;
    private final List<Map<String, String>> hits = new ArrayList<>();
    private HttpServer server;

    public CollectorServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new CollectorServer(port).start();
        System.out.println("Collector listening on http://127.0.0.1:" + port + PATH);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                receive(exchange);
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * @return Returns the fields of every hit received so far, in order.
     */
    public synchronized List<Map<String, String>> hits() {
        return new ArrayList<>(hits);
    }

    /**
     * Waits until at least count hits have come, or timeoutMillis has passed.
     *
     * @return Returns the hits received by then (fewer than count after a time-out).
     */
    public synchronized List<Map<String, String>> awaitHits(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        long left = timeoutMillis;
        while (hits.size() < count && left > 0) {
            wait(left);
            left = end - System.currentTimeMillis();
        }
        return new ArrayList<>(hits);
    }

    private void receive(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("method", exchange.getRequestMethod());
        decode(exchange.getRequestURI().getRawQuery(), fields);
        decode(new String(readAll(exchange.getRequestBody()), "UTF-8"), fields);
        exchange.sendResponseHeaders(204, -1);
        exchange.close();

        StringBuilder line = new StringBuilder("hit");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            line.append(' ').append(field.getKey()).append('=').append(field.getValue());
        }
        System.out.println(line);
        synchronized (this) {
            hits.add(Collections.unmodifiableMap(fields));
            notifyAll();
        }
    }

    private static void decode(String encoded, Map<String, String> fields) throws UnsupportedEncodingException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            fields.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
