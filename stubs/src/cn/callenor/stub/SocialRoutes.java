/*
 * Registers the customer-chat, shop-community and public storefront routes on the StubServer,
 * filtering the shared lists by shop and changing rows in place. Opening a session's messages
 * resets its unread count, and the session list is sorted by last message time, newest first. A
 * shop's community group is the first row found for it. Join requests move from pending to member
 * or rejected, and removal deletes the member row. Helpers throw a Refusal with status 400 for bad
 * input and 404 for a missing session, group or member.
 */
package cn.callenor.stub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in for the platform's server: customer chat, the shop community and the
 * storefront.
 */
final class SocialRoutes {
    static void register(StubServer s) throws JSONException {
        s.on("GET", "/api/merchant/shop-chat/sessions", call -> {
            JSONArray sessions = s.ofShop("chatSessions", call.shopId());
            List<JSONObject> rows = new ArrayList<>();
            for (int i = 0; i < sessions.length(); i++) {
                JSONArray messages = messages(s, sessions.getJSONObject(i).optLong("sessionId"));
                JSONObject last = messages.optJSONObject(messages.length() - 1), row = new JSONObject(sessions.getJSONObject(i).toString());
                if (last != null) row.put("lastMessage", last.optString("content")).put("lastTime", last.optString("createdAt"));
                rows.add(row);
            }
            rows.sort((a, b) -> b.optString("lastTime").compareTo(a.optString("lastTime")));
            return new JSONArray(rows);
        });
        s.on("GET", "/api/merchant/shop-chat/messages", call -> {
            JSONObject session = session(s, call, number(call.query("sessionId")));
            session.put("unread", 0);
            return StubServer.json("merchantId", session.optLong("merchantId"), "sessionId", session.optLong("sessionId"), "messages", messages(s, session.optLong("sessionId")));
        });
        s.on("POST", "/api/merchant/shop-chat/reply", call -> {
            JSONObject session = session(s, call, call.body.optLong("sessionId"));
            JSONObject message = StubServer.json("id", s.id(), "sessionId", session.optLong("sessionId"), "sender", "merchant", "content", text(call.body, "content", 1000), "createdAt", StubServer.now());
            s.list("chatMessages").put(message);
            return message;
        });
        s.on("GET", "/api/merchant/community", call -> {
            long shopId = call.shopId();
            JSONObject group = group(s, shopId);
            if (group == null) return new JSONObject();
            JSONArray members = s.ofShop("communityMembers", shopId);
            int count = 0, pending = 0;
            for (int i = 0; i < members.length(); i++) {
                String status = members.getJSONObject(i).optString("status");
                if (status.equals("member")) count++; else if (status.equals("pending")) pending++;
            }
            return StubServer.json("group", new JSONObject(group.toString()).put("memberCount", count).put("pendingCount", pending));
        });
        s.on("POST", "/api/merchant/community", call -> {
            long shopId = call.shopId();
            if (group(s, shopId) != null) throw new StubServer.Refusal(400, "店铺社群已创建");
            JSONObject group = StubServer.json("id", s.id(), "merchantId", shopId, "createdAt", StubServer.now());
            s.list("communityGroups").put(edit(group, call.body));
            return group;
        });
        s.on("POST", "/api/merchant/community/update", call -> edit(needGroup(s, call.shopId()), call.body));
        s.on("GET", "/api/merchant/community/messages", call -> {
            long shopId = call.shopId();
            needGroup(s, shopId);
            return StubServer.json("messages", s.ofShop("communityMessages", shopId));
        });
        s.on("POST", "/api/merchant/community/messages", call -> {
            JSONObject shop = call.shop();
            long shopId = shop.getLong("id");
            needGroup(s, shopId);
            JSONObject message = StubServer.json("id", s.id(), "merchantId", shopId, "text", text(call.body, "text", 500), "senderRole", "merchant",
                    "senderName", shop.optString("shopName"), "sentAt", StubServer.now(), "hidden", false);
            if (call.body.has("couponId")) message.put("coupon", s.owned("coupons", call.body.optLong("couponId"), shopId, "优惠券不存在"));
            s.list("communityMessages").put(message);
            return message;
        });
        s.on("POST", "/api/merchant/community/messages/hide", call ->
                s.owned("communityMessages", call.body.optLong("messageId"), call.shopId(), "消息不存在").put("hidden", true).put("hiddenAt", StubServer.now()));
        s.on("GET", "/api/merchant/community/members", call -> StubServer.json("members", members(s, call.shopId(), "member")));
        s.on("GET", "/api/merchant/community/requests", call -> StubServer.json("requests", members(s, call.shopId(), "pending")));
        s.on("POST", "/api/merchant/community/requests/audit", call -> {
            JSONObject member = member(s, call, "pending", "该入群申请不存在或已处理");
            String action = call.body.optString("action");
            if (!action.matches("approve|reject")) throw new StubServer.Refusal(400, "审核操作不正确");
            return member.put("status", action.equals("approve") ? "member" : "rejected").put("auditedAt", StubServer.now());
        });
        s.on("POST", "/api/merchant/community/members/remove", call -> {
            s.remove("communityMembers", member(s, call, "member", "该成员不在社群中"));
            return StubServer.json("removed", true);
        });
        // The storefront is public: customers browse it without signing in.
        s.on("GET", "/api/lists/shop", call -> {
            long shopId = number(call.query("merchant_id"));
            JSONObject shop = s.find("shops", shopId);
            if (shop == null) throw new StubServer.Refusal(404, "店铺不存在");
            return StubServer.json("storefront", StubServer.json("id", shopId, "shopName", shop.optString("shopName"), "avatar", shop.optString("avatar"), "coupons", s.ofShop("coupons", shopId)));
        });
    }

    static long number(String value) { return value.matches("\\d{1,18}") ? Long.parseLong(value) : 0; }

    /** The message text: not empty and at most max characters, or a 400. */
    static String text(JSONObject body, String name, int max) {
        String text = StubServer.need(body, name, "消息不能为空");
        if (text.length() > max) throw new StubServer.Refusal(400, "消息不能超过" + max + "字");
        return text;
    }

    /** The session of this shop with that id, or a 404. */
    static JSONObject session(StubServer s, StubServer.Call call, long id) throws JSONException {
        JSONArray sessions = s.ofShop("chatSessions", call.shopId());
        for (int i = 0; i < sessions.length(); i++) if (sessions.getJSONObject(i).optLong("sessionId") == id) return sessions.getJSONObject(i);
        throw new StubServer.Refusal(404, "会话不存在");
    }

    static JSONArray messages(StubServer s, long sessionId) throws JSONException {
        JSONArray all = s.list("chatMessages"), result = new JSONArray();
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).optLong("sessionId") == sessionId) result.put(all.getJSONObject(i));
        return result;
    }

    static JSONObject group(StubServer s, long shopId) throws JSONException { return s.ofShop("communityGroups", shopId).optJSONObject(0); }

    static JSONObject needGroup(StubServer s, long shopId) throws JSONException {
        JSONObject group = group(s, shopId);
        if (group == null) throw new StubServer.Refusal(404, "尚未创建店铺社群");
        return group;
    }

    /** Saves the name (required), notice and join mode into the group. */
    static JSONObject edit(JSONObject group, JSONObject body) throws JSONException {
        String mode = body.optString("joinMode", "direct");
        if (!mode.matches("direct|review")) throw new StubServer.Refusal(400, "入群方式不正确");
        return group.put("name", StubServer.need(body, "name", "请输入群名称")).put("announcement", body.optString("announcement").trim()).put("joinMode", mode);
    }

    static JSONArray members(StubServer s, long shopId, String status) throws JSONException {
        JSONArray all = s.ofShop("communityMembers", shopId), result = new JSONArray();
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).optString("status").equals(status)) result.put(all.getJSONObject(i));
        return result;
    }

    /** This shop's member row of the body's memberId in that status, or a 404. */
    static JSONObject member(StubServer s, StubServer.Call call, String status, String missing) throws JSONException {
        JSONArray rows = members(s, call.shopId(), status);
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).optLong("memberId") == call.body.optLong("memberId")) return rows.getJSONObject(i);
        throw new StubServer.Refusal(404, missing);
    }
}
