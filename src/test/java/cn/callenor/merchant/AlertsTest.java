/*
 * Robolectric tests of the merchant app's order and refund alerts: the activity's 5 s foreground
 * poll that plays sounds, the NativeOrderService that posts notifications in the background, and
 * the notification permission request (code 54) together with its settings switch. Each test signs
 * in through MerchantTestBase. It then edits server.state to create new orders or refund requests.
 * It runs the main looper clock and checks which clips played, which notifications were posted,
 * and which services were started or stopped. The last test calls NativeOrderEvents.fresh directly
 * on hand-built rows.
 */
package cn.callenor.merchant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.widget.Switch;

import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class AlertsTest extends MerchantTestBase {
    /**
     * The same one-element array is used for the shadow grant or deny and for
     * onRequestPermissionsResult, so each results array needs exactly one entry.
     */
    static final String[] NOTICE = {Manifest.permission.POST_NOTIFICATIONS};
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager notices = app.getSystemService(NotificationManager.class);
    /**
     * Only tests that build the service set this field; it stays null otherwise, which is why
     * stopService checks it.
     */
    ServiceController<NativeOrderService> service;

    @After public void stopService() { if (service != null) service.destroy(); }

    /** Lets the 5 s foreground poll run once and its sounds play out. */
    void poll() {
        // The clock must reach 5000 ms for the poll timer to fire. The request finishes on another
        // thread, so waiting on the polling flag is needed. The extra 2000 ms covers two queued
        // clips of 300 ms each.
        later(5000);
        waitUntil(() -> !activity.business.polling);
        later(2000);
    }

    /**
     * Throws a NullPointerException if no notification with this id has been posted.
     */
    String text(int id) { return shadowOf(notices).getNotification(id).extras.getString(Notification.EXTRA_TEXT); }

    /**
     * Tapping is simulated by replaying the notification's content PendingIntent as a new intent
     * to the running activity; idle lets the page it opens build.
     */
    void tap(int id) { controller.newIntent(shadowOf(shadowOf(notices).getNotification(id).contentIntent).getSavedIntent()); idle(); }

    @Test public void newOrdersAndRefundRequestsSoundOnceWhileOpen() throws Exception {
        // Clips are told apart by their offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> String.valueOf(offset));
        List<DataSource> played = new ArrayList<>();
        // Every DataSource handed to a player is recorded in order. Each is reported as 300 ms
        // long with no preparation delay, so the clips end within the time poll allows.
        ShadowMediaPlayer.setMediaInfoProvider(source -> { played.add(source); return new ShadowMediaPlayer.MediaInfo(300, 0); });
        signedIn("13800000001");
        DataSource order, refund;
        // The expected sources are built from the same asset descriptors. Under the offset
        // transform above, they compare equal to the ones the player received.
        try (AssetFileDescriptor a = activity.getAssets().openFd("merchant_new_order.mp3"); AssetFileDescriptor b = activity.getAssets().openFd("merchant_refund.mp3")) {
            order = DataSource.toDataSource(a.getFileDescriptor(), a.getStartOffset(), a.getLength());
            refund = DataSource.toDataSource(b.getFileDescriptor(), b.getStartOffset(), b.getLength());
        }
        // The seed gives shop 101 one new order and one pending refund request, so the first poll
        // plays the order clip and then the refund clip.
        poll();
        assertEquals(Arrays.asList(order, refund), played);
        JSONArray orders = server.state.getJSONArray("orders");
        // A copy of order 0 under the unseen id 1090 counts as a new order. Changing the refund
        // time on order 5 gives that refund a new id:time key, so it counts as fresh again.
        orders.put(new JSONObject(orders.getJSONObject(0).toString()).put("id", 1090).put("orderNo", "M202600001090"));
        orders.getJSONObject(5).getJSONObject("refundRequest").put("time", "2030-01-01 08:00:00");
        // Two polls but only two more clips: the second poll finds nothing new.
        poll();
        poll();
        assertEquals(Arrays.asList(order, refund, order, refund), played);
        // What the background service alerted does not sound again.
        orders.put(new JSONObject(orders.getJSONObject(0).toString()).put("id", 1091).put("orderNo", "M202600001091"));
        (service = Robolectric.buildService(NativeOrderService.class).create()).get().poll();
        poll();
        assertEquals(4, played.size());
    }

    @Test public void grantedAlertsRunInTheBackgroundAndTapsOpenTheirPage() throws Exception {
        // Denying first makes signing in ask for the permission with request code 54.
        shadowOf(app).denyPermissions(NOTICE);
        signedIn("13800000001");
        assertEquals(54, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(NOTICE);
        // A grant result of 0 is PERMISSION_GRANTED, which leads the activity to start
        // NativeOrderService.
        activity.onRequestPermissionsResult(54, NOTICE, new int[]{0});
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NativeOrderService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records startService, so the service is created and started here by
        // hand with the recorded intent.
        service = Robolectric.buildService(NativeOrderService.class, started).create().startCommand(0, 1);
        assertTrue(NativeOrderService.running);
        // Notification 2 carries new orders and 3 carries refund requests, as the text assertions
        // below show.
        waitUntil(() -> shadowOf(notices).getNotification(3) != null && shadowOf(notices).getNotification(2) != null);
        assertEquals("有 1 笔新订单待接单", text(2));
        assertEquals("有 1 笔退款申请待审核", text(3));
        // The foreground poll steps aside, and a second round finds nothing new.
        Set<String> seen = prefs().getStringSet("native-sound-1-101-order", null);
        prefs().edit().remove("native-sound-1-101-order").commit();
        later(5000);
        // Gives any request started on another thread time to finish before the looper is drained.
        Thread.sleep(300);
        idle();
        assertFalse(prefs().contains("native-sound-1-101-order"));
        prefs().edit().putStringSet("native-sound-1-101-order", seen).commit();
        tap(3);
        waitFor("M202600001006");
        assertEquals("退款审核", activity.heading.getText().toString());
        tap(2);
        assertEquals("订单", activity.heading.getText().toString());
        // Once the seen sets are restored, a further service poll must post nothing, even with
        // every notification cleared.
        notices.cancelAll();
        service.get().poll();
        assertTrue(shadowOf(notices).getAllNotifications().isEmpty());
        click("我的");
        click("退出登录");
        confirm();
        // Logging out stops the same service component that was started.
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
    }

    @Test public void refusedAlertsPointToSettingsWhichSwitchAndAskAgain() throws Exception {
        shadowOf(app).denyPermissions(NOTICE);
        signedIn("13800000001");
        // A grant result of -1 is PERMISSION_DENIED: the user gets a toast and no service starts.
        activity.onRequestPermissionsResult(54, NOTICE, new int[]{-1});
        assertEquals("未开启通知，可在我的→订单提醒中设置", toast());
        assertNull(shadowOf(app).peekNextStartedService());
        click("我的");
        click("订单提醒");
        assertNotNull(find("未允许"));
        ((Switch) find("后台订单提醒")).setChecked(false);
        assertFalse(prefs().getBoolean("background-alerts", true));
        // Turning the switch off saves background-alerts as false and stops the service.
        assertNotNull(shadowOf(app).getNextStoppedService());
        shadowOf(app).grantPermissions(NOTICE);
        controller.pause().resume();
        // While the switch is off, returning with the permission granted still starts nothing.
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(app).denyPermissions(NOTICE);
        Object asked = shadowOf(activity).getLastRequestedPermission();
        ((Switch) find("后台订单提醒")).setChecked(true);
        // The left operand is evaluated before the assignment, so this compares the old request
        // with the new one and keeps the new one for the next check.
        assertNotSame(asked, asked = shadowOf(activity).getLastRequestedPermission());
        click("开启通知权限");
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals(54, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test public void serviceStopsOn401() {
        // The stored shop id 101 lets the service poll with no activity. The token "expired" is
        // not one the server issued, so the service gets a 401.
        prefs().edit().putString("token", "expired").putString("cached-shop", "{\"id\":101}").commit();
        service = Robolectric.buildService(NativeOrderService.class).create().startCommand(0, 1);
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void freshSkipsOtherShopsAndSeenKeysAndKeysRefundsByTime() throws Exception {
        // The string "x" is not an object. Order 2 names its shop with merchant_id, order 3
        // belongs to shop 102, and order 4 is already accepted.
        JSONArray rows = new JSONArray("[\"x\",{\"id\":0,\"merchantId\":101,\"status\":\"paid\"},"
                + "{\"id\":1,\"merchantId\":101,\"status\":\"paid\"},{\"id\":2,\"merchant_id\":101,\"status\":\"paid\"},"
                + "{\"id\":3,\"merchantId\":102,\"status\":\"paid\"},{\"id\":4,\"merchantId\":101,\"status\":\"accepted\"},"
                + "{\"id\":5,\"merchantId\":101,\"status\":\"paid\",\"refundRequest\":{\"status\":\"merchant_pending\",\"time\":\"t2\"}}]");
        // Only "2" is returned. The "x" entry and orders 3 and 4 are dropped, order 1 is in the
        // seen set, and ids 0 and 5 are also left out.
        assertEquals(Collections.singleton("2"), NativeOrderEvents.fresh(rows, false, 101, Collections.singleton("1")));
        // Refunds are keyed as id:time, so a seen "5:t1" does not hide the request now timed t2,
        // while a seen "5:t2" does.
        assertEquals(Collections.singleton("5:t2"), NativeOrderEvents.fresh(rows, true, 101, Collections.singleton("5:t1")));
        assertTrue(NativeOrderEvents.fresh(rows, true, 101, Collections.singleton("5:t2")).isEmpty());
        assertTrue(NativeOrderEvents.fresh(rows, true, 102, Collections.emptySet()).isEmpty());
    }
}
