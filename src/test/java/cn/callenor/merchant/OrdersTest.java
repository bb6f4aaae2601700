/*
 * Drives the merchant app's order screens under Robolectric against the seeded server from the
 * test base: the list's tabs, search and refresh, an order's detail and dial intent, the
 * accept-to-delivered flow, refund review, and pickup-code checks by typing and by camera. Helpers
 * change server.state directly, as a customer would, and the tests then wait for the app to show
 * the change. Orders are found by their displayed numbers, whose last four digits are the seed id.
 * Each state change ends in confirmed(), which waits for activity.mutating to clear before it
 * reads the toast.
 */
package cn.callenor.merchant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class OrdersTest extends MerchantTestBase {
    /**
     * Maps an order id to its index in the seeded orders array, which assumes the ids run
     * consecutively from 1001: order(1006) reads index 5.
     */
    JSONObject order(int id) throws Exception { return server.state.getJSONArray("orders").getJSONObject(id - 1001); }

    /** Changes an order on the server, as a customer would. */
    void edit(int id, String key, Object value) throws Exception { synchronized (server) { order(id).put(key, value); } }

    /** The last four digits of the listed order numbers. */
    String listed() {
        String ids = "";
        // Order numbers are 13 characters long, and characters 9 to 12 hold the id:
        // "M202600001006" gives "1006". No matching views gives "".
        for (View v : views()) if (v instanceof TextView && ((TextView) v).getText().toString().startsWith("M2026")) ids += ((TextView) v).getText().subSequence(9, 13) + " ";
        return ids.trim();
    }

    void search(String text) { type("搜索订单号、商品或收货人", text); }

    void signedInOn(String tile) throws Exception {
        signedIn("13800000001");
        click(tile);
        // Order 1006 appearing shows that the order list has loaded before the test goes on.
        waitFor("M202600001006");
    }

    /** Opens one order found by number and listed status. */
    void open(int id, String status) {
        // The search text is the full order number, e.g. "M202600001001", which narrows the list
        // to that order.
        search("M20260000" + id);
        // The wait needs the number followed by the status label and its value in the screen text,
        // so the list must be both filtered and showing the expected status before the view button
        // is clicked.
        waitUntil(() -> screen().contains(id + "\n状态\n" + status));
        click("查看");
    }

    /** Confirms the dialog and waits for the answer. */
    void confirmed(String toast) {
        confirm();
        // Waiting for mutating to clear makes the toast that is read the answer to this request,
        // not one shown before the request ended.
        waitUntil(() -> !activity.mutating);
        assertEquals(toast, toast());
    }

    /**
     * Each state change made through act answers with the same toast, so a wrong transition shows
     * up in the status that the next open() waits for.
     */
    void act(String button) { click(button); confirmed("订单状态已更新"); }

    @Test public void orderListFiltersByTabAndSearchAndRefreshes() throws Exception {
        signedIn("13800000001");
        activity.dock.getChildAt(1).performClick();
        waitFor("M202600001024");
        assertEquals(23, listed().split(" ").length); // no unpaid 1009, no 2001 of shop 102
        // Pairs of a tab label and its expected ids; the loop steps by two, clicking each label
        // and comparing the list with the string after it.
        String[] tabs = {"待接单", "1001 1006", "已接单", "1002 1003", "配送中", "1004"};
        for (int i = 0; i < 6; i += 2) {
            click(tabs[i]);
            assertEquals(tabs[i + 1], listed());
        }
        click("已完成");
        // The search applies within the selected tab: the product name matches four completed
        // orders.
        search("薯片");
        assertEquals("1011 1015 1019 1023", listed());
        click("待接单");
        search("王五");
        assertEquals("1006", listed());
        // Once order 1009 is paid on the server it joins the pending tab, which still carries the
        // earlier search, but only after the refresh click reloads the list.
        edit(1009, "paymentStatus", "paid");
        edit(1009, "status", "paid");
        click("刷新订单");
        waitUntil(() -> listed().equals("1006 1009"));
        // Coming back through the workbench's orders tile reopens the list without the search, so
        // all three pending orders show.
        click("工作台");
        click("订单管理");
        click("待接单");
        waitUntil(() -> listed().equals("1001 1006 1009"));
        edit(1009, "status", "accepted");
        // No refresh is clicked after 1009 is accepted, so the list has to reload by itself after
        // the delay to drop it.
        later(2600);
        waitUntil(() -> listed().equals("1001 1006"));
        activity.dock.getChildAt(1).performClick();
        later(2600);
        waitUntil(() -> listed().equals("1006"));
    }

    @Test public void orderDetailShowsFieldsAndDialsTheCustomer() throws Exception {
        signedInOn("订单管理");
        open(1001, "待接单");
        // The detail must show its fields in exactly this order, from the creation time to the
        // accept button, with the amount as ¥ and two decimals.
        assertTrue(screen().contains("下单时间\n" + order(1001).get("createTime") + "\n实付金额\n¥35.80\n收货人\n张三\n联系电话\n13900000011\n地址\n示例路 12 弄 3 号 502\n拨打顾客电话\n可口可乐 500ml\n×4\n薯片 原味\n×2\n确认接单"));
        click("拨打顾客电话");
        // Dialing only starts an activity, so the test reads the next started intent and checks
        // for ACTION_DIAL with a tel: URI of the customer's number.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900000011", dial.getDataString());
    }

    @Test public void acceptThenDeliverASelfDeliveryOrder() throws Exception {
        signedInOn("订单管理");
        open(1001, "待接单");
        act("确认接单");
        open(1001, "已接单");
        act("开始配送");
        open(1001, "配送中");
        act("确认送达");
        open(1001, "已送达");
        // Once the order is delivered the detail offers no further step.
        assertNull(find("确认送达"));
        activity.dock.getChildAt(0).performClick();
        // On the workbench the pending count falls from the seeded two to one, because 1001 has
        // left that state.
        waitFor("待接单 1 笔");
    }

    @Test public void refundReviewRejectsWithReasonAndApproves() throws Exception {
        signedInOn("退款审核");
        open(1006, "待接单");
        // Order 1006 carries a refund request that awaits the merchant, so its detail shows the
        // request and hides the accept button.
        assertTrue(screen().contains("退款申请\n状态\n待商家审核\n申请原因\n买错口味了"));
        assertNull(find("确认接单"));
        click("拒绝退款");
        confirm();
        // The reason dialog refuses an empty confirm with a field error. After the reason is
        // typed, two more confirms follow, the last inside confirmed().
        assertEquals("不能为空", String.valueOf(input("请填写拒绝原因").getError()));
        type("请填写拒绝原因", "商品已出库");
        confirm();
        confirmed("已拒绝退款");
        // With its request rejected, 1006 no longer appears in the refund review list.
        waitFor("暂无匹配订单");
        assertEquals("商品已出库", order(1006).getJSONObject("refundRequest").get("merchantRemark"));
        // The server-side edit gives the accepted order 1003 a new refund request, which shows
        // only after the refresh click.
        edit(1003, "refundRequest", new JSONObject("{status:'merchant_pending',reason:'送错了'}"));
        click("刷新订单");
        open(1003, "已接单");
        assertTrue(screen().contains("纯牛奶 1L\n×3"));
        click("同意退款，提交平台审核");
        confirmed("已提交退款审核");
        click("已退款");
        waitUntil(() -> listed().equals("1003 1007"));
        assertEquals("approved", order(1003).getJSONObject("refundRequest").get("status"));
        click("全部");
        open(1006, "待接单");
        // The rejected request stays on the order, and accepting the order is possible again.
        assertTrue(screen().contains("状态\n已驳回"));
        assertNotNull(find("确认接单"));
        activity.onBackPressed();
        activity.onBackPressed();
        // Two backs lead from the detail and the list to the workbench, where no refund awaits
        // review.
        waitFor("待审核退款 0 笔");
    }

    void verify(String code) { type("手动输入取货码", code); click("确认核销"); }

    @Test public void typedPickupCodeIsCheckedThenVerifiedOnce() throws Exception {
        signedIn("13800000001");
        click("扫码核销");
        verify("8392014");
        assertEquals("请输入或扫描正确的取货码", toast());
        // Seven digits fail the app's format check, which wants exactly eight ASCII digits, so the
        // toast comes at once and mutating is still false.
        assertFalse(activity.mutating);
        verify("83920147");
        waitFor("核销成功");
        // The success dialog names the order the code belongs to, 1002, a pickup order.
        waitFor("订单号：M202600001002\n商品：矿泉水 到店自提\n金额：¥26.00");
        confirm();
        // Submitting the same code again gets the already-verified message, so a code serves a
        // single verification.
        verify("83920147");
        waitFor("该取货码已核销，请勿重复核销");
        confirm();
    }

    @Test public void scanningThePickupQrCodeVerifiesIt() throws Exception {
        signedIn("13800000001");
        click("扫码核销");
        click("打开相机扫码");
        // The camera button starts NativeScanActivity for a result with request code 31.
        // Robolectric only records the start, so the test builds the scan activity from the
        // recorded intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(31, started.requestCode);
        NativeScanActivity scan = Robolectric.buildActivity(NativeScanActivity.class, started.intent).setup().get();
        String[] camera = {Manifest.permission.CAMERA};
        // The scan screen asks for the camera permission. The test grants it and delivers the
        // answer itself, with request code 1 and PERMISSION_GRANTED (0).
        assertArrayEquals(camera, shadowOf(scan).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(camera);
        scan.onRequestPermissionsResult(1, camera, new int[]{0});
        Camera.Size size = scan.camera.getParameters().getPreviewSize();
        BitMatrix qr = new QRCodeWriter().encode("83920147", BarcodeFormat.QR_CODE, size.width, size.height);
        // A preview frame in the camera's default NV21 layout holds width×height luminance bytes
        // followed by half as many chroma bytes, e.g. 640×480 gives 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Only the luminance plane is written, row by row (i % width is x, i / width is y): a dark
        // QR module becomes 0 and a light one 255. The chroma bytes stay zero.
        for (int i = 0; i < size.width * size.height; i++) frame[i] = (byte) (qr.get(i % size.width, i / size.width) ? 0 : 255);
        shadowOf(scan.camera).invokePreviewCallback(frame);
        ShadowActivity result = shadowOf(scan);
        assertEquals(RESULT_OK, result.getResultCode());
        assertEquals("83920147", result.getResultIntent().getStringExtra("code"));
        // Robolectric does not pass results between activities, so the scan's result intent is
        // handed to the merchant activity by hand, and the verification then runs as if typed.
        shadowOf(activity).receiveResult(started.intent, RESULT_OK, result.getResultIntent());
        waitFor("核销成功");
    }
}
