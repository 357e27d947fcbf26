package telnovel.phaeps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The core control, backend and update servers for the tests, on 127.0.0.1 port 80 (stubs/hosts
 * maps the code's host names there).
 */
public class CoreServer implements AutoCloseable {
    public final Queue<String> commands = new ConcurrentLinkedQueue<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final Map<String, byte[]> posts = new ConcurrentHashMap<>();
    public volatile int controlCode = 200;
    public volatile int pageCode = 200;
    public volatile String provisioning;
    public volatile byte[] update;
    private final HttpServer server;

    public CoreServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path);
        byte[] body = new byte[0];
        int code = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            posts.put(path, readAll(exchange));
        } else if (path.endsWith("/provisioning/")) {
            code = provisioning == null ? 404 : 200;
            body = provisioning == null ? body : provisioning.getBytes("UTF-8");
        } else if (path.startsWith("/control/")) {
            String command = commands.poll();
            code = controlCode;
            body = command == null ? body : command.getBytes("UTF-8");
        } else if (path.equals("/")) {
            code = update == null ? 404 : 200;
            body = update == null ? body : update;
        } else {
            code = pageCode;
            body = "<html><body>phaeps</body></html>".getBytes("UTF-8");
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The number of core control polls answered so far. */
    public long polls() {
        return requests.stream().filter(r -> r.startsWith("GET /control/") && !r.endsWith("/provisioning/")).count();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
