/*
 * Checks the workbench's daily figures and pending counts and how they follow server changes, the
 * dock's tab icons, and how back walks through pages and then tabs. It also tests the static
 * helpers that decide whether an order counts as paid, whether a pickup code is valid, and which
 * business day a time falls on.
 */
package cn.callenor.merchant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

public class WorkbenchTest extends MerchantTestBase {
    @Test public void workbenchShowsTodaysFiguresAndFollowsOrders() throws Exception {
        signedIn("13800000001");
        waitFor("待接单 2 笔　待核销 1 笔\n待审核退款 1 笔");
        assertTrue(screen().contains("示例便利店\n营业工作台\n今日成交\n¥138.70\n今日订单\n7单\n待结算\n¥131.76"));
        waitUntil(() -> views().stream().filter(v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null).count() == 12);
        // Cancelling order 1001 takes its ¥35.80 out of today's turnover, ¥138.70 − ¥35.80 =
        // ¥102.90, and lowers the pending count to 1.
        synchronized (server) { server.state.getJSONArray("orders").getJSONObject(0).put("status", "cancelled"); }
        click("刷新经营数据");
        waitFor("待接单 1 笔");
        assertTrue(screen().contains("今日成交\n¥102.90"));
    }

    @Test public void dockTabsShowTheirIconsAndBackWalksPagesThenTabs() throws Exception {
        signedIn("13800000001");
        String[] names = {"工作台", "订单", "消息", "我的"}, pages = {"待接单 ", "已完成", "刷新客户消息", "退出登录"};
        // The tabs are clicked from last to first, so the loop ends on the workbench. Each tab's
        // top icon is a NativeNavIcon named like the tab and coloured 0xFF0878FF.
        for (int i = 3; i >= 0; i--) {
            TextView tab = (TextView) activity.dock.getChildAt(i);
            tab.performClick();
            waitFor(pages[i]);
            NativeNavIcon icon = (NativeNavIcon) tab.getCompoundDrawables()[1];
            assertEquals(names[i], icon.name);
            assertEquals(0xFF0878FF, icon.color);
        }
        click("订单管理");
        waitFor("查看订单");
        click("查看订单");
        activity.toolbar.getChildAt(0).performClick();
        assertEquals("店铺订单", activity.heading.getText().toString());
        activity.onBackPressed();
        assertEquals("商家工作台", activity.heading.getText().toString());
        activity.dock.getChildAt(3).performClick();
        // Back on another tab returns to the workbench tab, and back on the workbench moves the
        // task to the back instead of finishing it.
        activity.onBackPressed();
        assertNotNull(find("待接单 "));
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test public void paidOrdersPickupCodesAndBusinessDays() throws Exception {
        // A refunded order and a delivering rawStatus both count as paid; an unpaid payment or a
        // bare pending status does not.
        assertTrue(NativeMerchantActivity.paid(new JSONObject("{paymentStatus:'refunded',status:'refunded'}")));
        assertFalse(NativeMerchantActivity.paid(new JSONObject("{paymentStatus:'unpaid',status:'accepted'}")));
        assertTrue(NativeMerchantActivity.paid(new JSONObject("{rawStatus:'delivering'}")));
        assertFalse(NativeMerchantActivity.paid(new JSONObject("{status:'pending'}")));
        assertTrue(NativeQr.validCode("83920147"));
        for (String bad : new String[]{null, "", "8392014", "839201470", "8392014a", "８３９２０１４７"}) assertFalse(bad, NativeQr.validCode(bad));
        // 16:30 UTC on 1 March is 00:30 on 2 March at UTC+8, so the business day is 2026-03-02.
        // 1772382600000 ms is the same instant.
        assertEquals("2026-03-02", NativeDates.businessDay("2026-03-01T16:30:00Z"));
        assertEquals("2026-03-02", NativeDates.businessDay("1772382600000"));
        assertEquals("", NativeDates.businessDay("昨天"));
        assertEquals(NativeDates.businessDay("" + System.currentTimeMillis()), NativeDates.today());
    }
}
