package cn.callenor.stub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in for the platform's server: goods, categories, the platform's lists, uploads
 * and the shop profile.
 */
final class GoodsRoutes {
    static final String[] GOODS = {"name", "category", "categoryId", "spec", "specId", "specOption", "price", "originalPrice", "stock", "detail", "images", "image", "detailImages"};
    static final String[] SHOP = {"shopName", "intro", "businessCategory", "contact", "phone", "servicePhone", "region", "address", "openTime", "closeTime",
            "minOrder", "deliveryRadius", "deliveryFee", "deliveryFreeLimit", "latitude", "longitude", "acceptOrders", "is24Hours", "deliveryEnabled", "pickupEnabled",
            "selfDelivery", "authenticGuarantee", "fastDeliveryGuarantee", "returnGuarantee", "businessDays", "avatar", "images"};

    static void register(StubServer s) throws JSONException {
        s.on("GET", "/api/merchant/goods", call -> s.ofShop("goods", call.shopId()));
        s.on("POST", "/api/merchant/goods/save", call -> {
            long shopId = call.shopId();
            JSONObject body = call.body;
            double price = body.optDouble("price", 0), original = body.optDouble("originalPrice", 0);
            if (StubServer.need(body, "name", "请填写商品名称").length() > 100) throw new StubServer.Refusal(400, "商品名称不能超过100个字");
            if (!(price > 0 && price <= 999999.99)) throw new StubServer.Refusal(400, "售价须大于0且不超过999999.99元");
            if (original > 0 && original < price) throw new StubServer.Refusal(400, "原价不能低于售价");
            if (body.optLong("stock", -1) < 0) throw new StubServer.Refusal(400, "库存须为非负整数");
            JSONObject item = body.has("id") ? s.owned("goods", body.optLong("id"), shopId, "商品不存在") : StubServer.json("id", s.id(), "merchantId", shopId);
            if (!body.has("id")) s.list("goods").put(item);
            for (String field : GOODS) if (body.has(field)) item.put(field, body.get(field));
            return item.put("status", status(body));
        });
        s.on("POST", "/api/merchant/goods/status", call -> {
            JSONObject item = s.owned("goods", call.body.optLong("id"), call.shopId(), "商品不存在");
            return item.put("status", status(call.body));
        });
        s.on("POST", "/api/merchant/goods/delete", call -> {
            JSONObject item = s.owned("goods", call.body.optLong("id"), call.shopId(), "商品不存在");
            s.remove("goods", item);
            return item;
        });
        s.on("GET", "/api/merchant/categories", call -> s.ofShop("categories", call.shopId()));
        s.on("POST", "/api/merchant/category/save", call -> {
            long shopId = call.shopId();
            String name = StubServer.need(call.body, "name", "请填写分类名称");
            JSONObject row = call.body.has("id") ? s.owned("categories", call.body.optLong("id"), shopId, "分类不存在") : StubServer.json("id", s.id(), "merchantId", shopId);
            if (!call.body.has("id")) s.list("categories").put(row);
            return row.put("name", name).put("sort", call.body.optInt("sort"));
        });
        s.on("POST", "/api/merchant/category/delete", call -> {
            JSONObject row = s.owned("categories", call.body.optLong("id"), call.shopId(), "分类不存在");
            s.remove("categories", row);
            return row;
        });
        s.on("GET", "/api/lists/goods-categories", call -> { call.user(); return s.list("goodsCategories"); });
        s.on("GET", "/api/lists/goods-specs", call -> { call.user(); return s.list("goodsSpecs"); });
        // Keeps a PNG or JPEG under a new /uploads/ path, which the core then serves.
        s.on("POST", "/api/uploads/image", call -> {
            call.user();
            byte[] data = call.file("image");
            boolean png = data.length > 3 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
            if (!png && !(data.length > 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8)) throw new StubServer.Refusal(400, "只能上传 PNG 或 JPEG 图片");
            String path = "/uploads/" + s.id() + (png ? ".png" : ".jpg");
            s.files.put(path, data);
            return StubServer.json("url", path);
        });
        // Saves the fields the profile form sends; a field it leaves out (blank coordinates) is cleared.
        s.on("POST", "/api/merchant/profile", call -> {
            JSONObject shop = call.shop(), body = call.body;
            StubServer.need(body, "shopName", "请填写店铺名称");
            StubServer.need(body, "contact", "请填写联系人");
            StubServer.need(body, "address", "请填写门店地址");
            if (!body.optString("phone").matches("1[3-9][0-9]{9}")) throw new StubServer.Refusal(400, "联系手机号格式不正确");
            for (String field : new String[]{"minOrder", "deliveryRadius", "deliveryFee", "deliveryFreeLimit"})
                if (!(body.optDouble(field, -1) >= 0)) throw new StubServer.Refusal(400, "金额与配送范围须为非负数字");
            if (!(Math.abs(body.optDouble("latitude", 0)) <= 90 && Math.abs(body.optDouble("longitude", 0)) <= 180)) throw new StubServer.Refusal(400, "经纬度超出范围");
            for (String field : SHOP) if (body.has(field)) shop.put(field, body.get(field)); else shop.remove(field);
            return StubServer.json("shop", shop);
        });
    }

    static String status(JSONObject body) {
        String status = body.optString("status");
        if (!status.matches("[01]")) throw new StubServer.Refusal(400, "商品状态不正确");
        return status;
    }
}
