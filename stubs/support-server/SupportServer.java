// Stand-in for the support server (the operator's side), which commands the device and can't be had here.
// Plain JDK:  java stubs/support-server/SupportServer.java [port]   (default 8089, run from the project root)
// The sessions come from sessions.json beside this file, keyed by session code. Everything the app sends is
// printed (the operator's view); POST /<code>/operator queues one event for the app, so a person with curl,
// or a test, plays the operator.
package net.calrinex.support.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sends every request to one handler, which logs the path and body and then routes on the path.
 * For connect, it looks up the session code in the sessions text with the regex helpers and, if
 * the code is found, opens an empty event queue for it. getToken returns a random token for any
 * id. files serves only regular files inside the server's folder. For a connected code, events
 * returns and clears the queue under that queue's lock, and operator appends to it. request,
 * message and typing are only acknowledged. Other paths, and calls for codes that have not
 * connected, get 404 with an empty object.
 */
public class SupportServer {
    public final HttpServer http;
    /** "<path> <body>" of every call, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final Path dir;
    private final String sessions;
    /** The events waiting for each connected session code. */
    private final Map<String, List<String>> events = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port, Paths.get("stubs/support-server"));
        System.out.println("Support server stand-in on http://127.0.0.1:" + port + "/");
    }

    public static SupportServer start(int port, Path dir) throws IOException {
        return new SupportServer(port, dir);
    }

    private SupportServer(int port, Path dir) throws IOException {
        this.dir = dir.toAbsolutePath().normalize();
        sessions = new String(Files.readAllBytes(this.dir.resolve("sessions.json")), StandardCharsets.UTF_8);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(path + " " + body);
        System.out.println(exchange.getRequestMethod() + " /" + path + " " + body);
        String[] parts = path.split("/", 2);

        if (path.equals("connect")) {
            String code = stringAt(body, "session").trim();
            String session = objectAt(sessions, code);
            if (session == null) {
                reply(exchange, 404, "{}");
            } else {
                events.put(code, new ArrayList<>());
                reply(exchange, 200, session);
            }
        } else if (parts[0].equals("getToken") && parts.length == 2) {
            reply(exchange, 200, "{\"token\":\"" + UUID.randomUUID() + "\",\"apiKey\":\"stand-in\",\"sessionId\":\""
                    + parts[1] + "\"}");
        } else if (parts[0].equals("files") && parts.length == 2) {
            Path file = dir.resolve(parts[1]).normalize();
            if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
                reply(exchange, 404, "{}");
            } else {
                send(exchange, 200, Files.readAllBytes(file));
            }
        } else if (parts.length == 2 && events.containsKey(parts[0])) {
            List<String> queue = events.get(parts[0]);
            switch (parts[1]) {
                case "events":
                    synchronized (queue) {
                        reply(exchange, 200, "{\"events\":[" + String.join(",", queue) + "]}");
                        queue.clear();
                    }
                    break;
                case "operator":
                    synchronized (queue) {
                        queue.add(body);
                    }
                    reply(exchange, 200, "{}");
                    break;
                case "request":
                case "message":
                case "typing":
                    reply(exchange, 200, "{}");
                    break;
                default:
                    reply(exchange, 404, "{}");
            }
        } else {
            reply(exchange, 404, "{}");
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The string stored under key in a JSON text, or "". */
    static String stringAt(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    /** The text of the object stored under key in a JSON text, or null. */
    static String objectAt(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\\{").matcher(json);
        if (!m.find())
            return null;
        int start = m.end() - 1;
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\')
                    i++;
                else if (c == '"')
                    inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return json.substring(start, i + 1);
            }
        }
        return null;
    }
}
