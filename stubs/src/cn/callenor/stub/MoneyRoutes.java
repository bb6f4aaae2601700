package cn.callenor.stub;

import org.json.JSONException;

/** Business data, printers, the settlement account and the WeChat Pay binding. */
final class MoneyRoutes {
    static void register(StubServer s) throws JSONException {
    }
}
