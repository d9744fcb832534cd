/*
 * Stand-ins for two outside web services, on one HTTP server on loopback:
 * - the M-Lab naming service: GET /ndt?format=json[&address_family=..][&metro=..] answers with the
 *   JSON fields fqdn (the host of the NDT stand-in) and city, from its own table of sites: the
 *   site for the metro asked, or the first site when none is asked; 404 for an unknown metro.
 * - an external-IP echo: GET /ip answers, as plain text, the address the request came from.
 * start() also starts the NDT server stand-in, NdtServerStub.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StubServers {

    /** Metro code, city. */
    static final String[][] SITES = {
            {"lga", "New York"}, {"lhr", "London"}, {"ams", "Amsterdam"}, {"hnd", "Tokyo"},
            {"syd", "Sydney"}};

    private static StubServers running;

    private final HttpServer http;
    private final String ndtHost;

    private StubServers(String ndtHost) throws IOException {
        this.ndtHost = ndtHost;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/ndt", this::lookup);
        http.createContext("/ip", exchange -> reply(exchange, 200, "text/plain",
                exchange.getRemoteAddress().getAddress().getHostAddress()));
        http.start();
    }

    /** Starts the stand-ins once; later calls return the running ones. */
    public static synchronized StubServers start() throws IOException {
        if (running == null) {
            String host = InetAddress.getLoopbackAddress().getHostAddress();
            NdtServerStub.start(host);
            running = new StubServers(host);
        }
        return running;
    }

    public String namingServiceUrl() {
        return "http://" + ndtHost + ":" + http.getAddress().getPort() + "/";
    }

    public String extIpUrl() {
        return namingServiceUrl() + "ip";
    }

    private void lookup(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        // Only metro is read here and address_family is ignored, so fqdn is always the loopback
        // host, while the real naming service picks a server reachable over the family asked.
        String metro = query.get("metro");
        for (String[] site : SITES) {
            if (metro == null || site[0].equals(metro)) {
                reply(exchange, 200, "application/json",
                        "{\"fqdn\": \"" + ndtHost + "\", \"city\": \"" + site[1] + "\"}");
                return;
            }
        }
        reply(exchange, 404, "text/plain", "No site in metro " + metro);
    }

    private static void reply(HttpExchange exchange, int status, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
