/*
 * Exercises the merchant app's messaging, community groups and customer lists against the seeded
 * server, and tests NativeDates.chatTime directly. Customer activity is simulated by writing into
 * server.state under the server's lock. The tests then wait for the app to pick up the change,
 * often by advancing time until a reload shows it. Helpers locate views by their text and climb to
 * a clickable parent, click list items in the latest dialog by index, or set a spinner that is
 * found through the value it shows.
 */
package cn.callenor.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.time.LocalDateTime;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SocialTest extends MerchantTestBase {
    void tap(String text) {
        waitFor(text);
        // A text inside a list row may not be clickable itself, so the loop below climbs to the
        // first clickable ancestor and clicks that.
        View view = find(text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    void pick(int item) {
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        idle();
    }

    /**
     * The spinner is reached as the parent of the view showing its current value. Its positions
     * are 0 for direct join and 1 for join by review, as the community test shows.
     */
    void choose(String shown, int position) { ((Spinner) find(shown).getParent()).setSelection(position); }

    void customerWrites(String text) throws Exception {
        synchronized (server) {
            // withNano(0) drops fractional seconds, and replacing T puts a space between the date
            // and the time.
            server.state.getJSONArray("chatMessages").put(new JSONObject("{id:9001,sessionId:3001,sender:user}").put("content", text)
                    .put("createdAt", LocalDateTime.now(NativeDates.CHINA).withNano(0).toString().replace('T', ' ')));
            JSONObject session = server.state.getJSONArray("chatSessions").getJSONObject(0);
            // The first session's unread count rises together with the message, as it would for a
            // real customer's write.
            session.put("unread", session.getInt("unread") + 1);
        }
    }

    void signedIn(boolean group) throws Exception {
        // Seeds group 7001 for merchant 101 before sign-in, so the community tile leads to an
        // existing group rather than to group creation.
        if (group) server.state.getJSONArray("communityGroups").put(new JSONObject("{id:7001,merchantId:101,name:老友群,joinMode:direct}"));
        signedIn("13800000001");
    }

    void open(String tile, String then) {
        click(tile);
        waitFor(then);
        click(then);
    }

    boolean shows(String text) { return screen().contains(text); }

    /** A message shows after its reload, or after a later auto-refresh when a load was already running. */
    void arrives(String text) { waitUntil(() -> { later(2500); return find(text) != null; }); }

    /**
     * Dock child 2 is the messages tab. Its text carries the unread total in parentheses, and
     * plain "消息" when nothing is unread.
     */
    String dock() { return ((TextView) activity.dock.getChildAt(2)).getText().toString(); }

    @Test public void inboxCountsUnreadAndRefreshesItself() throws Exception {
        signedIn(false);
        click("消息");
        waitFor("张三（2条未读）");
        assertEquals("消息（2）", dock());
        assertNull(find("王五"));
        type("搜索客户或消息", "8点");
        assertNull(find("张三"));
        // The search filters only the inbox, so the dock total stays at 2.
        assertEquals("消息（2）", dock());
        type("搜索客户或消息", "");
        customerWrites("还有冰可乐吗");
        // later(2500) lets the inbox reload, after which the new message shows and the total rises
        // to 3.
        later(2500);
        waitFor("还有冰可乐吗");
        assertEquals("消息（3）", dock());
    }

    @Test public void chatShowsTimeLabelsSendsAndRefreshes() throws Exception {
        signedIn(false);
        click("消息");
        tap("张三");
        waitFor("好的，已下单");
        // Labels appear at 09:10 and 09:31 but not for messages a few minutes after a labelled
        // one, so 09:12 and 09:32 stay unlabelled.
        assertTrue(shows("09:10\n") && shows("09:31\n") && !shows("09:12") && !shows("09:32"));
        click("☺");
        pick(1); // 👍
        // Appending keeps the picked emoji at the start, so the sent text is the emoji followed by
        // the words.
        input("输入消息…").append("十分钟送到");
        click("发送");
        arrives("👍十分钟送到");
        assertEquals("", input("输入消息…").getText().toString());
        customerWrites("好的谢谢");
        arrives("好的谢谢");
        activity.onBackPressed();
        // Opening the chat cleared its unread count, so after a reload the dock shows no number.
        waitUntil(() -> { later(2500); return dock().equals("消息"); });
    }

    @Test public void sendRefusesEmptyAndCapsLength() throws Exception {
        signedIn(true);
        click("消息");
        tap("李四");
        click("发送");
        assertEquals("消息不能为空且不能超过规定长度", toast());
        type("输入消息…", "好".repeat(1001));
        // 1001 characters are typed but the field keeps 1000. The group field below caps at 500.
        assertEquals(1000, input("输入消息…").length());
        activity.onBackPressed();
        click("工作台");
        open("社群", "进入群聊");
        type("输入群消息…", "好".repeat(501));
        assertEquals(500, input("输入群消息…").length());
    }

    @Test public void communityCreatedSeenAndEdited() throws Exception {
        signedIn(false);
        open("社群", "创建社群");
        click("保存群设置");
        assertEquals("请输入群名称", toast());
        type("群名称", "便利店老友群");
        type("群公告（可留空）", "周五会员日");
        choose("直接加入", 1);
        click("保存群设置");
        waitFor("群内人数");
        // The new group's page shows 2 members and 1 pending request from the server's data,
        // followed by the notice typed above.
        assertTrue(shows("便利店老友群\n群内人数\n2人\n待审核人数\n1\n群公告 · 点击收起\n周五会员日"));
        open("群设置与成员管理", "修改群名称、公告与入群审核");
        type("群名称", "老友群");
        choose("审核加入", 0);
        click("保存群设置");
        waitFor("修改群名称、公告与入群审核");
        click("修改群名称、公告与入群审核");
        // The reopened form shows the saved name and notice, and the direct join mode chosen at
        // position 0.
        assertTrue(shows("老友群\n群公告（可留空）\n周五会员日\n入群方式\n直接加入"));
        activity.onBackPressed();
        activity.onBackPressed();
        waitFor("群内人数");
        assertTrue(shows("老友群\n群内人数"));
    }

    @Test public void groupChatSendsCouponHidesAndSearches() throws Exception {
        signedIn(true);
        open("社群", "进入群聊");
        type("输入群消息…", "今晚特价");
        click("发送");
        arrives("今晚特价");
        click("发券");
        waitFor("选择优惠券");
        pick(0); // 满59减10
        confirm();
        waitFor("满59元可用");
        // The coupon card shows the amount, the threshold and the coupon's name.
        assertTrue(shows("店铺专属优惠券\n¥10\n满59减10"));
        click("隐藏消息");
        confirm();
        // Hiding replaces the message with a placeholder line instead of removing it.
        waitFor("此消息已隐藏");
        click("群设置  ›");
        click("查找群聊天内容");
        type("关键词", "特价");
        click("搜索");
        waitFor("今晚特价");
    }

    @Test public void invitationMembersRequestsAndSwitches() throws Exception {
        signedIn(true);
        open("社群", "群设置与成员管理");
        click("群二维码与邀请链接");
        // The QR is the second child of the copy button's parent. The test reads 600 by 600
        // pixels, so the bitmap must be at least that size; RGBLuminanceSource then turns the
        // pixels into luminance for the ZXing reader.
        int[] pixels = new int[600 * 600];
        ((BitmapDrawable) ((ImageView) ((ViewGroup) find("复制邀请链接").getParent()).getChildAt(1)).getDrawable()).getBitmap().getPixels(pixels, 0, 600, 0, 0, 600, 600);
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(600, 600, pixels)))).getText();
        assertEquals("https://www.shop.example/#/pkg-mall/pages/shop-community/index?merchantId=101", link);
        click("复制邀请链接");
        // The copy button puts on the clipboard the same link that the QR encodes.
        assertEquals(link, ((ClipboardManager) activity.getSystemService("clipboard")).getPrimaryClip().getItemAt(0).getText());
        ShadowDialog.getLatestDialog().dismiss();
        open("入群申请", "同意入群");
        waitFor("暂无入群申请");
        activity.onBackPressed();
        open("成员管理", "王五");
        click("移出社群");
        confirm();
        waitUntil(() -> find("张三") == null && find("王五") != null);
        activity.onBackPressed();
        click("显示成员昵称");
        click("消息免打扰");
        activity.onBackPressed();
        waitFor("进入群聊");
        click("群设置与成员管理");
        // The two switches keep their new states after the settings are left and reopened:
        // do-not-disturb on, nicknames off.
        assertTrue(((Checkable) find("消息免打扰")).isChecked() && !((Checkable) find("显示成员昵称")).isChecked());
    }

    @Test public void customersSortSearchDetailMaskAndInvite() throws Exception {
        signedIn(true);
        click("客户管理");
        waitFor("笔订单");
        choose("累计消费从高到低", 1);
        // Selecting position 1 sorts by total spend, highest first.
        assertTrue(screen().matches("(?s).*王五.*张三.*李四.*"));
        click("筛选客户");
        assertTrue(screen().matches("(?s).*李四.*张三.*王五.*"));
        type("搜索客户昵称或常购商品", "张三");
        click("筛选客户");
        assertTrue(find("李四") == null && find("王五") == null);
        tap("张三");
        // The detail masks the phone to its first three and last four digits, and lists the
        // most-bought goods with their counts in descending order.
        assertTrue(shows("139****0011") && shows("薯片 原味\n3次\n矿泉水 550ml\n2次\n纯牛奶 1L\n1次\n订单号"));
        click("邀请加入店铺社群");
        waitFor("复制邀请链接");
        // Inviting from a customer's detail opens the invitation page of the seeded group.
        assertTrue(screen().startsWith("老友群"));
    }

    @Test public void customerSpendRulesAndRange() throws Exception {
        // The newest of a customer's sessions gives the name.
        server.state.getJSONArray("chatSessions").put(new JSONObject("{sessionId:3004,merchantId:101,userId:12,userName:李小四}"));
        server.state.getJSONArray("chatMessages").put(new JSONObject("{id:9002,sessionId:3004,sender:user,content:在吗}").put("createdAt", LocalDateTime.now(NativeDates.CHINA).toString()));
        signedIn(false);
        click("客户管理");
        waitFor("笔订单");
        // Refunded and cancelled orders count but add no spend; unpaid ones are left out.
        assertTrue(shows("王五\n累计消费 ¥178.30 · 7笔订单\n张三\n累计消费 ¥140.40 · 8笔订单\n李小四\n累计消费 ¥128.40 · 8笔订单"));
        type("最低消费（元，可选）", "128.4");
        type("最高消费（元，可选）", "140.39");
        click("筛选客户");
        // Both bounds are inclusive: ¥128.40 is kept, while ¥140.40 is above 140.39 and drops out.
        assertTrue(find("李小四") != null && find("张三") == null && find("王五") == null);
        type("最低消费（元，可选）", "abc");
        type("最高消费（元，可选）", "");
        // An unparsable minimum and a blank maximum are ignored, so customers of every spend show
        // again.
        click("筛选客户");
        assertTrue(find("张三") != null && find("王五") != null);
    }

    @Test public void chatTimeLabels() {
        long now = 1710043200000L; // 2024-03-10 12:00 in China
        assertEquals("09:05", NativeDates.chatTime("2024-03-10 09:05:00", "", now));
        // 09:09:59 is 4 min 59 s after the previous message and gets no label; 07:00 on 8 March
        // comes an hour after its predecessor and is labelled.
        assertEquals("", NativeDates.chatTime("2024-03-10 09:09:59", "2024-03-10 09:05:00", now));
        // 15:59 UTC is 23:59 on 9 March in China, the day before now, hence the yesterday label.
        assertEquals("昨天 23:59", NativeDates.chatTime("2024-03-09T15:59:00Z", null, now));
        assertEquals("3月8日 07:00", NativeDates.chatTime("2024-03-08 07:00:00", "2024-03-08 06:00:00", now));
        // A date in an earlier year gets the full date with the year.
        assertEquals("2023年12月31日 20:00", NativeDates.chatTime("2023-12-31 20:00:00", "", now));
    }
}
