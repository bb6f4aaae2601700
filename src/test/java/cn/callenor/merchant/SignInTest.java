/*
 * Checks the login screen: the cover and the server-drawn captcha, captcha refresh, and the order
 * of login checks, from the agreement and the fields through a wrong captcha to the workbench. The
 * server's captchas map tells the tests which captchas were issued and their codes.
 */
package cn.callenor.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SignInTest extends MerchantTestBase {
    ImageView captcha() { return (ImageView) find("刷新图形验证码"); }

    @Test public void firstStartShowsLoginWithCoverAndCaptcha() {
        start();
        waitFor("商家登录");
        // The cover is any image other than the captcha that has a drawable.
        assertTrue("cover", views().stream().anyMatch(view -> view instanceof ImageView && view != captcha() && ((ImageView) view).getDrawable() != null));
        waitUntil(() -> captcha().getDrawable() != null);
        assertTrue(((BitmapDrawable) captcha().getDrawable()).getBitmap().getWidth() > 0);
        String first = server.captchas.keySet().iterator().next();
        click("刷新图形验证码");
        waitUntil(() -> server.captchas.size() == 2);
        // Refreshing issues a second captcha while the first stays on the server, which drops a
        // captcha only when a login uses it.
        assertNotNull(server.captchas.get(first));
    }

    @Test public void loginChecksThenReachesWorkbench() {
        start();
        waitUntil(() -> server.captchas.size() == 1);
        type("手机号", "13800000001");
        type("密码", "merchant123");
        // Picks a code that cannot equal the issued one, so the server check is sure to fail.
        type("图形验证码", "9999".equals(server.captchas.values().iterator().next()) ? "0000" : "9999");
        click("登录");
        assertEquals("请先阅读并同意协议", toast());
        ((CheckBox) find("我已阅读并同意")).setChecked(true);
        type("手机号", "12800000001");
        click("登录");
        assertEquals("请填写手机号、密码和图形验证码", toast());
        type("手机号", "13800000001");
        String before = server.captchas.keySet().iterator().next();
        click("登录");
        waitFor("图形验证码错误");
        // The failed login uses up its captcha and the app fetches a new one, which leaves exactly
        // one, different id.
        waitUntil(() -> server.captchas.size() == 1 && !server.captchas.containsKey(before));
        ShadowDialog.getLatestDialog().dismiss();
        type("图形验证码", server.captchas.values().iterator().next());
        click("登录");
        waitFor("待接单 ");
        assertNotEquals("", activity.api.token);
        assertTrue(screen().contains("示例便利店"));
    }
}
