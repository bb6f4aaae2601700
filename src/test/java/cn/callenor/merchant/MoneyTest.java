/*
 * Robolectric tests of business data, the merchant ledger, printers, the settlement account and
 * WeChat Pay merchant binding. Each test signs in, opens a page from the workbench or the profile
 * tab, and works it through MerchantTestBase's helpers. It checks the screen's joined text, toasts
 * and dialogs, and for saves it also checks the rows in server.state. The helpers in this file
 * pick date ranges, find rows by id, and answer gallery pickers with a small byte stream.
 */
package cn.callenor.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MoneyTest extends MerchantTestBase {
    /**
     * Uses the Asia/Shanghai zone, so the ISO yyyy-MM-dd date does not depend on the test
     * machine's zone; day(0) is today there.
     */
    static String day(int back) { return LocalDate.now(ZoneId.of("Asia/Shanghai")).minusDays(back).toString(); }

    Spinner spinner() {
        for (View view : views()) if (view instanceof Spinner) return (Spinner) view;
        throw new AssertionError(screen());
    }

    /** Asserts that the screen shows the text, e.g. a line's label and value as "订单数\n5". */
    void has(String text) { assertTrue(screen(), screen().contains(text)); }

    void finance(int range, String start, String end) {
        // In these tests, range 2 lists days back to day(6), and range 4 is the custom one that
        // reads the two date fields.
        spinner().setSelection(range);
        if (start != null) { type("开始日期 YYYY-MM-DD", start); type("结束日期 YYYY-MM-DD", end); }
        click("查询经营数据");
    }

    JSONObject row(String list, long id) throws Exception {
        // The loop has no bound: an unknown id ends in a JSONException once the index runs past
        // the list.
        for (int i = 0; ; i++) if (server.state.getJSONArray(list).getJSONObject(i).getLong("id") == id) return server.state.getJSONArray(list).getJSONObject(i);
    }

    void waitToast(String text) { waitUntil(() -> text.equals(toast())); }

    /** Picks a picture from the gallery in the dialog that the button opens. */
    void pick(String button) {
        click(button);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idle();
        // The uri comes from the button label's length, so the two upload buttons use different
        // uris.
        Uri uri = Uri.parse("content://gallery/" + button.length());
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[]{7, 7, 7}));
        // The gallery is opened with getNextStartedActivity, and its intent is answered with
        // RESULT_OK and the uri.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test public void businessDataForEachRange() throws Exception {
        signedIn("13800000001");
        click("经营数据");
        waitFor("经营统计");
        has("成交总额\n138.70");
        has("商品数量\n26");
        finance(2, null, null);
        waitFor(day(6));
        has("成交总额\n241.20");
        has("订单数\n11");
        // The average order value is the total divided by the order count: 241.20 / 11 = 21.927,
        // shown as 21.93.
        has("客单价\n21.93");
    }

    @Test public void customDatesAreSummedAndBadRangesRefused() throws Exception {
        signedIn("13800000001");
        click("经营数据");
        waitFor("经营统计");
        // The range covers day(3) through day(2) inclusive, so day(1) must not show.
        finance(4, day(3), day(2));
        waitFor(day(3));
        has("成交总额\n40.00");
        has("自提订单\n1");
        assertNull(find(day(1)));
        // A start date after the end date is refused, and so is a month 13.
        finance(4, day(1), day(2));
        waitFor("统计日期范围不正确");
        ShadowDialog.getLatestDialog().dismiss();
        finance(4, "2026-13-01", day(2));
        waitFor("统计日期范围不正确");
    }

    @Test public void ledgerPagesForwardAndBack() throws Exception {
        signedIn("13800000001");
        click("商家对账");
        waitFor("下一页");
        assertFalse(screen().contains("待结算\n¥"));
        click("下一页");
        waitFor("上一页");
        assertNull(find("下一页"));
        has("当前页\n2");
        click("上一页");
        waitFor("下一页");
        // With exactly one page of logs (20), there is no next page.
        for (int id : new int[]{1007, 1024}) row("orders", id).put("merchantId", 0);
        click("刷新账单");
        waitUntil(() -> find("刷新账单") != null && find("下一页") == null);
    }

    @Test public void printersBindCheckPrintSwitchRenameUnbind() throws Exception {
        signedIn("13800000001");
        click("打印配置");
        waitFor("前台小票机");
        click("查询在线状态");
        waitFor("打印机状态");
        // The newlines on both sides make only a line whose whole text is 在线 match.
        has("\n在线\n");
        ShadowDialog.getLatestDialog().dismiss();
        click("测试打印");
        confirm();
        waitToast("已发送测试打印");
        // A test print stamps lastPrintAt on printer 901.
        assertFalse(row("printers", 901).getString("lastPrintAt").isEmpty());
        click("停用自动打印");
        waitFor("启用自动打印");
        click("修改名称");
        type("前台小票机", "收银台");
        confirm();
        waitFor("收银台");
        click("新增打印机");
        type("设备编号 SN", "811000222");
        click("绑定设备");
        // Binding with a serial number but no KEY is refused in a dialog, and the dialog is
        // dismissed before retrying.
        waitFor("请填写设备 KEY");
        ShadowDialog.getLatestDialog().dismiss();
        type("设备 KEY", "abc123");
        click("绑定设备");
        waitFor("811000222");
        click("删除打印机");
        confirm();
        // After unbinding, one printer is left and the renamed one is gone from the screen.
        waitUntil(() -> server.state.optJSONArray("printers").length() == 1 && find("收银台") == null);
    }

    @Test public void settlementAccountViewAndSave() throws Exception {
        signedIn("13800000001");
        click("我的");
        click("收款账户");
        waitFor("已通过");
        type("账户名称", "");
        click("保存结算账户");
        confirm();
        // An empty account name is refused only after the save is confirmed.
        waitFor("请填写账户名称");
        ShadowDialog.getLatestDialog().dismiss();
        type("账户名称", "王小明");
        spinner().setSelection(1);
        click("保存结算账户");
        confirm();
        waitToast("账户资料已提交");
        // Leaving and reopening the page reloads it, which shows that the name, the second account
        // type and the pending status were saved.
        activity.onBackPressed();
        click("收款账户");
        waitFor("待审核");
        assertEquals("王小明", input("账户名称").getText().toString());
        assertEquals(1, spinner().getSelectedItemPosition());
    }

    /**
     * Fills the merchant number and credit code, uploads a licence, saves, and submits for review.
     * With a 10-digit number the binding waits for authorisation; the 5-digit number in the other
     * test is rejected.
     */
    void bindingPage(String mchid) {
        type("微信支付商户号", mchid);
        type("统一社会信用代码", "91310000MA1FL0000X");
        pick("上传营业执照");
        waitFor("营业执照：已上传");
        click("保存资料");
        waitToast("绑定资料已保存");
        click("提交平台审核");
        confirm();
    }

    @Test public void wechatPayBindingSubmitAuthoriseAndOfficialPage() throws Exception {
        signedIn("13800000001");
        click("我的");
        click("微信支付商户号绑定");
        waitFor("未提交");
        pick("上传主体关系材料");
        waitFor("主体关系材料：1份");
        bindingPage("1900012345");
        waitFor("待授权");
        assertFalse(input("微信支付商户号").isEnabled());
        click("打开微信支付商户平台");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The official page opens outside the app as an ACTION_VIEW intent to the WeChat Pay
        // merchant platform.
        assertTrue(page.getDataString().startsWith("https://pay.weixin.qq.com/"));
        click("我已在微信商户平台发起授权");
        confirm();
        waitFor("已绑定");
        assertNull(find("打开微信支付商户平台"));
        JSONObject saved = server.state.getJSONArray("paymentBindings").getJSONObject(0);
        // The relation file uploaded before the form was saved is still on the stored binding.
        assertEquals(1, saved.getJSONArray("relationFiles").length());
    }

    @Test public void bindingIsEditableUntilApprovedAndSubmitNeedsLicence() throws Exception {
        signedIn("13800000001");
        click("我的");
        click("微信支付商户号绑定");
        waitFor("未提交");
        click("提交平台审核");
        confirm();
        // Submitting before any data or licence exists is refused.
        waitFor("请先填写资料并上传营业执照");
        ShadowDialog.getLatestDialog().dismiss();
        bindingPage("12345");
        waitFor("审核驳回");
        has("商户号应为 10 位数字");
        // A rejected binding leaves the merchant number editable and offers no authorise step.
        assertTrue(input("微信支付商户号").isEnabled());
        assertNull(find("我已在微信商户平台发起授权"));
    }
}
