/*
 * Stand-in, for local runs and tests, for the outside services the app talks to:
 * - the app's web backend: POST /CharsooghApp?app_version=v9[&app_lg=xx], form field "action";
 *   every action works over in-memory state loaded from stubs/backend/seed.json;
 * - its map page: GET /CharsooghApp/MapAndroid (plain HTML, no map renderer);
 * - the licence server: POST /license, which always refuses ({"status":"false"});
 * - the payment gateway: paymentForPremium answers a /pay/<orderId> page that never pays by
 *   itself; only a test's call to markOrderPaid marks an order paid;
 * - the SMS gateway: sendRegisterSms prints the code to stdout and keeps it for smsCode().
 * Images are solid squares generated here (GET /media/<rrggbb>.png) or the uploaded bytes; the
 * ads' video is stubs/backend/sample.mp4, two seconds of one solid colour.
 * Run alone: java -cp <classes>:<org.json jar> stubs.backend.Backend [port]
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class Backend {
    public static final int PORT = 8765;
    private static final long HOUR = 3600_000L, DAY = 24 * HOUR;
    private static Backend instance;

    private final HttpServer server;
    private final String base;
    private final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
    private final Random random = new Random();

    // State, rebuilt from the seed by reset().
    private BigInteger key;
    private String extra, extra2;
    private JSONObject settings, shop;
    private JSONArray cities, categories, plans, coupons, blogCategories, pages;
    private final List<JSONObject> ads = new ArrayList<>(), users = new ArrayList<>(), blog = new ArrayList<>(),
            comments = new ArrayList<>(), orders = new ArrayList<>(), reports = new ArrayList<>();
    private final Map<String, JSONObject> catById = new HashMap<>();
    private final Map<String, String> catParent = new HashMap<>(), smsCodes = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private int nextId;
    private String lastOrderId;

    public Backend(int port) throws Exception {
        base = "http://localhost:" + port;
        reset();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on PORT once; when it already runs, reloads the state from the seed. */
    public static synchronized Backend start() {
        try {
            if (instance == null) instance = new Backend(PORT);
            else instance.reset();
            return instance;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in failed to start", e);
        }
    }

    public synchronized void stop() {
        server.stop(0);
        synchronized (Backend.class) {
            if (instance == this) instance = null;
        }
    }

    /** Params of every request received, with "path" and the query's app_version / app_lg. */
    public List<Map<String, String>> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public synchronized String smsCode(String username) {
        return smsCodes.get(username);
    }

    public synchronized String lastOrderId() {
        return lastOrderId;
    }

    /** Gateway callback stand-in: marks the order paid and applies its upgrade to the ad. */
    public synchronized void markOrderPaid(String orderId) throws Exception {
        JSONObject order = find(orders, orderId);
        if (order == null) throw new IllegalArgumentException("no order " + orderId);
        if (s(order, "status").equals("completed")) return;
        order.put("status", "completed");
        JSONObject ad = find(ads, s(order, "postId"));
        if (ad == null) return;
        if (!s(order, "selectedCat").isEmpty()) ad.put("paid", true);
        if (s(order, "isFeatured").equalsIgnoreCase("true")) ad.put("featured", true);
        if (s(order, "isLadder").equalsIgnoreCase("true")) ladder(ad);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new Backend(port);
        System.out.println("backend stand-in on http://localhost:" + port + "/CharsooghApp");
    }

    // ---------------------------------------------------------------- seed

    public synchronized void reset() throws Exception {
        String path = System.getProperty("backend.seed", "stubs/backend/seed.json");
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        JSONObject seed = new JSONObject(text.replace("{base}", base));
        JSONObject config = seed.getJSONObject("config");
        key = new BigInteger(s(config, "ENCRYPT"));
        extra = s(config, "EXTRA");
        extra2 = s(config, "EXTRA2");
        settings = seed.getJSONObject("settings");
        shop = seed.getJSONObject("shop");
        cities = seed.getJSONArray("cities");
        categories = seed.getJSONArray("categories");
        plans = seed.getJSONArray("plans");
        coupons = seed.getJSONArray("coupons");
        blogCategories = seed.getJSONArray("blog_categories");
        pages = seed.getJSONArray("pages");
        long now = System.currentTimeMillis();
        for (List<JSONObject> l : List.of(ads, users, blog, comments, orders, reports)) l.clear();
        load(seed.getJSONArray("ads"), ads, now);
        load(seed.getJSONArray("users"), users, now);
        load(seed.getJSONArray("blog"), blog, now);
        load(seed.getJSONArray("comments"), comments, now);
        load(seed.getJSONArray("orders"), orders, now);
        for (JSONObject u : users) {
            JSONObject plan = u.optJSONObject("plan");
            if (plan != null) plan.put("expires", now + plan.optLong("days_left") * DAY + HOUR);
        }
        catById.clear();
        catParent.clear();
        indexCategories(categories, null);
        smsCodes.clear();
        tokens.clear();
        media.keySet().removeIf(k -> k.startsWith("up"));
        nextId = 10000;
        lastOrderId = null;
        requests.clear();
    }

    private static void load(JSONArray from, List<JSONObject> to, long now) throws Exception {
        for (int i = 0; i < from.length(); i++) {
            JSONObject o = from.getJSONObject(i);
            o.put("ts", now - o.optLong("hours") * HOUR);
            to.add(o);
        }
    }

    private void indexCategories(JSONArray nodes, String parent) throws Exception {
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject c = nodes.getJSONObject(i);
            catById.put(s(c, "id"), c);
            if (parent != null) catParent.put(s(c, "id"), parent);
            JSONArray children = c.optJSONArray("children");
            if (children != null) indexCategories(children, s(c, "id"));
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            if (ex.getRequestMethod().equalsIgnoreCase("POST")) {
                Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                Map<String, String> record = new LinkedHashMap<>(p);
                record.put("path", path);
                for (String q : new String[]{"app_version", "app_lg"})
                    if (query.containsKey(q)) record.put(q, query.get(q));
                requests.add(record);
                if (path.equals("/license")) {
                    // Licence-server stand-in: it always refuses.
                    send(ex, 200, "application/json; charset=utf-8", "{\"status\":\"false\"}");
                    return;
                }
                if (path.equals("/CharsooghApp")) {
                    Object answer;
                    synchronized (this) {
                        answer = action(p.getOrDefault("action", ""), p);
                    }
                    if (answer == null) send(ex, 400, "text/plain; charset=utf-8", "unknown action");
                    else send(ex, 200, "application/json; charset=utf-8", answer.toString());
                    return;
                }
            } else if (path.startsWith("/media/")) {
                byte[] bytes = media(path.substring(7));
                if (bytes != null) {
                    String type = path.endsWith(".png") ? "image/png" : path.endsWith(".mp4") ? "video/mp4" : "image/jpeg";
                    send(ex, 200, type, bytes);
                    return;
                }
            } else {
                String html;
                synchronized (this) {
                    html = page(path, query);
                }
                if (html != null) {
                    send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                            + "<meta name=\"viewport\" content=\"width=device-width\"></head><body>" + html + "</body></html>");
                    return;
                }
            }
            send(ex, 404, "text/plain; charset=utf-8", "not found");
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        }
    }

    /** Form or query text (pairs joined by '&', URL-encoded). */
    private static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] media(String name) throws IOException {
        synchronized (media) {
            byte[] bytes = media.get(name);
            if (bytes == null && name.matches("[0-9a-fA-F]{6}\\.png")) {
                BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics2D g = img.createGraphics();
                g.setColor(new Color(Integer.parseInt(name.substring(0, 6), 16)));
                g.fillRect(0, 0, 64, 64);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "png", out);
                media.put(name, bytes = out.toByteArray());
            } else if (bytes == null && name.equals("sample.mp4")) {
                // A real clip: two seconds of one solid colour, 64x64, no sound.
                media.put(name, bytes = Files.readAllBytes(Paths.get("stubs/backend", name)));
            }
            return bytes;
        }
    }

    private String url(String name) {
        return name == null || name.isEmpty() || name.startsWith("http") ? (name == null ? "" : name) : base + "/media/" + name;
    }

    // ---------------------------------------------------------------- encodings (as General.java)

    String encryptHex(String s) {
        if (s == null || s.isEmpty()) return "";
        return key.xor(new BigInteger(s.getBytes(StandardCharsets.UTF_8))).toString(16);
    }

    String decryptHex(String h) {
        if (h == null || h.isEmpty()) return "";
        try {
            return new String(new BigInteger(h, 16).xor(key).toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    String encryptDeep(String s) {
        for (int i = 0; i < 5; i++) s = encryptHex(s);
        return s;
    }

    String decryptDeep(String s) {
        for (int i = 0; i < 5; i++) s = decryptHex(s);
        return s;
    }

    /** Issues encryptDeep(n) for a fresh n kept under name; the app answers encryptDeep(n + E). */
    private String issueToken(String name) {
        long n = 100000 + random.nextInt(900000);
        tokens.put(name, n);
        return encryptDeep(String.valueOf(n));
    }

    private boolean tokenOk(String name, String sent) {
        Long n = tokens.get(name);
        return n != null && decryptDeep(sent).equals(String.valueOf(n + key.longValue()));
    }

    // ---------------------------------------------------------------- actions

    private Object action(String action, Map<String, String> p) throws Exception {
        switch (action) {
            case "getAppData": {
                JSONObject o = new JSONObject(settings.toString());
                o.put("cities", cities);
                return o;
            }
            case "getIndex": return getIndex(p);
            case "getCatPosts": return getCatPosts(p);
            case "getUserAds": return getUserAds(p);
            case "getSinglePost": return getSinglePost(p);
            case "reportPost": {
                boolean ok = find(ads, p.get("postId")) != null && !s(p, "msg").trim().isEmpty();
                if (ok) reports.add(new JSONObject().put("postId", p.get("postId")).put("msg", p.get("msg")));
                return status(ok);
            }
            case "getCatFields": return getCatFields(p);
            case "uploadImage": {
                String name = storeImage(s(p, "img"));
                return name == null ? status(false) : status(true).put("id", name.substring(2, name.indexOf('.')));
            }
            case "postingData": return postingData(p);
            case "checkUserPlanData": {
                JSONObject u = find(users, p.get("userId"));
                return u == null ? status(false) : planData(u, status(true));
            }
            case "checkUserBlocking": {
                JSONObject u = find(users, p.get("userId"));
                return new JSONObject().put("status", u == null ? "false" : u.optBoolean("blocked") ? "blocked" : "active");
            }
            case "getBlogPosts": return getBlogPosts(p);
            case "BlogSingle": {
                JSONArray out = new JSONArray();
                for (JSONObject b : blog)
                    if (s(b, "id").equals(p.get("postId")) || s(b, "slug").equals(p.get("slug"))) {
                        b.put("visit", b.optInt("visit") + 1);
                        out.put(new JSONObject().put("id", s(b, "id")).put("title", s(b, "title"))
                                .put("desc", s(b, "desc")).put("slug", s(b, "slug"))
                                .put("image", url(s(b, "image"))).put("videos", s(b, "videos"))
                                .put("visit", s(b, "visit")).put("date", date(b.optLong("ts"))));
                        break;
                    }
                return out;
            }
            case "getPageDetails": {
                JSONObject page = find(list(pages), p.get("pageId"));
                return page == null ? new JSONObject()
                        : new JSONObject().put("title", s(page, "title")).put("desc", s(page, "desc"));
            }
            case "getComment": return getComment(p);
            case "insertComment": {
                JSONObject u = find(users, p.get("userId"));
                boolean ok = u != null && !s(p, "comment").trim().isEmpty()
                        && (find(ads, p.get("postId")) != null || find(blog, p.get("postId")) != null);
                if (ok) comments.add(new JSONObject().put("id", newId()).put("postId", p.get("postId"))
                        .put("userId", s(u, "id")).put("text", p.get("comment"))
                        .put("rating", s(p, "rating")).put("ts", System.currentTimeMillis()));
                return status(ok);
            }
            case "sendRegisterSms": return sendRegisterSms(p);
            case "lostPassword": return new JSONObject().put("url", base + "/lost-password");
            case "loginWithEmail": {
                String login = s(p, "phone").trim(), pass = s(p, "password");
                for (JSONObject u : users)
                    if ((s(u, "email").equalsIgnoreCase(login) || s(u, "phone").equals(login))
                            && !pass.isEmpty() && s(u, "password").equals(pass))
                        return new JSONObject().put("state", "true").put("userId", s(u, "id")).put("email", s(u, "email"));
                return fail("Wrong username or password");
            }
            case "loginUser":
            case "registerUser": return loginOrRegister(action, p);
            case "getProfileDetails": {
                JSONObject u = find(users, p.get("userId"));
                if (u == null) return status(false);
                return status(true).put("email", s(u, "email")).put("name", s(u, "name"))
                        .put("family", s(u, "family")).put("display_name", s(u, "display_name"))
                        .put("user_address", s(u, "address")).put("user_description", s(u, "description"))
                        .put("user_latitude", s(u, "lat")).put("user_longitude", s(u, "long"))
                        .put("map_show", s(u, "map_show")).put("avatar", url(s(u, "avatar")))
                        .put("secure_payment", s(shop, "secure_payment")).put("shaba", s(u, "shaba"));
            }
            case "setProfileDetails": {
                JSONObject u = find(users, p.get("userId"));
                if (u == null) return status(false);
                String avatar = s(p, "avatar");
                if (!avatar.equals("unchanged")) {
                    String name = avatar.isEmpty() ? "" : storeImage(avatar);
                    if (name == null) return status(false);
                    u.put("avatar", name);
                }
                for (String k : "name family email address description display_name map_show lat long shaba".split(" "))
                    if (p.containsKey(k)) u.put(k, p.get(k));
                return status(true);
            }
            case "getPlansData": {
                JSONObject u = find(users, p.get("userId"));
                if (u == null) return "false";
                JSONObject userData = planData(u, new JSONObject()).put("token", issueToken("plan:" + s(u, "id")));
                return new JSONObject().put("plans", plans).put("userData", userData);
            }
            case "setUserPlan": return setUserPlan(p);
            case "getPostPremiumData": return getPostPremiumData(p);
            case "upgradePost": return upgradePost(p);
            case "paymentForPremium": return paymentForPremium(p);
            case "checkCoupon": {
                JSONObject c = coupon(s(p, "coupon"));
                return c == null ? status(false).put("msg", "Invalid coupon")
                        : status(true).put("discount_type", s(c, "discount_type")).put("amount", s(c, "amount"));
            }
            case "paymentHistory": {
                JSONArray out = new JSONArray();
                for (JSONObject o : orders) {
                    if (!s(o, "userId").equals(p.get("userId"))) continue;
                    JSONObject ad = find(ads, s(o, "postId"));
                    JSONArray notes = new JSONArray();
                    if (s(o, "status").equals("completed")) notes.put("Payment received");
                    out.put(new JSONObject().put("title", ad == null ? "#" + s(o, "postId") : s(ad, "title"))
                            .put("value", s(o, "amount")).put("date", date(o.optLong("ts")))
                            .put("cause", cause(o)).put("order_status", s(o, "status")).put("notes", notes));
                }
                return out;
            }
            default: return null;
        }
    }

    private JSONObject getIndex(Map<String, String> p) throws Exception {
        String city = s(p, "city");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : newest(ads)) if (inCity(a, city)) list.add(a);
        return new JSONObject().put("categories", tree(categories, city)).put("posts", items(list, page(p), 10));
    }

    private JSONArray tree(JSONArray nodes, String city) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject c = nodes.getJSONObject(i);
            Set<String> sub = subtree(s(c, "id"));
            int count = 0;
            for (JSONObject a : ads) if (sub.contains(s(a, "cat")) && inCity(a, city)) count++;
            JSONArray children = c.optJSONArray("children");
            out.put(new JSONObject().put("id", s(c, "id")).put("title", s(c, "title"))
                    .put("image", url(s(c, "image"))).put("count", String.valueOf(count))
                    .put("children", children == null ? new JSONArray() : tree(children, city)));
        }
        return out;
    }

    private JSONArray getCatPosts(Map<String, String> p) throws Exception {
        String city = s(p, "city"), cat = p.getOrDefault("catId", "-1"), search = s(p, "search").trim().toLowerCase();
        Set<String> cats = cat.equals("-1") || cat.isEmpty() ? null : subtree(cat);
        Set<String> districts = new HashSet<>();
        for (String d : s(p, "districtId").split("zZ")) if (!d.trim().isEmpty()) districts.add(d.trim());
        JSONArray fieldData = p.containsKey("field_data") ? new JSONArray(p.get("field_data")) : new JSONArray();
        BigDecimal min = p.containsKey("min") ? number(p.get("min")) : null, max = p.containsKey("max") ? number(p.get("max")) : null;
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : newest(ads)) {
            if (!inCity(a, city) || (cats != null && !cats.contains(s(a, "cat")))) continue;
            if (s(p, "featured").equalsIgnoreCase("true") && !a.optBoolean("featured")) continue;
            if (s(p, "hasTumbnail").equalsIgnoreCase("yes") && s(a, "image").isEmpty()) continue;
            if (!districts.isEmpty() && !districts.contains(s(a, "district")) && !districts.contains(s(a, "city"))) continue;
            if (!search.isEmpty() && !(s(a, "title") + " " + s(a, "content")).toLowerCase().contains(search)) continue;
            BigDecimal price = number(s(a, "price"));
            if ((min != null && price.compareTo(min) < 0) || (max != null && price.compareTo(max) > 0)) continue;
            if (fieldsMatch(a, fieldData)) list.add(a);
        }
        return items(list, page(p), 10);
    }

    /** Empty selected_value matches anything; text fields match by substring, others by any of the ","-joined values. */
    private static boolean fieldsMatch(JSONObject ad, JSONArray fieldData) throws Exception {
        JSONObject metas = ad.optJSONObject("metas");
        for (int i = 0; i < fieldData.length(); i++) {
            JSONObject f = fieldData.getJSONObject(i);
            String sel = s(f, "selected_value").trim();
            if (sel.isEmpty()) continue;
            String value = metas == null ? "" : metas.optString(s(f, "meta_key")).trim();
            if (s(f, "type").startsWith("text")) {
                if (!value.toLowerCase().contains(sel.toLowerCase())) return false;
                continue;
            }
            boolean any = false;
            for (String v : sel.split(","))
                for (String have : value.split(",")) any |= !v.trim().isEmpty() && v.trim().equalsIgnoreCase(have.trim());
            if (!any) return false;
        }
        return true;
    }

    private JSONArray getUserAds(Map<String, String> p) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : newest(ads))
            if (s(a, "user").equals(p.get("userId")) && inCity(a, s(p, "city"))) list.add(a);
        return items(list, page(p), 50);
    }

    private JSONObject getSinglePost(Map<String, String> p) throws Exception {
        JSONObject out = new JSONObject().put("postData", new JSONArray()).put("userData", JSONObject.NULL);
        if (p.containsKey("userForPlan")) {
            JSONObject viewer = find(users, p.get("userForPlan"));
            out.put("userData", viewer == null ? status(false) : planData(viewer, status(true)));
        }
        JSONObject a = find(ads, p.get("postId"));
        if (a == null) return out;
        a.put("visit", a.optInt("visit") + 1);
        JSONObject o = item(a);
        JSONObject owner = find(users, s(a, "user"));
        o.put("id", s(a, "id")).put("content", s(a, "content")).put("videos", s(a, "videos"))
                .put("lat", s(a, "lat")).put("long", s(a, "long"))
                .put("show_email", s(a, "show_email")).put("secure_payment", a.optString("secure_payment", "false"))
                .put("secure_url", base + "/secure/" + s(a, "id"))
                .put("charsoogh_contact_whatsapp_show", owner == null ? "no" : owner.optString("whatsapp", "no"))
                .put("contact", new JSONObject().put("phone", owner == null ? "" : s(owner, "phone"))
                        .put("email", owner == null || s(owner, "email").isEmpty() ? "-" : s(owner, "email")));
        JSONArray gallery = new JSONArray(), g = a.optJSONArray("gallery");
        for (int i = 0; g != null && i < g.length(); i++) gallery.put(new JSONObject().put("url", url(g.optString(i))));
        o.put("gallery", gallery);
        JSONArray fields = new JSONArray();
        JSONObject metas = a.optJSONObject("metas");
        for (JSONObject f : fieldsOf(s(a, "cat")))
            fields.put(new JSONObject().put("name", s(f, "name"))
                    .put("value", metas == null ? "" : metas.optString(s(f, "meta_key")))
                    .put("is_only", "no").put("only_admin", f.optString("only_admin", "no")).put("is_numeric", f.optString("is_numeric", "no")));
        o.put("fields", fields);
        JSONArray where = new JSONArray();
        JSONObject city = find(list(cities), s(a, "city"));
        if (city != null) where.put(new JSONObject().put("term_id", s(city, "id")).put("name", s(city, "name")));
        String district = o.getString("district");
        if (!district.isEmpty()) where.put(new JSONObject().put("term_id", s(a, "district")).put("name", district));
        o.put("city_categories", where);
        JSONArray related = new JSONArray(), others = new JSONArray();
        for (JSONObject b : newest(ads)) {
            if (b == a) continue;
            if (related.length() < 6 && s(b, "cat").equals(s(a, "cat")) && s(b, "city").equals(s(a, "city")))
                related.put(shortItem(b));
            if (others.length() < 6 && s(b, "user").equals(s(a, "user"))) others.put(shortItem(b));
        }
        o.put("related", related).put("other_ads", others);
        int count = 0, sum = 0;
        for (JSONObject c : comments)
            if (s(c, "postId").equals(s(a, "id")) && !s(c, "rating").isEmpty()) {
                count++;
                sum += Integer.parseInt(s(c, "rating"));
            }
        o.put("average", count == 0 ? "0" : String.format(java.util.Locale.ROOT, "%.1f", sum / (double) count))
                .put("rating_count", count).put("rating_is_open", "yes").put("comment_is_open", "yes");
        if (owner != null) {
            JSONObject ownerPlan = planData(owner, status(true));
            ownerPlan.remove("amount");
            o.put("profile", new JSONObject().put("id", s(owner, "id")).put("display_name", s(owner, "display_name"))
                    .put("avatar", url(s(owner, "avatar")))
                    .put("settings", new JSONObject().put("charsoogh_profile_avatar", s(owner, "avatar").isEmpty() ? "no" : "yes"))
                    .put("owner_plan", ownerPlan));
        }
        out.getJSONArray("postData").put(o);
        return out;
    }

    private JSONObject getCatFields(Map<String, String> p) throws Exception {
        String cat = s(p, "catId"), city = s(p, "city");
        JSONArray fields = new JSONArray(), districts = new JSONArray();
        for (JSONObject f : fieldsOf(cat)) fields.put(f);
        for (JSONObject c : list(cities))
            if (city.isEmpty() || city.equals("-1") || s(c, "id").equals(city)) districts.put(c);
        JSONObject out = new JSONObject().put("fields", fields).put("districts", districts);
        boolean secure = s(shop, "secure_payment").equalsIgnoreCase("on");
        out.put("secure_payment", new JSONObject().put("user_select_payment", String.valueOf(secure))
                .put("user_select_delivery", String.valueOf(secure && s(shop, "user_select_delivery").equals("true"))));
        String[] premium = premium(cat);
        return out.put("premium", new JSONObject().put("price", premium[0]).put("settedCat", premium[1]));
    }

    private JSONObject postingData(Map<String, String> p) throws Exception {
        JSONObject j = new JSONObject(s(p, "json"));
        JSONObject u = find(users, s(j, "user_id"));
        String cat = s(j, "category"), city = s(j, "city");
        if (u == null) return fail("Unknown user");
        if (u.optBoolean("blocked")) return fail("User is blocked");
        if (s(j, "title").trim().isEmpty()) return fail("Title is required");
        JSONObject c = catById.get(cat);
        if (c == null || (c.optJSONArray("children") != null && c.optJSONArray("children").length() > 0)) return fail("Pick a category");
        if (find(list(cities), city) == null) return fail("Pick a city");
        JSONObject metas = new JSONObject();
        JSONArray sent = j.optJSONArray("metas");
        for (int i = 0; sent != null && i < sent.length(); i++)
            metas.put(sent.getJSONObject(i).optString("meta_key"), sent.getJSONObject(i).optString("value"));
        for (JSONObject f : fieldsOf(cat))
            if (s(f, "required").equals("yes") && metas.optString(s(f, "meta_key")).trim().isEmpty())
                return fail(s(f, "name") + " is required");
        boolean planNeeded = s(settings, "plan_enable").equals("on") && !s(settings, "plan_submit_enable").equals("on");
        JSONObject plan = u.optJSONObject("plan");
        if (planNeeded) {
            JSONObject data = planData(u, new JSONObject());
            String amount = s(data, "amount");
            if (s(data, "time").equals("finish") || !amount.equals("unlimited") && Integer.parseInt(amount) <= 0)
                return fail("Your plan does not allow more ads");
        }
        List<String> images = new ArrayList<>();
        images.add(s(p, "main_image"));
        if (!s(p, "images").trim().isEmpty()) {
            JSONArray more = new JSONArray(p.get("images"));
            for (int i = 0; i < more.length(); i++) images.add(more.optString(i));
        }
        List<String> names = new ArrayList<>();
        for (String img : images) {
            if (img.trim().isEmpty()) continue;
            String name = null;
            for (String ext : new String[]{".jpg", ".png"}) if (media.containsKey("up" + img.trim() + ext)) name = "up" + img.trim() + ext;
            if (name == null) name = storeImage(img);
            if (name == null) return fail("Bad image");
            names.add(name);
        }
        String id = newId();
        JSONObject ad = new JSONObject().put("id", id).put("title", s(j, "title")).put("content", s(j, "content"))
                .put("cat", cat).put("city", city).put("district", s(j, "place")).put("price", s(j, "price"))
                .put("user", s(u, "id")).put("ts", System.currentTimeMillis()).put("visit", 0)
                .put("lat", s(j, "lat")).put("long", s(j, "long")).put("show_email", s(j, "_email_show"))
                .put("secure_payment", s(j, "secure_payment").equals("on") ? "true" : "false")
                .put("delivery_price", s(j, "delivery_price")).put("metas", metas)
                .put("image", names.isEmpty() ? "" : names.get(0)).put("gallery", new JSONArray(names.isEmpty() ? names : names.subList(1, names.size())));
        ads.add(ad);
        if (planNeeded && plan != null) plan.put("used", plan.optInt("used") + 1);
        return new JSONObject().put("state", "true").put("postId", id);
    }

    private JSONObject getBlogPosts(Map<String, String> p) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject b : blog) if (s(p, "catId").isEmpty() || s(b, "cat").equals(p.get("catId"))) list.add(b);
        JSONArray out = new JSONArray();
        for (JSONObject b : slice(newest(list), page(p), 10)) {
            String text = s(b, "desc").replaceAll("<[^>]*>", "").replaceAll("\\s+", " ").trim();
            out.put(new JSONObject().put("id", s(b, "id")).put("title", s(b, "title"))
                    .put("image", url(s(b, "image"))).put("date", date(b.optLong("ts"))).put("slug", s(b, "slug"))
                    .put("excerpt", text).put("visit", s(b, "visit")).put("cat_id", s(b, "cat")));
        }
        return new JSONObject().put("blog", out).put("categories", blogCategories);
    }

    private JSONArray getComment(Map<String, String> p) throws Exception {
        JSONArray out = new JSONArray();
        boolean woo = s(p, "isWoo").equalsIgnoreCase("true");
        for (int i = comments.size() - 1; i >= 0; i--) {
            JSONObject c = comments.get(i);
            if (!s(c, "postId").equals(p.get("postId"))) continue;
            JSONObject u = find(users, s(c, "userId"));
            JSONObject o = new JSONObject().put("id", s(c, "id")).put("date", date(c.optLong("ts"))).put("text", s(c, "text"))
                    .put("username", u == null ? "" : s(u, "display_name"));
            if (woo) o.put("rating", s(c, "rating").isEmpty() ? "0" : s(c, "rating"));
            out.put(o);
        }
        return out;
    }

    private JSONObject sendRegisterSms(Map<String, String> p) throws Exception {
        String username = s(p, "username").trim();
        String token = decryptHex(decryptHex(s(p, "token")));
        if (!token.endsWith(extra2) || !token.substring(0, token.length() - extra2.length()).equals(username))
            return fail("Invalid request");
        if (!username.matches("\\+?\\d{10,13}")) return fail("Invalid phone number");
        String code = String.valueOf(1000 + random.nextInt(9000));
        smsCodes.put(username, code);
        System.out.println("[sms stand-in] to " + username + ": your code is " + code);
        return new JSONObject().put("state", "true").put("exist", String.valueOf(byLogin(username) != null));
    }

    private JSONObject loginOrRegister(String action, Map<String, String> p) throws Exception {
        String username = s(p, "username").trim();
        JSONObject u = byLogin(username);
        if (p.containsKey("code")) {
            String code = smsCodes.get(username);
            if (code == null || !decryptDeep(s(p, "code")).equals(code)) return fail("Wrong code");
            if (action.equals("loginUser") && u == null) return fail("No such user");
            if (action.equals("registerUser") && u != null) return fail("This number is already registered");
            smsCodes.remove(username);
        } else if (action.equals("loginUser")) {
            return fail("Code is required");
        } else {
            if (u != null) return fail("Already registered");
            if (s(p, "password").length() < 6) return fail("Password must have at least 6 characters");
            if (!username.contains("@") && !username.matches("\\+?\\d{10,13}")) return fail("Enter an email or a phone number");
        }
        if (u == null) {
            boolean email = username.contains("@");
            u = new JSONObject().put("id", newId()).put(email ? "email" : "phone", username)
                    .put("password", s(p, "password")).put("display_name", username);
            users.add(u);
        }
        return new JSONObject().put("state", "true").put("userId", s(u, "id"));
    }

    private JSONObject setUserPlan(Map<String, String> p) throws Exception {
        String[] data = decryptDeep(s(p, "data")).split(Pattern.quote(extra), -1);
        if (data.length != 2 || !data[0].matches("\\d+")) return status(false).put("msg", "Bad data");
        JSONObject u = find(users, data[1]);
        int index = Integer.parseInt(data[0]);
        if (u == null || index >= plans.length()) return status(false).put("msg", "Unknown user or plan");
        if (!tokenOk("plan:" + data[1], s(p, "token"))) return status(false).put("msg", "Invalid token");
        long days = Long.parseLong(plans.getJSONObject(index).optString("plan_days", "0"));
        u.put("plan", new JSONObject().put("index", index).put("used", 0).put("expires", System.currentTimeMillis() + days * DAY));
        return status(true);
    }

    private JSONObject getPostPremiumData(Map<String, String> p) throws Exception {
        JSONObject a = find(ads, p.get("postId"));
        if (a == null) return new JSONObject().put("post_status", "false");
        String[] premium = premium(s(a, "cat"));
        return new JSONObject().put("post_status", "publish").put("cat_price", premium[0]).put("post_cat", s(a, "cat"))
                .put("setted_cat", premium[1]).put("is_paid", a.optBoolean("paid") ? "yes" : "no")
                .put("featured", String.valueOf(a.optBoolean("featured")))
                .put("ladder_price", s(shop, "ladder_price")).put("featured_price", s(shop, "featured_price"))
                .put("title", s(a, "title")).put("token", issueToken("post:" + s(a, "id") + ":" + s(p, "userId")));
    }

    private JSONObject upgradePost(Map<String, String> p) throws Exception {
        String[] data = decryptHex(decryptDeep(s(p, "data"))).split(Pattern.quote(extra), -1);
        JSONObject a = find(ads, p.get("postId"));
        if (data.length != 2 || a == null || !data[0].equals(s(a, "id"))
                || !tokenOk("post:" + data[0] + ":" + data[1], s(p, "token")))
            return status(false);
        if (s(p, "premium").equals("yes")) a.put("paid", true);
        if (s(p, "featured").equals("yes")) a.put("featured", true);
        if (s(p, "ladder").equals("yes")) ladder(a);
        return status(true);
    }

    private JSONObject paymentForPremium(Map<String, String> p) throws Exception {
        JSONObject a = find(ads, p.get("postId"));
        JSONObject c = s(p, "coupon").trim().isEmpty() ? null : coupon(p.get("coupon"));
        if (a == null || find(users, p.get("userId")) == null || (c == null && !s(p, "coupon").trim().isEmpty()))
            return new JSONObject().put("state", "false");
        BigDecimal amount = BigDecimal.ZERO;
        if (!s(p, "selectedCat").isEmpty()) amount = amount.add(number(premium(s(a, "cat"))[0]));
        if (s(p, "isFeatured").equalsIgnoreCase("true")) amount = amount.add(number(s(shop, "featured_price")));
        if (s(p, "isLadder").equalsIgnoreCase("true")) amount = amount.add(number(s(shop, "ladder_price")));
        if (amount.signum() == 0) return new JSONObject().put("state", "false");
        if (c != null) {
            BigDecimal off = number(s(c, "amount"));
            amount = amount.subtract(s(c, "discount_type").equals("percent")
                    ? amount.multiply(off).divide(BigDecimal.valueOf(100)) : off).max(BigDecimal.ZERO);
        }
        String id = newId();
        orders.add(new JSONObject().put("id", id).put("postId", s(a, "id")).put("userId", p.get("userId"))
                .put("selectedCat", s(p, "selectedCat")).put("isLadder", s(p, "isLadder")).put("isFeatured", s(p, "isFeatured"))
                .put("coupon", s(p, "coupon")).put("amount", amount.stripTrailingZeros().toPlainString())
                .put("status", "pending").put("ts", System.currentTimeMillis()));
        lastOrderId = id;
        return new JSONObject().put("state", "true").put("url", base + "/pay/" + id);
    }

    // ---------------------------------------------------------------- pages

    private String page(String path, Map<String, String> q) throws Exception {
        if (path.equals("/CharsooghApp/MapAndroid")) {
            if (q.get("showfull") != null) {
                StringBuilder sb = new StringBuilder("<h3>Ads on the map</h3><div id=\"markers\">");
                String cat = q.getOrDefault("selectedCatId", ""), city = q.getOrDefault("selectedCityId", "-1");
                Set<String> cats = cat.isEmpty() || cat.equals("-1") ? null : subtree(cat);
                for (JSONObject a : newest(ads))
                    if (!s(a, "lat").isEmpty() && !s(a, "long").isEmpty() && inCity(a, city)
                            && (cats == null || cats.contains(s(a, "cat"))))
                        sb.append("<div class=\"marker\" id=\"marker-").append(s(a, "id"))
                                .append("\" onclick=\"window.HTMLOUT.markerClick('").append(s(a, "id")).append("')\">")
                                .append(esc(s(a, "title"))).append(" (").append(esc(s(a, "lat"))).append(", ")
                                .append(esc(s(a, "long"))).append(")</div>");
                return sb.append("</div>").toString();
            }
            if ("true".equals(q.get("single")))
                return "<div id=\"single-marker\">Location: " + esc(q.get("lat")) + ", " + esc(q.get("long")) + "</div>";
            return "<form onsubmit=\"window.HTMLOUT.processLat(document.getElementById('lat-hidden').value);"
                    + "window.HTMLOUT.processLong(document.getElementById('long-hidden').value);return false;\">"
                    + "Latitude <input id=\"lat-hidden\" name=\"lat\" value=\"" + esc(q.get("lat")) + "\"><br>"
                    + "Longitude <input id=\"long-hidden\" name=\"long\" value=\"" + esc(q.get("long")) + "\"><br>"
                    + "<button type=\"submit\">Set</button></form>";
        }
        if (path.startsWith("/pay/")) {
            JSONObject o = find(orders, path.substring(5));
            if (o == null) return null;
            return "<h3>Order " + esc(s(o, "id")) + "</h3><p>" + esc(cause(o)) + " for ad #" + esc(s(o, "postId"))
                    + ": " + esc(s(o, "amount")) + "</p><p id=\"status\">" + esc(s(o, "status"))
                    + "</p><p>Payment gateway stand-in: it never completes a payment by itself.</p>";
        }
        if (path.equals("/lost-password"))
            return "<h3>Reset password</h3><form onsubmit=\"return false;\"><input id=\"email\" placeholder=\"Email\">"
                    + "<button>Send reset link</button></form><p>Stand-in page: no mail is sent.</p>";
        if (path.startsWith("/secure/")) {
            JSONObject a = find(ads, path.substring(8));
            return a == null ? null : "<h3>Secure purchase: " + esc(s(a, "title")) + "</h3><p>Stand-in page: nothing is charged.</p>";
        }
        return null;
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    // ---------------------------------------------------------------- helpers

    private JSONObject item(JSONObject a) throws Exception {
        JSONObject cat = catById.get(s(a, "cat")), city = find(list(cities), s(a, "city"));
        long ts = a.optLong("ts");
        return shortItem(a).put("price", s(a, "price")).put("date", date(ts)).put("human_diff", ago(ts))
                .put("featured", String.valueOf(a.optBoolean("featured"))).put("is_ladder", a.optBoolean("ladder") ? "yes" : "no")
                .put("cat_id", s(a, "cat")).put("cat", cat == null ? "" : s(cat, "title"))
                .put("city_id", s(a, "city")).put("city", city == null ? "" : s(city, "name"))
                .put("district", districtName(s(a, "district"))).put("visit", String.valueOf(a.optInt("visit")))
                .put("is_paid", a.optBoolean("paid") ? "yes" : "no").put("status", "publish");
    }

    private JSONObject shortItem(JSONObject a) throws Exception {
        return new JSONObject().put("ID", s(a, "id")).put("title", s(a, "title")).put("image", url(s(a, "image")));
    }

    private JSONArray items(List<JSONObject> list, int page, int size) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject a : slice(list, page, size)) out.put(item(a));
        return out;
    }

    /** The rows of one page (from 1) of the list. */
    private static <T> List<T> slice(List<T> list, int page, int size) {
        return list.subList(Math.min((page - 1) * size, list.size()), Math.min(page * size, list.size()));
    }

    private static List<JSONObject> newest(List<JSONObject> from) {
        List<JSONObject> list = new ArrayList<>(from);
        list.sort((x, y) -> Long.compare(y.optLong("ts"), x.optLong("ts")));
        return list;
    }

    private static void ladder(JSONObject ad) throws Exception {
        ad.put("ladder", true).put("ts", System.currentTimeMillis());
    }

    private static boolean inCity(JSONObject ad, String city) {
        return city == null || city.isEmpty() || city.equals("-1") || s(ad, "city").equals(city);
    }

    private Set<String> subtree(String id) {
        Set<String> out = new HashSet<>();
        for (String c : catById.keySet())
            for (String x = c; x != null; x = catParent.get(x)) if (x.equals(id)) out.add(c);
        return out;
    }

    /** Fields of the category and of its ancestors, ancestors first. */
    private List<JSONObject> fieldsOf(String cat) {
        List<JSONObject> out = new ArrayList<>();
        for (String x = cat; x != null && catById.containsKey(x); x = catParent.get(x)) {
            JSONArray f = catById.get(x).optJSONArray("fields");
            for (int i = f == null ? -1 : f.length() - 1; i >= 0; i--) out.add(0, f.optJSONObject(i));
        }
        return out;
    }

    /** {price, settedCat} of the nearest category on the path to the root that has a premium price; {"0",""} if none. */
    private String[] premium(String cat) {
        for (String x = cat; x != null && catById.containsKey(x); x = catParent.get(x))
            if (!catById.get(x).optString("premium_price").isEmpty()) return new String[]{catById.get(x).optString("premium_price"), x};
        return new String[]{"0", ""};
    }

    /** Adds status, time ("finish", "0" or days left), user_plan and amount ("unlimited" or ads left). */
    private JSONObject planData(JSONObject u, JSONObject into) throws Exception {
        JSONObject plan = u.optJSONObject("plan");
        long left = plan == null ? -1 : plan.optLong("expires") - System.currentTimeMillis();
        if (plan == null || left <= 0 || plan.optInt("index") >= plans.length())
            return into.put("time", "finish").put("user_plan", new JSONObject()).put("amount", "0");
        JSONObject def = plans.getJSONObject(plan.optInt("index"));
        String amount = s(def, "adv_amount");
        if (!amount.equals("unlimited")) amount = String.valueOf(Math.max(0, Integer.parseInt(amount) - plan.optInt("used")));
        return into.put("time", String.valueOf(left / DAY)).put("user_plan", new JSONObject(def.toString())).put("amount", amount);
    }

    private JSONObject coupon(String code) {
        for (JSONObject c : list(coupons)) if (s(c, "code").equalsIgnoreCase(code.trim())) return c;
        return null;
    }

    private static String cause(JSONObject order) {
        List<String> what = new ArrayList<>();
        if (!s(order, "selectedCat").isEmpty()) what.add("premium");
        if (s(order, "isFeatured").equalsIgnoreCase("true")) what.add("featured");
        if (s(order, "isLadder").equalsIgnoreCase("true")) what.add("ladder");
        return String.join(", ", what);
    }

    private String districtName(String id) {
        for (JSONObject c : list(cities))
            for (JSONObject d : list(c.optJSONArray("children"))) if (s(d, "id").equals(id)) return s(d, "title");
        return "";
    }

    private JSONObject byLogin(String login) {
        for (JSONObject u : users)
            if (!login.isEmpty() && (s(u, "phone").equals(login) || s(u, "email").equalsIgnoreCase(login))) return u;
        return null;
    }

    /** Stores Base64 image bytes as media "up<id>.jpg|png"; null when they are not an image. */
    private String storeImage(String base64) {
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(base64.trim());
            if (ImageIO.read(new java.io.ByteArrayInputStream(bytes)) == null) return null;
            String name = "up" + newId() + (bytes[0] == (byte) 0x89 ? ".png" : ".jpg");
            synchronized (media) {
                media.put(name, bytes);
            }
            return name;
        } catch (Exception e) {
            return null;
        }
    }

    private String newId() {
        return String.valueOf(++nextId);
    }

    private static JSONObject find(List<JSONObject> list, String id) {
        for (JSONObject o : list) if (s(o, "id").equals(id)) return o;
        return null;
    }

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) out.add(array.optJSONObject(i));
        return out;
    }

    private static String s(JSONObject o, String k) {
        return o.optString(k);
    }

    private static String s(Map<String, String> p, String k) {
        String v = p.get(k);
        return v == null ? "" : v;
    }

    private static int page(Map<String, String> p) {
        try {
            return Math.max(1, Integer.parseInt(s(p, "page").trim()));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private static BigDecimal number(String s) {
        try {
            return new BigDecimal(s.replace(",", "").trim());
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    private static JSONObject status(boolean ok) throws Exception {
        return new JSONObject().put("status", String.valueOf(ok));
    }

    private static JSONObject fail(String msg) throws Exception {
        return new JSONObject().put("state", "false").put("msg", msg);
    }

    private static String date(long ts) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.ROOT).format(new Date(ts));
    }

    private static String ago(long ts) {
        long min = Math.max(0, (System.currentTimeMillis() - ts) / 60000);
        return min < 60 ? min + " minutes ago" : min < 1440 ? min / 60 + " hours ago" : min / 1440 + " days ago";
    }
}
