/*
 * Stand-in for the ad SDK's server (an outside ad service, not rebuilt here): a plain HTTP server on
 * 127.0.0.1 on a free port, with in-memory state. The SDK reaches it through its own setting, the
 * manifest meta-data adiscope_sub_domain (a full address replaces the server's base URL).
 *
 * Routes are kept in one table keyed by "METHOD /path/{var}"; later parts add theirs with route().
 * The calls here: session init (checks the request's signature with the media's secret and hands
 * out a session key), unit status, the video reward (takes each token videoToken handed out once,
 * for its unit) and the SDK's events. Every call but session init and the images needs
 * "Authorization: Bearer <session key>", else 401.
 * The offerwall: its units (OFFERWALL_UNITS), the entry check, the top carousel, the tabs' pages
 * (curation, campaigns sorted and paged) and the campaigns' images (PNGs made on request).
 * The offerwall detail: item detail, join, complete, sponsorship validation and done, kept per user
 * (PARTICIPATION); the landing pages the joins open outside the app, and the unit's help page.
 */
package adserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AdServer {

    /** One request: method, path, the form/query fields, the path's {vars} and the headers. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Map<String, String> vars = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public String field(String name) {
            return fields.getOrDefault(name, "");
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        @Override
        public String toString() {
            return method + " " + path + " " + fields;
        }
    }

    public interface Route {
        /** Returns {code, body}: body is an object written as JSON, or null. */
        Object[] handle(Request request) throws Exception;
    }

    /** Media id to its secret. */
    public static final Map<String, String> MEDIA = new ConcurrentHashMap<>();
    /** Media id to the flags session init answers with (SessionInit's fields). */
    public static final Map<String, Map<String, Object>> MEDIA_FLAGS = new ConcurrentHashMap<>();
    /** Session key to media id. */
    public static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
    /** Unit status by "kind/unitId" (kind: video, offerwall, rewarded-interstitial). */
    public static final Map<String, Map<String, Object>> UNITS = new ConcurrentHashMap<>();
    /** Every request received, in order. */
    public static final List<Request> RECEIVED = new CopyOnWriteArrayList<>();
    /** Paths answered with 503 (the server refusing for a while). */
    public static final Set<String> REFUSING = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Video tokens handed out (videoToken) and not yet rewarded, to their unit id. */
    public static final Map<String, String> VIDEO_TOKENS = new ConcurrentHashMap<>();

    private static final Map<String, Route> ROUTES = new ConcurrentHashMap<>();
    private static final Gson GSON = new Gson();
    private static HttpServer server;
    private static String baseUrl;

    static {
        route("POST", "/v2/session/init", AdServer::sessionInit);
        route("GET", "/v2/unit/{kind}/{unitId}/status", r -> {
            Map<String, Object> unit = UNITS.get(r.vars.get("kind") + "/" + r.vars.get("unitId"));
            return unit == null ? reply(404, null) : reply(200, unit);
        });
        route("POST", "/v2/reward/video", r -> takeToken(VIDEO_TOKENS, r));
        route("POST", "/v2/event", r -> reply(200, null));
        offerwallRoutes();
        offerwallDetailRoutes();
    }

    private AdServer() {
    }

    /** Starts the server once and returns its base URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", AdServer::serve);
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        return baseUrl;
    }

    /**
     * A new video token for a video unit, as the server hands one out with each rewarded video it
     * serves; the video reward call takes it once, for its unit.
     */
    public static String videoToken(String unitId) {
        return handOut(VIDEO_TOKENS, unitId);
    }

    /** A new token for the unit, kept in tokens until a reward call takes it. */
    private static String handOut(Map<String, String> tokens, String unitId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, unitId);
        return token;
    }

    /** A reward call: its videoToken must be one handed out for its unitId, and is taken once. */
    private static Object[] takeToken(Map<String, String> tokens, Request r) {
        return tokens.remove(r.field("videoToken"), r.field("unitId"))
                ? reply(200, null) : reply(400, Collections.singletonMap("error", "unknown video token"));
    }

    public static void route(String method, String pattern, Route route) {
        ROUTES.put(method + " " + pattern, route);
    }

    public static Object[] reply(int code, Object body) {
        return new Object[]{code, body};
    }

    /** The requests received on a path, in order. */
    public static List<Request> received(String path) {
        List<Request> list = new CopyOnWriteArrayList<>();
        for (Request r : RECEIVED) {
            if (r.path.equals(path)) {
                list.add(r);
            }
        }
        return list;
    }

    // ---- The offerwall list screen ----

    /**
     * Offerwall units by id: "active", "childAllowed", "blockRestricted" (Boolean), "title",
     * "color" ({r, g, b}), "tabs" ({name, title, order, isDefaultTab}), "carousel" ({type, flag,
     * count, title}; absent: no carousel).
     */
    public static final Map<String, Map<String, Object>> OFFERWALL_UNITS = new ConcurrentHashMap<>();
    /** Campaigns by "unitId/tabName": CampaignItem's fields plus "createdAt", "curation", "carousel". */
    public static final Map<String, List<Map<String, Object>>> OFFERWALL_CAMPAIGNS = new ConcurrentHashMap<>();

    private static final String[] NAMES = {"Puzzle Land", "Daily Coffee", "Star Racer", "Book Club", "Fit Walk",
            "Card Master", "Pet Story", "Music Box", "Shop Plus"};
    private static final int[] PALETTE = {0x4CAF50, 0x2196F3, 0xFF9800, 0x9C27B0, 0xF44336, 0x009688};

    private static void offerwallRoutes() {
        route("GET", "/v2/offerwall/unit/{unitId}", r -> {
            Map<String, Object> unit = OFFERWALL_UNITS.get(r.vars.get("unitId"));
            if (unit == null) {
                return reply(404, null);
            }
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("unitActive", unit.get("active"));
            body.put("allowedFamilyPolicy", Boolean.TRUE.equals(unit.get("childAllowed")) || "NO".equals(r.field("childYN")));
            body.put("guid", "guid-" + r.vars.get("unitId"));
            body.put("tabCustom", Map.of("tabInfo", unit.get("tabs")));
            body.put("theme", Map.of("title", unit.get("title"), "rewardUnitImgUrl", baseUrl + "/img/reward.png", "bgColor", unit.get("color")));
            return reply(200, body);
        });
        route("POST", "/v2/offerwall/{unitId}/entry", r -> {
            Map<String, Object> unit = OFFERWALL_UNITS.get(r.vars.get("unitId"));
            if (unit == null) {
                return reply(404, null);
            }
            boolean refused = Boolean.parseBoolean(r.field("restricted")) && Boolean.TRUE.equals(unit.get("blockRestricted"));
            return reply(200, Map.of("result", true, "code", refused ? 2 : 1, "message", refused ? "restricted" : "ok",
                    "clientTitle", refused ? "Entry restricted" : "",
                    "clientMessage", refused ? "The offerwall is not available on this device." : ""));
        });
        route("GET", "/v2/offerwall/{unitId}/carousel", r -> {
            Map<String, Object> unit = OFFERWALL_UNITS.get(r.vars.get("unitId"));
            if (unit == null || unit.get("carousel") == null) {
                return reply(404, null);
            }
            Map<String, Map<String, Object>> items = new LinkedHashMap<>();
            OFFERWALL_CAMPAIGNS.forEach((key, list) -> {
                if (key.startsWith(r.vars.get("unitId") + "/")) {
                    list.stream().filter(c -> Boolean.TRUE.equals(c.get("carousel"))).forEach(c -> items.put((String) c.get("campaignKey"), c));
                }
            });
            Map<String, Object> body = new LinkedHashMap<>((Map<String, Object>) unit.get("carousel"));
            body.put("items", new java.util.ArrayList<>(items.values()));
            return reply(200, body);
        });
        route("GET", "/v2/offerwall/{unitId}/tab/{tabName}", r -> {
            List<Map<String, Object>> all = OFFERWALL_CAMPAIGNS.get(r.vars.get("unitId") + "/" + r.vars.get("tabName"));
            java.util.Comparator<Map<String, Object>> order = sortOrder(r.field("sort"));
            if (all == null || order == null) {
                return reply(all == null ? 404 : 400, null);
            }
            List<Map<String, Object>> sorted = new java.util.ArrayList<>(all);
            sorted.sort(order);
            int page = Integer.parseInt(r.field("page"));
            int size = Integer.parseInt(r.field("size"));
            List<Map<String, Object>> tabList = sorted.subList(Math.min(page * size, sorted.size()), Math.min((page + 1) * size, sorted.size()));
            Map<String, Object> curation = new LinkedHashMap<>();
            if (page == 0) {
                curation.put("title", "Picked for you");
                curation.put("items", all.stream().filter(c -> Boolean.TRUE.equals(c.get("curation"))).toArray());
            }
            return reply(200, Map.of("tabCurationResult", curation, "tabList", tabList));
        });
        route("GET", "/img/{name}", r -> {
            int w = r.fields.containsKey("w") ? Integer.parseInt(r.field("w")) : 120;
            int h = r.fields.containsKey("h") ? Integer.parseInt(r.field("h")) : 120;
            return reply(200, png(w, h, PALETTE[Math.floorMod(r.vars.get("name").hashCode(), PALETTE.length)]));
        });
    }

    /** recommend: the unit's order; highReward and lowReward: by reward; latest: newest first. */
    private static java.util.Comparator<Map<String, Object>> sortOrder(String sort) {
        java.util.Comparator<Map<String, Object>> reward = java.util.Comparator.comparingDouble(c -> ((Number) c.get("rewardAmount")).doubleValue());
        switch (sort) {
            case "recommend": return java.util.Comparator.comparingInt(c -> ((Number) c.get("order")).intValue());
            case "highReward": return reward.reversed();
            case "lowReward": return reward;
            case "latest": return java.util.Comparator.<Map<String, Object>>comparingLong(c -> ((Number) c.get("createdAt")).longValue()).reversed();
            default: return null;
        }
    }

    /**
     * A sample offerwall unit: tabs "all" (the default: `all` campaigns, the first two curated,
     * the next four in the carousel of the given type), "game" (eight) and "shopping" (none).
     */
    public static void offerwallSample(String unitId, int all, String carouselType) throws IOException {
        String base = start();
        List<Map<String, Object>> tabs = List.of(
                Map.of("name", "all", "title", "All", "order", 1, "isDefaultTab", true),
                Map.of("name", "game", "title", "Games", "order", 2, "isDefaultTab", false),
                Map.of("name", "shopping", "title", "Shopping", "order", 3, "isDefaultTab", false));
        OFFERWALL_UNITS.put(unitId, new ConcurrentHashMap<>(Map.of("active", true, "childAllowed", false, "blockRestricted", false,
                "title", "Free Gold", "color", Map.of("r", 0x3D, "g", 0x5A, "b", 0xFE), "tabs", tabs,
                "carousel", Map.of("type", carouselType, "flag", true, "count", 3, "title", "Today's picks"))));
        for (String tab : new String[]{"all", "game", "shopping"}) {
            List<Map<String, Object>> list = new CopyOnWriteArrayList<>();
            int count = tab.equals("all") ? all : tab.equals("game") ? 8 : 0;
            for (int i = 0; i < count; i++) {
                String key = tab + "-" + i;
                Map<String, Object> c = new LinkedHashMap<>();
                c.put("groupId", i % 3 + 1);
                c.put("campaignKey", key);
                c.put("network", "adiscope");
                c.put("order", i);
                c.put("iconUrl", base + "/img/icon-" + key);
                c.put("mainImgUrl", base + "/img/banner-" + key + "?w=560&h=300");
                c.put("eventDetail", "Until the end of the month");
                c.put("title", NAMES[i % NAMES.length] + " " + (i + 1));
                c.put("rewardAmount", (i * 37 % 50 + 1) * 100);
                c.put("rewardUnit", "Gold");
                c.put("actionDesc", i % 2 == 0 ? "Install and open" : "Sign up");
                c.put("adCategory", i % 2 == 0 ? "CPI" : "CPA");
                c.put("packageName", "com.example." + key.replace('-', '.'));
                c.put("desc", "The reward arrives within a day of the action.");
                c.put("label", Map.of("isLbNew", i % 4 == 0, "isLbLimit", i % 5 == 0, "isLbImmediate", i % 3 == 0, "isLbBonus", i % 7 == 0));
                c.put("createdAt", (long) (i * 7919 % 1000));
                c.put("curation", tab.equals("all") && i < 2);
                c.put("carousel", tab.equals("all") && i >= 2 && i < 6);
                list.add(c);
            }
            OFFERWALL_CAMPAIGNS.put(unitId + "/" + tab, list);
        }
        OFFERWALL_SPONSORSHIPS.put("7", new ConcurrentHashMap<>(Map.of("campaignKey", "7|70", "groupId", 7, "adType", "SP_CPA",
                "title", "Sponsor a Tree", "instruction", "Open the page and press Plant.", "desc", "One reward per person.",
                "rewardAmount", 300, "rewardUnit", "Gold", "actionDesc", "Plant a tree", "iconUrl", base + "/img/sponsor-7")));
    }

    // ---- The offerwall detail ----

    /** Sponsorships by id: "campaignKey" ("id|creativesId"), the detail's fields, "errorCode" (what validation refuses with). */
    public static final Map<String, Map<String, Object>> OFFERWALL_SPONSORSHIPS = new ConcurrentHashMap<>();
    /** A user's campaigns by "user/campaignKey" (user: the user id's first part): "clicked", "clickDoneTime", "completed". */
    public static final Map<String, Map<String, Object>> PARTICIPATION = new ConcurrentHashMap<>();

    /**
     * Campaigns may also hold "adType" (else adCategory), "packageName" (CPI), "desc", "instruction",
     * "closed", "joinCode" with "joinTitle"/"joinMessage" (a join refused with that code) and
     * "refreshReward" (a new reward: the next join takes it and answers 4000 with the campaign at it).
     */
    private static void offerwallDetailRoutes() {
        route("POST", "/v2/offerwall/item/detail", r -> {
            Map<String, Object> offer = offer(r.field("campaignKey"));
            if (offer == null) {
                return reply(200, Map.of("clientTitle", "Campaign ended", "clientMessage", "This campaign is no longer available."));
            }
            Map<String, Object> body = new LinkedHashMap<>(offer);
            body.putIfAbsent("adType", offer.get("adCategory"));
            body.put("landingUrl", landing(offer, null));
            body.put("doneInfo", done(r, offer));
            return reply(200, body);
        });
        route("POST", "/v2/offerwall/done", r -> {
            Map<String, Object> offer = offer(r.field("campaignKey"));
            return offer == null ? reply(404, null) : reply(200, done(r, offer));
        });
        route("POST", "/v2/offerwall/join", r -> {
            Map<String, Object> offer = offer(r.field("campaignKey"));
            Map<String, Object> state = offer == null ? null : participation(r.field("userId"), offer);
            int code = offer == null || Boolean.TRUE.equals(offer.get("closed")) ? 6100
                    : Boolean.TRUE.equals(state.get("completed")) ? 3100 : ((Number) offer.getOrDefault("joinCode", 1)).intValue();
            Map<String, Object> body = new LinkedHashMap<>(Map.of("result", code == 1, "code", code));
            if (code == 1 && offer.containsKey("refreshReward")) {
                offer.put("rewardAmount", offer.remove("refreshReward"));
                body.put("code", 4000);
                body.put("result", false);
                body.put("refreshCampaign", Map.of("rewardAmount", offer.get("rewardAmount"), "rewardUnit", offer.get("rewardUnit")));
                body.put("refreshActionUrl", landing(offer, r.field("userId")));
            } else if (code == 1) {
                body.put("actionUrl", landing(offer, r.field("userId")));
            } else if (offer != null && offer.containsKey("joinTitle")) {
                body.put("clientTitle", offer.get("joinTitle"));
                body.put("clientMessage", offer.get("joinMessage"));
            }
            if (code == 1) {
                state.put("clicked", true);
            }
            return reply(200, body);
        });
        route("POST", "/v2/offerwall/complete", r -> {
            Map<String, Object> offer = offer(r.field("campaignKey"));
            if (offer == null) {
                return reply(200, Map.of("result", false, "code", 6100));
            }
            Map<String, Object> state = participation(r.field("userId"), offer);
            boolean done = Boolean.TRUE.equals(state.put("completed", true));
            return reply(200, Map.of("result", !done, "code", done ? 3100 : 1));
        });
        route("POST", "/v2/offerwall/sponsorship/validate", r -> {
            Map<String, Object> sponsorship = OFFERWALL_SPONSORSHIPS.get(r.field("groupId"));
            int code = sponsorship == null ? 1001 : Boolean.TRUE.equals(participation(r.field("userId"), sponsorship).get("completed"))
                    ? 1006 : ((Number) sponsorship.getOrDefault("errorCode", 0)).intValue();
            return reply(200, Map.of("valid", code == 0, "errorCode", code));
        });
        // Opened outside the app: a CPCA's first visit is its click step; an install (CPI) is
        // completed by the app, any other visit completes the campaign.
        route("GET", "/v2/offerwall/landing/{campaignKey}", r -> {
            Map<String, Object> offer = offer(r.vars.get("campaignKey"));
            if (offer == null || r.field("userId").isEmpty()) {
                return reply(404, null);
            }
            Map<String, Object> state = participation(r.field("userId"), offer);
            String type = String.valueOf(offer.getOrDefault("adType", offer.get("adCategory")));
            if (type.endsWith("CPCA") && ((Number) state.get("clickDoneTime")).longValue() == 0) {
                state.put("clickDoneTime", System.currentTimeMillis());
            } else if (!type.equals("CPI")) {
                state.put("completed", true);
            }
            return reply(200, "<html><body><h1>" + offer.get("title") + "</h1></body></html>");
        });
        route("GET", "/v2/offerwall/{unitId}/document", r -> OFFERWALL_UNITS.containsKey(r.vars.get("unitId"))
                ? reply(200, "<html><body><h1>Help</h1><p>Rewards arrive after the campaign's action is done.</p></body></html>")
                : reply(404, null));
    }

    /** A campaign of any unit by its key, else a sponsorship by the key's first part (its id). */
    private static Map<String, Object> offer(String campaignKey) {
        for (List<Map<String, Object>> list : OFFERWALL_CAMPAIGNS.values()) {
            for (Map<String, Object> c : list) {
                if (campaignKey.equals(c.get("campaignKey"))) {
                    return c;
                }
            }
        }
        return OFFERWALL_SPONSORSHIPS.get(campaignKey.split("\\|")[0]);
    }

    private static Map<String, Object> participation(String userId, Map<String, Object> offer) {
        return PARTICIPATION.computeIfAbsent(userId.split("\\|")[0] + "/" + offer.get("campaignKey"),
                k -> new ConcurrentHashMap<>(Map.of("clicked", false, "clickDoneTime", 0L, "completed", false)));
    }

    private static Map<String, Object> done(Request r, Map<String, Object> offer) {
        Map<String, Object> state = participation(r.field("userId"), offer);
        return Map.of("canParticipate", !Boolean.TRUE.equals(state.get("completed")), "clicked", state.get("clicked"),
                "cpcaInfo", Map.of("clickDoneTime", state.get("clickDoneTime")));
    }

    private static String landing(Map<String, Object> offer, String userId) {
        String url = baseUrl + "/v2/offerwall/landing/" + java.net.URLEncoder.encode((String) offer.get("campaignKey"), StandardCharsets.UTF_8);
        return userId == null ? url : url + "?userId=" + java.net.URLEncoder.encode(userId, StandardCharsets.UTF_8);
    }

    /** A PNG of one colour, w x h pixels. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (java.util.zip.DeflaterOutputStream z = new java.util.zip.DeflaterOutputStream(pixels)) {
            byte[] row = new byte[1 + 3 * w];
            for (int x = 0; x < w; x++) {
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
            for (int y = 0; y < h; y++) {
                z.write(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        java.io.DataOutputStream d = new java.io.DataOutputStream(out);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    private static Object[] sessionInit(Request r) throws Exception {
        String secret = MEDIA.get(r.field("mediaId"));
        if (secret == null) {
            return reply(403, Collections.singletonMap("error", "unknown media"));
        }
        String data = r.field("mediaId") + ":" + r.field("udid") + ":" + r.field("adid") + ":" + r.field("sessionTime");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        if (!expected.equals(r.field("signature")) || !r.field("udid").equals(r.header("udid"))) {
            return reply(401, Collections.singletonMap("error", "bad signature"));
        }
        String key = UUID.randomUUID().toString();
        SESSIONS.put(key, r.field("mediaId"));
        Map<String, Object> body = new LinkedHashMap<>(MEDIA_FLAGS.getOrDefault(r.field("mediaId"), Collections.emptyMap()));
        body.put("sessionKey", key);
        return reply(200, body);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Request request = new Request(method, path);
        exchange.getRequestHeaders().forEach((k, v) -> request.headers.put(k.toLowerCase(), v.get(0)));
        parseForm(exchange.getRequestURI().getRawQuery(), request.fields);
        parseForm(read(exchange.getRequestBody()), request.fields);
        RECEIVED.add(request);
        Object[] result;
        try {
            Route route = match(request);
            String auth = request.header("Authorization");
            if (route == null) {
                result = reply(404, null);
            } else if (REFUSING.contains(path)) {
                result = reply(503, null);
            } else if (!path.equals("/v2/session/init") && !path.startsWith("/img/") && !path.startsWith("/v2/offerwall/landing/")
                    && (auth == null || !auth.startsWith("Bearer ") || !SESSIONS.containsKey(auth.substring(7)))) {
                result = reply(401, Collections.singletonMap("error", "no session"));
            } else {
                result = route.handle(request);
            }
        } catch (Exception e) {
            result = reply(500, Collections.singletonMap("error", String.valueOf(e)));
        }
        boolean image = result[1] instanceof byte[];
        boolean page = result[1] instanceof String;
        byte[] body = result[1] == null ? new byte[0] : image ? (byte[]) result[1]
                : (page ? (String) result[1] : GSON.toJson(result[1])).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", image ? "image/png" : page ? "text/html" : "application/json");
        exchange.sendResponseHeaders((Integer) result[0], body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Route match(Request request) {
        String[] parts = request.path.split("/");
        for (Map.Entry<String, Route> e : ROUTES.entrySet()) {
            String[] key = e.getKey().split(" ", 2);
            String[] pattern = key[1].split("/");
            if (!key[0].equals(request.method) || pattern.length != parts.length) {
                continue;
            }
            Map<String, String> vars = new LinkedHashMap<>();
            boolean ok = true;
            for (int i = 0; i < parts.length && ok; i++) {
                if (pattern[i].startsWith("{")) {
                    vars.put(pattern[i].substring(1, pattern[i].length() - 1), decode(parts[i]));
                } else {
                    ok = pattern[i].equals(parts[i]);
                }
            }
            if (ok) {
                request.vars.putAll(vars);
                return e.getValue();
            }
        }
        return null;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    // ---- Rewarded interstitial ----
    // The media's setup is RI_MEDIA by media id (RewardedInterstitialMediaInfo's fields: live,
    // riLoadTimeoutSecond, networks by name with networkTimeout in ms and networkLatency in s). Its
    // units are the UNITS entries "rewarded-interstitial/<unitId>" with RewardedInterstitialUnitInfo's
    // fields (desc, timer, rewardUnit, rewardAmount, active, live, timeLimited, waterfallInstances,
    // biddingInstances). Each unit info hands out new trace ids and a video token; the reward call
    // takes a token once, for its unit. The user id must be the SDK's "base64|gaid|unitId..." form.

    public static final Map<String, Map<String, Object>> RI_MEDIA = new ConcurrentHashMap<>();
    /** Video tokens handed out with unit info and not yet rewarded, to their unit id. */
    public static final Map<String, String> RI_TOKENS = new ConcurrentHashMap<>();
    private static final String RI = "rewarded-interstitial/";

    static {
        route("GET", "/v2/rewarded-interstitial/media", r -> {
            Map<String, Object> media = RI_MEDIA.get(SESSIONS.get(r.header("Authorization").substring(7)));
            if (media == null) {
                return reply(404, null);
            }
            Map<String, Object> body = new LinkedHashMap<>(media);
            Map<String, Object> units = new LinkedHashMap<>();
            UNITS.forEach((key, unit) -> {
                if (key.startsWith(RI)) {
                    units.put(key.substring(RI.length()), unit.get("active"));
                }
            });
            body.put("unitInfo", units);
            return reply(200, body);
        });
        route("GET", "/v2/rewarded-interstitial/unit/{unitId}", r -> {
            String unitId = r.vars.get("unitId");
            Map<String, Object> unit = UNITS.get(RI + unitId);
            if (unit == null) {
                return reply(404, null);
            }
            if (r.field("userId").split("\\|").length < 3) {
                return reply(400, Collections.singletonMap("error", "bad user id"));
            }
            String token = handOut(RI_TOKENS, unitId);
            Map<String, Object> body = new LinkedHashMap<>(unit);
            body.put("adUnitId", unitId);
            body.put("xb3TraceId", UUID.randomUUID().toString());
            body.put("token", token);
            for (String list : new String[]{"waterfallInstances", "biddingInstances"}) {
                List<Map<String, Object>> instances = new java.util.ArrayList<>();
                for (Object instance : (List<?>) unit.getOrDefault(list, Collections.emptyList())) {
                    Map<String, Object> traced = new LinkedHashMap<>((Map<String, Object>) instance);
                    traced.put("adiscopeTraceId", UUID.randomUUID().toString());
                    instances.add(traced);
                }
                body.put(list, instances);
            }
            return reply(200, body);
        });
        route("POST", "/v2/reward/rewarded-interstitial", r -> takeToken(RI_TOKENS, r));
        route("POST", "/v2/rewarded-interstitial/stats/view", r -> r.field("userId").split("\\|").length < 3
                ? reply(400, Collections.singletonMap("error", "bad user id")) : reply(200, null));
    }
}
