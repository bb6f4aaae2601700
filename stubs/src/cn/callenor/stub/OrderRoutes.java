/*
 * Registers the order routes on the StubServer: order listing, status changes, refund audits,
 * pickup-code checks and the ledger, all changing order objects in place. It also renders a
 * placeholder PNG for every uiImages key when the routes are registered. counted, commission and
 * yuan are shared with MoneyRoutes' finance report. reconcile groups completed orders into daily
 * bills and logs income and refund entries. It then pages both lists with the same page and
 * pageSize.
 */
package cn.callenor.stub;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in for the platform's server: orders, refunds, pickup verification, the ledger
 * and the workbench's tile icons.
 */
final class OrderRoutes {
    static final List<String> COMPLETE = Arrays.asList("delivered", "done", "completed");
    static final List<String> REFUNDING = Arrays.asList("merchant_pending", "admin_pending", "approved");

    static void register(StubServer s) throws JSONException {
        s.on("GET", "/api/merchant/orders", call -> s.ofShop("orders", call.shopId()));
        s.on("GET", "/api/merchant/refunds", call -> {
            JSONArray orders = s.ofShop("orders", call.shopId()), result = new JSONArray();
            for (int i = 0; i < orders.length(); i++) {
                if (!orders.getJSONObject(i).has("refundRequest")) continue;
                // The refund rows carry each item's count as quantity, the name the app reads there.
                JSONObject row = new JSONObject(orders.getJSONObject(i).toString());
                JSONArray items = row.optJSONArray("items");
                for (int j = 0; items != null && j < items.length(); j++) items.getJSONObject(j).put("quantity", items.getJSONObject(j).optLong("qty"));
                result.put(row);
            }
            return result;
        });
        s.on("POST", "/api/merchant/order/status", call -> {
            JSONObject shop = call.shop(), order = s.owned("orders", call.body.optLong("id"), shop.getLong("id"), "订单不存在");
            String from = order.optString("status"), to = call.body.optString("status");
            if (REFUNDING.contains(refund(order).optString("status"))) throw new StubServer.Refusal(400, "订单退款处理中，不能变更状态");
            // Delivery steps belong to shops that deliver themselves, and never to pickup orders.
            boolean selfDelivery = shop.optBoolean("selfDelivery") && !order.optString("deliveryType").equals("pickup");
            boolean allowed = from.equals("paid") && to.equals("accepted")
                    || selfDelivery && (from.equals("accepted") && to.equals("delivering") || from.equals("delivering") && to.equals("delivered"));
            if (!allowed) throw new StubServer.Refusal(400, "当前订单状态不能变更为该状态");
            order.put("status", to).put(to + "At", StubServer.now());
            return order;
        });
        s.on("POST", "/api/merchant/refund/audit", call -> {
            JSONObject order = s.owned("orders", call.body.optLong("id"), call.shopId(), "订单不存在"), request = refund(order);
            if (!request.optString("status").equals("merchant_pending")) throw new StubServer.Refusal(400, "该退款申请已处理");
            String action = call.body.optString("action"), remark = call.body.optString("remark").trim();
            // The payment platform's review is a stand-in: it approves an approved refund at once,
            // and the order reads as refunded.
            if (action.equals("approve")) {
                request.put("status", "approved");
                order.put("status", "refunded").put("paymentStatus", "refunded");
            } else if (action.equals("reject")) request.put("merchantRemark", StubServer.need(call.body, "remark", "请填写拒绝原因")).put("status", "rejected");
            else throw new StubServer.Refusal(400, "审核操作不正确");
            if (!remark.isEmpty()) request.put("merchantRemark", remark);
            request.put("auditedAt", StubServer.now());
            return order;
        });
        s.on("POST", "/api/merchant/order/verify", call -> {
            String code = StubServer.need(call.body, "code", "请输入取货码");
            JSONArray orders = s.ofShop("orders", call.shopId());
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                if (!code.equals(order.optString("pickupCode"))) continue;
                if (!order.optString("paymentStatus").equals("paid")) throw new StubServer.Refusal(400, "订单未付款，不能核销");
                if (!order.optString("deliveryType").equals("pickup")) throw new StubServer.Refusal(400, "该订单不是自提订单");
                if (REFUNDING.contains(refund(order).optString("status"))) throw new StubServer.Refusal(400, "订单退款处理中，不能核销");
                if (COMPLETE.contains(order.optString("status"))) throw new StubServer.Refusal(400, "该取货码已核销，请勿重复核销");
                if (!order.optString("status").equals("accepted")) throw new StubServer.Refusal(400, "请先接单再核销");
                return order.put("status", "done").put("verifiedAt", StubServer.now());
            }
            throw new StubServer.Refusal(404, "未找到本店对应取货码的订单");
        });
        s.on("GET", "/api/merchant/reconcile", call -> reconcile(s, call));
        JSONObject icons = new JSONObject();
        JSONArray keys = s.list("uiImages");
        for (int i = 0; i < keys.length(); i++) {
            String path = "/uploads/ui/" + keys.getString(i) + ".png";
            s.files.put(path, Pictures.placeholder(java.awt.Color.HSBtoRGB(i / 12f, 0.55f, 0.85f) & 0xFFFFFF));
            icons.put("merchant.dashboard." + keys.getString(i), path);
        }
        s.on("GET", "/api/lists/ui-images", call -> StubServer.json("items", icons));
    }

    static JSONObject refund(JSONObject order) {
        JSONObject request = order.optJSONObject("refundRequest");
        return request == null ? new JSONObject() : request;
    }

    /** Whether the order's money stays with the shop: paid, neither cancelled nor refunded. */
    static boolean counted(JSONObject order) {
        return order.optString("paymentStatus").equals("paid") && !Arrays.asList("cancelled", "refunded").contains(order.optString("status"));
    }

    static long commission(StubServer s, long shopId, JSONObject order) throws JSONException {
        return Math.round(order.optLong("amountCents") * s.find("shops", shopId).optDouble("commissionRate", 0));
    }

    static String yuan(long cents) { return String.format(Locale.ROOT, "%.2f", cents / 100.0); }

    /**
     * Bills group completed orders by day and are settled the day after; logs list each income and
     * refund. Everything counted but not yet in a settled bill is pending settlement.
     */
    static JSONObject reconcile(StubServer s, StubServer.Call call) throws JSONException {
        long shopId = call.shopId(), total = 0, fees = 0, pending = 0, refunded = 0, billed = 0, settled = 0;
        String today = LocalDate.now(StubServer.CHINA).toString();
        JSONArray orders = s.ofShop("orders", shopId);
        List<JSONObject> logs = new ArrayList<>();
        TreeMap<String, long[]> days = new TreeMap<>();
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            long cents = order.optLong("amountCents"), fee = commission(s, shopId, order);
            String day = order.optString("paidAt").split(" ")[0];
            if (order.optString("paymentStatus").equals("refunded")) {
                refunded += cents;
                logs.add(StubServer.json("title", "订单退款", "typeText", "退款", "amount", "-" + yuan(cents), "createdAt", refund(order).optString("time", order.optString("paidAt")), "orderNo", order.optString("orderNo")));
            }
            if (!counted(order)) continue;
            total += cents;
            fees += fee;
            logs.add(StubServer.json("title", "订单收入", "typeText", "收入", "amount", yuan(cents - fee), "createdAt", order.optString("paidAt"), "orderNo", order.optString("orderNo")));
            boolean complete = COMPLETE.contains(order.optString("status"));
            if (complete) {
                long[] bill = days.computeIfAbsent(day, key -> new long[3]);
                bill[0]++; bill[1] += cents; bill[2] += fee;
            }
            if (!complete || day.compareTo(today) >= 0) pending += cents - fee;
        }
        List<JSONObject> bills = new ArrayList<>();
        for (String day : days.descendingKeySet()) {
            long[] bill = days.get(day);
            boolean paid = day.compareTo(today) < 0;
            billed += bill[1] - bill[2];
            if (paid) settled += bill[1] - bill[2];
            bills.add(StubServer.json("billNo", "B" + day.replace("-", "") + shopId, "settleDate", day, "orderCount", bill[0], "totalAmount", yuan(bill[1]),
                    "commissionAmount", yuan(bill[2]), "settleAmount", yuan(bill[1] - bill[2]), "statusText", paid ? "已结算" : "待结算", "settledAt", paid ? LocalDate.parse(day).plusDays(1) + " 10:00:00" : ""));
        }
        logs.sort((a, b) -> b.optString("createdAt").compareTo(a.optString("createdAt")));
        int page = Math.max(1, Integer.parseInt(call.query("page").isEmpty() ? "1" : call.query("page")));
        int size = Math.max(1, Integer.parseInt(call.query("pageSize").isEmpty() ? "20" : call.query("pageSize")));
        JSONObject summary = StubServer.json("totalAmount", yuan(total), "commission", yuan(fees), "settleAmount", yuan(total - fees), "pendingAmount", yuan(pending),
                "billedAmount", yuan(billed), "paidAmount", yuan(settled), "refundAmount", yuan(refunded), "pendingSettlementCents", pending);
        return StubServer.json("summary", summary, "bills", slice(bills, page, size), "logs", slice(logs, page, size), "billTotal", bills.size(), "logTotal", logs.size());
    }

    static JSONArray slice(List<JSONObject> rows, int page, int size) {
        JSONArray result = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) result.put(rows.get(i));
        return result;
    }
}
