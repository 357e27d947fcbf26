// Stand-in for the servers that phaeps talks to: core control, backend and updates. A small HTTP
// server on 127.0.0.1 port 80 (the code's URLs name no port; stubs/hosts maps their host names
// here). It prints each request. Run as root: java stubs/ControlServer.java FOLDER
//   GET  /control/<id>/provisioning/  FOLDER/provisioning.txt (KEY:value rows), or 404
//   GET  /control/<id>/<ts>/          the first line of FOLDER/commands.txt, removed from it; empty when none
//   GET  /                            FOLDER/update.apk, or 404
//   GET  anything else                a small HTML page (the page of /<id>/)
//   POST /<id>/logs/, /<id>/screenshot/  stored as FOLDER/received/logs.txt (appended), screen.jpg
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

public class ControlServer {
    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args.length > 0 ? args[0] : ".");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> answer(folder, exchange));
        server.start();
        System.out.println("control server on 127.0.0.1:80, folder " + folder.toAbsolutePath());
    }

    private static void answer(Path folder, HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        System.out.println(method + " " + path);
        byte[] body = new byte[0];
        int code = 200;
        if ("POST".equals(method)) {
            Path received = Files.createDirectories(folder.resolve("received"));
            boolean screenshot = path.endsWith("/screenshot/");
            Path file = received.resolve(screenshot ? "screen.jpg" : "logs.txt");
            byte[] posted = readAll(exchange);
            Files.write(file, posted, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    screenshot ? StandardOpenOption.TRUNCATE_EXISTING : StandardOpenOption.APPEND);
            System.out.println("  received " + posted.length + " bytes: " + file);
        } else if (path.startsWith("/control/") && path.endsWith("/provisioning/")) {
            Path provisioning = folder.resolve("provisioning.txt");
            code = Files.exists(provisioning) ? 200 : 404;
            body = code == 200 ? Files.readAllBytes(provisioning) : body;
        } else if (path.startsWith("/control/")) {
            Path commands = folder.resolve("commands.txt");
            if (Files.exists(commands)) {
                List<String> lines = Files.readAllLines(commands);
                if (!lines.isEmpty()) {
                    body = lines.remove(0).getBytes(StandardCharsets.UTF_8);
                    Files.write(commands, lines);
                    System.out.println("  command sent: " + new String(body, StandardCharsets.UTF_8));
                }
            }
        } else if (path.equals("/")) {
            Path update = folder.resolve("update.apk");
            code = Files.exists(update) ? 200 : 404;
            body = code == 200 ? Files.readAllBytes(update) : body;
        } else {
            body = "<html><body><h1>phaeps</h1></body></html>".getBytes(StandardCharsets.UTF_8);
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
}
