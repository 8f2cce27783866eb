/*
 * Stand-in for the bike data cloud server, for tests and the start of the app: the real server
 * can't be had. Written for this project from the calls that BikeDataCloudApi makes and from how
 * the app reads the answers. It serves every endpoint that client calls, on 127.0.0.1, from state
 * that starts from a JSON seed (stubs/seed.json) and changes only through the API (see CloudData).
 */
package stubs.bikedatacloud;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * URLs are {@code <base><endpoint>[/<iccid>]?apikey=<key>[&more]}. All endpoints but app_adjust
 * and register_new_user need HTTP Basic credentials of a stored account; the api key only has to
 * be present.
 */
public final class BikeDataCloudServer {
    private final HttpServer server;
    private final ExecutorService executor;
    private final CloudData data;

    private BikeDataCloudServer(HttpServer server, ExecutorService executor, CloudData data) {
        this.server = server;
        this.executor = executor;
        this.data = data;
    }

    /** Starts on 127.0.0.1 at the port (0 = any free port) with the state read from the seed. */
    public static BikeDataCloudServer start(int port, Path seed) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            CloudData data = new CloudData(JsonParser.parseString(Files.readString(seed)).getAsJsonObject(), base);
            ExecutorService executor = Executors.newFixedThreadPool(4);
            BikeDataCloudServer cloud = new BikeDataCloudServer(server, executor, data);
            server.createContext("/", cloud::handle);
            server.setExecutor(executor);
            server.start();
            return cloud;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** For instance "http://127.0.0.1:8089/". */
    public String baseUrl() {
        return data.baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Arguments: [seed path, default stubs/seed.json] [port, default 8089]. Runs until killed. */
    public static void main(String[] args) {
        Path seed = Path.of(args.length > 0 ? args[0] : "stubs/seed.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        System.out.println(start(port, seed).baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && data.isPage(path)) {
                send(exchange, 200, path.endsWith(".png") ? "image/png" : "text/html; charset=utf-8", data.page(path));
                return;
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (!query.containsKey("apikey")) {
                reply(exchange, CloudData.Reply.status(403, "NO API KEY"));
                return;
            }
            JsonObject body = null;
            if (method.equals("PUT") || method.equals("POST")) {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonElement parsed = text.isBlank() ? null : JsonParser.parseString(text);
                if (parsed == null || !parsed.isJsonObject()) {
                    reply(exchange, CloudData.Reply.status(400, "NO JSON OBJECT"));
                    return;
                }
                body = parsed.getAsJsonObject();
            }
            String[] segments = path.split("/", 2);
            String endpoint = method + " " + segments[0];
            String iccid = segments.length > 1 && !segments[1].isEmpty() ? segments[1] : null;
            if (endpoint.equals("GET app_adjust")) {
                reply(exchange, data.appAdjust());
                return;
            }
            if (endpoint.equals("PUT register_new_user")) {
                reply(exchange, data.registerNewUser(body));
                return;
            }
            String account = login(exchange.getRequestHeaders().getFirst("Authorization"));
            if (account == null) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"bikedatacloud\"");
                reply(exchange, CloudData.Reply.status(401, "UNAUTHORIZED"));
                return;
            }
            reply(exchange, switch (endpoint) {
                case "GET myuser" -> data.myUser(account);
                case "PUT myuser" -> data.putMyUser(account, body);
                case "PUT add_assets" -> data.addAssets(account, body);
                case "PUT add_assets_info" -> data.addAssetsInfo(account, body);
                case "GET myinfo" -> data.myInfo(account, iccid, query.get("set_lock"));
                case "PUT myinfo" -> data.putMyInfo(account, body);
                case "GET myroutes" -> data.myRoutes(account, iccid, query.get("detail_for"));
                case "GET myevents" -> data.myEvents(account);
                case "PUT myevents" -> data.putMyEvents(account, body);
                case "GET myfreeroutes" -> data.myFreeRoutes(account, iccid, query.get("startdate"),
                        query.get("stopdate"), query.containsKey("details"));
                case "GET mymanroutes" -> data.manRoutes(account, iccid, query.get("for_month"), query.get("id"),
                        query.containsKey("details"));
                case "POST mymanroutes" -> data.postManRoute(account, iccid, body);
                case "PUT add_key" -> data.putKey(account, body);
                default -> CloudData.Reply.status(404, "NO SUCH ENDPOINT");
            });
        } catch (RuntimeException e) {
            reply(exchange, CloudData.Reply.status(400, "BAD REQUEST: " + e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    /** The account named by HTTP Basic credentials, or null when they match none. */
    private String login(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon < 0 ? null : data.login(pair.substring(0, colon), pair.substring(colon + 1));
    }

    /** Parameters without a value, like "details", map to "". */
    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                String key = eq < 0 ? part : part.substring(0, eq);
                String value = eq < 0 ? "" : part.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, CloudData.Reply reply) throws IOException {
        String json = new GsonBuilder().disableHtmlEscaping().create().toJson(reply.json);
        send(exchange, reply.code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
