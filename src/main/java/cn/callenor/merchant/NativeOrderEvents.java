/*
 * Picks out orders belonging to one merchant that count as new events and whose keys are not
 * already in seen. In refund mode it looks for requests awaiting the merchant; otherwise it looks
 * for paid orders without an open or approved refund. seen is only read, and the result is a new
 * set.
 */
package cn.callenor.merchant;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeOrderEvents {
    static Set<String> fresh(JSONArray orders, boolean refund, long merchantId, Set<String> seen) {
        Set<String> found = new HashSet<>();
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.optJSONObject(i);
            // Skips null entries, ids of 0 or below, and other merchants. If neither merchant
            // field is present, optLong yields 0, which matches only a merchantId of 0.
            if (order == null || order.optLong("id") <= 0 || order.optLong("merchantId", order.optLong("merchant_id")) != merchantId) continue;
            JSONObject request = NativeApi.obj(order.opt("refundRequest"));
            boolean matches;
            if (refund) matches = request.optString("status").equals("merchant_pending");
            else {
                String status = request.optString("status");
                // Both the paid helper and a literal "paid" status must agree.
                matches = NativeMerchantActivity.paid(order) && order.optString("status").equals("paid")
                    && !Arrays.asList("merchant_pending", "admin_pending", "approved").contains(status);
            }
            if (matches) {
                // Refund keys include the request time, so a later request on the same order is a
                // new event: order 42 with time t gives "42:t", while a paid order gives just
                // "42".
                String key = order.optLong("id") + (refund ? ":" + request.optString("time") : "");
                if (!seen.contains(key)) found.add(key);
            }
        }
        return found;
    }
}
