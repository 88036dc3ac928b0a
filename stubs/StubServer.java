// Stand-in server for the outside servers that the app reads (none can be reached here):
// the station page (www.radio-station.example), the time server (www.time100.ru), the
// broadcaster's archive page and feeds (www.broadcaster.example) and the live streams
// (stream.audio-host.example on ports 8040, 8000 and 8010). stubs/hosts points these names at
// this machine for the JVM (-Djdk.net.hosts.file).
//
// It serves the files of a site folder by host name: http://HOST/PATH is SITE/HOST/PATH, and
// "/" is index.html. www.time100.ru "/" is Moscow's time now (UTC+3) from the clock, unless the
// folder holds that page. What the folder does not hold is 404.
//
// Run alone: java stubs/StubServer.java [site folder, default stubs/site] (as root: port 80).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class StubServer {

    public static final int[] PORTS = {80, 8040, 8000, 8010};

    private final Path site;
    private final List<HttpServer> servers = new ArrayList<>();

    public StubServer(Path site) {
        this.site = site;
    }

    public StubServer start() throws IOException {
        for (int port : PORTS) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", this::handle);
            server.start();
            servers.add(server);
        }
        return this;
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = (host == null) ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type;
        if (host.equals("www.time100.ru") && path.equals("/")
                && !Files.exists(site.resolve(host).resolve("index.html"))) {
            String now = ZonedDateTime.now(ZoneOffset.ofHours(3)).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
            body = ("<html><body><div class=\"time\">" + now + "</div></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        } else {
            Path file = site.resolve(host).resolve(path.substring(1) + (path.endsWith("/") ? "index.html" : ""))
                    .normalize();
            if (host.isEmpty() || !file.startsWith(site.resolve(host)) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file);
            String name = file.getFileName().toString();
            type = name.endsWith(".html") ? "text/html; charset=utf-8"
                    : name.endsWith(".xml") ? "text/xml; charset=utf-8" : "audio/wav";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        Path site = Paths.get(args.length > 0 ? args[0] : "stubs/site").toAbsolutePath();
        new StubServer(site).start();
        System.out.println("Stand-in servers on ports 80, 8040, 8000, 8010, site " + site);
    }
}
