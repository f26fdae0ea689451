/*
 * Stand-in for the platform's HTTP API server and its web pages (the sign-in and billing service
 * behind com.brareno; it is not rebuilt here). An HTTP server on 127.0.0.1 on a free port with
 * in-memory state. API replies use the platform's envelope
 * {"result_code", "result_msg", "value", "error_*"}; "00" is OK. The SDK reaches it only through
 * its own server settings (PPApiServer's address setters).
 *
 * Add an endpoint: one line in the route table (static block) and a method that computes the reply
 * from the call. A path ending in "/" serves every path below it.
 */
package platform;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class PlatformServer {
    public static final String OK = "00";

    /** One request: method, path below the prefix, params (query and form body), headers. */
    public static final class Call {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final Map<String, List<String>> headers;

        Call(String method, String path, Map<String, String> params, Map<String, List<String>> headers) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.headers = headers;
        }

        public String param(String name) {
            return params.get(name);
        }
    }

    /** What a route answers: status, content type, body, and extra headers. */
    public static final class Reply {
        final int status;
        final String type;
        final String body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    public interface Route {
        Reply handle(Call call) throws Exception;
    }

    private static final Gson gson = new Gson();
    private static final Map<String, Route> routes = new ConcurrentHashMap<>();
    private static HttpServer server;

    // In-memory state.
    /** Package names of the crack tools the platform knows of. */
    static final List<String> crackApps = new CopyOnWriteArrayList<>(List.of(
            "com.chelpus.lackypatch", "com.dimonvideo.luckypatcher", "com.forpda.lp",
            "com.android.vending.billing.InAppBillingService.LUCK", "cc.madkite.freedom"));

    static {
        routes.put("/app/crack_apps", PlatformServer::crackApps);
        routes.put("/page/", PlatformServer::page);
        routes.put("/static/", PlatformServer::staticFile);
    }

    private PlatformServer() {}

    /** Starts the server once; returns its base URL, e.g. http://127.0.0.1:40123. */
    public static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", PlatformServer::serve);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "platform-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        return "http://" + address();
    }

    /** Adds or replaces a route. */
    public static void route(String path, Route route) {
        routes.put(path, route);
    }

    /** host:port, the form of PPApiServer's address setter. */
    public static synchronized String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    // Routes.

    private static Reply crackApps(Call call) {
        return ok(crackApps);
    }

    /** A plain page naming its path and params; "status" answers with that HTTP status. */
    private static Reply page(Call call) {
        int status = call.param("status") != null ? Integer.parseInt(call.param("status")) : 200;
        StringBuilder html = new StringBuilder("<html><head><title>").append(call.path)
                .append("</title></head><body><h1>").append(call.path).append("</h1><ul>");
        call.params.forEach((k, v) -> html.append("<li>").append(k).append(" = ").append(v).append("</li>"));
        return new Reply(status, "text/html; charset=utf-8", html.append("</ul></body></html>").toString());
    }

    /** A static file (what the game's cached downloads fetch): text naming its path, cacheable for an hour. */
    private static Reply staticFile(Call call) {
        Reply reply = new Reply(200, "text/plain; charset=utf-8", "static " + call.path);
        reply.headers.put("Cache-Control", "public, max-age=3600");
        return reply;
    }

    // Envelope.

    public static Reply ok(Object value) {
        JsonObject body = new JsonObject();
        body.addProperty("result_code", OK);
        body.addProperty("result_msg", "OK");
        body.add("value", gson.toJsonTree(value));
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(body));
    }

    public static Reply error(String code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("result_code", code);
        body.addProperty("result_msg", message);
        body.addProperty("error_message", message);
        body.addProperty("error_host", "127.0.0.1");
        body.addProperty("error_timestamp", String.valueOf(System.currentTimeMillis()));
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(body));
    }

    // HTTP.

    private static void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
            Route route = find(path);
            reply = route == null
                    ? new Reply(404, "text/plain", "no route " + path)
                    : route.handle(new Call(exchange.getRequestMethod(), path, params, exchange.getRequestHeaders()));
        } catch (Exception e) {
            reply = new Reply(500, "text/plain", String.valueOf(e));
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        reply.headers.forEach(exchange.getResponseHeaders()::set);
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The exact path, else the longest route ending in "/" that the path starts with. */
    private static Route find(String path) {
        Route route = routes.get(path);
        String best = null;
        if (route == null) {
            for (String key : routes.keySet()) {
                if (key.endsWith("/") && path.startsWith(key) && (best == null || key.length() > best.length())) {
                    best = key;
                }
            }
        }
        return best == null ? route : routes.get(best);
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq == -1 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(key, eq == -1 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
