package cn.callenor.stub;

import org.json.JSONException;

/** Customer chat, the shop community and the storefront. */
final class SocialRoutes {
    static void register(StubServer s) throws JSONException {
    }
}
