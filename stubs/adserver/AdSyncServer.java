// Stand-in for the in-app ad SDK's server (what HttpManager talks to), which cannot be had here: a
// small HTTP server on 127.0.0.1 that serves every AdSyncApiService endpoint. It issues the AES
// keys and reads what the SDK encrypted with them; ads, banners, completed ads, the point name and
// the enquiry page come from the ad data it is started with; users, balances, clicks and credits
// are kept while it runs. Each request is logged for whoever started it.
package adserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AdSyncServer {
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final HttpServer server;
    private final JsonObject data;
    private final SecureRandom random = new SecureRandom();
    /** partner id -> {enc key, auth key} */
    private final Map<String, String[]> keys = new HashMap<>();
    /** partner id + customer id -> uid */
    private final Map<String, String> uids = new HashMap<>();
    private final Map<String, String> pubIdx = new HashMap<>();
    private final Map<String, Integer> withdrawn = new HashMap<>();
    private final Map<String, String> installed = new HashMap<>();
    private final Set<String> credited = new HashSet<>();
    private final List<Map<String, String>> requests = new ArrayList<>();

    public AdSyncServer(String adData) throws IOException {
        data = JsonParser.parseString(adData).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The parameters of every request to that endpoint so far, oldest first. */
    public synchronized List<Map<String, String>> requests(String endpoint) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> request : requests) {
            if (endpoint.equals(request.get("endpoint"))) found.add(request);
        }
        return found;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("endpoint", exchange.getRequestURI().getPath().substring(1));
        p.put("method", exchange.getRequestMethod());
        parse(exchange.getRequestURI().getRawQuery(), p);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        requests.add(p);

        JsonObject res = answer(p);
        byte[] body = new Gson().toJson(res).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(res == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject answer(Map<String, String> p) {
        String uid = p.get("uid");
        switch (p.get("method") + " " + p.get("endpoint")) {
            case "GET keys": {
                String[] pair = keys.computeIfAbsent(p.get("pn"), pn -> new String[]{newKey(), newKey()});
                JsonObject res = ok();
                res.addProperty("encKey", pair[0]);
                res.addProperty("authKey", pair[1]);
                res.addProperty("googleApiKey", newKey());
                return res;
            }
            case "GET check":
                for (Map.Entry<String, String[]> partner : keys.entrySet()) {
                    String pn = decrypt(p.get("pn_key"), partner.getValue()[0]);
                    String customer = decrypt(p.get("sign"), partner.getValue()[0]);
                    if (partner.getKey().equals(pn) && pn.equals(decrypt(p.get("key"), partner.getValue()[1])) && customer != null) {
                        JsonObject res = ok();
                        res.addProperty("uid", uids.computeIfAbsent(pn + "\n" + customer, k -> "U" + (uids.size() + 1)));
                        res.addProperty("pubIdx", pubIdx.computeIfAbsent(pn, k -> "P" + (pubIdx.size() + 1)));
                        return res;
                    }
                }
                return error(1001, "invalid key");
            case "GET ad_list": {
                if (!uids.containsValue(uid)) return error(1002, "unknown user");
                JsonObject res = ok();
                int savePoint = 0;
                for (JsonElement ad : data.getAsJsonArray("adList")) {
                    savePoint += Integer.parseInt(ad.getAsJsonObject().get("frontPoint").getAsString().replace(",", ""));
                }
                for (String key : Arrays.asList("adList", "bannerList", "completeList", "pointName", "csUrl")) {
                    res.add(key, data.get(key));
                }
                res.addProperty("savePoint", savePoint);
                return res;
            }
            case "GET packages": {
                JsonObject res = ok();
                JsonArray packages = new JsonArray();
                for (JsonElement ad : data.getAsJsonArray("adList")) {
                    packages.add(ad.getAsJsonObject().get("package"));
                }
                res.add("data", packages);
                res.addProperty("packageNum", packages.size());
                return res;
            }
            case "POST packages":
                if (Integer.parseInt(p.get("package_num")) != data.getAsJsonArray("adList").size()) return error(1003, "stale package list");
                installed.put(uid, p.get("installed"));
                return ok();
            case "POST cpi":
                return ad(p.get("ad_no")) == null ? error(2001, "unknown ad") : ok();
            case "GET point":
            case "POST point": {
                if (!uids.containsValue(uid)) return error(1002, "unknown user");
                int balance = 0;
                for (JsonElement done : data.getAsJsonArray("completeList")) {
                    balance += Integer.parseInt(done.getAsJsonObject().get("point").getAsString().replace(",", ""));
                }
                balance -= withdrawn.getOrDefault(uid, 0);
                // A withdrawal takes the whole balance; the answer is what the user has left.
                if (p.get("method").equals("POST")) {
                    withdrawn.merge(uid, balance, Integer::sum);
                    balance = 0;
                }
                JsonObject res = ok();
                res.addProperty("point", balance);
                return res;
            }
            case "POST app_started":
            case "POST action_completed": {
                JsonObject ad = ad(p.get("ad_no"));
                if (ad == null || !ad.get("grpNo").getAsString().equals(p.get("grp_no"))) return error(3001, "unknown ad or group");
                // 1 the first time a device reports it, 0 after.
                boolean first = credited.add(p.get("endpoint") + "\n" + p.get("ad_no") + "\n" + p.get("grp_no") + "\n" + deviceId(p.get("d_key")) + "\n" + p.get("action"));
                JsonObject res = ok();
                res.addProperty("final", first ? 1 : 0);
                return res;
            }
            case "POST integrity": {
                // A Play integrity token cannot be checked here, so no verdict is given.
                JsonObject res = ok();
                res.add("deviceIntegrity", new JsonArray());
                return res;
            }
            default:
                return null;
        }
    }

    /** The device id that the SDK encrypted with one of the issued keys. */
    private String deviceId(String deviceKey) {
        for (String[] pair : keys.values()) {
            String id = decrypt(deviceKey, pair[0]);
            if (id != null) return id;
        }
        return deviceKey;
    }

    private JsonObject ad(String adNo) {
        for (JsonElement ad : data.getAsJsonArray("adList")) {
            if (ad.getAsJsonObject().get("adNo").getAsString().equals(adNo)) return ad.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject ok() {
        JsonObject res = new JsonObject();
        res.addProperty("result", true);
        return res;
    }

    private static JsonObject error(int code, String message) {
        JsonObject res = new JsonObject();
        res.addProperty("result", false);
        res.addProperty("resultCode", code);
        res.addProperty("resultMesg", message);
        res.addProperty("resultOpen", 1);
        return res;
    }

    private String newKey() {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 32; i++) key.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        return key.toString();
    }

    /** The SDK's AES/GCM form: Base64 of a 12-byte IV and the ciphertext with its tag. Null when it does not open. */
    private static String decrypt(String value, String key) {
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(value);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new GCMParameterSpec(128, bytes, 0, 12));
            return new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static void parse(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }
}
