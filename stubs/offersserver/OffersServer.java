// Stand-in for the offers ad server (not reachable here): serves, on 127.0.0.1, the offer feed
// (GET .../offers/offersfeed/2.1/...), the offers' images (GET /images/<name>.png) and the
// conversion tracker (GET /conversionTracker/api-2_0/startEvent and storeEvent) from the data
// files beside it; "{base}" in the feed becomes this server's address. The tracker keeps each
// storeEvent (an offer tapped in a source game), and a later startEvent of the same trackingId
// and target game is answered as that conversion; any other startEvent gets a 404, which the
// conversion code reads as "no conversion". It records and prints each request.
// Run it alone with: java -cp target/classes offersserver.OffersServer [port]
package offersserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class OffersServer implements AutoCloseable {
    private final ServerSocket socket;
    /** The request lines served so far, such as "GET /images/icon_red.png". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Stored events by trackingId and target bundle id: sourceBundleId, imageName, splitGroup. */
    private final Map<String, String[]> storedEvents = new ConcurrentHashMap<>();

    public OffersServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "offers-server");
        accept.setDaemon(true);
        accept.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread serve = new Thread(() -> serve(client), "offers-server-client");
                serve.setDaemon(true);
                serve.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = OffersServer.class.getResourceAsStream("data/" + name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.US_ASCII));
            String requestLine = reader.readLine();
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                // headers are not needed
            }
            if (requestLine == null) {
                return;
            }
            String target = requestLine.split(" ")[1];
            requests.add("GET " + target);
            System.out.println("offers server GET " + target);
            String path = target.split("\\?")[0];
            int status = 200;
            String type = "application/json";
            String cacheControl = "max-age=1800";
            byte[] body;
            if (path.contains("/offers/offersfeed/2.1/")) {
                body = new String(resource("feed.json"), StandardCharsets.UTF_8).replace("{base}", baseUrl())
                        .getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/images/") && resource(path.substring(8)) != null) {
                body = resource(path.substring(8));
                type = "image/png";
                cacheControl = "max-age=86400";
            } else if (path.endsWith("/conversionTracker/api-2_0/startEvent") && storedEvents.containsKey(conversionKey(target))) {
                String[] stored = storedEvents.get(conversionKey(target));
                body = ("{\"trackingId\":\"" + query(target, "trackingId") + "\",\"targetId\":\""
                        + query(target, "targetBundleId") + "\",\"sourceId\":\"" + stored[0] + "\",\"imageName\":\"" + stored[1]
                        + "\",\"splitGroup\":\"" + stored[2] + "\"}").getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith("/conversionTracker/api-2_0/storeEvent")) {
                storedEvents.put(conversionKey(target), new String[] {
                        query(target, "sourceBundleId"), query(target, "imageName"), query(target, "splitGroup")});
                body = "stored".getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            } else {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            }
            OutputStream out = c.getOutputStream();
            out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                    + "\r\nCache-Control: " + cacheControl + "\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        } catch (IOException e) {
            System.out.println("offers server: " + e);
        }
    }

    /** A stored event's key: its trackingId and target bundle id. */
    private static String conversionKey(String target) {
        return query(target, "trackingId") + "\n" + query(target, "targetBundleId");
    }

    private static String query(String target, String name) {
        int start = target.indexOf(name + "=");
        if (start < 0) {
            return "";
        }
        int end = target.indexOf('&', start);
        return URLDecoder.decode(target.substring(start + name.length() + 1, end < 0 ? target.length() : end), StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        OffersServer server = new OffersServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("offers server at " + server.baseUrl() + "; set -Dvelteno.offers.url=" + server.baseUrl());
        Thread.currentThread().join();
    }
}
