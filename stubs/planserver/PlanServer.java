/*
 * Stand-in for the canteen plan server, which cannot be reached from here. It serves from a data
 * folder the day plans that FileXml.refresh asks for and the meal images that the plans name.
 *
 * Run: java stubs/planserver/PlanServer.java <data dir> <port>
 * and start the app with the system property planserver=http://localhost:<port>.
 *
 * GET /bilderspeiseplan/xml.php?plan=P&tag=D&monat=M&jahr=Y answers <data dir>/P/Y-M-D.xml, or an
 * empty <speiseplan> for a day that has no file. Any other path answers the file of that path
 * under <data dir> (the images that img_big names) with Last-Modified taken from the file; HEAD
 * answers the headers alone.
 */
package planserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

public class PlanServer {
    private static final String EMPTY_PLAN = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><speiseplan></speiseplan>";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Plan server on http://localhost:" + server.getAddress().getPort() + "/");
    }

    /**
     * Starts serving dir on the loopback address; port 0 takes a free port.
     */
    public static HttpServer start(File dir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                serve(dir, exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void serve(File dir, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(dir, path);
        if (path.equals("/bilderspeiseplan/xml.php")) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            file = new File(dir, query.get("plan") + "/" + query.get("jahr") + "-" + query.get("monat")
                    + "-" + query.get("tag") + ".xml");
            if (!file.isFile()) {
                send(exchange, "text/xml; charset=UTF-8", EMPTY_PLAN.getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC)));
        String type = URLConnection.guessContentTypeFromName(file.getName());
        send(exchange, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }
}
