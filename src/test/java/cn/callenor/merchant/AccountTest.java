package cn.callenor.merchant;

import static org.junit.Assert.*;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Saved session, account checks, register, reset password, agreements, sign-out and expiry (J3–J8). */
public class AccountTest extends MerchantTestBase {
    void restart() { controller.pause().stop().destroy(); start(); }

    void cached(String token) {
        prefs().edit().putString("token", token).putString("cached-user", "{\"id\":1,\"role\":\"merchant\"}").putString("cached-shop", "{\"id\":101,\"shopName\":\"缓存小店\"}").commit();
    }

    ImageView captcha() { return (ImageView) find("刷新图形验证码"); }

    /** Logs in on the login page and waits for the answer's alert or the workbench. */
    void logIn(String phone, String password, String expect) {
        waitUntil(() -> captcha().getDrawable() != null);
        Object shown = captcha().getDrawable();
        server.captchas.clear();
        click("刷新图形验证码");
        waitUntil(() -> captcha().getDrawable() != shown);
        type("手机号", phone);
        type("密码", password);
        type("图形验证码", server.captchas.values().iterator().next());
        ((CheckBox) find("我已阅读并同意")).setChecked(true);
        click("登录");
        waitFor(expect);
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
    }

    /** Opens 商家注册 or 忘记密码, asks for a code and fills the form with it. */
    void accountForm(String link, String phone, String password) {
        click(link);
        type("手机号", phone);
        click("获取验证码");
        waitFor("60秒后重发");
        type("短信验证码", server.sms.get(phone + (link.equals("商家注册") ? ":register" : ":reset"))[0]);
        type("设置密码（6–20位）", password);
        type("确认密码", password);
        ((CheckBox) find("我同意用户协议和隐私政策")).setChecked(true);
    }

    @Test public void savedSessionShowsCachedWorkbenchKeepsItOfflineAndLeavesOn401() throws Exception {
        cached(server.token(1));
        start();
        assertNotNull(find("缓存小店"));
        waitUntil(() -> prefs().getString("cached-shop", "").contains("示例便利店"));
        assertNotNull(find("缓存小店"));
        cached("unknown");
        restart();
        waitFor("商家登录");
        assertEquals("", prefs().getString("token", ""));
        cached(server.token(1));
        server.stop();
        restart();
        waitUntil(() -> String.valueOf(toast()).startsWith("网络暂时不可用"));
        assertNotNull(find("缓存小店"));
        assertNull(find("商家登录"));
    }

    @Test public void accountChecksRefuseOtherRolesShopsAndNoShop() {
        start();
        logIn("13800000002", "customer123", "当前账号没有商家权限，请联系平台审核");
        logIn("13800000003", "merchant123", "当前门店与账号不匹配");
        logIn("13800000004", "merchant123", "账号尚未关联零售门店，请联系平台完成入驻审核");
        assertNotNull(find("商家登录"));
    }

    @Test public void registerWithSmsCodeWaitsForReview() throws Exception {
        start();
        waitFor("商家登录");
        accountForm("商家注册", "13700000009", "newshop1");
        type("姓名", "钱老板");
        assertFalse(find("60秒后重发").isEnabled());
        Thread.sleep(1100);
        later(1000);
        assertNotEquals("60秒后重发", ((TextView) find("秒后重发")).getText().toString());
        click("注册并提交审核");
        waitFor("商家登录");
        assertEquals("注册申请已提交", toast());
        assertTrue(server.state.getJSONArray("users").toString().contains("\"钱老板\""));
        logIn("13700000009", "newshop1", "当前账号没有商家权限");
    }

    @Test public void resetPasswordWithSmsCode() {
        start();
        waitFor("商家登录");
        accountForm("忘记密码", "13800000001", "changed99");
        click("重置密码");
        waitFor("商家登录");
        assertEquals("密码已重置", toast());
        logIn("13800000001", "merchant123", "手机号或密码错误");
        logIn("13800000001", "changed99", "待接单 ");
    }

    @Test public void agreementsOpenFromLoginAndMineAndBackReturns() {
        start();
        waitFor("商家登录");
        click("查看用户协议及隐私政策");
        assertTrue(screen().contains("用户协议\n") && screen().contains("隐私政策\n"));
        activity.onBackPressed();
        assertNotNull(find("商家登录"));
        assertNull(find("用户协议与隐私政策"));
        logIn("13800000001", "merchant123", "待接单 ");
        click("我的");
        click("用户协议与隐私政策");
        waitFor("隐私政策");
        click("‹");
        assertNotNull(find("退出登录"));
    }

    @Test public void logoutAsksThenForgetsAndExpiredSessionReturnsToLogin() throws Exception {
        signedIn("13800000001");
        click("我的");
        click("退出登录");
        confirm();
        waitFor("商家登录");
        assertEquals("", prefs().getString("token", ""));
        controller.pause().stop().destroy();
        signedIn("13800000001");
        server.tokens.clear();
        click("订单");
        waitFor("商家登录");
        assertEquals("登录已失效，请重新登录", toast());
        assertEquals("", activity.api.token);
    }

    @Test public void accountFormChecksPhoneCodeAndPasswords() {
        start();
        waitFor("商家登录");
        click("商家注册");
        type("手机号", "12700000009");
        click("获取验证码");
        assertEquals("请输入正确手机号", toast());
        ((CheckBox) find("我同意用户协议和隐私政策")).setChecked(true);
        String[][] bad = {{"12700000009", "1234", "secret1", "secret1"}, {"13700000009", "12a4", "secret1", "secret1"}, {"13700000009", "123", "secret1", "secret1"},
                {"13700000009", "123456789", "secret1", "secret1"}, {"13700000009", "1234", "12345", "12345"}, {"13700000009", "1234", "s".repeat(21), "s".repeat(21)},
                {"13700000009", "1234", "secret1", "secret2"}, {"13700000009", "12345678", "123456", "123456"}};
        for (String[] form : bad) {
            type("手机号", form[0]);
            type("短信验证码", form[1]);
            type("设置密码（6–20位）", form[2]);
            type("确认密码", form[3]);
            ShadowToast.reset();
            if (form == bad[7]) ((CheckBox) find("我同意用户协议和隐私政策")).setChecked(false);
            click("注册并提交审核");
            assertEquals("请核对手机号、验证码、两次密码并同意协议", toast());
        }
        assertTrue(server.sms.isEmpty());
        ((CheckBox) find("我同意用户协议和隐私政策")).setChecked(true);
        click("注册并提交审核");
        waitFor("短信验证码错误或已过期");
    }

    @Test public void authenticateKeepsTokenOn403ButStillGoesToLogin() {
        String token = server.token(2);
        cached(token);
        start();
        waitFor("当前账号没有商家权限，请联系平台审核");
        assertNotNull(find("商家登录"));
        assertEquals(token, prefs().getString("token", ""));
    }
}
