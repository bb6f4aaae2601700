package cn.callenor.stub;

import org.json.JSONException;

/** Goods, categories, the platform's lists, uploads and the shop profile. */
final class GoodsRoutes {
    static void register(StubServer s) throws JSONException {
    }
}
