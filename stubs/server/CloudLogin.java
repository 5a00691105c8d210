// The cloud login stand-in (see Stub.java): a small replacement for the cloud's password login, written from what
// the app sends and reads (YSCloudLoginService). Users, their passwords and tenants: stubs/data/cloud.json.
//   POST /iuap-yonbuilder-mobile/rest/v1/mobile/login/password  {"username","password"}, the password as the app's
//        Encrypt.cryptoEncrypt makes it (SHA-256, hex); checked against the user's password in the data file.
//        ok:     {"code":"200","data":{"userId","userName","accessToken","tenantList":[{"tenantId","tenantName","identityList":[{"yxyId","userType"}]}]}}
//        refused: {"code":"401","message":"用户名或密码错误"}
//   GET  /iuap-ipaas-base/nativeapp/login?...&access_token=T  the tenants of the user T was issued to (same shape), else 401.
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class CloudLogin implements Stub.Handler {

    /** access token -> user name, for the tenant query that follows a login */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange ex, String body) throws Exception {
        String path = ex.getRequestURI().getPath();
        if ("POST".equals(ex.getRequestMethod()) && path.equals("/iuap-yonbuilder-mobile/rest/v1/mobile/login/password")) {
            JsonObject req = JsonParser.parseString(body).getAsJsonObject();
            JsonObject user = findUser(text(req, "username"));
            if (user == null || !sha256(text(user, "password")).equals(text(req, "password"))) {
                Stub.reply(ex, 200, fail("用户名或密码错误"));
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, text(user, "username"));
            JsonObject data = userData(user);
            data.addProperty("accessToken", token);
            Stub.reply(ex, 200, ok(data));
        } else if ("GET".equals(ex.getRequestMethod()) && path.equals("/iuap-ipaas-base/nativeapp/login")) {
            String name = tokens.get(queryParam(ex.getRequestURI().getRawQuery(), "access_token"));
            JsonObject user = name == null ? null : findUser(name);
            if (user == null) {
                Stub.reply(ex, 401, fail("token 无效或已过期"));
                return;
            }
            Stub.reply(ex, 200, ok(userData(user)));
        } else {
            Stub.reply(ex, 404, "");
        }
    }

    private static JsonObject findUser(String username) throws Exception {
        JsonArray users = JsonParser.parseString(Stub.readData("cloud.json")).getAsJsonObject().getAsJsonArray("users");
        for (JsonElement e : users) {
            if (e.getAsJsonObject().get("username").getAsString().equals(username)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The user and the tenants (with their identities) the user may sign in to. */
    private static JsonObject userData(JsonObject user) {
        JsonObject data = new JsonObject();
        data.addProperty("userId", text(user, "userId"));
        data.addProperty("userName", text(user, "userName"));
        JsonArray tenantList = new JsonArray();
        for (JsonElement e : user.getAsJsonArray("tenants")) {
            JsonObject t = e.getAsJsonObject();
            JsonObject tenant = new JsonObject();
            tenant.addProperty("tenantId", text(t, "tenantId"));
            tenant.addProperty("tenantName", text(t, "tenantName"));
            tenant.add("identityList", t.getAsJsonArray("identities").deepCopy());
            tenantList.add(tenant);
        }
        data.add("tenantList", tenantList);
        return data;
    }

    private static String ok(JsonObject data) {
        JsonObject root = new JsonObject();
        root.addProperty("code", "200");
        root.add("data", data);
        return root.toString();
    }

    private static String fail(String message) {
        JsonObject root = new JsonObject();
        root.addProperty("code", "401");
        root.addProperty("message", message);
        return root.toString();
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String queryParam(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static String sha256(String plain) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(plain.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
