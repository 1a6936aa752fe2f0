/*
 * Stand-in: the analytics service the Amplitude SDK uploads to. A plain HTTP receiver on
 * 127.0.0.1 (an ephemeral port) that takes the SDK's form posts (e = JSON array of events, v,
 * client, upload_time, checksum), answers "success" as the service does, and keeps the events it
 * received for tests to read. HostApplication points the SDK at url() and calls reset() at each
 * app start. The SDK uploads on its own threads every 30 events or 30 s of (Robolectric) clock
 * time; a test calls Amplitude.getInstance().uploadEvents() and then awaitEvent(...).
 */
package host.analytics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class AnalyticsReceiver {

    private static HttpServer server;
    private static final List<JSONObject> events = new ArrayList<>();

    private AnalyticsReceiver() {}

    /** Starts the receiver on first use; returns its base url, "http://127.0.0.1:<port>/". */
    public static synchronized String url() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.createContext("/", AnalyticsReceiver::receive);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Forgets the events received so far. */
    public static void reset() {
        synchronized (events) {
            events.clear();
        }
    }

    /** The events received since the last reset, oldest first. */
    public static List<JSONObject> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** The first received event of that event_type, waiting up to timeoutMillis for it; null if none came. */
    public static JSONObject awaitEvent(String eventType, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (events) {
            while (true) {
                for (JSONObject event : events) {
                    if (eventType.equals(event.optString("event_type"))) {
                        return event;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                events.wait(left);
            }
        }
    }

    private static void receive(HttpExchange exchange) throws IOException {
        String answer = "success";
        try {
            String batch = formField(readAll(exchange.getRequestBody()), "e");
            if (batch == null) {
                answer = "missing e";
            } else {
                JSONArray received = new JSONArray(batch);
                synchronized (events) {
                    for (int i = 0; i < received.length(); i++) {
                        events.add(received.getJSONObject(i));
                    }
                    events.notifyAll();
                }
            }
        } catch (JSONException e) {
            answer = "invalid e";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders("success".equals(answer) ? 200 : 400, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String formField(String form, String name) {
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && name.equals(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8))) {
                return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString(StandardCharsets.UTF_8.name());
    }
}
