// The ERP service stand-in (see Stub.java). Not part of the app.
// Keeps one small company per tenant in memory, seeded from stubs/data/erp.json, and answers the app's services from it:
//   POST .../pdaDownload          a data set or task bills by the envelope's command (download type): filtered by the query,
//                                 incremental by lastts, paged; task bills with their bodies when the query has isCollect=1
//   POST .../bcBillBusiness       bill submits (command = commitbilltype): checked, stored, answered with the new bill code,
//                                 the task's remaining quantities lowered, stock moved; PDACMSave, BARCODE_RULE_SETsave stored
//   POST .../checkPrintOrder, MingMaQuery, findIsRkByXmbarcode, genLshPiciSerail
//   GET  /stub/bills?tenant=ID    what was stored (for tests);  GET /stub/reset  back to the seed data
//   GET  /image/<file>            a material picture (the image set's imgurl), from stubs/data/image/
// Requests carry the login's tenant and user in the headers tenantId/userId: a tenant without a company gets 403, an
// unknown user of the tenant (no valid login) 401 with relogin=Y.
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Erp implements Stub.Handler {

    private static final Pattern BETWEEN = Pattern.compile("(?is)between\\s*'(.*?)'\\s*and\\s*'(.*?)'");
    private static final Pattern LIKE = Pattern.compile("(?is)like\\s*'(.*)'");
    private static final Pattern IN = Pattern.compile("(?is)in\\s*\\((.*)\\)");
    private static final Pattern EQ = Pattern.compile("(?s)=\\s*'(.*)'");

    private JsonObject seed;

    Erp() throws Exception {
        reset();
    }

    private void reset() throws Exception {
        seed = JsonParser.parseString(Stub.readData("erp.json")).getAsJsonObject();
        shareSets(seed.getAsJsonObject("tenants"));
        for (String tenant : seed.getAsJsonObject("tenants").keySet()) {
            prepare(seed.getAsJsonObject("tenants").getAsJsonObject(tenant));
        }
    }

    @Override
    public synchronized void handle(HttpExchange ex, String body) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/stub/reset")) {
            reset();
            Stub.reply(ex, 200, answer("1", "reset", null).toString());
            return;
        }
        if (path.equals("/stub/bills")) {
            String tenant = String.valueOf(ex.getRequestURI().getQuery()).replace("tenant=", "");
            JsonObject company = seed.getAsJsonObject("tenants").getAsJsonObject(tenant);
            Stub.reply(ex, 200, company == null ? "[]" : company.getAsJsonArray("stored").toString());
            return;
        }
        if (path.startsWith("/image/")) {
            image(ex, path);
            return;
        }
        String service = path.substring(path.lastIndexOf('/') + 1);
        String tenant = String.valueOf(ex.getRequestHeaders().getFirst("tenantId"));
        JsonObject company = seed.getAsJsonObject("tenants").getAsJsonObject(tenant);
        if (company == null) {
            Stub.reply(ex, 403, answer("0", "租户 " + tenant + " 没有开通ERP服务", null).toString());
            return;
        }
        if (!has(company.getAsJsonArray("users"), ex.getRequestHeaders().getFirst("userId"))) {
            JsonObject out = answer("0", "登录已失效，请重新登录", null);
            out.addProperty("relogin", "Y");
            Stub.reply(ex, 401, out.toString());
            return;
        }
        JsonObject req = JsonParser.parseString(body).getAsJsonObject();
        JsonObject out;
        switch (service) {
            case "pdaDownload": out = download(company, req); break;
            case "bcBillBusiness": out = business(company, req, ex.getRequestHeaders().getFirst("md5json")); break;
            case "checkPrintOrder": out = checkPrintOrder(company, req); break;
            case "MingMaQuery": out = mingMaQuery(company, req.getAsJsonObject("nccontext")); break;
            case "findIsRkByXmbarcode": out = findIsRkByXmbarcode(company, req); break;
            case "genLshPiciSerail": out = genLshPiciSerail(company, req); break;
            case "yltzPdfPrint": out = yltzPdfPrint(company, req); break;
            default:
                Stub.reply(ex, 404, answer("0", "没有这个服务：" + service, null).toString());
                return;
        }
        Stub.reply(ex, 200, out.toString());
    }

    // ---- a tenant may keep its own bills on another tenant's base data: "sets": "<that tenant>" (a copy of them) ----

    private static void shareSets(JsonObject tenants) {
        for (String tenant : tenants.keySet()) {
            JsonObject company = tenants.getAsJsonObject(tenant);
            if (company.get("sets").isJsonPrimitive()) {
                company.add("sets", tenants.getAsJsonObject(company.get("sets").getAsString()).getAsJsonObject("sets").deepCopy());
            }
        }
    }

    // ---- material pictures: GET /image/<file> (the imgurl of the "image" set) sends stubs/data/image/<file> ----

    private static void image(HttpExchange ex, String path) throws IOException {
        Path file = Stub.dataDir.resolve("image").resolve(Path.of(path).getFileName().toString());
        if (!Files.isRegularFile(file)) {
            Stub.reply(ex, 404, answer("0", "没有这张图片：" + path, null).toString());
            return;
        }
        byte[] out = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    // ---- seed: names, units and rates filled in from the base data, relative dates resolved ----

    private void prepare(JsonObject company) {
        JsonObject sets = company.getAsJsonObject("sets");
        company.add("stored", new JsonArray());
        company.add("counters", new JsonObject());
        for (String type : company.getAsJsonObject("bills").keySet()) {
            for (JsonElement h : company.getAsJsonObject("bills").getAsJsonArray(type)) {
                JsonObject head = h.getAsJsonObject();
                String[] date = str(head, "dbilldate").split(" ", 2);
                int days = date[0].length() > 5 ? Integer.parseInt(date[0].substring(5)) : 0;
                head.addProperty("dbilldate", day(days) + " " + date[1]);
                head.addProperty("stordoc_name", str(find(sets, "stordoc", "id", str(head, "pk_stordoc")), "name"));
                head.addProperty("psnname", str(find(sets, "psndoc", "psncode", str(head, "cbizid")), "psnname"));
                for (JsonElement b : head.getAsJsonArray("body")) {
                    JsonObject row = b.getAsJsonObject();
                    row.addProperty("pk_stordoc", str(head, "pk_stordoc"));
                    row.addProperty("ts", str(head, "ts"));
                    fillMaterial(sets, row);
                    if (!row.has("castunitid")) {
                        row.addProperty("castunitid", str(row, "pk_measdoc"));
                    }
                    row.addProperty("castunitname", str(find(sets, "measdoc", "id", str(row, "castunitid")), "name"));
                    String rate = "1";
                    for (JsonElement c : sets.getAsJsonArray("materialconvert")) {
                        if (str(c.getAsJsonObject(), "pk_material").equals(str(row, "pk_material"))
                                && str(c.getAsJsonObject(), "castunitid").equals(str(row, "castunitid"))) {
                            rate = str(c.getAsJsonObject(), "measrate");
                        }
                    }
                    row.addProperty("vchangerate", rate);
                    setQuantity(row, num(row, "nshouldnum"));
                }
            }
        }
        for (JsonElement s : sets.getAsJsonArray("stock")) {
            fillStock(sets, s.getAsJsonObject());
        }
    }

    private void fillMaterial(JsonObject sets, JsonObject row) {
        JsonObject m = find(sets, "material", "id", str(row, "pk_material"));
        JsonObject c = find(sets, "marbasclass", "id", str(m, "pk_marbasclass"));
        String[][] names = {{"cinvcode", "code"}, {"cinvname", "name"}, {"materialspec", "materialspec"}, {"materialtype", "materialtype"},
                {"pk_marbasclass", "pk_marbasclass"}, {"pk_measdoc", "pk_measdoc"}, {"wholemanaflag", "wholemanaflag"},
                {"serialmanaflag", "serialmanaflag"}, {"materialbarcode", "materialbarcode"}, {"expireDateNo", "expireDateNo"},
                {"expireDateUnit", "expireDateUnit"}};
        for (String[] n : names) {
            row.addProperty(n[0], str(m, n[1]));
        }
        row.addProperty("invclasscode", str(c, "code"));
        row.addProperty("invclassname", str(c, "name"));
        row.addProperty("measdoc", str(find(sets, "measdoc", "id", str(m, "pk_measdoc")), "name"));
    }

    private void fillStock(JsonObject sets, JsonObject row) {
        fillMaterial(sets, row);
        row.addProperty("hname", str(find(sets, "rack", "id", str(row, "pk_rack")), "name"));
        row.addProperty("cstatename", str(find(sets, "stockstatus", "id", str(row, "cstateid")), "name"));
    }

    // ---- download ----

    private JsonObject download(JsonObject company, JsonObject req) {
        String type = str(req, "command");
        JsonObject data = req.getAsJsonObject("data");
        JsonObject query = data.getAsJsonObject("query");
        String lastts = str(data, "lastts");
        boolean bills = company.getAsJsonObject("bills").has(type);
        String set = seed.getAsJsonObject("alias").has(type) ? str(seed.getAsJsonObject("alias"), type) : type;
        JsonArray source = bills ? company.getAsJsonObject("bills").getAsJsonArray(type) : company.getAsJsonObject("sets").getAsJsonArray(set);
        if (source == null) {
            return answer("0", "没有可下载的数据：" + type, null);
        }
        boolean withBody = "1".equals(str(query, "isCollect"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : source) {
            JsonObject row = e.getAsJsonObject();
            if ((lastts.isEmpty() || str(row, "ts").compareTo(lastts) > 0) && (!bills || open(row)) && matches(row, query)) {
                rows.add(row);
            }
        }
        rows.sort((a, b) -> str(a, "ts").compareTo(str(b, "ts")));
        int page = data.get("page").getAsInt();
        int size = data.get("pagesize").getAsInt();
        JsonArray outRows = new JsonArray();
        JsonArray bodies = new JsonArray();
        for (JsonObject row : rows.subList(Math.min(rows.size(), (page - 1) * size), Math.min(rows.size(), page * size))) {
            JsonObject copy = row.deepCopy();
            if (bills) {
                copy.remove("body");
                copy.addProperty("vdef20", withBody ? "1" : "0");
                for (JsonElement b : row.getAsJsonArray("body")) {
                    JsonObject line = b.getAsJsonObject().deepCopy();
                    line.addProperty("pk_head", str(row, "pk_head"));
                    bodies.add(line);
                }
            }
            outRows.add(copy);
            lastts = str(row, "ts").compareTo(lastts) > 0 ? str(row, "ts") : lastts;
        }
        JsonObject result = new JsonObject();
        result.add("rows", outRows);
        if (bills && withBody) {
            result.add("bodies", bodies);
        }
        result.addProperty("lastts", lastts);
        result.addProperty("more", page * size < rows.size() ? "Y" : "N");
        return answer("1", "", result);
    }

    private static boolean matches(JsonObject row, JsonObject query) {
        for (String key : query.keySet()) {
            if (!row.has(key) || key.equals("isCollect")) {
                continue; // not a field of this data set
            }
            String value = str(row, key);
            String cond = str(query, key).trim();
            Matcher m;
            boolean ok;
            if ((m = BETWEEN.matcher(cond)).matches()) {
                ok = value.compareTo(m.group(1)) >= 0 && value.compareTo(m.group(2)) <= 0;
            } else if ((m = LIKE.matcher(cond)).matches()) {
                ok = value.matches("\\Q" + m.group(1).replace("''", "'").replace("%", "\\E.*\\Q") + "\\E");
            } else if ((m = IN.matcher(cond)).matches()) {
                ok = false;
                for (String item : m.group(1).split(",")) {
                    ok |= value.equals(item.trim().replaceAll("^'|'$", ""));
                }
            } else if ((m = EQ.matcher(cond)).matches()) {
                ok = value.equals(m.group(1).replace("''", "'"));
            } else {
                ok = value.equals(cond);
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static boolean open(JsonObject head) {
        if ("Y".equals(str(head, "closed"))) {
            return false;
        }
        for (JsonElement b : head.getAsJsonArray("body")) {
            if (num(b.getAsJsonObject(), "nshouldnum").signum() > 0) {
                return true;
            }
        }
        return false;
    }

    // ---- bill submits ----

    private JsonObject business(JsonObject company, JsonObject req, String md5json) {
        String command = str(req, "command");
        JsonObject data = req.getAsJsonObject("data");
        if ("BARCODE_RULE_SETsave".equals(command)) {
            store(company, command, data, req, "");
            return answer("1", "条码重量规则已保存", null);
        }
        for (JsonElement s : company.getAsJsonArray("stored")) {
            if (md5json != null && !md5json.isEmpty() && md5json.equals(str(s.getAsJsonObject(), "md5json"))) {
                return answer("1", "[AutoAudit]单据已提交过：" + str(s.getAsJsonObject(), "vbillcode"), s.getAsJsonObject().getAsJsonObject("result"));
            }
        }
        if ("QCZXsave".equals(command)) {
            return packing(company, command, data, req, md5json);
        }
        JsonObject sets = company.getAsJsonObject("sets");
        JsonObject head = data.getAsJsonObject("head");
        JsonObject task = findTask(company, str(head, "pk_head"));
        String dest = dest(command);
        boolean label = "PDACM".equals(dest);
        String stordoc = str(head, "pk_stordoc").isEmpty() ? str(req, "pk_stordoc") : str(head, "pk_stordoc");
        if (!label && find(sets, "stordoc", "id", stordoc) == null) {
            return answer("0", "仓库不存在：" + stordoc, null);
        }
        String warning = null;
        for (JsonElement bill : data.getAsJsonArray("bills")) {
            for (JsonElement b : bill.getAsJsonObject().getAsJsonArray("body")) {
                JsonObject row = b.getAsJsonObject();
                JsonObject material = find(sets, "material", "id", str(row, "pk_material"));
                if (material == null || "1".equals(str(material, "dr"))) {
                    return answer("0", "物料不存在：" + str(row, "cinvcode") + " " + str(row, "pk_material"), null);
                }
                if (num(row, "nnum").signum() == 0) {
                    return answer("0", "物料 " + str(material, "code") + " 数量不能为空", null);
                }
                if ("Y".equals(str(material, "wholemanaflag")) && str(row, "vbatchcode").isEmpty() && !batchInDetails(data, str(row, "pk_item"))) {
                    return answer("0", "物料 " + str(material, "code") + " 是批次管理的，批次号不能为空", null);
                }
                if (task != null && !has(seed.getAsJsonArray("count"), dest)) {
                    JsonObject line = find(task.getAsJsonArray("body"), "pk_item", str(row, "pk_item"));
                    if (line == null) {
                        return answer("0", "任务单 " + str(task, "vbillcode") + " 没有行 " + str(row, "pk_item"), null);
                    }
                    if (num(row, "nnum").compareTo(num(line, "nshouldnum")) > 0 && !"Y".equals(str(req.getAsJsonObject("headInfo"), "overQuantity"))) {
                        warning = "物料 " + str(material, "code") + " 数量 " + plain(num(row, "nnum")) + " 超过任务单剩余数量 "
                                + plain(num(line, "nshouldnum")) + "，是否继续提交？";
                    }
                }
            }
        }
        if (warning != null) {
            JsonObject out = answer("0", warning, null);
            out.addProperty("iswarning", "Y");
            out.addProperty("warningclass", "overQuantity");
            return out;
        }
        JsonObject result = store(company, command, data, req, md5json);
        if (task != null) {
            for (JsonElement bill : data.getAsJsonArray("bills")) {
                for (JsonElement b : bill.getAsJsonObject().getAsJsonArray("body")) {
                    JsonObject line = find(task.getAsJsonArray("body"), "pk_item", str(b.getAsJsonObject(), "pk_item"));
                    if (line != null) {
                        setQuantity(line, num(line, "nshouldnum").subtract(num(b.getAsJsonObject(), "nnum")).max(BigDecimal.ZERO));
                        line.addProperty("ts", now());
                    }
                }
            }
            task.addProperty("ts", now());
            if (has(seed.getAsJsonArray("count"), dest)) {
                task.addProperty("closed", "Y");
            }
        }
        moveStock(sets, dest, stordoc, data.getAsJsonArray("detail"));
        return answer("1", (task != null ? "[AutoPush]" : "[AutoAudit]") + "单据 " + str(result, "vbillcode") + " 已生成", result);
    }

    // a line's batches may come with its barcode details instead
    private static boolean batchInDetails(JsonObject data, String pk_item) {
        boolean found = false;
        for (JsonElement d : data.getAsJsonArray("detail")) {
            if (pk_item.equals(str(d.getAsJsonObject(), "pk_item"))) {
                if (str(d.getAsJsonObject(), "vbatchcode").isEmpty()) {
                    return false;
                }
                found = true;
            }
        }
        return found;
    }

    private JsonObject store(JsonObject company, String command, JsonObject data, JsonObject req, String md5json) {
        String dest = dest(command);
        JsonObject prefixes = seed.getAsJsonObject("billPrefix");
        String prefix = prefixes.has(dest) ? str(prefixes, dest) : "DJ";
        String code = prefix + day(0).replace("-", "") + String.format("%04d", next(company, prefix));
        JsonObject result = new JsonObject();
        result.addProperty("vbillcode", code);
        result.addProperty("pk_head", str(data.getAsJsonObject("head"), "pk_head"));
        if ("QCZXsave".equals(command)) {
            result.addProperty("xmbarcode", "ZXM" + String.format("%06d", 100 + next(company, "ZXM")));
        }
        JsonObject bill = new JsonObject();
        bill.addProperty("vbillcode", code);
        bill.addProperty("command", command);
        bill.addProperty("userId", str(req, "userId"));
        bill.addProperty("md5json", md5json == null ? "" : md5json);
        bill.addProperty("time", now());
        bill.add("result", result);
        bill.add("data", data);
        company.getAsJsonArray("stored").add(bill);
        return result;
    }

    // inbound bills put their barcodes into stock, outbound ones take them out
    private void moveStock(JsonObject sets, String dest, String stordoc, JsonArray detail) {
        JsonArray stock = sets.getAsJsonArray("stock");
        for (JsonElement d : detail) {
            JsonObject row = d.getAsJsonObject();
            String barcode = str(row, "vbarcode");
            if (barcode.isEmpty()) {
                continue;
            }
            if (has(seed.getAsJsonArray("inbound"), dest)) {
                JsonObject item = new JsonObject();
                for (String key : new String[]{"vbarcode", "pk_material", "vbatchcode", "lsh", "serialcode", "nnum", "pk_rack", "ztbarcode", "dproducedate", "dexpirationdate"}) {
                    item.addProperty(key, str(row, key));
                }
                item.addProperty("pk_stordoc", str(row, "pk_stordoc").isEmpty() ? stordoc : str(row, "pk_stordoc"));
                item.addProperty("cstateid", "ST1");
                item.addProperty("ts", now());
                fillStock(sets, item);
                stock.add(item);
            } else if (has(seed.getAsJsonArray("outbound"), dest)) {
                JsonObject item = find(stock, "vbarcode", barcode);
                if (item != null) {
                    BigDecimal rest = num(item, "nnum").subtract(num(row, "nnum"));
                    if (rest.signum() > 0) {
                        item.addProperty("nnum", plain(rest));
                        item.addProperty("ts", now());
                    } else {
                        stock.remove(item);
                    }
                }
            }
        }
    }

    // ---- packing and unpacking by barcode (QCZXsave; head isct "Y" = unpack) ----

    // Packing puts the details' stock labels into a new box (answered as xmbarcode); unpacking takes the labels with an
    // unpacked quantity (cxnnum) out of their box, or leaves the label's staying quantity (nnum) in it.
    private JsonObject packing(JsonObject company, String command, JsonObject data, JsonObject req, String md5json) {
        JsonObject sets = company.getAsJsonObject("sets");
        String stordoc = str(data.getAsJsonObject("head"), "pk_stordoc").isEmpty() ? str(req, "pk_stordoc") : str(data.getAsJsonObject("head"), "pk_stordoc");
        if (find(sets, "stordoc", "id", stordoc) == null) {
            return answer("0", "仓库不存在：" + stordoc, null);
        }
        JsonArray detail = data.getAsJsonArray("detail");
        for (JsonElement d : detail) {
            if (find(sets, "material", "id", str(d.getAsJsonObject(), "pk_material")) == null) {
                return answer("0", "物料不存在：" + str(d.getAsJsonObject(), "cinvcode"), null);
            }
        }
        boolean unpack = "Y".equals(str(data.getAsJsonObject("head"), "isct"));
        JsonObject result = store(company, command, data, req, md5json);
        if (unpack) {
            result.remove("xmbarcode");
        }
        for (JsonElement d : detail) {
            JsonObject row = d.getAsJsonObject();
            JsonObject item = find(sets.getAsJsonArray("stock"), "vbarcode", str(row, "vbarcode"));
            if (item == null || unpack && num(row, "cxnnum").signum() <= 0) {
                continue;
            }
            if (unpack && num(row, "nnum").signum() > 0) {
                item.addProperty("nnum", plain(num(row, "nnum")));
            } else {
                item.addProperty("ztbarcode", unpack ? "" : str(result, "xmbarcode"));
            }
            item.addProperty("ts", now());
        }
        return answer("1", "[AutoAudit]单据 " + str(result, "vbillcode") + " 已生成", result);
    }

    // ---- the other services ----

    private JsonObject checkPrintOrder(JsonObject company, JsonObject req) {
        JsonObject task = findTask(company, str(req, "pk_head"));
        if (task == null) {
            return answer("0", "单据不存在或已删除", null);
        }
        return open(task) ? answer("1", "", null) : answer("0", "单据 " + str(task, "vbillcode") + " 已完成", null);
    }

    private JsonObject mingMaQuery(JsonObject company, JsonObject req) {
        String code = str(req, "mingma");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement s : company.getAsJsonObject("sets").getAsJsonArray("stock")) {
            rows.add(s.getAsJsonObject());
        }
        for (JsonElement b : company.getAsJsonArray("stored")) {
            JsonArray detail = b.getAsJsonObject().getAsJsonObject("data").getAsJsonArray("detail");
            for (JsonElement d : detail == null ? new JsonArray() : detail) {
                rows.add(d.getAsJsonObject());
            }
        }
        for (JsonObject row : rows) {
            if (!code.isEmpty() && (code.equals(str(row, "vbarcode")) || code.equals(str(row, "lsh")) || code.equals(str(row, "serialcode")))) {
                return answer("1", "明码有效", null);
            }
        }
        return answer("0", "明码 " + code + " 不存在", null);
    }

    private JsonObject findIsRkByXmbarcode(JsonObject company, JsonObject req) {
        String box = str(req, "xmbarcode");
        boolean inStock = find(company.getAsJsonObject("sets").getAsJsonArray("stock"), "ztbarcode", box) != null;
        boolean inbound = req.has("isrk") && req.get("isrk").getAsBoolean();
        JsonObject out = answer("1", inbound == inStock ? "1" : "0", null);
        out.addProperty("data", inbound == inStock ? "箱码 " + box + (inStock ? " 已入库" : " 不在库存中") : "");
        return out;
    }

    private JsonObject genLshPiciSerail(JsonObject company, JsonObject req) {
        JsonObject sets = company.getAsJsonObject("sets");
        JsonObject material = find(sets, "material", "id", str(req, "pk_material"));
        if (material == null) {
            material = find(sets, "material", "code", str(req, "cinvcode"));
        }
        JsonObject data = new JsonObject();
        if (material == null) {
            data.addProperty("code", "1");
            data.addProperty("message", "物料不存在：" + str(req, "cinvcode"));
            return answer("0", str(data, "message"), data);
        }
        String code = str(material, "code");
        data.addProperty("code", "0");
        data.addProperty("message", "");
        if (req.has("wholemanaflag") && req.get("wholemanaflag").getAsBoolean()) {
            String date = str(req, "productdate").isEmpty() ? day(0) : str(req, "productdate");
            String batch = "B" + date.replace("-", "").substring(2, 8);
            data.addProperty("pici", batch + String.format("%02d", next(company, code + batch)));
        }
        if (req.has("islsh") && req.get("islsh").getAsBoolean()) {
            int copies = Math.max(1, num(req, "printnum").intValue());
            StringBuilder lsh = new StringBuilder();
            for (int i = 0; i < copies; i++) {
                lsh.append(i == 0 ? "" : ",").append(String.format("%04d", next(company, code + "lsh")));
            }
            data.addProperty("liushuihao", lsh.toString());
        }
        if (req.has("serialmanaflag") && req.get("serialmanaflag").getAsBoolean()) {
            data.addProperty("xlh", "SN" + day(0).replace("-", "").substring(2, 6) + String.format("%03d", next(company, code + "sn")));
        }
        return answer("1", "", data);
    }

    // ---- helpers ----

    private JsonObject findTask(JsonObject company, String pk_head) {
        for (String type : company.getAsJsonObject("bills").keySet()) {
            JsonObject task = find(company.getAsJsonObject("bills").getAsJsonArray(type), "pk_head", pk_head);
            if (task != null) {
                return task;
            }
        }
        return null;
    }

    private static JsonObject find(JsonObject sets, String set, String key, String value) {
        return find(sets.getAsJsonArray(set), key, value);
    }

    private static JsonObject find(JsonArray rows, String key, String value) {
        for (JsonElement e : rows) {
            if (!value.isEmpty() && value.equals(str(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean has(JsonArray values, String value) {
        for (JsonElement e : values) {
            if (e.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    // "21_45save" -> "45", "4A_save" -> "4A", "PDACMSave" -> "PDACM"
    private static String dest(String command) {
        String s = command.replaceAll("(?i)save$", "").replaceAll("_$", "");
        return s.substring(s.lastIndexOf('_') + 1);
    }

    private static int next(JsonObject company, String counter) {
        JsonObject counters = company.getAsJsonObject("counters");
        int n = counters.has(counter) ? counters.get(counter).getAsInt() + 1 : 1;
        counters.addProperty(counter, n);
        return n;
    }

    private static void setQuantity(JsonObject row, BigDecimal nshouldnum) {
        BigDecimal rate = num(row, "vchangerate").signum() == 0 ? BigDecimal.ONE : num(row, "vchangerate");
        row.addProperty("nshouldnum", plain(nshouldnum));
        row.addProperty("nshouldassistnum", plain(nshouldnum.divide(rate, 4, RoundingMode.HALF_UP)));
    }

    private static JsonObject answer(String flag, String desc, JsonObject data) {
        JsonObject out = new JsonObject();
        out.addProperty("returnFlag", flag);
        out.addProperty("returnDesc", desc);
        if (data != null) {
            out.add("data", data);
        }
        return out;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static BigDecimal num(JsonObject o, String key) {
        try {
            return new BigDecimal(str(o, key).trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private static String plain(BigDecimal n) {
        return n.signum() == 0 ? "0" : n.stripTrailingZeros().toPlainString();
    }

    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // ---- labels rendered from a print template (YltzPdfPrintManager) ----

    private static final Pattern FIELD = Pattern.compile("\\{(\\w+)\\}");

    // yltzPdfPrint {ctemplateid, templatecode, data:[rows]}: the template (set printtemplete, by id, else by code) has one
    // element a line in vcontent, "TEXT|BARCODE|QRCODE x y content" (dots), {field} taken from the row; each row is drawn
    // as one page (576 dots wide, black on white; BARCODE a Code 128 of 60 dots, QRCODE a QR code of 120, one dot a
    // module, drawn with zxing) and answered as a Base64 PNG in data.pages.
    private static int codeHeight(String element) {
        return "QRCODE".equals(element) ? 120 : "BARCODE".equals(element) ? 60 : 30;
    }

    private JsonObject yltzPdfPrint(JsonObject company, JsonObject req) throws Exception {
        JsonArray templates = company.getAsJsonObject("sets").getAsJsonArray("printtemplete");
        JsonObject template = find(templates, "id", str(req, "ctemplateid"));
        if (template == null) {
            template = find(templates, "vtemplatecode", str(req, "templatecode"));
        }
        if (template == null) {
            return answer("0", "打印模板不存在：" + str(req, "templatecode"), null);
        }
        List<String[]> elements = new ArrayList<>();
        int height = 1;
        for (String line : str(template, "vcontent").split("\\r?\\n")) {
            String[] e = line.trim().split(" ", 4);
            if (e.length == 4) {
                elements.add(e);
                height = Math.max(height, Integer.parseInt(e[2]) + codeHeight(e[0]) + 10);
            }
        }
        JsonArray pages = new JsonArray();
        for (JsonElement row : req.getAsJsonArray("data")) {
            java.awt.image.BufferedImage page = new java.awt.image.BufferedImage(576, height, java.awt.image.BufferedImage.TYPE_BYTE_BINARY);
            java.awt.Graphics2D g = page.createGraphics();
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, page.getWidth(), page.getHeight());
            g.setColor(java.awt.Color.BLACK);
            g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 24));
            for (String[] e : elements) {
                Matcher m = FIELD.matcher(e[3]);
                StringBuffer text = new StringBuffer();
                while (m.find()) {
                    m.appendReplacement(text, Matcher.quoteReplacement(str(row.getAsJsonObject(), m.group(1))));
                }
                m.appendTail(text);
                int x = Integer.parseInt(e[1]), y = Integer.parseInt(e[2]);
                if ("TEXT".equals(e[0])) {
                    g.drawString(text.toString(), x, y + 24);
                    continue;
                }
                com.google.zxing.common.BitMatrix code = new com.google.zxing.MultiFormatWriter().encode(text.toString(),
                        "QRCODE".equals(e[0]) ? com.google.zxing.BarcodeFormat.QR_CODE : com.google.zxing.BarcodeFormat.CODE_128, 0, codeHeight(e[0]));
                for (int cx = 0; cx < code.getWidth(); cx++) {
                    for (int cy = 0; cy < code.getHeight(); cy++) {
                        if (code.get(cx, cy)) {
                            g.fillRect(x + cx, y + cy, 1, 1);
                        }
                    }
                }
            }
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(page, "png", png);
            pages.add(java.util.Base64.getEncoder().encodeToString(png.toByteArray()));
        }
        JsonObject data = new JsonObject();
        data.add("pages", pages);
        return answer("1", "", data);
    }
}
