/*
 * Stand-in for the site's backend, which can't be reached from here: the update check, the APK
 * file, and the push token (/fcm/new|login|changed|logout) and installation id (/fid/register|login)
 * reports. It keeps each user's token and id in memory and prints every request with that state.
 *
 * Run: java stubs/server/backend/Backend.java [port] [apk file] [its versionCode]
 * Port 18555 is the one the app's settings name. Without an APK no update is offered.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Backend {
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    public final Map<String, String> installationIds = new ConcurrentHashMap<>();
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;
    private final Path apk;
    private final int apkVersionCode;

    public Backend(int port, Path apk, int apkVersionCode) throws IOException {
        this.apk = apk;
        this.apkVersionCode = apkVersionCode;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18555;
        Path apk = args.length > 1 ? Path.of(args[1]) : null;
        int versionCode = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        new Backend(port, apk, versionCode);
        System.out.println("backend stand-in on http://localhost:" + port);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        Map<String, String> params = parse(query);
        String userId = params.get("userId");
        String missing = null;
        String body = "{}";
        switch (path) {
            case "/update":
                missing = need(params, "version");
                if (missing == null) {
                    boolean newer = apk != null && Integer.parseInt(params.get("version")) < apkVersionCode;
                    String host = exchange.getRequestHeaders().getFirst("Host");
                    body = newer ? "{\"data\":{\"url\":\"http://" + host + "/app.apk\"}}" : "{\"data\":{}}";
                }
                break;
            case "/app.apk":
                if (apk == null) {
                    reply(exchange, 404, "no APK".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                reply(exchange, 200, Files.readAllBytes(apk));
                return;
            case "/fcm/new":
            case "/fcm/changed":
                missing = need(params, "userId", "token");
                if (missing == null) {
                    tokens.put(userId, params.get("token"));
                }
                break;
            case "/fcm/login":
                missing = need(params, "userId", "oldToken");
                if (missing == null) {
                    tokens.put(userId, params.get("oldToken"));
                }
                break;
            case "/fcm/logout":
                missing = need(params, "userId");
                if (missing == null) {
                    tokens.remove(userId);
                }
                break;
            case "/fid/register":
            case "/fid/login":
                missing = need(params, "userId", "fId");
                if (missing == null) {
                    installationIds.put(userId, params.get("fId"));
                }
                break;
            default:
                reply(exchange, 404, "unknown".getBytes(StandardCharsets.UTF_8));
                return;
        }
        System.out.println(exchange.getRequestURI() + (missing != null ? " -> 400, no " + missing : " -> 200")
                + "\n  tokens " + tokens + "\n  installation ids " + installationIds);
        if (missing != null) {
            reply(exchange, 400, ("{\"error\":\"no " + missing + "\"}").getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    // The first of the names that the request lacks or leaves empty, or null
    private static String need(Map<String, String> params, String... names) {
        for (String name : names) {
            String value = params.get(name);
            if (value == null || value.isEmpty()) {
                return name;
            }
        }
        return null;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
