/*
 * Builds the merchant-side screens for orders, refunds, pickup verification, finance statistics,
 * the settlement ledger and the agreements page, and runs the background poll that plays a sound
 * for new orders and refunds. Each screen method takes a container, adds cards through the shared
 * NativeUi, and fetches JSON through NativeApi, either via activity.task or directly on
 * activity.io. Reloadable screens keep their state in one-element arrays so lambdas can change it,
 * and each load rebuilds a child column. Product, profile, social, printer and account screens are
 * handed off to NativeCatalog or NativeSocial. Background writes and polls capture
 * activity.authEpoch first and drop their result if it has changed by the time they return.
 */
package cn.callenor.merchant;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the activity plus the ui and api references it exposes, and passes the activity to the
 * helper classes it delegates to.
 */
final class NativeBusiness {
    final NativeMerchantActivity activity;
    final NativeUi ui;
    final NativeApi api;
    /**
     * True while a poll() fetch is in flight; it is cleared on the UI thread on both success and
     * failure, so at most one poll runs at a time.
     */
    boolean polling = false;

    /**
     * Reads ui and api off the activity once, so the activity must have created both before this
     * constructor runs.
     */
    NativeBusiness(NativeMerchantActivity merchantActivity) {
        activity = merchantActivity;
        ui = merchantActivity.ui;
        api = merchantActivity.api;
    }

    static JSONObject obj(Object value) {
        return NativeApi.obj(value);
    }

    static JSONArray arr(Object value) {
        return NativeApi.arr(value);
    }

    static JSONObject json(Object... values) {
        return NativeApi.json(values);
    }

    /**
     * Uses shopName first, then name, then a fixed default label when neither key is present.
     */
    String shopName() {
        return activity.shop.optString("shopName", activity.shop.optString("name", "我的门店"));
    }

    /**
     * Compares merchantId (or merchant_id when merchantId is absent) with the shop id. optLong
     * returns 0 for missing keys, so an item with neither key matches only when the shop id is
     * also missing or 0.
     */
    boolean own(JSONObject item) {
        return item.optLong("merchantId", item.optLong("merchant_id")) == activity.shop.optLong("id");
    }

    void retry(LinearLayout container, Runnable load) {
        container.addView(ui.button("刷新", load));
    }

    /**
     * Shows a one-field dialog and passes only a non-empty value to done; an empty value leaves
     * the dialog open with an error on the field.
     */
    void inputDialog(String title, String hint, NativeMerchantActivity.Done<String> done) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setTextSize(16);
        ui.pad(input, 16);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title).setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", null)
                .create();
        // Replacing the positive button's listener after the dialog is shown overrides
        // AlertDialog's automatic dismiss on click. This is what lets the empty check keep the
        // dialog open.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String value = NativeUi.value(input);
            if (value.isEmpty()) { input.setError("不能为空"); return; }
            dialog.dismiss();
            done.accept(value);
        }));
        dialog.show();
    }

    /**
     * Builds a searchable, tabbed order list, or refund list when refunds is true, that re-filters
     * the cached data locally and reloads from the server only on demand. The refund list opens on
     * "待处理" and the order list on "全部".
     */
    void orders(LinearLayout container, boolean refunds) {
        LinearLayout card = ui.card(container);
        EditText search = ui.field(card, "搜索订单号、商品或收货人", "");
        LinearLayout tabs = ui.row();
        String[] selected = {refunds ? "待处理" : "全部"};
        String[] tabItems = refunds ? new String[]{"待处理", "已退款", "全部"} : new String[]{"全部", "待接单", "已接单", "配送中", "已完成"};
        LinearLayout[] list = {ui.column()};
        container.addView(list[0]);
        JSONArray[] source = {new JSONArray()};
        Runnable[] render = {null};
        // Rebuilds the visible list from source[0]. It drops orders from other merchants, applies
        // the selected tab, and then applies the keyword against the order's whole JSON text, so a
        // keyword can match any field, including nested ones.
        render[0] = () -> {
            list[0].removeAllViews();
            String keyword = NativeUi.value(search);
            for (int index = 0; index < source[0].length(); index++) {
                JSONObject order = source[0].optJSONObject(index);
                if (order == null || !own(order)) continue;
                String status = order.optString("status");
                String refundStatus = obj(order.opt("refundRequest")).optString("status");
                // Each clause reads as "this tab is not selected, or the status fits", so the "全部"
                // tab passes every owned order. For example, the "已接单" tab keeps a "preparing"
                // order but not a "paid" one, and the refund tab "待处理" keeps only orders whose
                // refundRequest status is merchant_pending.
                boolean match = refunds
                        ? (!selected[0].equals("待处理") || refundStatus.equals("merchant_pending")) && (!selected[0].equals("已退款") || status.equals("refunded"))
                        : (!selected[0].equals("待接单") || status.equals("paid")) && (!selected[0].equals("已接单") || Arrays.asList("accepted", "preparing", "rider_taken").contains(status)) && (!selected[0].equals("配送中") || status.equals("delivering")) && (!selected[0].equals("已完成") || Arrays.asList("delivered", "done", "completed").contains(status));
                if (!match || (!keyword.isEmpty() && !order.toString().contains(keyword))) continue;
                LinearLayout item = ui.card(list[0]);
                item.addView(ui.title(order.optString("title", "商品订单")));
                ui.line(item, "订单号", order.optString("orderNo", String.valueOf(order.optLong("id"))));
                ui.line(item, "状态", status(status));
                ui.line(item, "实付", NativeMerchantActivity.amount(order));
                item.addView(ui.button("查看" + (refunds ? "退款详情" : "订单"), () -> activity.open(refunds ? "退款详情" : "订单详情", detail -> orderDetail(detail, order, refunds))));
            }
            // An empty list shows a placeholder, which covers both a filter with no match and an
            // empty fetch.
            if (list[0].getChildCount() == 0) ui.empty(list[0], "暂无匹配订单");
        };
        // Each tab has weight 1 and zero width, so the tabs share the row equally. A click only
        // changes the selected tab and re-renders the cached data, without a network call.
        for (String tab : tabItems) {
            TextView label = ui.text(tab, 12, 0xFF0878FF);
            label.setGravity(Gravity.CENTER);
            label.setPadding(0, ui.dp(10), 0, ui.dp(10));
            label.setOnClickListener(view -> {
                selected[0] = tab;
                render[0].run();
            });
            tabs.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        card.addView(tabs);
        // render[0] is already assigned above, so the watcher receives the real renderer. It
        // re-filters on every keystroke.
        search.addTextChangedListener(watcher(render[0]));
        // Holds the text of the last fetched list. Because the comparison is on the full JSON
        // text, a change to any field of any order triggers a re-render.
        String[] signature = {""};
        Runnable[] load = {null};
        // Refund mode fetches /api/merchant/refunds; order mode uses activity.ownedOrders().
        load[0] = () -> activity.task(
                () -> refunds ? arr(api.get("/api/merchant/refunds")) : activity.ownedOrders(),
                result -> {
                    // Only re-render when the fetched list actually changed
                    if (signature[0].equals(result.toString())) return;
                    signature[0] = result.toString();
                    source[0] = result;
                    render[0].run();
                });
        // Each order list registers under the key refreshVisible looks up: the open page's title,
        // or "订单" on the tab. The refund list reloads only through its own button.
        if (!refunds) activity.refreshers.put(activity.page.isEmpty() ? "订单" : activity.page, load[0]);
        card.addView(ui.button("刷新订单", load[0]));
        // Runs the first load right away, so the list fills without a tap.
        load[0].run();
    }

    /**
     * Only onTextChanged runs the action, so each edit, including a programmatic setText, triggers
     * it once.
     */
    static TextWatcher watcher(Runnable action) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int count, int after) { action.run(); }
            @Override public void afterTextChanged(Editable value) {}
        };
    }

    /**
     * Maps backend status codes to display labels and returns unknown codes unchanged. Both done
     * and completed map to the same label. The map is rebuilt on every call.
     */
    static String status(String status) {
        Map<String, String> map = new HashMap<>();
        for (String[] item : new String[][]{
                {"paid", "待接单"}, {"accepted", "已接单"}, {"preparing", "备货中"},
                {"rider_taken", "骑手已接单"}, {"delivering", "配送中"}, {"delivered", "已送达"},
                {"done", "已完成"}, {"completed", "已完成"}, {"cancelled", "已取消"},
                {"refunded", "已退款"}, {"merchant_pending", "待商家审核"},
                {"admin_pending", "待平台审核"}, {"approved", "已同意"}, {"rejected", "已驳回"}
        }) map.put(item[0], item[1]);
        return map.containsKey(status) ? map.get(status) : status;
    }

    /**
     * Renders one order, reading each field from a primary key with a fallback key. The action
     * buttons it adds depend on the refund state, the order status, the deliveryType and the
     * shop's selfDelivery flag.
     */
    void orderDetail(LinearLayout container, JSONObject order, boolean refunds) {
        LinearLayout card = ui.card(container);
        card.addView(ui.title(order.optString("title", "订单详情")));
        ui.line(card, "订单号", order.optString("orderNo"));
        ui.line(card, "状态", status(order.optString("status")));
        ui.line(card, "下单时间", order.optString("createTime", order.optString("createdAt")));
        ui.line(card, "实付金额", NativeMerchantActivity.amount(order));
        ui.line(card, "收货人", order.optString("receiver"));
        String phone = order.optString("receiverPhone");
        ui.line(card, "联系电话", phone);
        ui.line(card, "地址", order.optString("address", order.optString("receiverAddress")));
        // ACTION_DIAL only opens the dialer with the number filled in. The catch turns a missing
        // dialer app into a toast instead of a crash.
        if (!phone.isEmpty()) card.addView(ui.button("拨打顾客电话", () -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
            } catch (Exception error) {
                ui.toast("当前设备无法拨号");
            }
        }));
        // Falls back to the goods array when items is missing or empty.
        JSONArray items = arr(order.opt("items"));
        if (items.length() == 0) items = arr(order.opt("goods"));
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            // Quantity comes from quantity, then count, and defaults to 1, shown as "×N".
            if (item != null) ui.line(card, item.optString("name", item.optString("goodsName", "商品")), "×" + item.optInt("quantity", item.optInt("count", 1)));
        }
        JSONObject refund = obj(order.opt("refundRequest"));
        if (refund.length() > 0) {
            LinearLayout refundCard = ui.card(container);
            refundCard.addView(ui.title("退款申请"));
            ui.line(refundCard, "状态", status(refund.optString("status")));
            ui.line(refundCard, "申请原因", refund.optString("reason"));
            ui.line(refundCard, "申请时间", refund.optString("time"));
            // The audit buttons appear only while the refund awaits the merchant. Approve and
            // reject post to the same endpoint with action approve or reject; reject first asks
            // for a reason and shows it in the confirm dialog. On success both buttons invalidate
            // cached data and leave the page.
            if (refund.optString("status").equals("merchant_pending")) {
                refundCard.addView(ui.button("同意退款，提交平台审核", () -> ui.confirm("审核退款", "同意后提交平台审核，确认继续？", () -> activity.change("已提交退款审核", "/api/merchant/refund/audit", json("id", order.optLong("id"), "action", "approve", "remark", ""), () -> { activity.invalidate(); activity.onBackPressed(); }))));
                refundCard.addView(ui.button("拒绝退款", () -> inputDialog("拒绝原因", "请填写拒绝原因", reason -> ui.confirm("拒绝退款", reason, () -> activity.change("已拒绝退款", "/api/merchant/refund/audit", json("id", order.optLong("id"), "action", "reject", "remark", reason), () -> { activity.invalidate(); activity.onBackPressed(); })))));
            }
        }
        // While a refund is awaiting the merchant or the platform, or has been approved, no
        // order-status actions are offered. With no refund or a rejected refund, the code falls
        // through to the buttons below.
        if (refund.length() > 0 && Arrays.asList("merchant_pending", "admin_pending", "approved").contains(refund.optString("status"))) return;
        String status = order.optString("status");
        // The status buttons follow a fixed progression: paid leads to accepted. An accepted
        // pickup order leads to the verification page. For a self-delivered, non-pickup order,
        // accepted leads to delivering and delivering leads to delivered.
        if (status.equals("paid")) card.addView(ui.button("确认接单", () -> orderAction(order, "accepted")));
        if (order.optString("deliveryType").equals("pickup") && status.equals("accepted")) card.addView(ui.button("扫码或输入取货码", () -> activity.open("扫码核销", this::scan)));
        if (activity.shop.optBoolean("selfDelivery") && !order.optString("deliveryType").equals("pickup")) {
            if (status.equals("accepted")) card.addView(ui.button("开始配送", () -> orderAction(order, "delivering")));
            if (status.equals("delivering")) card.addView(ui.button("确认送达", () -> orderAction(order, "delivered")));
        }
    }

    /**
     * The confirm text shows the display label of the target status; for example, "accepted" is
     * shown as "已接单".
     */
    void orderAction(JSONObject order, String status) {
        ui.confirm("确认操作", "将订单更新为“" + status(status) + "”？", () -> activity.change("订单状态已更新", "/api/merchant/order/status", json("id", order.optLong("id"), "status", status), () -> { activity.invalidate(); activity.onBackPressed(); }));
    }

    /**
     * Offers two ways to verify a pickup order: the camera scanner started with request code 31,
     * or a typed code. Both the Done key and the button call verify().
     */
    void scan(LinearLayout container) {
        LinearLayout card = ui.card(container);
        card.addView(ui.title("核销自提订单"));
        card.addView(ui.text("交付商品时，扫描顾客出示的取货二维码，或输入取货码。", 14, 0xFF708198));
        card.addView(ui.button("打开相机扫码", () -> activity.startActivityForResult(new Intent(activity, NativeScanActivity.class), 31)));
        EditText code = ui.field(card, "手动输入取货码", "");
        code.setSingleLine();
        code.setImeOptions(EditorInfo.IME_ACTION_DONE);
        Button verify = ui.button("确认核销", () -> verify(NativeUi.value(code), () -> code.setText("")));
        card.addView(verify);
        code.setOnEditorActionListener((view, actionId, event) -> {
            // The keyboard's Done action reuses the button's click, so the typed path and the
            // tapped path behave the same.
            if (actionId == EditorInfo.IME_ACTION_DONE) { verify.performClick(); return true; }
            return false;
        });
        card.addView(ui.text("仅核销本店已付款且未核销的自提订单。退款中、配送单或重复核销由后台拦截。", 12, 0xFF708198));
    }

    /**
     * Validates the trimmed code locally before any network call, then posts it once. The shared
     * activity.mutating flag ignores taps while another write is in flight.
     */
    void verify(String raw, Runnable clear) {
        String code = raw == null ? "" : raw.trim();
        if (!NativeQr.validCode(code)) { ui.toast("请输入或扫描正确的取货码"); return; }
        if (activity.mutating) return;
        activity.mutating = true;
        int epoch = activity.authEpoch;
        // The mutating flag is cleared in both outcomes, even after an auth change, so later
        // writes are not blocked. The input is cleared only on success, so a rejected code stays
        // in the field to be corrected.
        activity.io.execute(() -> {
            try {
                JSONObject order = obj(api.call("/api/merchant/order/verify", json("code", code)));
                activity.runOnUiThread(() -> {
                    activity.mutating = false;
                    if (epoch != activity.authEpoch) return;
                    activity.invalidate();
                    clear.run();
                    ui.alert("核销成功", "订单号：" + order.optString("orderNo")
                            + "\n商品：" + order.optString("title")
                            + "\n金额：" + NativeMerchantActivity.amount(order));
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> { activity.mutating = false; if (epoch == activity.authEpoch) ui.alert("核销失败", error.getMessage()); });
            }
        });
    }

    void products(LinearLayout c) { new NativeCatalog(activity).products(c); }
    void profile(LinearLayout c) { new NativeCatalog(activity).profile(c); }

    /**
     * Loads finance statistics for the range picked in the spinner. The names and values arrays
     * are parallel, so spinner position 2 sends range=7d.
     */
    void finance(LinearLayout container) {
        LinearLayout controls = ui.card(container);
        LinearLayout content = ui.column();
        container.addView(content);
        String[] rangeState = {"today"};
        String[] names = {"今日", "昨日", "近7天", "近30天", "自定义"};
        String[] values = {"today", "yesterday", "7d", "30d", "custom"};
        // Both date fields start at today's date in yyyy-MM-dd form. They are sent, URL-encoded,
        // only when the custom range is selected.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        EditText start = ui.field(controls, "开始日期 YYYY-MM-DD", today);
        EditText end = ui.field(controls, "结束日期 YYYY-MM-DD", today);
        Spinner range = new Spinner(activity);
        range.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, names));
        controls.addView(range);
        Runnable[] load = {null};
        load[0] = () -> {
            rangeState[0] = values[range.getSelectedItemPosition()];
            // For example, the "近7天" choice builds /api/merchant/finance?range=7d with no start or
            // end parameters.
            String path = "/api/merchant/finance?range=" + rangeState[0]
                    + (rangeState[0].equals("custom")
                    ? "&start=" + NativeApi.enc(NativeUi.value(start)) + "&end=" + NativeApi.enc(NativeUi.value(end)) : "");
            activity.task(() -> obj(api.get(path)), result -> {
                content.removeAllViews();
                LinearLayout summary = ui.card(content);
                summary.addView(ui.title("经营统计"));
                named(summary, obj(result.opt("summary")), new String[]{"totalAmount", "orderCount", "commissionAmount", "realIncome", "userDeliveryFee", "riderFee", "merchantDeliveryCost", "avgOrderPrice", "totalQty", "deliveryCount", "pickupCount"}, new String[]{"成交总额", "订单数", "平台佣金", "实际收入", "用户配送费", "骑手费用", "商家配送成本", "客单价", "商品数量", "配送订单", "自提订单"});
                JSONArray daily = arr(result.opt("daily"));
                for (int index = 0; index < daily.length(); index++) {
                    JSONObject day = daily.optJSONObject(index);
                    if (day == null) continue;
                    LinearLayout row = ui.card(content);
                    row.addView(ui.title(day.optString("date", day.optString("day"))));
                    // amount and totalAmount share a label, as do orderCount and count, so a day
                    // that carries both keys of a pair shows two lines with the same label.
                    named(row, day, new String[]{"amount", "totalAmount", "orderCount", "count"}, new String[]{"成交金额", "成交金额", "订单数", "订单数"});
                }
            });
        };
        controls.addView(ui.button("查询经营数据", load[0]));
        load[0].run();
    }

    /**
     * Prints each present, non-null key with its label from the same index, so labels must be at
     * least as long as keys. The placeholder is added only when no key was shown.
     */
    void named(LinearLayout container, JSONObject source, String[] keys, String[] labels) {
        boolean added = false;
        for (int index = 0; index < keys.length; index++) {
            if (!source.has(keys[index]) || source.isNull(keys[index])) continue;
            ui.line(container, labels[index], String.valueOf(source.opt(keys[index])));
            added = true;
        }
        if (!added) ui.empty(container, "暂无相关数据");
    }

    /**
     * Shows a paged settlement ledger, 20 rows per page, starting at page 1. The page number sits
     * in an array so the previous and next buttons can change it and reload.
     */
    void ledger(LinearLayout container) {
        int[] page = {1};
        LinearLayout content = ui.column();
        container.addView(content);
        Runnable[] load = {null};
        load[0] = () -> activity.task(
                () -> obj(api.get("/api/merchant/reconcile?page=" + page[0] + "&pageSize=20")),
                result -> {
                    // Each load clears content and rebuilds everything, including the paging
                    // controls, from the new result.
                    content.removeAllViews();
                    LinearLayout summary = ui.card(content);
                    summary.addView(ui.title("结算概况"));
                    named(summary, obj(result.opt("summary")), new String[]{"totalAmount", "commission", "settleAmount", "pendingAmount", "billedAmount", "paidAmount", "refundAmount"}, new String[]{"成交总额", "平台佣金", "结算金额", "待结算", "已出账", "已结算", "退款金额"});
                    // Cents are formatted with money(), only when pendingAmount gave no 待结算 line.
                    if (obj(result.opt("summary")).has("pendingSettlementCents") && obj(result.opt("summary")).isNull("pendingAmount")) ui.line(summary, "待结算", NativeMerchantActivity.money(obj(result.opt("summary")).optLong("pendingSettlementCents")));
                    JSONArray bills = arr(result.opt("bills"));
                    for (int index = 0; index < bills.length(); index++) {
                        JSONObject bill = bills.optJSONObject(index);
                        if (bill == null) continue;
                        LinearLayout card = ui.card(content);
                        card.addView(ui.title(bill.optString("billNo", "结算账单")));
                        named(card, bill, new String[]{"settleDate", "orderCount", "totalAmount", "commissionAmount", "settleAmount", "statusText", "settledAt"}, new String[]{"账单日期", "订单数", "成交金额", "佣金", "结算金额", "状态", "结算时间"});
                    }
                    JSONArray logs = arr(result.opt("logs"));
                    for (int index = 0; index < logs.length(); index++) {
                        JSONObject flow = logs.optJSONObject(index);
                        if (flow == null) continue;
                        LinearLayout row = ui.card(content);
                        row.addView(ui.title(flow.optString("title", "收支明细")));
                        named(row, flow, new String[]{"typeText", "amount", "createdAt", "orderNo"}, new String[]{"类型", "金额", "时间", "订单号"});
                    }
                    LinearLayout controls = ui.card(content);
                    ui.line(controls, "当前页", String.valueOf(page[0]));
                    if (page[0] > 1) controls.addView(ui.button("上一页", () -> { page[0]--; load[0].run(); }));
                    // "Next" appears while the rows seen so far are fewer than the larger of
                    // billTotal and logTotal. For example, with billTotal 45 and logTotal 12,
                    // pages 1 and 2 show it, because 20 and 40 are below 45, while page 3 does
                    // not. Missing totals count as 0, so no "Next" button is shown.
                    if (page[0] * 20 < Math.max(result.optInt("billTotal"), result.optInt("logTotal"))) controls.addView(ui.button("下一页", () -> { page[0]++; load[0].run(); }));
                    controls.addView(ui.button("刷新账单", load[0]));
                });
        load[0].run();
    }

    void conversations(LinearLayout c) { new NativeSocial(activity).conversations(c); }
    void community(LinearLayout c) { new NativeSocial(activity).community(c); }
    void customers(LinearLayout c) { new NativeSocial(activity).customers(c); }
    void printers(LinearLayout c) { new NativeCatalog(activity).printers(c); }
    void settleAccount(LinearLayout c) { new NativeCatalog(activity).settleAccount(c); }
    void paymentBinding(LinearLayout c) { new NativeCatalog(activity).paymentBinding(c); }

    /**
     * Reads agreements.json from assets, with a read limit of 1 MB, decodes it as UTF-8, and
     * renders the user agreement and privacy policy as titled sections of paragraphs. Any failure
     * appends a placeholder after whatever had already been rendered.
     */
    void agreements() {
        activity.open("用户协议与隐私政策", container -> {
            try (InputStream input = activity.getAssets().open("agreements.json")) {
                JSONObject data = new JSONObject(new String(NativeApi.read(input, 1024 * 1024), StandardCharsets.UTF_8));
                for (String key : new String[]{"USER_AGREEMENT", "PRIVACY_POLICY"}) {
                    JSONArray sections = arr(data.opt(key));
                    LinearLayout card = ui.card(container);
                    card.addView(ui.title(key.equals("USER_AGREEMENT") ? "用户协议" : "隐私政策"));
                    for (int section = 0; section < sections.length(); section++) {
                        JSONObject part = sections.optJSONObject(section);
                        if (part == null) continue;
                        card.addView(ui.title(part.optString("title")));
                        JSONArray blocks = arr(part.opt("paragraphs"));
                        for (int block = 0; block < blocks.length(); block++) {
                            TextView text = ui.text(blocks.optString(block), 14, 0xFF17243B);
                            text.setPadding(0, ui.dp(8), 0, ui.dp(8));
                            card.addView(text);
                        }
                    }
                }
            } catch (Exception error) { ui.empty(container, "协议内容暂不可用，请联系平台"); }
        });
    }

    /**
     * Returns at once when NativeOrderService.running is set or a poll is already in flight. The
     * epoch, shop id and user id are captured before the background fetch, so the alerts use the
     * identity that started the poll.
     */
    void poll() {
        if (NativeOrderService.running || polling) return;
        polling = true;
        int epoch = activity.authEpoch;
        long shopId = activity.shop.optLong("id");
        long userId = activity.user.optLong("id");
        activity.io.execute(() -> {
            try {
                JSONArray orders = activity.ownedOrders();
                JSONArray refunds = arr(api.get("/api/merchant/refunds"));
                activity.runOnUiThread(() -> {
                    polling = false;
                    // Results are dropped if the login changed or the activity left the
                    // foreground, but polling is still cleared first so the next poll can run.
                    if (epoch != activity.authEpoch || !activity.foreground) return;
                    alertNew(orders, "order", userId, shopId);
                    alertNew(refunds, "refund", userId, shopId);
                });
            } catch (Exception ignored) { activity.runOnUiThread(() -> polling = false); }
        });
    }

    /**
     * Tracks which orders or refunds have already been announced, in a preferences set keyed by
     * user, shop and type. The stored set is copied into a new HashSet before it is changed,
     * because Android forbids modifying the set returned by getStringSet.
     */
    void alertNew(JSONArray source, String type, long userId, long shopId) {
        String storageKey = "native-sound-" + userId + "-" + shopId + "-" + type;
        Set<String> seen = new HashSet<>(api.prefs.getStringSet(storageKey, Collections.emptySet()));
        boolean changed = false;
        for (int index = 0; index < source.length(); index++) {
            JSONObject order = source.optJSONObject(index);
            if (order == null || !own(order)) continue;
            JSONObject refund = obj(order.opt("refundRequest"));
            // Order alerts count only paid orders that have no refund pending or approved.
            if (type.equals("order") && (!order.optString("status").equals("paid") || Arrays.asList("merchant_pending", "admin_pending", "approved").contains(refund.optString("status")))) continue;
            if (type.equals("refund") && !refund.optString("status").equals("merchant_pending")) continue;
            // An order token is the order id; a refund token is id:time. A new refund request on
            // the same order, with a different time, therefore counts as new and sounds again.
            String token = order.optLong("id") + (type.equals("refund") ? ":" + refund.optString("time") : "");
            if (seen.add(token)) changed = true;
        }
        // The sound plays once per call however many new tokens were found, and the set is saved
        // only when something was added.
        if (changed) {
            activity.play(type.equals("order") ? "merchant_new_order.mp3" : "merchant_refund.mp3");
            api.prefs.edit().putStringSet(storageKey, seen).apply();
        }
    }
}
