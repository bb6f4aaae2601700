/*
 * Registers the money-side routes on the StubServer: the finance report, cloud printers, the
 * settlement account and the payment binding, all reading and changing the server's shared lists
 * in place. finance sums a shop's counted orders over a date range, using OrderRoutes' counted,
 * commission and yuan. row gives each shop a single row, creating it on first use. The binding
 * moves from draft or rejected through save and submit to approved or rejected, then through
 * auth-started to bound. binding refuses calls in any other state. view maps the status onto GUIDE
 * by its place in draft, rejected, approved, bound, so GUIDE's rows must keep that order.
 */
package cn.callenor.stub;

import static cn.callenor.stub.OrderRoutes.yuan;
import static cn.callenor.stub.StubServer.json;
import static cn.callenor.stub.StubServer.need;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in for the platform's server: business data, printers, the settlement account
 * and the WeChat Pay binding.
 */
final class MoneyRoutes {
    // The form's fields first; the first six are needed to submit.
    static final String[] FIELDS = {"mchid", "subjectName", "creditCode", "appid", "contactName", "contactPhone", "relationNote", "relationType", "rejectReason", "boundAt", "license", "relationFiles"};
    static final String[][] GUIDE = {{"未提交", "填写资料、上传营业执照后提交审核"}, {"审核驳回", "按驳回原因修改后重新提交"},
            {"待授权", "在微信支付商户平台关联 APPID", "回到本页确认已发起授权"}, {"已绑定"}};

    static void register(StubServer s) throws JSONException {
        s.on("GET", "/api/merchant/finance", call -> finance(s, call));

        // Cloud printers are a stand-in: status and test prints answer from each printer's state here.
        s.on("GET", "/api/merchant/printers", call -> {
            JSONArray rows = s.ofShop("printers", call.shopId()), result = new JSONArray();
            for (int i = 0; i < rows.length(); i++) result.put(shown(rows.getJSONObject(i)));
            return result;
        });
        s.on("POST", "/api/merchant/printers/add", call -> {
            String name = call.body.optString("name").trim();
            JSONObject printer = json("id", s.id(), "merchantId", call.shopId(), "sn", need(call.body, "sn", "请填写设备编号 SN"), "key", need(call.body, "key", "请填写设备 KEY"), "name", name.isEmpty() ? null : name, "enabled", true);
            s.list("printers").put(printer);
            return shown(printer);
        });
        s.on("POST", "/api/merchant/printers/status", call -> json("message", printer(s, call).optBoolean("online", true) ? "在线" : "离线"));
        s.on("POST", "/api/merchant/printers/test", call -> shown(printer(s, call).put("lastPrintAt", StubServer.now())));
        s.on("POST", "/api/merchant/printers/toggle", call -> shown(printer(s, call).put("enabled", call.body.getBoolean("enabled"))));
        s.on("POST", "/api/merchant/printers/update", call -> shown(printer(s, call).put("name", need(call.body, "name", "请填写打印机名称"))));
        s.on("POST", "/api/merchant/printers/delete", call -> { s.remove("printers", printer(s, call)); return json("ok", true); });

        s.on("GET", "/api/merchant/settle-account", call -> row(s, "settleAccounts", call.shopId()));
        s.on("POST", "/api/merchant/settle-account", call -> {
            JSONObject body = call.body, account = row(s, "settleAccounts", call.shopId());
            need(body, "accountName", "请填写账户名称");
            for (String name : new String[]{"settleType", "accountName", "bankName", "bankBranch", "bankCard", "idCard", "phone"}) account.put(name, body.optString(name));
            return account.put("auditStatus", "待审核").put("auditRemark", "");
        });

        s.on("GET", "/api/merchant/payment-binding", call -> view(s, row(s, "paymentBindings", call.shopId())));
        s.on("POST", "/api/merchant/payment-doc/upload", call -> {
            String fileId = "pay" + s.id();
            s.files.put("/uploads/pay/" + call.shopId() + "/" + fileId, call.file("file"));
            return json("fileId", fileId);
        });
        s.on("POST", "/api/merchant/payment-binding/save", call -> {
            JSONObject body = call.body, binding = binding(s, call, "draft", "rejected");
            JSONArray given = body.optJSONArray("relationFiles"), files = new JSONArray();
            for (int i = 0; given != null && i < given.length(); i++) files.put(json("fileId", given.getString(i)));
            for (int i = 0; i < 8; i++) binding.put(FIELDS[i], body.optString(FIELDS[i]));
            String license = body.optString("licenseFileId");
            return view(s, binding.put("relationFiles", files).put("license", license.isEmpty() ? new JSONObject() : json("fileId", license)));
        });
        // The payment platform's review is a stand-in: it decides at once on the mchid and credit
        // code, and takes the merchant's word that the authorisation was started as the binding.
        s.on("POST", "/api/merchant/payment-binding/submit", call -> {
            JSONObject binding = binding(s, call, "draft", "rejected");
            boolean missing = !binding.optString("license").contains("fileId");
            for (int i = 0; i < 6; i++) missing |= binding.optString(FIELDS[i]).isEmpty();
            if (missing) throw new StubServer.Refusal(400, "请先填写资料并上传营业执照");
            String reason = !binding.optString("mchid").matches("\\d{10}") ? "商户号应为 10 位数字" : !binding.optString("creditCode").matches("[0-9A-Z]{18}") ? "信用代码应为 18 位" : "";
            return view(s, binding.put("status", reason.isEmpty() ? "approved" : "rejected").put("rejectReason", reason));
        });
        s.on("POST", "/api/merchant/payment-binding/auth-started", call ->
                view(s, binding(s, call, "approved").put("status", "bound").put("authNote", call.body.optString("note")).put("boundAt", StubServer.now())));
    }

    /** The shop's counted orders paid within the range: totals and days. */
    static JSONObject finance(StubServer s, StubServer.Call call) throws JSONException {
        long shopId = call.shopId(), total = 0, fees = 0, count = 0, pickup = 0, qty = 0;
        String range = call.query("range");
        LocalDate to = LocalDate.now(StubServer.CHINA).minusDays(range.equals("yesterday") ? 1 : 0), from = to.minusDays(range.equals("7d") ? 6 : range.equals("30d") ? 29 : 0);
        if (range.equals("custom")) try {
            from = LocalDate.parse(call.query("start"));
            to = LocalDate.parse(call.query("end"));
        } catch (RuntimeException e) { to = from.minusDays(1); } // an unreadable date leaves no range
        if (from.isAfter(to)) throw new StubServer.Refusal(400, "统计日期范围不正确");
        JSONArray orders = s.ofShop("orders", shopId), daily = new JSONArray();
        TreeMap<String, long[]> days = new TreeMap<>();
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            String day = order.optString("paidAt").split(" ")[0];
            if (!OrderRoutes.counted(order) || day.compareTo(from.toString()) < 0 || day.compareTo(to.toString()) > 0) continue;
            JSONArray items = order.optJSONArray("items");
            for (int j = 0; items != null && j < items.length(); j++) qty += items.getJSONObject(j).optLong("qty");
            long[] sums = days.computeIfAbsent(day, key -> new long[2]);
            sums[0] += order.optLong("amountCents");
            sums[1]++;
            count++;
            total += order.optLong("amountCents");
            fees += OrderRoutes.commission(s, shopId, order);
            pickup += order.optString("deliveryType").equals("pickup") ? 1 : 0;
        }
        for (String day : days.descendingKeySet()) daily.put(json("date", day, "amount", yuan(days.get(day)[0]), "orderCount", days.get(day)[1]));
        return json("summary", json("totalAmount", yuan(total), "orderCount", count, "commissionAmount", yuan(fees), "realIncome", yuan(total - fees),
                "avgOrderPrice", yuan(Math.round(total / (double) Math.max(1, count))), "totalQty", qty, "deliveryCount", count - pickup, "pickupCount", pickup), "daily", daily);
    }

    static JSONObject printer(StubServer s, StubServer.Call call) throws JSONException {
        return s.owned("printers", call.body.optLong("id"), call.shopId(), "打印机不存在");
    }

    static JSONObject shown(JSONObject printer) throws JSONException {
        return new JSONObject(printer, new String[]{"id", "sn", "name", "enabled", "lastPrintAt"}).put("bindStatusText", printer.optBoolean("enabled") ? "已绑定·自动打印" : "已绑定");
    }

    /** The shop's one row of the list, begun when it has none yet. */
    static JSONObject row(StubServer s, String list, long shopId) throws JSONException {
        JSONArray rows = s.ofShop(list, shopId);
        if (rows.length() > 0) return rows.getJSONObject(0);
        JSONObject row = json("merchantId", shopId);
        s.list(list).put(row);
        return row;
    }

    /** The shop's binding, or a 400 unless it is in one of the states. */
    static JSONObject binding(StubServer s, StubServer.Call call, String... states) throws JSONException {
        JSONObject binding = row(s, "paymentBindings", call.shopId());
        if (!Arrays.asList(states).contains(binding.optString("status", "draft"))) throw new StubServer.Refusal(400, "当前状态不能进行此操作");
        return binding;
    }

    /** The binding as the app reads it: filled fields and what its state allows and asks. */
    static JSONObject view(StubServer s, JSONObject row) throws JSONException {
        int state = Arrays.asList("draft", "rejected", "approved", "bound").indexOf(row.optString("status", "draft"));
        JSONArray steps = new JSONArray();
        for (int i = 1; i < GUIDE[state].length; i++) steps.put(GUIDE[state][i].replace("APPID", "APPID " + row.optString("appid")));
        JSONObject binding = json("statusLabel", GUIDE[state][0], "canEdit", state < 2, "canDeclareAuth", state == 2,
                "guide", json("steps", steps, "officialUrl", state == 3 ? "" : "https://pay.weixin.qq.com/"));
        for (String name : FIELDS) if (!row.optString(name).isEmpty()) binding.put(name, row.opt(name));
        return new JSONObject(s.state.getJSONObject("paymentDefaults").toString()).put("binding", binding);
    }
}
