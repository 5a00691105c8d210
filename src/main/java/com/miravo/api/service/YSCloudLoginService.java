/*
 * Logs a user into a chosen cloud core over HTTPS and turns its loosely shaped JSON replies into a
 * LoginBean.DataBean that holds user ids and a tenant list with identities. loginByPassword posts
 * the username and encrypted password and returns the raw reply. parseLoginResponse reads that
 * reply. fetchAppScopedTenant takes the access token from the same reply, queries a separate
 * tenant endpoint and passes any JSON it gets back through parseLoginResponse again. Success
 * checks, failure text and key lookups go through small helpers that try several spellings of each
 * key in order. The static appTenantMode keeps, for the whole process, which way of sending the
 * token worked, or that none did.
 */
package com.miravo.api.service;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.miravo.application.MappApplication;
import com.miravo.ui.listener.Encrypt;
import com.miravo.util.JsonUtil;
import com.miravo.util.Pfxx;
import com.miravo.util.QLLog;
import com.miravo.util.ValueFormat;
import com.miravo.util.YSPfxx;
import com.miravo.vo.LoginBean;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 按账号/密码登录所选云核心，获取 userId + tenantList。
 *
 * POST {核心服务地址}/iuap-yonbuilder-mobile/rest/v1/mobile/login/password?lang=zh-cn
 * Body: { username, password }，password 使用 Encrypt.cryptoEncrypt 加密。
 */
public class YSCloudLoginService {

    /**
     * Log tag passed to every QLLog.d call in this class.
     */
    private static final String TAG = "YSCloudLogin";

    /**
     * Appended to the host that YSPfxx.getHost returns; loginByPassword adds the lang query
     * parameter after it.
     */
    private static final String LOGIN_PATH = "/iuap-yonbuilder-mobile/rest/v1/mobile/login/password";

    /**
     * Timeouts are in milliseconds and apply to both the login POST and the tenant GET: 20 s to
     * connect and 30 s for each read.
     */
    private static final int CONNECT_TIMEOUT = 20000;
    private static final int READ_TIMEOUT = 30000;

    /** 应用租户接口可尝试的访问方式数量 */
    private static final int APP_TENANT_MODE_MAX = 3;

    /**
     * 当前进程内锁定成功的访问方式（1=URL 参数，2=Bearer 头，3=yht_access_token/Cookie 头；
     * 0=均不可用，-1=尚未探测）。
     * 一旦某种姿势拿到正确数据，后续调用沿用该姿势；进程重启后重新自动探测。
     */
    private static int appTenantMode = -1;

    /** 手机浏览器 User-Agent */
    private static final String UA = "Mozilla/5.0 (Linux; Android 10; SM-G975F) "
            + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";

    /**
     * 使用用户名 + 密码登录指定云核心。
     *
     * @param ysCode      核心 ysCode（用于取核心服务地址）
     * @param username    用户名
     * @param passwordRaw 原始密码（方法内部会做 cryptoEncrypt 加密）
     * @return 服务器原始响应 JSON 字符串
     * @throws Exception 网络/服务错误时抛出，message 为展示给用户的文案
     */
    public static String loginByPassword(Context ctx, String ysCode, String username, String passwordRaw) throws Exception {
        // A missing host ends the call before any network work, and the exception text names the
        // ysCode so it can be shown to the user.
        String host = YSPfxx.getHost(ysCode);
        if (ValueFormat.isNull(host)) {
            throw new Exception("未配置云核心地址：" + ysCode);
        }
        String url = "https://" + host + LOGIN_PATH + "?lang=" + toApiLang();
        JsonObject param = new JsonObject();
        // A null or empty username is sent as an empty string, and a null password is encrypted as
        // an empty string, so the JSON body always carries both keys.
        param.addProperty("username", ValueFormat.isNull(username) ? "" : username);
        param.addProperty("password", Encrypt.cryptoEncrypt(passwordRaw == null ? "" : passwordRaw));

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The body is encoded once so that Content-Length matches the exact UTF-8 byte count,
            // which is larger than the character count for non-ASCII input.
            byte[] payload = param.toString().getBytes("UTF-8");
            conn.setRequestProperty("Content-Length", String.valueOf(payload.length));
            OutputStream os = conn.getOutputStream();
            os.write(payload);
            os.flush();
            // The output stream is closed before getResponseCode so the request is complete before
            // the reply is read.
            os.close();
            int code = conn.getResponseCode();
            // For codes of 400 and above, the body is only available through getErrorStream;
            // readStream turns a null stream into "".
            InputStream is = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
            String raw = readStream(is);
            // Only exactly 200 returns. Any other code, including other 2xx or 3xx codes, becomes
            // an exception whose text comes from parseMessage. A 200 reply whose JSON reports a
            // business failure is still returned here, and parseLoginResponse judges it later.
            if (code == HttpURLConnection.HTTP_OK) {
                return raw;
            }
            throw new Exception(parseMessage(raw, code));
        } finally {
            // Runs on both the return path and the throw path, so the connection is released
            // either way.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * 解析登录返回的 JSON，提取 userId、userName、openId、tenantList。
     *
     * 服务端字段大小写并不统一，
     * 这里对关键字段及 data / tenantList / identityList / businessInfo
     * 等所有常见大小写变体做逐一回退读取，保证不同环境都能解析。
     *
     * @return 解析结果；响应非 JSON / 非成功 / 缺少关键字段时返回 null
     */
    public static LoginBean.DataBean parseLoginResponse(String json, String ysCode) {
        // Every failure path in this method logs and returns null instead of throwing, so callers
        // need only a null check.
        if (ValueFormat.isNull(json)) {
            QLLog.d(MappApplication.getInstance(), TAG, "云登录响应为空 core=" + ysCode);
            return null;
        }
        JsonObject root;
        try {
            root = JsonUtil.parseJsonStr(json.trim());
        } catch (Exception e) {
            // 非 JSON / 解析失败：记一条简短日志，按“未登录成功”处理，不抛异常
            QLLog.d(MappApplication.getInstance(), TAG, "云登录响应不是JSON core=" + ysCode);
            return null;
        }
        if (root == null) {
            QLLog.d(MappApplication.getInstance(), TAG, "云登录响应不是JSON core=" + ysCode);
            return null;
        }

        // ---- 业务成功判定 ----
        String code = firstString(root, "code", "Code");
        // success counts only when the key holds a primitive that reads as true. The code is
        // compared after trimming. Example: code 200 as a number or a string passes, "0" or "000"
        // passes through the 0+ regex, and "" or "500" fails unless success is true.
        boolean success = root.has("success") && root.get("success").isJsonPrimitive()
                && root.get("success").getAsBoolean();
        String codeStr = code == null ? "" : code.trim();
        boolean codeOk = success || "200".equals(codeStr)
                || (codeStr.length() > 0 && codeStr.matches("0+"));
        if (!codeOk) {
            QLLog.d(MappApplication.getInstance(), TAG,
                    "云登录失败 core=" + ysCode + " code=" + code + " message=" + extractFailMessage(json));
            return null;
        }

        // ---- 真正的数据载荷：data -> data.data（含租户时） -> 回退根 ----
        JsonObject data = optObject(root, "data", "Data", "result", "Result");
        // Example: {"code":"0","data":{"data":{"tenantList":[{...}]}}} first picks the outer data,
        // then steps into the inner data because it holds a non-empty tenant list; if the inner
        // object has no tenants, the outer one is kept.
        if (data == null) data = root;
        JsonObject data2 = optObject(data, "data", "Data");
        if (data2 != null && hasTenants(data2)) data = data2;

        // 用户信息节点
        JsonObject user = optObject(data, "userInfo", "userinfo", "user", "UserInfo");

        // Each field is read from the payload first and only then from the userInfo node.
        // firstString skips empty strings, so an empty userId in the payload still falls back to
        // the nested value.
        String userId = firstString(data, "userId", "userid", "user_id", "id");
        if (ValueFormat.isNull(userId) && user != null) {
            userId = firstString(user, "userId", "userid", "user_id", "id");
        }
        String userName = firstString(data, "userName", "username", "user_name", "name");
        if (ValueFormat.isNull(userName) && user != null) {
            userName = firstString(user, "userName", "username", "user_name", "name");
        }
        // 取 openId，回退 yhtUserId
        String openId = firstString(data, "openId", "openid", "open_id", "yhtUserId");
        // "yhtUserId" is tried only on the payload; the root fallback checks just the three openId
        // spellings.
        if (ValueFormat.isNull(openId)) {
            openId = firstString(root, "openId", "openid", "open_id");
        }

        // tenantList
        JsonArray tenants = optArray(data, "tenantList", "tenants", "tenantlist", "TenantList");
        if (tenants == null) {
            tenants = optArray(root, "tenantList", "tenants", "tenantlist");
        }

        // The reply is accepted if it has either a userId or at least one tenant element, so a
        // reply with only tenants yields a bean whose userId is null.
        if (ValueFormat.isNull(userId) && (tenants == null || tenants.size() == 0)) {
            QLLog.d(MappApplication.getInstance(), TAG,
                    "云登录响应未识别出 userId/tenantList core=" + ysCode);
            return null;
        }

        // businessInfo：默认租户提示
        JsonObject businessInfo = optObject(data, "businessInfo", "businessinfo");
        // businessInfo supplies a default tenant and identity. They are used later only for a
        // tenant that ends up with no identities.
        String biTenantId = businessInfo == null ? null
                : firstString(businessInfo, "tenantId", "tenantid", "tenant_id");
        String biIdentityId = businessInfo == null ? null
                : firstString(businessInfo, "identityId", "identityid", "identity_id");

        LoginBean.DataBean dataBean = new LoginBean.DataBean();
        dataBean.setUserId(userId);
        dataBean.setUserName(userName);
        dataBean.setOpenId(openId);

        List<LoginBean.DataBean.TenantListBean> tenantList = new ArrayList<LoginBean.DataBean.TenantListBean>();
        if (tenants != null) {
            for (int i = 0; i < tenants.size(); i++) {
                JsonElement te = tenants.get(i);
                // Elements that are not objects, or that have no tenant id, are skipped, so
                // tenantList can be shorter than the JSON array and may be empty.
                if (te == null || !te.isJsonObject()) continue;
                JsonObject t = te.getAsJsonObject();
                String tenantId = firstString(t, "tenantId", "tenantid", "tenant_id", "id");
                if (ValueFormat.isNull(tenantId)) continue;
                LoginBean.DataBean.TenantListBean tb = new LoginBean.DataBean.TenantListBean();
                tb.setTenantId(tenantId);
                tb.setTenantName(firstString(t, "tenantName", "tenantname", "tenant_name", "name"));
                // Each tenant is tagged with the core it was read from.
                tb.setYsCode(ysCode);

                JsonArray identities = optArray(t, "identityList", "identitylist", "identities");
                List<LoginBean.DataBean.TenantListBean.IdentityListBean> idList =
                        new ArrayList<LoginBean.DataBean.TenantListBean.IdentityListBean>();
                if (identities != null) {
                    for (int j = 0; j < identities.size(); j++) {
                        JsonElement ie = identities.get(j);
                        if (ie == null || !ie.isJsonObject()) continue;
                        JsonObject id = ie.getAsJsonObject();
                        // The identity id may appear under yxyId, identityId or id, and entries
                        // with none of these are dropped; userType falls back to 0 through
                        // firstInt.
                        String yxyId = firstString(id, "yxyId", "yxyid", "identityId", "identityid", "id");
                        if (ValueFormat.isNull(yxyId)) continue;
                        LoginBean.DataBean.TenantListBean.IdentityListBean ib =
                                new LoginBean.DataBean.TenantListBean.IdentityListBean();
                        ib.setYxyId(yxyId);
                        ib.setUserType(firstInt(id, 0, "userType", "usertype", "user_type"));
                        idList.add(ib);
                    }
                }
                // 兜底：某些环境身份平铺在租户节点
                if (idList.isEmpty()) {
                    // Unlike the identity loop, the plain "id" key is not read at this level.
                    String yxyId = firstString(t, "yxyId", "yxyid", "identityId", "identityid");
                    if (!ValueFormat.isNull(yxyId)) {
                        LoginBean.DataBean.TenantListBean.IdentityListBean ib =
                                new LoginBean.DataBean.TenantListBean.IdentityListBean();
                        ib.setYxyId(yxyId);
                        ib.setUserType(firstInt(t, 0, "userType", "usertype", "user_type"));
                        idList.add(ib);
                    }
                }
                // 若仍为空，使用 businessInfo 里的默认身份
                if (idList.isEmpty() && !ValueFormat.isNull(biIdentityId) && !ValueFormat.isNull(biTenantId)
                        && biTenantId.equals(tenantId)) {
                    // Reached only when the tenant id equals businessInfo's tenantId and both
                    // businessInfo ids are non-empty; userType is then read from businessInfo.
                    // Example: tenants A and B with no identities, plus businessInfo
                    // {tenantId:"B", identityId:"X"}, give B one identity X while A keeps an empty
                    // list.
                    LoginBean.DataBean.TenantListBean.IdentityListBean ib =
                            new LoginBean.DataBean.TenantListBean.IdentityListBean();
                    ib.setYxyId(biIdentityId);
                    ib.setUserType(firstInt(businessInfo, 0, "userType", "usertype", "user_type"));
                    idList.add(ib);
                }
                // Every kept tenant gets a list, which may be empty but is never null.
                tb.setIdentityList(idList);
                tenantList.add(tb);
            }
        }
        dataBean.setTenantList(tenantList);
        QLLog.d(MappApplication.getInstance(), TAG,
                "云登录解析结果 core=" + ysCode + " 租户数=" + tenantList.size());
        return dataBean;
    }

    /**
     * 从云登录响应中提取“登录失败”原因文案。
     * code 成功（200 / 0 / success=true）时返回 null。
     */
    public static String extractFailMessage(String json) {
        // Uses the same success rule as parseLoginResponse. It returns null for a success reply
        // and also for input that is empty or not JSON; parseMessage treats both as having no
        // message.
        if (ValueFormat.isNull(json)) return null;
        JsonObject root;
        try {
            root = JsonUtil.parseJsonStr(json.trim());
        } catch (Exception e) {
            return null;
        }
        if (root == null) return null;
        String code = firstString(root, "code", "Code");
        boolean success = root.has("success") && root.get("success").isJsonPrimitive()
                && root.get("success").getAsBoolean();
        String codeStr = code == null ? "" : code.trim();
        boolean codeOk = success || "200".equals(codeStr)
                || (codeStr.length() > 0 && codeStr.matches("0+"));
        if (codeOk) return null;
        // Message keys are tried in the listed order. When none holds text, the result is a fixed
        // prefix followed by the code value.
        String message = firstString(root, "message", "Message", "msg", "errMsg", "error_description");
        return ValueFormat.isNull(message) ? ("登录失败，错误码：" + code) : message;
    }

    /**
     * 调用【应用租户接口】拿全量租户列表。
     *
     * 对三种姿势逐一尝试（URL 参数 / Authorization:Bearer /
     * 原名 HTTP 头），对拿到的每个响应都自动识别：
     *   - JSON 且解析出租户 → 成功，复用现有 parseLoginResponse 的租户解析逻辑；
     *   - JSON 但解析不出租户 → 记录原因，换下一种姿势；
     *   - HTML → 尝试从其内嵌 content 里提取 JSON 再解析，仍不行则换下一种姿势；
     *   - 网络/HTTP 错误 → 换下一种姿势。
     * 找到能用的姿势后会锁定复用，避免每次都重试。全部失败返回 null，由调用方回退用 login/password 的租户。
     *
     * @return 租户列表（仅 tenantList 有意义）；token 缺失或三种姿势均不可用时返回 null
     */
    public static LoginBean.DataBean fetchAppScopedTenant(String loginJson, String ysCode) {
        // 本进程已确认三种姿势都不可用：直接跳过，避免无意义重试，走 login/password 租户回退
        if (appTenantMode == 0) {
            // Only a value of 0 ends the call here; both -1 and a locked mode go on to the
            // network.
            QLLog.d(MappApplication.getInstance(), TAG, "应用租户接口跳过 core=" + ysCode + "：本次进程内三种姿势均不可用");
            return null;
        }
        String base = YSPfxx.getTenantUrl(ysCode);
        if (ValueFormat.isNull(base)) {
            QLLog.d(MappApplication.getInstance(), TAG, "应用租户接口跳过：未配置租户地址 core=" + ysCode);
            return null;
        }
        String token = extractAccessToken(loginJson);
        if (ValueFormat.isNull(token)) {
            QLLog.d(MappApplication.getInstance(), TAG, "应用租户接口跳过 core=" + ysCode + "：登录响应里没有 token");
            return null;
        }
        // 已锁定过成功姿势 → 优先用它；否则从 1 依次尝试到 3
        int start = appTenantMode > 0 ? appTenantMode : 1;
        int end = appTenantMode > 0 ? appTenantMode : APP_TENANT_MODE_MAX;
        for (int mode = start; mode <= end; mode++) {
            String body;
            try {
                body = getAppTenantJson(base, token, mode);
            } catch (Exception e) {
                // Network or URL errors raised by getAppTenantJson only skip to the next mode.
                QLLog.d(MappApplication.getInstance(), TAG, "应用租户接口异常 core=" + ysCode + " 姿势=" + mode + "：" + e.getMessage());
                continue;
            }
            String trimmed = body == null ? "" : body.trim();
            // An HTTP error comes back from getAppTenantJson as "". It is classed as non-JSON
            // here, matches no content variable and falls through to the next mode.
            boolean jsonNow = trimmed.startsWith("{");
            QLLog.d(MappApplication.getInstance(), TAG, "应用租户接口 core=" + ysCode + " 姿势=" + mode
                    + " 返回=" + (jsonNow ? "JSON" : "HTML/其它"));
            // HTML 响应：尝试从内嵌的 var content 中提取 JSON
            if (!jsonNow && body != null) {
                // Looks for the single-quoted form var content = '...' first and then the
                // double-quoted form. The captured text stops at the first closing quote and is
                // used as is, without unescaping.
                Matcher m = Pattern.compile("var\\s+content\\s*=\\s*'([^']*)'").matcher(body);
                boolean found = m.find();
                if (!found) {
                    m = Pattern.compile("var\\s+content\\s*=\\s*\"([^\"]*)\"").matcher(body);
                    found = m.find();
                }
                if (found) {
                    trimmed = m.group(1).trim();
                    jsonNow = trimmed.startsWith("{");
                }
            }
            if (jsonNow) {
                // The same parser as the login is used, so this response also needs a success code;
                // it is accepted only when it lists tenants.
                LoginBean.DataBean dataBean = parseLoginResponse(trimmed, ysCode);
                if (dataBean != null && !dataBean.getTenantList().isEmpty()) {
                    // A mode is stored only after it has produced at least one tenant.
                    appTenantMode = mode;
                    if (dataBean.getTenantList() == null) {
                        dataBean.setTenantList(new ArrayList<LoginBean.DataBean.TenantListBean>());
                    }
                    QLLog.d(MappApplication.getInstance(), TAG, "应用租户接口取到租户 core=" + ysCode
                            + " 数量=" + dataBean.getTenantList().size());
                    return dataBean;
                }
                // 解析不出租户（业务错误码）→ 记原因、换下一种姿势
                QLLog.d(MappApplication.getInstance(), TAG, "应用租户接口返回非成功 core=" + ysCode
                        + " 姿势=" + mode + " message=" + extractFailMessage(trimmed));
            }
        }
        // 三种姿势全部失败：锁成 0，下次进程内直接跳过，不再重试
        if (appTenantMode < 0) {
            // Reached only if no mode was ever locked. When a locked mode later fails,
            // appTenantMode keeps that mode, so the next call tries it alone again instead of
            // skipping.
            appTenantMode = 0;
            QLLog.d(MappApplication.getInstance(), TAG, "应用租户接口三种姿势均不可用，回退 login/password 的租户");
        }
        return null;
    }

    /**
     * 用指定访问方式调用应用租户接口，返回原始响应（由调用方判断是 JSON 还是 HTML）。
     *
     * @param mode 1=token 拼 URL 参数；2=token 放 Authorization: Bearer 头；3=token 放 yht_access_token/Cookie 头
     */
    private static String getAppTenantJson(String base, String token, int mode) throws Exception {
        String full;
        String[] headers;
        // Mode 1 appends the token with "&", so the base URL must already contain a query string.
        // Any mode other than 1 or 2 behaves like mode 3.
        if (mode == 1) {
            full = base + "&access_token=" + URLEncoder.encode(token, "UTF-8");
            headers = null;
        } else if (mode == 2) {
            full = base;
            headers = new String[]{"Authorization", "Bearer " + token};
        } else {
            full = base;
            // Headers are stored as flat name/value pairs, which the loop below reads two at a
            // time. Mode 3 sends the token both as its own header and as a cookie.
            headers = new String[]{"yht_access_token", token, "Cookie", "yht_access_token=" + token};
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(full).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("GET");
            // Redirects are followed, but HttpURLConnection follows them only within the same
            // protocol.
            conn.setInstanceFollowRedirects(true);
            // The mobile browser User-Agent is sent with every mode.
            conn.setRequestProperty("User-Agent", UA);
            if (headers != null) {
                for (int i = 0; i + 1 < headers.length; i += 2) {
                    conn.setRequestProperty(headers[i], headers[i + 1]);
                }
            }
            int code = conn.getResponseCode();
            InputStream is = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
            String raw = readStream(is);
            // For codes of 400 and above, the error body is read and then discarded, and "" is
            // returned so the caller moves on to the next mode.
            return code >= 400 ? "" : raw;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** 从登录响应里提取 access_token（兼容 data 包装、大小写、平铺、yhtToken 对象等变体） */
    private static String extractAccessToken(String loginJson) {
        JsonObject root;
        try {
            // A null login reply is parsed as an empty string; any parse failure or null root
            // yields no token.
            root = JsonUtil.parseJsonStr(loginJson == null ? "" : loginJson.trim());
        } catch (Exception e) {
            return null;
        }
        if (root == null) return null;
        JsonObject data = optObject(root, "data", "Data", "result");
        if (data == null) data = root;
        // The token is read first from the payload under three names, then from a nested token
        // object; the first non-empty string wins.
        String token = firstString(data, "accessToken", "access_token", "token");
        if (ValueFormat.isNull(token)) {
            JsonObject yhtToken = optObject(data, "yhtToken", "yht_token", "tokenInfo", "sessionInfo");
            if (yhtToken != null) {
                token = firstString(yhtToken, "yhtAccessToken", "accessToken", "access_token", "token");
            }
        }
        return token;
    }

    private static String toApiLang() {
        // Only the exact code "en" maps to en-us; every other value, including null, gives zh-cn.
        return "en".equals(Pfxx.langcode) ? "en-us" : "zh-cn";
    }

    private static String readStream(InputStream is) {
        if (is == null) return "";
        try {
            // Reads in 4 KB chunks and decodes all bytes as UTF-8, whatever charset the reply
            // headers name. Any read error returns "" and drops whatever had been read.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            return new String(baos.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return "";
        } finally {
            try {
                // The stream is closed on both the success path and the error path.
                is.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static String parseMessage(String raw, int http) {
        // Example: HTTP 401 with {"code":"401","msg":"bad password"} gives "bad password", while
        // HTTP 502 with an HTML page gives the fixed text ending in "HTTP 502".
        String msg = extractFailMessage(raw);
        if (!ValueFormat.isNull(msg)) return msg;
        return "服务器返回异常，HTTP " + http;
    }

    /** 大小写兼容取字符串：依次尝试多个 key，取到的只要是非空字符串标量就立即返回 */
    private static String firstString(JsonObject obj, String... keys) {
        if (obj == null || keys == null) return null;
        for (String key : keys) {
            // Missing keys and JSON nulls are skipped, and so are objects and arrays. Numbers and
            // booleans come back as text, so 200 becomes "200".
            if (key == null || !obj.has(key) || obj.get(key).isJsonNull()) continue;
            if (obj.get(key).isJsonPrimitive()) {
                String v = obj.get(key).getAsString();
                if (!ValueFormat.isNull(v)) return v;
            }
        }
        return null;
    }

    /** 大小写兼容取整型：第一个标量 key 无法转成整数时返回默认值 */
    private static int firstInt(JsonObject obj, int def, String... keys) {
        if (obj == null || keys == null) return def;
        for (String key : keys) {
            if (key == null || !obj.has(key) || obj.get(key).isJsonNull()) continue;
            // Unlike firstString, the first primitive key decides the result: "userType":"abc"
            // returns def even if "usertype" holds 2.
            if (obj.get(key).isJsonPrimitive()) {
                try {
                    return obj.get(key).getAsInt();
                } catch (Exception ignored) {
                    return def;
                }
            }
        }
        return def;
    }

    /** 大小写兼容取 JSONObject */
    private static JsonObject optObject(JsonObject obj, String... keys) {
        if (obj == null || keys == null) return null;
        for (String key : keys) {
            // A key whose value is not an object does not end the search; the next spelling is
            // tried.
            if (key == null || !obj.has(key)) continue;
            if (obj.get(key).isJsonObject()) return obj.getAsJsonObject(key);
        }
        return null;
    }

    /** 大小写兼容取 JSONArray */
    private static JsonArray optArray(JsonObject obj, String... keys) {
        if (obj == null || keys == null) return null;
        for (String key : keys) {
            if (key == null || !obj.has(key)) continue;
            if (obj.get(key).isJsonArray()) return obj.getAsJsonArray(key);
        }
        return null;
    }

    /**
     * Used only to decide whether to step into a nested data object; an empty array counts as
     * having no tenants.
     */
    private static boolean hasTenants(JsonObject obj) {
        JsonArray arr = optArray(obj, "tenantList", "tenants", "tenantlist", "TenantList");
        return arr != null && arr.size() > 0;
    }
}
