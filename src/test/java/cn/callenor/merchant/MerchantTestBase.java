/*
 * Base class for the merchant tests. Before each test it starts a StubServer seeded with SEED and
 * saves its address in the "merchant" preferences; after each test it tears down the activity and
 * stops the server. The helpers drive NativeMerchantActivity on the Robolectric main looper. They
 * find views by shown text, reading the top showing dialog first and then the activity, and then
 * they click, type and confirm. The wait helpers idle the looper and sleep in a loop, because
 * server calls finish on other threads.
 */
package cn.callenor.merchant;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.callenor.stub.StubServer;

/** Runs the activity against a fresh stub server and works its screen as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class MerchantTestBase {
    StubServer server;
    ActivityController<NativeMerchantActivity> controller;
    NativeMerchantActivity activity;

    @Before public void startServer() throws Exception {
        server = new StubServer(StubServer.SEED);
        // commit writes synchronously, so the address is stored before any activity reads it.
        prefs().edit().putString("server", server.address()).commit();
    }

    @After public void stopServer() {
        // controller is still null in tests that never start the activity, for example those that
        // only build the service or call static methods.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Tests and app share the "merchant" file; mode 0 is MODE_PRIVATE.
     */
    static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("merchant", 0); }

    NativeMerchantActivity start() {
        // setup runs create, start and resume and makes the activity visible.
        controller = Robolectric.buildActivity(NativeMerchantActivity.class).setup();
        return activity = controller.get();
    }

    /** Starts with a saved session of the account with that phone and waits for the workbench. */
    NativeMerchantActivity signedIn(String phone) throws Exception {
        // A token issued for the user lets the activity restore the session without logging in.
        prefs().edit().putString("token", server.token(userId(phone))).commit();
        start();
        // The trailing space matters: "待接单 " text appears only once the workbench has loaded.
        waitFor("待接单 ");
        return activity;
    }

    long userId(String phone) throws Exception {
        for (int i = 0; i < server.state.getJSONArray("users").length(); i++)
            if (server.state.getJSONArray("users").getJSONObject(i).getString("phone").equals(phone)) return server.state.getJSONArray("users").getJSONObject(i).getLong("id");
        throw new AssertionError(phone);
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lets the activity's clock run on, firing its timers. */
    static void later(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    static void waitUntil(BooleanSupplier condition) {
        // The loop allows at most 400 tries 25 ms apart, about 10 s of real time. Each try idles
        // first so that callbacks posted from network threads run before the check.
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("condition not met");
    }

    void waitFor(String text) {
        for (int i = 0; i < 400 && find(text) == null; i++) {
            idle();
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // On failure, the message lists every text on the screen to show what was there instead.
        if (find(text) == null) fail("not shown: " + text + "\n" + screen());
    }

    /** The shown views: the top dialog's first, then the activity's. */
    List<View> views() {
        List<View> found = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog is still returned as the latest dialog, so it is included only while
        // it is showing.
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), found);
        collect(activity.getWindow().getDecorView(), found);
        return found;
    }

    static void collect(View view, List<View> found) {
        // Hidden or gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        found.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
    }

    /** The first shown view whose text or description is text, else the first that contains it, or null. */
    View find(String text) {
        View partial = null;
        for (View view : views()) {
            CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
            // EditTexts are skipped so that typed text never matches; fields are reached through
            // input by their hint.
            if (shown == null || view instanceof EditText) continue;
            // An exact match anywhere wins over an earlier partial one, for example a button
            // labelled exactly "刷新商品" over a line that contains it.
            if (shown.toString().equals(text)) return view;
            if (partial == null && shown.toString().contains(text)) partial = view;
        }
        return partial;
    }

    void click(String text) {
        View view = find(text);
        if (view == null) fail("no " + text + " in\n" + screen());
        view.performClick();
        idle();
    }

    EditText input(String hint) {
        // Matches the hint exactly; a field with no hint compares as "null".
        for (View view : views()) if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) return (EditText) view;
        throw new AssertionError("no field " + hint + "\n" + screen());
    }

    void type(String hint, String value) { input(hint).setText(value); }

    /** Presses the dialog's confirming button. */
    void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    String screen() {
        StringBuilder text = new StringBuilder();
        // Texts are joined with newlines, so a label followed by its value reads as "订单数\n5" in
        // MoneyTest.has.
        for (View view : views()) if (view instanceof TextView && ((TextView) view).getText().length() > 0) text.append(((TextView) view).getText()).append('\n');
        return text.toString();
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }
}
