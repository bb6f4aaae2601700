package cn.callenor.stub;

import java.util.Base64;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in for the platform's server: sign-in paths. The SMS gateway is a stand-in
 * too: it prints each code to the server's output, and the server's sms map keeps the codes by
 * phone and scene.
 */
final class AuthRoutes {
    static final Random RANDOM = new Random();

    static void register(StubServer s) throws JSONException {
        s.on("GET", "/api/auth/captcha", call -> {
            String id = UUID.randomUUID().toString(), code = String.format("%04d", RANDOM.nextInt(10000));
            s.captchas.put(id, code);
            return StubServer.json("captchaId", id, "imageData", "data:image/png;base64," + Base64.getEncoder().encodeToString(Pictures.captcha(code, RANDOM)));
        });
        s.on("POST", "/api/auth/login", call -> {
            // A captcha serves one attempt, right or wrong.
            String code = s.captchas.remove(call.body.optString("captchaId"));
            if (code == null || !code.equals(call.body.optString("captchaCode"))) throw new StubServer.Refusal(400, "图形验证码错误，请重新输入");
            JSONObject user = byPhone(s, call.body.optString("phone"));
            if (user == null || !user.optString("password").equals(call.body.optString("password"))) throw new StubServer.Refusal(400, "手机号或密码错误");
            return StubServer.json("token", s.token(user.getLong("id")), "user", shown(user));
        });
        s.on("GET", "/api/auth/me", call -> StubServer.json("user", shown(call.user())));
        s.on("GET", "/api/merchant/me", call -> {
            JSONObject shop = s.shopOf(call.user());
            return StubServer.json("shop", shop == null ? JSONObject.NULL : shop);
        });
        s.on("POST", "/api/auth/sms", call -> {
            String phone = call.body.optString("phone"), scene = call.body.optString("scene"), key = phone + ":" + scene;
            if (!phone.matches("1[3-9][0-9]{9}") || !scene.matches("register|reset")) throw new StubServer.Refusal(400, "手机号或场景不正确");
            String[] sent = s.sms.get(key);
            if (sent != null && System.currentTimeMillis() - Long.parseLong(sent[1]) < 60000) throw new StubServer.Refusal(429, "验证码已发送，请稍后再试");
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            s.sms.put(key, new String[]{code, String.valueOf(System.currentTimeMillis())});
            System.out.println("[短信网关替身] " + phone + " " + scene + " 验证码 " + code);
            return StubServer.json("sent", true, "retryAfter", 60);
        });
        s.on("POST", "/api/auth/register", call -> {
            String phone = checked(s, call.body, "register");
            if (byPhone(s, phone) != null) throw new StubServer.Refusal(400, "该手机号已注册");
            // The new account waits for the platform's review before it becomes a merchant.
            JSONObject user = StubServer.json("id", s.id(), "phone", phone, "password", call.body.getString("password"), "name", call.body.optString("realName"),
                    "address", call.body.optString("address"), "role", "customer", "merchantApplication", "pending");
            s.list("users").put(user);
            return StubServer.json("ok", true, "user", shown(user));
        });
        s.on("POST", "/api/auth/reset-password", call -> {
            JSONObject user = byPhone(s, checked(s, call.body, "reset"));
            if (user == null) throw new StubServer.Refusal(404, "该手机号未注册");
            user.put("password", call.body.getString("password"));
            return StubServer.json("ok", true);
        });
    }

    /** Checks the SMS code and the password of a register or reset body and uses the code up. */
    static String checked(StubServer s, JSONObject body, String scene) throws JSONException {
        String phone = body.optString("phone"), password = body.optString("password");
        String[] sent = s.sms.get(phone + ":" + scene);
        if (sent == null || !sent[0].equals(body.optString("code"))) throw new StubServer.Refusal(400, "短信验证码错误或已过期");
        if (password.length() < 6 || password.length() > 20) throw new StubServer.Refusal(400, "密码须为6–20位");
        s.sms.remove(phone + ":" + scene);
        return phone;
    }

    static JSONObject byPhone(StubServer s, String phone) throws JSONException {
        JSONArray users = s.list("users");
        for (int i = 0; i < users.length(); i++) if (users.getJSONObject(i).optString("phone").equals(phone)) return users.getJSONObject(i);
        return null;
    }

    /** The user without the password. */
    static JSONObject shown(JSONObject user) throws JSONException {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("password");
        return copy;
    }
}
