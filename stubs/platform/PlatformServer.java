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

import com.android.vending.billing.InAppBillingService;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import googlesignin.GoogleSignIn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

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
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int status, String type, byte[] body) {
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
    /** The registered app: id, key and secret. */
    static final long APP_ID = 1;
    static final String APP_KEY = "test_app_key";
    static final String APP_SECRET = "test_app_secret";
    /** Logged-in sessions: access token to member id. */
    public static final Map<String, Long> sessions = new ConcurrentHashMap<>();
    /** Certification: member id to issued cert info; app-certification param to member id. */
    public static final Map<Long, String> certs = new ConcurrentHashMap<>();
    static final Map<String, Long> certParams = new ConcurrentHashMap<>();
    /** Banners by list ("maintenance", "promotion:<payload>"), each in the API's fields. */
    public static final Map<String, List<Map<String, Object>>> banners = new ConcurrentHashMap<>();
    /** Push tokens by member id; advertising consent ("ad_yn", "ad_night_yn") by udid. */
    public static final Map<Long, String> pushTokens = new ConcurrentHashMap<>();
    public static final Map<String, Map<String, String>> advertise = new ConcurrentHashMap<>();
    /** Members whose analytics were sent. */
    public static final List<Long> analytics = new CopyOnWriteArrayList<>();

    /** A product on sale: its type ("CONSUMABLE", "SUBSCRIPTION") and price (won). */
    public static final class Product {
        final String type;
        final long price;

        public Product(String type, long price) {
            this.type = type;
            this.price = price;
        }
    }

    /** A verified store purchase: its pay id, buyer, and whether it was finished. */
    static final class Pay {
        final String payId = UUID.randomUUID().toString();
        final long memberId;
        volatile boolean effected;

        Pay(long memberId) {
            this.memberId = memberId;
        }
    }

    /** What a member may pay in a month (won). */
    public static final long PAY_LIMIT = 500_000;
    /** Products by in-app id. */
    public static final Map<String, Product> products = new ConcurrentHashMap<>(Map.of(
            "gold_100", new Product("CONSUMABLE", 1_100),
            "gold_1000", new Product("CONSUMABLE", 11_000),
            "first_pack", new Product("CONSUMABLE", 3_300),
            "vip_month", new Product("SUBSCRIPTION", 9_900),
            "gold_max", new Product("CONSUMABLE", 990_000)));
    /** What each member paid this month (verified purchases), by member id. */
    public static final Map<Long, Long> payments = new ConcurrentHashMap<>();
    /** Developer payloads issued for a purchase: payload to member, in-app id, tid, user payload. */
    static final Map<String, JsonObject> payloads = new ConcurrentHashMap<>();
    /** Verified purchases by store purchase token. */
    static final Map<String, Pay> pays = new ConcurrentHashMap<>();
    /** Store orders that were cancelled (refunded) after the purchase, by order id. */
    public static final List<String> canceledOrders = new CopyOnWriteArrayList<>();
    /** The files served under /static/, by path (e.g. /static/cards/deck.png). */
    public static final Map<String, byte[]> staticFiles = new ConcurrentHashMap<>();
    /** Push permission by member id (older API and /push/allow; the token is in pushTokens). */
    public static final Map<Long, Boolean> pushAllow = new ConcurrentHashMap<>();
    /** Per-device test state (udid -> values); /test/reset drops a device's. */
    public static final Map<String, Map<String, Object>> devices = new ConcurrentHashMap<>();

    static {
        routes.put("/app/crack_apps", PlatformServer::crackApps);
        routes.put("/static/", PlatformServer::staticFile);
        // The older API (com.brareno.core): form posts, snake_case values, member by access_token header.
        routes.put("/pay/ci_paylimit", PlatformServer::corePayLimit);
        routes.put("/gcm/", PlatformServer::gcm);
        routes.put("/custom/", PlatformServer::custom);
        routes.put("/test/reset", PlatformServer::testReset);
        routes.put("/page/", PlatformServer::page);
        routes.put("/image/", PlatformServer::image);
        routes.put("/auth/adult_auth_step0", PlatformServer::certStart);
        routes.put("/adult_auth/app/certification/verify", PlatformServer::certVerify);
        routes.put("/oauth2/authorization-code", PlatformServer::authorizationCode);
        routes.put("/banner/maintenance", call -> ok(banners.getOrDefault("maintenance", List.of())));
        routes.put("/banner/promotion", call -> ok(banners.getOrDefault("promotion:" + call.param("payload"), List.of())));
        routes.put("/eula/publisher_policy", PlatformServer::publisherPolicy);
        routes.put("/eula/terms", PlatformServer::page);
        routes.put("/eula/advertise", PlatformServer::registerAdvertise);
        routes.put("/cs/customer_center", PlatformServer::page);
        routes.put("/push/token", PlatformServer::pushToken);
        routes.put("/push/allow", PlatformServer::pushAllow);
        routes.put("/referrer/invitation", PlatformServer::invitation);
        routes.put("/analytics/member", PlatformServer::memberAnalytics);
        // The older API (com.brareno.core) sends its token as a header, the payment module as a parameter.
        routes.put("/pay/paylimit", call -> core(call) ? corePayLimit(call) : payLimit(call));
        routes.put("/market/v3/sid/", PlatformServer::payload);
        routes.put("/market/v3/verify", PlatformServer::verify);
        routes.put("/market/v3/finish", PlatformServer::finish);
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

    /** A new session for the member, as a login makes it; returns its access token. */
    public static String session(long memberId) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, memberId);
        return token;
    }

    /** A PNG of one colour, named by the path (e.g. /image/ff8800.png). */
    private static Reply image(Call call) throws IOException {
        String name = call.path.substring(call.path.lastIndexOf('/') + 1).replace(".png", "");
        BufferedImage img = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = name.matches("[0-9a-fA-F]{6}") ? Integer.parseInt(name, 16) : 0x808080;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    private static Reply html(String title, String... links) {
        StringBuilder html = new StringBuilder("<html><head><title>").append(title).append("</title></head><body><h1>")
                .append(title).append("</h1>");
        for (int i = 0; i < links.length; i += 2) {
            html.append("<p><a href=\"").append(links[i + 1]).append("\">").append(links[i]).append("</a></p>");
        }
        return new Reply(200, "text/html; charset=utf-8", html.append("</body></html>").toString());
    }

    private static String closeLink(Long memberId, String error) {
        if (memberId == null) {
            return "brareno://closeview?close=true&result=ERR&error=" + error;
        }
        String certInfo = certs.computeIfAbsent(memberId, id -> "CI" + UUID.randomUUID().toString().replace("-", ""));
        return "brareno://closeview?close=true&result=OK&certinfo=" + certInfo;
    }

    /** The certification page: certify here, with a certification app (param issued), or cancel. */
    private static Reply certStart(Call call) {
        Long memberId = call.param("access_token") == null ? null : sessions.get(call.param("access_token"));
        if (memberId == null) {
            return html("본인 확인", "닫기", closeLink(null, "invalid_token"));
        }
        String param = UUID.randomUUID().toString();
        certParams.put(param, memberId);
        return html("본인 확인",
                "휴대폰 인증", closeLink(memberId, null),
                "인증 앱으로 인증", "intent://auth?param=" + param + "#Intent;scheme=passauth;package=com.example.passauth;end",
                "취소", "brareno://closeview?close=true&result=ERR&error=cancel");
    }

    /** The return from the certification app: its param must be one issued to this member. */
    private static Reply certVerify(Call call) {
        Long memberId = call.param("param") == null ? null : certParams.remove(call.param("param"));
        boolean valid = memberId != null && memberId.equals(sessions.get(String.valueOf(call.param("access_token"))));
        return html("본인 확인", "확인", closeLink(valid ? memberId : null, "invalid_param"));
    }

    /** An authorization code for the outside page of a logged-in member of the registered app. */
    private static Reply authorizationCode(Call call) {
        if (!String.valueOf(APP_ID).equals(call.param("app_id")) || !APP_KEY.equals(call.param("app_key"))
                || !APP_SECRET.equals(call.param("app_secret"))) {
            return error("201", "invalid app");
        }
        if (!sessions.containsKey(String.valueOf(call.param("access_token")))) {
            return error("101", "invalid access token");
        }
        String code = UUID.randomUUID().toString();
        String redirect = call.param("redirect_uri");
        Map<String, String> value = new LinkedHashMap<>();
        value.put("code", code);
        value.put("redirect_uri", redirect == null || redirect.isEmpty() ? ""
                : redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
        return ok(value);
    }

    private static Reply publisherPolicy(Call call) {
        return html("약관 및 정책",
                "모두 동의 (광고 수신 포함)", "brareno://eula?agree=Y&ad_yn=Y&ad_night_yn=Y",
                "필수 약관만 동의", "brareno://eula?agree=Y&ad_yn=N&ad_night_yn=N");
    }

    private static Reply registerAdvertise(Call call) {
        Map<String, String> consent = new LinkedHashMap<>();
        consent.put("ad_yn", call.param("ad_yn"));
        consent.put("ad_night_yn", call.param("ad_night_yn"));
        advertise.put(String.valueOf(call.param("udid")), consent);
        return ok(true);
    }

    private static Reply pushToken(Call call) {
        Long memberId = sessions.get(String.valueOf(call.param("access_token")));
        if (memberId == null) {
            return error("101", "invalid access token");
        }
        pushTokens.put(memberId, call.param("device_token"));
        return ok(true);
    }

    /** The member's consent to server pushes (allow_yn sets it); true until set. */
    private static Reply pushAllow(Call call) {
        Long memberId = sessions.get(String.valueOf(call.param("access_token")));
        if (memberId == null) {
            return error("101", "invalid access token");
        } else if (call.param("allow_yn") != null) {
            pushAllow.put(memberId, "Y".equals(call.param("allow_yn")));
        }
        return ok(pushAllow.getOrDefault(memberId, true));
    }

    /** A newbie's invitation: who invited them, read from the install referrer's "invite" field. */
    private static Reply invitation(Call call) {
        Long memberId = sessions.get(String.valueOf(call.param("access_token")));
        if (memberId == null) {
            return error("101", "invalid access token");
        }
        Map<String, String> referrer = new LinkedHashMap<>();
        parseForm(call.param("referrer"), referrer);
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("member_id", memberId);
        value.put("invited", referrer.containsKey("invite"));
        value.put("inviter", referrer.get("invite"));
        return ok(value);
    }

    private static Reply memberAnalytics(Call call) {
        Long memberId = sessions.get(String.valueOf(call.param("access_token")));
        if (memberId == null) {
            return error("101", "invalid access token");
        }
        analytics.add(memberId);
        return ok(true);
    }

    /** A static file (what the game's cached downloads fetch), cacheable for an hour; a name not held is not found. */
    private static Reply staticFile(Call call) {
        byte[] file = staticFiles.get(call.path);
        if (file == null) {
            return new Reply(404, "text/plain", "no file " + call.path);
        }
        Reply reply = new Reply(200, "application/octet-stream", file);
        reply.headers.put("Cache-Control", "public, max-age=3600");
        return reply;
    }

    private static boolean core(Call call) {
        return call.headers.containsKey("access_token");
    }

    /** The member of the older API's access_token header. */
    private static Long member(Call call) {
        List<String> token = call.headers.get("access_token");
        return token == null || token.isEmpty() ? null : sessions.get(token.get(0));
    }

    private static Reply noToken() {
        return error("101", "invalid access token");
    }

    private static Reply corePayLimit(Call call) {
        Long member = member(call);
        Product product = products.get(String.valueOf(call.param("inapp_id")));
        if (member == null) {
            return noToken();
        } else if (product == null) {
            return error("10002", "unknown product " + call.param("inapp_id"));
        }
        // A CI (certificate info) sent with the call certifies the member.
        String ci = call.param("ci");
        if (ci != null && !ci.isEmpty()) {
            certs.putIfAbsent(member, ci);
        }
        long spent = payments.getOrDefault(member, 0L);
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("require_cert", certs.containsKey(member) ? "N" : "Y");
        value.put("cert_url", "http://" + address() + "/auth/adult_auth_step0");
        value.put("is_possible_pay", spent + product.price <= PAY_LIMIT ? "Y" : "N");
        value.put("is_first_pay", payments.containsKey(member) ? "N" : "Y");
        value.put("pay_limit", PAY_LIMIT);
        value.put("remaining_limit", PAY_LIMIT - spent);
        value.put("product_type", product.type);
        return ok(value);
    }

    /** /gcm/{app_id}/register/2. */
    private static Reply gcm(Call call) {
        Long member = member(call);
        String[] parts = call.path.split("/");
        if (member == null) {
            return noToken();
        } else if (parts.length == 5 && "register".equals(parts[3])) {
            boolean notify = "Y".equals(call.param("notification_yn"));
            if (notify) {
                pushTokens.put(member, call.param("device_token"));
            } else {
                pushTokens.remove(member);
            }
            pushAllow.put(member, notify);
            return ok(Map.of("c2dm_notification_yn", notify));
        }
        return error("10002", "bad push request " + call.path);
    }

    /**
     * The game's own calls: echoes method, path, params and the calling member (token) or app
     * (app_id), sent as headers by the older API and as parameters by the SDK's network module.
     */
    private static Reply custom(Call call) {
        Long member = core(call) ? member(call) : sessions.get(String.valueOf(call.param("access_token")));
        List<String> appId = call.headers.containsKey("app_id") ? call.headers.get("app_id")
                : call.param("app_id") == null ? null : List.of(call.param("app_id"));
        if (member == null && (appId == null || !appId.get(0).equals(String.valueOf(APP_ID)))) {
            return noToken();
        }
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("method", call.method);
        value.put("path", call.path);
        value.put("params", call.params);
        value.put("member", member);
        value.put("app_id", appId == null ? null : appId.get(0));
        return ok(value);
    }

    private static Reply testReset(Call call) {
        String udid = call.param("udid");
        if (udid == null || udid.isEmpty()) {
            return error("10002", "udid missing");
        }
        return ok(devices.remove(udid) != null);
    }

    /**
     * Whether the member may buy the product: certification first (a member the platform has no
     * certification of), then the month's limit, and whether it would be the first payment.
     */
    private static Reply payLimit(Call call) {
        Long memberId = sessions.get(String.valueOf(call.param("access_token")));
        Product product = products.get(String.valueOf(call.param("inapp_id")));
        if (memberId == null) {
            return error("101", "invalid access token");
        } else if (product == null) {
            return error("20001", "unknown product");
        }
        long paid = payments.getOrDefault(memberId, 0L);
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("requireCert", certs.containsKey(memberId) ? "N" : "Y");
        value.put("isPossiblePay", paid + product.price <= PAY_LIMIT ? "Y" : "N");
        value.put("remainingLimit", PAY_LIMIT - paid);
        value.put("payLimit", PAY_LIMIT);
        value.put("isFirstPay", paid == 0 ? "Y" : "N");
        value.put("productType", product.type);
        value.put("certUrl", "/auth/adult_auth_step0");
        return ok(value);
    }

    /** /market/v3/sid/{storeInAppId}/payload: a developer payload for the store purchase. */
    private static Reply payload(Call call) {
        Long memberId = sessions.get(String.valueOf(call.param("access_token")));
        String inappId = call.path.replaceAll("^/market/v3/sid/([^/]*)/payload$", "$1");
        Product product = products.get(inappId);
        if (memberId == null) {
            return error("101", "invalid access token");
        } else if (product == null || !call.path.endsWith("/payload")) {
            return error("20001", "unknown product");
        }
        JsonObject issued = new JsonObject();
        issued.addProperty("memberId", memberId);
        issued.addProperty("inappId", inappId);
        issued.addProperty("tid", call.param("tid"));
        issued.addProperty("userPayload", call.param("userPayload"));
        String payload = UUID.randomUUID().toString();
        payloads.put(payload, issued);
        Map<String, String> value = new LinkedHashMap<>();
        value.put("inappId", inappId);
        value.put("payload", payload);
        value.put("useType", product.type);
        return ok(value);
    }

    /**
     * Checks each store order: the store's signature, a payload issued to this member for this
     * product, a completed purchase. A good order is paid once (its pay id is kept with its
     * token); the reply tells whether it was finished since or cancelled at the store.
     */
    private static Reply verify(Call call) throws Exception {
        Long memberId = sessions.get(String.valueOf(call.param("access_token")));
        if (memberId == null) {
            return error("101", "invalid access token");
        } else if (!String.valueOf(APP_ID).equals(call.param("appId"))) {
            return error("201", "invalid app");
        }
        List<Map<String, Object>> results = new ArrayList<>();
        for (JsonElement order : JsonParser.parseString(call.param("signedData")).getAsJsonObject().getAsJsonArray("orders")) {
            String signedData = order.getAsJsonObject().get("signedData").getAsString();
            JsonObject data = JsonParser.parseString(signedData).getAsJsonObject();
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(InAppBillingService.publicKey());
            signature.update(signedData.getBytes(StandardCharsets.UTF_8));
            JsonObject issued = payloads.get(data.get("developerPayload").getAsString());
            String productId = data.get("productId").getAsString();
            Product product = products.get(productId);
            boolean valid = signature.verify(Base64.getDecoder().decode(order.getAsJsonObject().get("signature").getAsString()))
                    && issued != null && issued.get("memberId").getAsLong() == memberId
                    && productId.equals(issued.get("inappId").getAsString()) && data.get("purchaseState").getAsInt() == 0;
            String token = data.get("purchaseToken").getAsString();
            Pay pay = pays.get(token);
            if (valid && pay == null) {
                pay = new Pay(memberId);
                pays.put(token, pay);
                payments.merge(memberId, product.price, Long::sum);
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("orderId", data.get("orderId").getAsString());
            result.put("productId", productId);
            result.put("productType", product == null ? null : product.type);
            result.put("payId", valid ? pay.payId : null);
            result.put("developerPayload", data.get("developerPayload").getAsString());
            result.put("userPayload", issued == null || issued.get("userPayload").isJsonNull() ? null : issued.get("userPayload").getAsString());
            result.put("purchaseToken", token);
            result.put("googlePurchaseToken", token);
            result.put("time", data.get("purchaseTime").getAsLong());
            result.put("result", valid);
            result.put("isEffected", valid && pay.effected);
            result.put("isCanceled", canceledOrders.contains(data.get("orderId").getAsString()));
            results.add(result);
        }
        return ok(results);
    }

    /** The member's purchase is delivered: it counts as finished. */
    private static Reply finish(Call call) {
        Long memberId = sessions.get(String.valueOf(call.param("access_token")));
        for (Pay pay : pays.values()) {
            if (pay.payId.equals(call.param("pay_id")) && memberId != null && pay.memberId == memberId) {
                pay.effected = true;
                return ok(true);
            }
        }
        return error("20002", "invalid pay id");
    }

    // Dashboard, profile, contacts: the member info of the account dashboard, the profile, the
    // phone number, friends (game friends, friends found through contacts, blocks) and invitations,
    // on the accounts of the account store below.

    /** Phone numbers (digits) by member id; the code sent by SMS to a number to register: member id -> {number, code}. */
    public static final Map<Long, String> phones = new ConcurrentHashMap<>();
    public static final Map<Long, String[]> phoneCodes = new ConcurrentHashMap<>();
    /** Profile items ("nickname", "gender", "profileImgUrl") by member id; the uploaded images. */
    public static final Map<Long, Map<String, String>> profiles = new ConcurrentHashMap<>();
    static final Map<Long, byte[]> profileImages = new ConcurrentHashMap<>();
    /** The numbers (digits) of the contacts each member sent; game friends and blocked friends by member id. */
    public static final Map<Long, java.util.Set<String>> contacts = new ConcurrentHashMap<>();
    public static final Map<Long, java.util.Set<Long>> ppFriends = new ConcurrentHashMap<>();
    public static final Map<Long, java.util.Set<Long>> blocks = new ConcurrentHashMap<>();
    /** Invitations made: member, phone_number (none when shared), sns_user_srl, reward_id, review_yn. */
    public static final List<Map<String, String>> invitations = new CopyOnWriteArrayList<>();
    /** The app's publisher as the dashboard shows it. */
    public static final Map<String, String> PUBLISHER = new ConcurrentHashMap<>(Map.of(
            "copyRight", "(C) Tortara Games. All rights reserved.", "presentString", "서비스: 토르타라 게임즈",
            "companyInfoLinkString", "사업자 정보", "companyInfoLinkUrl", "/page/company"));

    static {
        routes.put("/accounts/member_info", PlatformServer::memberInfo);
        routes.put("/accounts/profile", call -> member(call, a -> ok(profile(a))));
        routes.put("/accounts/profile/update", PlatformServer::profileUpdate);
        routes.put("/accounts/profile/image", PlatformServer::profileImage);
        routes.put("/profile_image/", call -> {
            byte[] image = profileImages.get(Long.parseLong(call.path.replaceAll("\\D", "")));
            return image == null ? new Reply(404, "text/plain", "no image") : new Reply(200, "image/png", image);
        });
        routes.put("/accounts/phone/auth_code", PlatformServer::phoneAuthCode);
        routes.put("/accounts/phone/update", call -> member(call, a -> {
            String[] sent = phoneCodes.get(a.memberId);
            if (sent == null || !sent[0].equals(digits(call.param("phone_number"))) || !sent[1].equals(call.param("code"))) {
                return error("10002", "인증번호가 올바르지 않습니다.");
            }
            phoneCodes.remove(a.memberId);
            phones.put(a.memberId, sent[0]);
            return ok(sent[0]);
        }));
        routes.put("/friends/delete", call -> member(call, a -> {
            if ("Y".equals(call.param("pp_yn"))) {
                ppFriends.remove(a.memberId);
            }
            if ("Y".equals(call.param("contact_yn"))) {
                contacts.remove(a.memberId);
            }
            return ok(true);
        }));
        routes.put("/friends/contacts", PlatformServer::exportContacts);
        routes.put("/friends", call -> member(call, a -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (long id : ppFriends.getOrDefault(a.memberId, java.util.Set.of())) {
                Account friend = PlatformServer.accounts.get(id);
                if (friend != null && !friend.removed) {
                    list.add(Map.of("memberId", id, "nickname", nickname(friend),
                            "blocked", blocks.getOrDefault(a.memberId, java.util.Set.of()).contains(id)));
                }
            }
            return ok(list);
        }));
        routes.put("/friends/block", call -> member(call, a -> {
            long id = Long.parseLong(String.valueOf(call.param("friend_id")));
            if (!ppFriends.getOrDefault(a.memberId, java.util.Set.of()).contains(id)) {
                return error("10002", "친구가 아닙니다.");
            }
            java.util.Set<Long> blocked = blocks.computeIfAbsent(a.memberId, k -> ConcurrentHashMap.newKeySet());
            if ("Y".equals(call.param("block_yn"))) {
                blocked.add(id);
            } else {
                blocked.remove(id);
            }
            return ok(true);
        }));
        routes.put("/friends/invitation", call -> member(call, a -> {
            Map<String, String> invitation = new LinkedHashMap<>();
            invitation.put("member_id", String.valueOf(a.memberId));
            for (String key : List.of("phone_number", "sns_user_srl", "reward_id", "review_yn")) {
                if (call.param(key) != null) {
                    invitation.put(key, call.param(key));
                }
            }
            invitations.add(invitation);
            return ok(nickname(a) + "님이 맞고에 초대했습니다. http://" + address() + "/page/invite?inviter=" + a.memberId);
        }));
    }

    /** The reply of the session's live account, or the access token error. */
    private static Reply member(Call call, java.util.function.Function<Account, Reply> reply) {
        Account account = sessionAccount(call.param("access_token"));
        return account == null ? noToken() : reply.apply(account);
    }

    private static String digits(String number) {
        return number == null ? "" : number.replaceAll("\\D", "");
    }

    private static String nickname(Account account) {
        String nickname = profiles.getOrDefault(account.memberId, Map.of()).get("nickname");
        return nickname != null ? nickname : account.email != null ? account.email.replaceAll("@.*", "") : account.provider + account.memberId;
    }

    private static Map<String, Object> profile(Account account) {
        Map<String, Object> profile = new LinkedHashMap<>(profiles.getOrDefault(account.memberId, Map.of()));
        profile.put("memberId", account.memberId);
        profile.put("nickname", nickname(account));
        profile.put("phoneNumber", phones.get(account.memberId));
        return profile;
    }

    /** The member (with its contact), whether it has contact and game friends, the publisher, an SSO token. */
    private static Reply memberInfo(Call call) {
        return member(call, a -> {
            Map<String, Object> member = new LinkedHashMap<>();
            member.put("memberId", a.memberId);
            member.put("nickname", nickname(a));
            member.put("email", a.email);
            member.put("regPath", a.provider);
            member.put("anonymousYn", a.isGuest() ? "Y" : "N");
            member.put("adultAuthYn", certs.containsKey(a.memberId) ? "Y" : "N");
            Map<String, String> contact = new LinkedHashMap<>();
            contact.put("phoneNumber", phones.get(a.memberId));
            member.put("contact", contact);
            java.util.Set<String> numbers = contacts.getOrDefault(a.memberId, java.util.Set.of());
            boolean contactFriends = phones.entrySet().stream().anyMatch(p -> p.getKey() != a.memberId && numbers.contains(p.getValue()));
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("memberInfo", member);
            value.put("friendsCheck", Map.of("existContactFriends", contactFriends,
                    "existPpFriends", !ppFriends.getOrDefault(a.memberId, java.util.Set.of()).isEmpty()));
            Map<String, String> publisher = new LinkedHashMap<>(PUBLISHER);
            publisher.put("companyInfoLinkUrl", "http://" + address() + PUBLISHER.get("companyInfoLinkUrl"));
            value.put("publisher", publisher);
            value.put("ssoToken", UUID.randomUUID().toString());
            return ok(value);
        });
    }

    /** A nickname of 2 to 12 characters, or a gender "M"/"F". */
    private static Reply profileUpdate(Call call) {
        return member(call, a -> {
            String type = String.valueOf(call.param("type"));
            String value = String.valueOf(call.param("value")).trim();
            if (!("nickname".equals(type) && value.length() >= 2 && value.length() <= 12)
                    && !("gender".equals(type) && value.matches("[MF]"))) {
                return error("10002", "프로필 값이 올바르지 않습니다.");
            }
            profiles.computeIfAbsent(a.memberId, k -> new ConcurrentHashMap<>()).put(type, value);
            return ok(Map.of(type, value));
        });
    }

    /** The image (Base64 of a PNG or JPEG file) becomes the member's; the reply is its URL. */
    private static Reply profileImage(Call call) {
        return member(call, a -> {
            byte[] image;
            try {
                image = Base64.getDecoder().decode(String.valueOf(call.param("image")));
            } catch (IllegalArgumentException e) {
                image = new byte[0];
            }
            boolean png = image.length > 4 && image[0] == (byte) 0x89 && image[1] == 'P';
            boolean jpeg = image.length > 4 && image[0] == (byte) 0xFF && image[1] == (byte) 0xD8;
            if (!png && !jpeg) {
                return error("10002", "이미지 파일이 아닙니다.");
            }
            profileImages.put(a.memberId, image);
            String url = "http://" + address() + "/profile_image/" + a.memberId + ".png";
            profiles.computeIfAbsent(a.memberId, k -> new ConcurrentHashMap<>()).put("profileImgUrl", url);
            return ok(url);
        });
    }

    /** A code for the number (10 or 11 digits), "sent by SMS": kept in phoneCodes. */
    private static Reply phoneAuthCode(Call call) {
        return member(call, a -> {
            String number = digits(call.param("phone_number"));
            if (!number.matches("0\\d{9,10}")) {
                return error("10002", "휴대폰 번호가 올바르지 않습니다.");
            }
            phoneCodes.put(a.memberId, new String[]{number, String.format("%06d", new java.util.Random().nextInt(1_000_000))});
            return ok(true);
        });
    }

    /** The member's own number (registered when it has none) and the friends' numbers; the reply is how many contacts were taken. */
    private static Reply exportContacts(Call call) {
        return member(call, a -> {
            JsonObject sent = JsonParser.parseString(String.valueOf(call.param("contacts"))).getAsJsonObject();
            JsonElement my = sent.has("my") ? sent.getAsJsonObject("my").get("phoneNumber") : null;
            if (my != null && !my.isJsonNull() && !digits(my.getAsString()).isEmpty()) {
                phones.putIfAbsent(a.memberId, digits(my.getAsString()));
            }
            java.util.Set<String> numbers = contacts.computeIfAbsent(a.memberId, k -> ConcurrentHashMap.newKeySet());
            long taken = 0;
            for (JsonElement friend : sent.has("friend") ? sent.getAsJsonArray("friend") : new com.google.gson.JsonArray()) {
                JsonElement number = friend.getAsJsonObject().get("phoneNumber");
                if (number != null && !digits(number.getAsString()).isEmpty()) {
                    numbers.add(digits(number.getAsString()));
                    taken++;
                }
            }
            return ok(taken);
        });
    }

    // Account login: the pmang id and outside-provider accounts of the member flows.

    /** An account: a pmang id (e-mail and password), an outside provider's user, or a guest (neither). */
    public static final class Account {
        public final long memberId = nextMemberId.incrementAndGet();
        /** "PMANG", "GUEST" or the outside provider. */
        public volatile String provider;
        public volatile String email;
        volatile String password;
        final String providerUserSrl;
        /** The certification the member still owes while the platform has no certification of it:
         * regYn, regNextYn, forceYn, rewardYn (Y/N), remainDay. */
        public final Map<String, Object> personCert = new ConcurrentHashMap<>(Map.of("regYn", "N"));
        public volatile boolean removed;
        final java.util.concurrent.atomic.AtomicInteger logins = new java.util.concurrent.atomic.AtomicInteger();

        Account(String provider, String email, String password, String providerUserSrl) {
            this.provider = provider;
            this.email = email;
            this.password = password;
            this.providerUserSrl = providerUserSrl;
        }

        boolean isGuest() {
            return "GUEST".equals(provider);
        }
    }

    static final java.util.concurrent.atomic.AtomicLong nextMemberId = new java.util.concurrent.atomic.AtomicLong(700000);
    /** Accounts by member id. */
    public static final Map<Long, Account> accounts = new ConcurrentHashMap<>();
    /** Devices (udid) a member logged in on. */
    public static final java.util.Set<String> usedDevices = ConcurrentHashMap.newKeySet();
    /** How many accounts one identity (CI) may have. */
    public static final int ACCOUNT_LIMIT = 3;
    /** Identity tokens handed out with the auth info, to member id; each allows one password reset. */
    public static final Map<String, Long> identityTokens = new ConcurrentHashMap<>();
    /** The app's local pushes for a member's first login: pushId, interval (ms), message. */
    public static final List<Map<String, Object>> localPushes = new CopyOnWriteArrayList<>();
    /** Push rewards received, by member id; members whose outside provider revoked the app. */
    public static final Map<Long, List<String>> pushRewards = new ConcurrentHashMap<>();
    public static final List<Long> revoked = new CopyOnWriteArrayList<>();

    static {
        routes.put("/accounts/login", PlatformServer::accountLogin);
        routes.put("/accounts/auto_login", PlatformServer::accountAutoLogin);
        routes.put("/accounts/device_used", call -> ok(Map.of("used", usedDevices.contains(call.param("udid")) ? "Y" : "N")));
        routes.put("/accounts/signup", PlatformServer::accountSignup);
        routes.put("/accounts/logout", call -> sessions.remove(String.valueOf(call.param("access_token"))) != null ? ok(true) : noToken());
        routes.put("/accounts/unregister", PlatformServer::accountUnregister);
        routes.put("/accounts/auth_info", PlatformServer::accountAuthInfo);
        routes.put("/accounts/password_reset", PlatformServer::accountPasswordReset);
        routes.put("/accounts/extern/", PlatformServer::accountExtern);
        routes.put("/push/local", call -> ok(localPushes));
        routes.put("/push/reward", PlatformServer::pushReward);
    }

    /** A new account: a pmang id with its password, or a guest when the e-mail is null. */
    public static Account account(String email, String password) {
        Account account = new Account(email == null ? "GUEST" : "PMANG", email, password, null);
        accounts.put(account.memberId, account);
        return account;
    }

    /** Logs the account in: a new session and the login reply's value (LoginResult's fields). */
    public static Map<String, Object> login(Account account, String udid) {
        if (udid != null) {
            usedDevices.add(udid);
        }
        return loginValue(account, onDevice(udid, account, session(account.memberId)));
    }

    private static Map<String, Object> loginValue(Account account, String token) {
        boolean certified = certs.containsKey(account.memberId);
        Map<String, Object> member = new LinkedHashMap<>();
        member.put("memberId", account.memberId);
        member.put("nickname", account.email != null ? account.email.replaceAll("@.*", "") : account.provider + account.memberId);
        member.put("email", account.email);
        member.put("regPath", account.provider);
        member.put("anonymousYn", account.isGuest() ? "Y" : "N");
        member.put("adultAuthYn", certified ? "Y" : "N");
        Map<String, Object> personCert = new LinkedHashMap<>(account.personCert);
        if (certified) {
            personCert.put("regYn", "N");
        }
        personCert.put("ciYn", certified ? "Y" : "N");
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("accessToken", token);
        value.put("newbie", account.logins.getAndIncrement() == 0);
        value.put("member", member);
        value.put("personCert", personCert);
        return value;
    }

    private static Account pmangAccount(String email) {
        return accounts.values().stream().filter(a -> !a.removed && "PMANG".equals(a.provider) && a.email.equals(email))
                .findFirst().orElse(null);
    }

    /** The live account of the session of that token, or null. */
    private static Account sessionAccount(String token) {
        Long memberId = token == null ? null : sessions.get(token);
        Account account = memberId == null ? null : accounts.get(memberId);
        return account == null || account.removed ? null : account;
    }

    /** A guest logged in on the device turns into the account it logs in to (it is merged). */
    private static Reply accountLogin(Call call) {
        Account account = pmangAccount(String.valueOf(call.param("id")));
        if (account == null || !account.password.equals(call.param("password"))) {
            return error("102", "아이디 또는 비밀번호가 올바르지 않습니다.");
        }
        Account guest = sessionAccount(call.param("guest_token"));
        if (guest != null && guest.isGuest()) {
            guest.removed = true;
            sessions.remove(call.param("guest_token"));
        }
        return ok(login(account, call.param("udid")));
    }

    private static Reply accountAutoLogin(Call call) {
        Account account = sessionAccount(call.param("access_token"));
        if (account == null) {
            return noToken();
        }
        usedDevices.add(String.valueOf(call.param("udid")));
        return ok(loginValue(account, call.param("access_token")));
    }

    /** A new pmang id; a guest logged in on the device becomes it (same member). */
    private static Reply accountSignup(Call call) {
        String email = String.valueOf(call.param("id"));
        String password = call.param("password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[a-zA-Z]{2,}") || password == null || !password.matches("(?=.*[A-Za-z])(?=.*[0-9])\\S{8,16}")) {
            return error("10002", "아이디나 비밀번호의 형식이 올바르지 않습니다.");
        } else if (pmangAccount(email) != null) {
            return error("104", "이미 사용 중인 아이디입니다.");
        }
        Account guest = sessionAccount(call.param("guest_token"));
        if (guest != null && guest.isGuest()) {
            guest.email = email;
            guest.password = password;
            guest.provider = "PMANG";
        } else {
            account(email, password);
        }
        return ok(true);
    }

    /** The account is gone; its session ends with the logout that follows. */
    private static Reply accountUnregister(Call call) {
        Account account = sessionAccount(call.param("access_token"));
        if (account == null) {
            return noToken();
        }
        account.removed = true;
        return ok(true);
    }

    /**
     * The member's identity: without a certification, adult certification comes first. Otherwise
     * the other accounts of the identity and whether this one is within the limit ("OK").
     */
    private static Reply accountAuthInfo(Call call) {
        Account account = sessionAccount(call.param("access_token"));
        if (account == null) {
            return noToken();
        }
        String ci = certs.get(account.memberId);
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("limitCount", ACCOUNT_LIMIT);
        value.put("requireAdultAuth", ci == null);
        if (ci != null) {
            List<Account> linked = accounts.values().stream()
                    .filter(a -> a != account && !a.removed && !a.isGuest() && ci.equals(certs.get(a.memberId)))
                    .sorted(java.util.Comparator.comparingLong(a -> a.memberId)).collect(java.util.stream.Collectors.toList());
            List<Map<String, String>> ids = new ArrayList<>();
            for (Account a : linked) {
                ids.add(Map.of("snsCd", a.provider.toUpperCase(), "pmangId", a.email != null ? a.email : a.providerUserSrl));
            }
            boolean within = !account.isGuest() && linked.stream().filter(a -> a.memberId < account.memberId).count() < ACCOUNT_LIMIT;
            String token = UUID.randomUUID().toString();
            identityTokens.put(token, account.memberId);
            value.put("token", token);
            value.put("pmangids", ids);
            value.put("ciStatus", within ? "OK" : "EXCEED");
        }
        return ok(value);
    }

    /** A new password for a pmang id of the identity the token proves; the token is used up ("107" once it is). */
    private static Reply accountPasswordReset(Call call) {
        Long prover = identityTokens.remove(String.valueOf(call.param("token")));
        if (prover == null) {
            return error("107", "본인 확인 시간이 지났습니다.");
        }
        Account account = pmangAccount(String.valueOf(call.param("id")));
        if (account == null || certs.get(prover) == null || !certs.get(prover).equals(certs.get(account.memberId))) {
            return error("102", "본인 확인된 아이디가 아닙니다.");
        }
        account.password = call.param("password");
        return ok(true);
    }

    /** /accounts/extern/{provider}/1/{login|logout|unregister|revoke}: accounts of an outside provider's users. */
    private static Reply accountExtern(Call call) {
        String[] parts = call.path.split("/");
        String provider = parts.length == 6 ? parts[3] : "";
        String action = parts.length == 6 ? parts[5] : "";
        if ("login".equals(action)) {
            String srl = call.param("provider_user_srl");
            if (srl == null || srl.isEmpty() || call.param("provider_access_token") == null || call.param("provider_access_token").isEmpty()) {
                return error("102", "외부 인증 정보가 없습니다.");
            }
            Account account = accounts.values().stream().filter(a -> !a.removed && provider.equals(a.provider) && srl.equals(a.providerUserSrl))
                    .findFirst().orElseGet(() -> {
                        Account created = new Account(provider, null, null, srl);
                        accounts.put(created.memberId, created);
                        return created;
                    });
            if (call.param("ci") != null && !call.param("ci").isEmpty()) {
                certs.put(account.memberId, call.param("ci"));
            }
            return ok(login(account, call.param("udid")));
        }
        Account account = sessionAccount(call.param("access_token"));
        if (account == null && !"logout".equals(action)) {
            return noToken();
        } else if (account != null && !provider.equals(account.provider)) {
            return error("10002", "not a " + provider + " account");
        }
        switch (action) {
            case "logout":
                return sessions.remove(String.valueOf(call.param("access_token"))) != null ? ok(true) : noToken();
            case "unregister":
                account.removed = true;
                return ok(true);
            case "revoke":
                revoked.add(account.memberId);
                return ok(true);
            default:
                return error("10002", "bad extern request " + call.path);
        }
    }

    private static Reply pushReward(Call call) {
        Account account = sessionAccount(call.param("access_token"));
        if (account == null) {
            return noToken();
        }
        pushRewards.computeIfAbsent(account.memberId, id -> new CopyOnWriteArrayList<>()).add(call.param("reward"));
        return ok(true);
    }

    // SNS and global login: accounts of outside providers' users (Google), the platform's authorize
    // step, guests by device, the session logged in on each device (its sign-on).

    /** The app's id at each provider (its console setup); the authorize step takes no other. */
    public static final Map<String, String> snsClientIds = new ConcurrentHashMap<>(Map.of("google", "483910227561-newmatgo.apps.googleusercontent.com"));
    /** Blocked and fraud accounts: member id -> {result code, message, page url or null}. */
    public static final Map<Long, String[]> blockedAccounts = new ConcurrentHashMap<>();
    /** Provider sign-ins ("provider:user") -> the account they log in to. */
    static final Map<String, Long> snsLinks = new ConcurrentHashMap<>();
    /** Provider sign-ins the authorize step checked, by their provider access token, until used. */
    static final Map<String, GoogleSignIn.Grant> snsGrants = new ConcurrentHashMap<>();
    /** One-time login codes of the authorize step -> member id; unregistration take-back tokens. */
    static final Map<String, Long> loginCodes = new ConcurrentHashMap<>();
    public static final Map<String, Long> secureTokens = new ConcurrentHashMap<>();
    /** Per device (udid): the session last logged in, the members that logged in, the guest. */
    static final Map<String, String> deviceSessions = new ConcurrentHashMap<>();
    static final Map<String, java.util.Set<Long>> deviceMembers = new ConcurrentHashMap<>();
    static final Map<String, Long> deviceGuests = new ConcurrentHashMap<>();

    static {
        routes.put("/oauth/authorize", PlatformServer::oauthAuthorize);
        routes.put("/oauth/register", PlatformServer::oauthRegister);
        routes.put("/oauth/register_sso", PlatformServer::oauthRegister);
        routes.put("/oauth/login", PlatformServer::oauthLogin);
        routes.put("/oauth/unregister_cancel", PlatformServer::oauthUnregisterCancel);
        routes.put("/oauth/provider", PlatformServer::oauthProvider);
        routes.put("/oauth/revoke", call -> sessionAccount(call.param("access_token")) == null ? noToken()
                : ok(revoked.add(sessions.get(call.param("access_token")))));
        routes.put("/accounts/guest/login", PlatformServer::guestLogin);
        routes.put("/accounts/member_choice", PlatformServer::memberChoice);
    }

    private static String onDevice(String udid, Account account, String token) {
        if (udid != null) {
            deviceSessions.put(udid, token);
            deviceMembers.computeIfAbsent(udid, d -> ConcurrentHashMap.newKeySet()).add(account.memberId);
        }
        return token;
    }

    private static Reply error(String code, String message, Map<String, Object> params) {
        JsonObject body = JsonParser.parseString(new String(error(code, message).body, StandardCharsets.UTF_8)).getAsJsonObject();
        body.add("error_params", gson.toJsonTree(params));
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(body));
    }

    /**
     * Checks the provider's code (or ID token) for the app's id there, then answers the mode: a
     * known user logs in (a one-time code), the device's logged-in account takes the sign-in
     * (setsso), an e-mail another account has asks (dupemail), else a new account (register).
     */
    private static Reply oauthAuthorize(Call call) {
        String provider = String.valueOf(call.param("provider"));
        String clientId = call.param("client_id");
        GoogleSignIn.Grant grant = clientId == null || !clientId.equals(snsClientIds.get(provider)) ? null
                : call.param("auth_code") != null ? GoogleSignIn.redeem(call.param("auth_code"), clientId) : GoogleSignIn.verifyIdToken(call.param("access_token"), clientId);
        if (grant == null) {
            return error("10002", "provider sign-in refused", Map.of("gpm_error_msg", provider + " 로그인 정보를 확인할 수 없습니다."));
        }
        snsGrants.put(grant.accessToken, grant);
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("providerAccessToken", grant.accessToken);
        value.put("providerRefreshToken", grant.refreshToken);
        value.put("offline", String.valueOf(grant.refreshToken != null));
        Long memberId = snsLinks.get(provider + ":" + grant.account.sub);
        Account taken = accounts.values().stream().filter(a -> !a.removed && grant.account.email.equalsIgnoreCase(a.email)).findFirst().orElse(null);
        if (memberId != null) {
            String code = UUID.randomUUID().toString();
            loginCodes.put(code, memberId);
            value.put("mode", "login");
            value.put("code", code);
            value.put("accountSrl", String.valueOf(memberId));
        } else if (sessionAccount(deviceSessions.get(String.valueOf(call.param("udid")))) != null) {
            value.put("mode", "setsso");
        } else if (taken != null) {
            value.put("mode", "dupemail");
            value.put("accountSrl", String.valueOf(taken.memberId));
            value.put("userid", taken.email);
        } else {
            value.put("mode", "register");
        }
        return ok(value);
    }

    /**
     * A new account of the checked sign-in (refused for an e-mail in use unless dup_email_yn), or
     * at /oauth/register_sso the sign-in added to the account logged in on the device (a guest
     * becomes that provider's account).
     */
    private static Reply oauthRegister(Call call) {
        GoogleSignIn.Grant grant = snsGrants.get(String.valueOf(call.param("provider_access_token")));
        String provider = String.valueOf(call.param("provider"));
        if (grant == null || !grant.clientId.equals(snsClientIds.get(provider))) {
            return error("102", "외부 인증 정보가 없습니다.");
        }
        Account account;
        if (call.path.endsWith("_sso")) {
            account = sessionAccount(deviceSessions.get(String.valueOf(call.param("udid"))));
            if (account == null) {
                return noToken();
            } else if (account.isGuest()) {
                account.provider = provider.toUpperCase();
                account.email = grant.account.email;
            }
        } else if (!"Y".equals(call.param("dup_email_yn")) && accounts.values().stream().anyMatch(a -> !a.removed && grant.account.email.equalsIgnoreCase(a.email))) {
            return error("104", "이미 사용 중인 이메일입니다.");
        } else {
            account = new Account(provider.toUpperCase(), grant.account.email, null, grant.account.sub);
            accounts.put(account.memberId, account);
        }
        snsGrants.remove(grant.accessToken);
        snsLinks.put(provider + ":" + grant.account.sub, account.memberId);
        return ok(login(account, call.param("udid")));
    }

    /**
     * The authorize step's code logs in to its account: an account being unregistered answers a
     * take-back token, a blocked one its code and page; a guest logged in on the device is merged
     * into the account once merge_yn is Y.
     */
    private static Reply oauthLogin(Call call) {
        Long memberId = loginCodes.get(String.valueOf(call.param("code")));
        Account account = memberId == null ? null : accounts.get(memberId);
        if (account == null || !String.valueOf(memberId).equals(call.param("account_srl"))) {
            return error("102", "로그인 코드가 올바르지 않습니다.");
        } else if (account.removed) {
            String token = UUID.randomUUID().toString();
            secureTokens.put(token, memberId);
            return error("109", "탈퇴 신청한 계정입니다.", Map.of("secure_token", token));
        } else if (blockedAccounts.containsKey(memberId)) {
            String[] block = blockedAccounts.get(memberId);
            Reply reply = error(block[0], block[1], block[2] == null ? Map.of() : Map.of("url", block[2]));
            JsonObject body = JsonParser.parseString(new String(reply.body, StandardCharsets.UTF_8)).getAsJsonObject();
            body.addProperty("error_message_detail", block[1]);
            return new Reply(200, reply.type, gson.toJson(body));
        }
        String deviceToken = deviceSessions.get(String.valueOf(call.param("udid")));
        Account guest = sessionAccount(deviceToken);
        if (guest != null && guest.isGuest() && guest != account) {
            if (!"Y".equals(call.param("merge_yn"))) {
                return error("108", "게스트 계정을 합쳐야 합니다.", Map.of("nickname", account.email != null ? account.email.replaceAll("@.*", "")
                        : account.provider + account.memberId, "apps", String.valueOf(call.param("app_id"))));
            }
            guest.removed = true;
            sessions.remove(deviceToken);
        }
        loginCodes.remove(call.param("code"));
        return ok(login(account, call.param("udid")));
    }

    private static Reply oauthUnregisterCancel(Call call) {
        Long memberId = secureTokens.remove(String.valueOf(call.param("secure_token")));
        if (memberId == null) {
            return error("107", "탈퇴 취소 시간이 지났습니다.");
        }
        accounts.get(memberId).removed = false;
        return ok(true);
    }

    /** The provider the logged-in member signs in with (ssoYn Y), if any. */
    private static Reply oauthProvider(Call call) {
        Account account = sessionAccount(call.param("access_token"));
        if (account == null) {
            return noToken();
        }
        String link = snsLinks.entrySet().stream().filter(e -> e.getValue() == account.memberId).map(Map.Entry::getKey).findFirst().orElse(null);
        boolean sso = link != null || !"PMANG".equals(account.provider) && !account.isGuest();
        return ok(Map.of("ssoYn", sso ? "Y" : "N", "provider", link != null ? link.replaceAll(":.*", "") : account.provider.toLowerCase()));
    }

    /** The device's guest, made on its first guest login. */
    private static Reply guestLogin(Call call) {
        String udid = String.valueOf(call.param("udid"));
        Account guest = deviceGuests.containsKey(udid) ? accounts.get(deviceGuests.get(udid)) : null;
        if (guest == null || guest.removed || !guest.isGuest()) {
            guest = account(null, null);
            deviceGuests.put(udid, guest.memberId);
        }
        return ok(login(guest, udid));
    }

    /** One of the live members that logged in on the device. */
    private static Reply memberChoice(Call call) {
        Account account = accounts.get(Long.valueOf(String.valueOf(call.param("member_id"))));
        if (account == null || account.removed || !deviceMembers.getOrDefault(String.valueOf(call.param("udid")), java.util.Set.of()).contains(account.memberId)) {
            return error("102", "이 기기에서 로그인한 회원이 아닙니다.");
        }
        return ok(login(account, call.param("udid")));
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
        byte[] bytes = reply.body;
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
