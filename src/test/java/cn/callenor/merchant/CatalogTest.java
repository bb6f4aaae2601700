/*
 * Robolectric tests of goods management, goods categories, the shop profile with its pictures and
 * location, and NativeLocation.gcj. The helpers chain together. page opens a workbench tile with
 * alerts off. choose walks through one or more list dialogs. gallery answers the picker with the
 * seeded cola image and waits for the uploaded copy to show. refused tries bad field values one at
 * a time. has compares fields of the server's JSON rows as strings. Most tests end by checking
 * server.state, so they cover what was actually saved as well as what the screen shows.
 */
package cn.callenor.merchant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.location.*;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.*;

import java.io.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.*;

public class CatalogTest extends MerchantTestBase {
    /**
     * COLA is a seeded file in server.files that serves as the picture bytes; ADD is the label of
     * the add-picture button on a three-picture field.
     */
    static final String COLA = "/uploads/seed/cola.png", ADD = "最多3张";

    // Alerts off: no notification prompt (request 54) pends to cut later requests short.
    void page(String tile) throws Exception {
        prefs().edit().putBoolean(NativeAlerts.ENABLED, false).commit();
        signedIn("13800000001");
        click(tile);
    }

    // Taps button, then an item of each list dialog that follows.
    void choose(String button, int... items) {
        // A one-element array lets the lambda see the dialog that was last clicked. Each item
        // waits for a newer dialog first; for example, choose(button, 0, 3) clicks item 0 in the
        // first dialog and item 3 in the one it opens.
        Dialog[] last = {ShadowDialog.getLatestDialog()};
        click(button);
        for (int item : items) { waitUntil(() -> ShadowDialog.getLatestDialog() != last[0]); shadowOf((AlertDialog) (last[0] = ShadowDialog.getLatestDialog())).clickOnItem(item); }
    }

    // Picks a picture in the gallery (request 32); its upload gets the stub's next id.
    void gallery(String button, long id) {
        // Item 0 of the picker dialog goes to the gallery; the pictures test uses item 1 for the
        // camera.
        choose(button, 0);
        Uri picked = Uri.parse("content://gallery/" + id);
        // Serves the seeded cola bytes under the picked uri so the activity can read and upload
        // them.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(server.files.get(COLA)));
        // A result of -1 is RESULT_OK.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, -1, new Intent().setData(picked));
        // The wait ends only when an ImageView tagged with the uploaded path has a drawable, that
        // is, once the upload has finished and the image has loaded.
        waitUntil(() -> picture("/uploads/" + id + ".png") != null);
    }

    ImageView picture(String path) {
        for (View view : views()) if (view instanceof ImageView && path.equals(view.getTag()) && ((ImageView) view).getDrawable() != null) return (ImageView) view;
        return null;
    }

    static void has(JSONObject row, String... pairs) {
        // The arguments are key/value pairs. opt is turned into a string, and escaped slashes from
        // JSON array text are undone, so "images" compares as ["/uploads/100002.png"]. A null
        // field compares as "null".
        for (int i = 0; i < pairs.length; i += 2) assertEquals(pairs[i + 1], String.valueOf(row.opt(pairs[i])).replace("\\/", "/"));
    }

    // Saves with each field set to a bad value in turn, expecting a toast that starts so.
    void refused(String button, String... cases) {
        for (int i = 0; i < cases.length; i += 3) {
            // The old value is restored after each case, so every case breaks exactly one field.
            String kept = NativeUi.value(input(cases[i]));
            type(cases[i], cases[i + 1]);
            // Clears earlier toasts so a stale one cannot pass. If no toast appears, the text
            // "null" yields "nu" and the assertion fails.
            ShadowToast.reset();
            click(button);
            // The bad value serves as the failure message, and only the first two characters of
            // the toast are compared.
            assertEquals(cases[i + 1], cases[i + 2], String.valueOf(toast()).substring(0, 2));
            type(cases[i], kept);
        }
    }

    JSONObject row(String list, int index) throws Exception { return server.state.getJSONArray(list).getJSONObject(index); }

    @Test public void goodsList() throws Exception {
        page("商品管理"); waitFor("可口可乐");
        type("搜索商品", "薯片"); waitFor("薯片 原味"); assertNull(find("可口可乐"));
        type("搜索商品", "");
        // The third filter option shows off-shelf goods, here the item with stock 0.
        for (View view : views()) if (view instanceof Spinner) ((Spinner) view).setSelection(2);
        waitFor("库存 0 · 已下架"); assertNull(find("可口可乐"));
        // Renaming the row on the server and refreshing proves that the list reloads from the
        // server.
        row("goods", 3).put("name", "纯牛奶 250ml"); click("刷新商品"); waitFor("纯牛奶 250ml");
    }

    @Test public void createEditCopy() throws Exception {
        page("商品管理"); click("新增商品");
        type("商品名称", "橙汁"); type("售价（元）", "999999.99"); type("库存", "30");
        // Category item 1 saves as categoryId 11; spec items 0 and then 3 save as "1L".
        choose("选择平台商品分类", 1); choose("选择平台规格", 0, 3); gallery(ADD, 100001);
        // New goods are saved off sale. 999999.99 is accepted, while 1000000 is refused in
        // productFormChecks.
        click("保存商品"); waitFor("¥999999.99 · 库存 30 · 已下架");
        has(row("goods", 5), "categoryId", "11", "spec", "1L", "image", "/uploads/100001.png");
        click("编辑"); type("售价（元）", "3.80"); click("保存商品"); waitFor("¥3.80 · 库存 120 · 在售");
        // The copy keeps the source's cover COLA, and it is also saved off sale.
        click("复制为新商品"); type("商品名称", "可乐"); click("保存商品"); waitFor("¥3.80 · 库存 120 · 已下架");
        has(row("goods", 6), "name", "可乐", "image", COLA);
    }

    @Test public void pictures() throws Exception {
        page("商品管理"); waitFor("可口可乐"); click("编辑");
        // The click is retried until the image has loaded and handles it.
        waitUntil(() -> picture(COLA) != null && picture(COLA).performClick()); // full size, in a dialog
        // The root view stops being the activity's decor view once the image shows in a dialog.
        waitUntil(() -> picture(COLA).getRootView() != activity.getWindow().getDecorView()); confirm();
        gallery("最多6张", 100001);
        choose(ADD, 1);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The answer uses the code of the last request, with one entry whose value 0 is
        // PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[1], new int[1]); // 52 granted
        // After RESULT_OK the photo stays in cache/photos; after RESULT_CANCELED (0) it is gone,
        // which the assertion below checks.
        for (int result : new int[]{-1, 0}) { // a photo taken, then one cancelled
            if (result == 0) choose(ADD, 1);
            var capture = shadowOf(activity).getNextStartedActivityForResult();
            Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // Writes the image to the capture's output uri, as a camera app would.
            try (OutputStream out = activity.getContentResolver().openOutputStream(photo)) { out.write(server.files.get(COLA)); }
            shadowOf(activity).receiveResult(capture.intent, result, null);
            assertEquals(result == -1, new File(activity.getCacheDir(), "photos/" + photo.getLastPathSegment()).exists());
        }
        // The kept photo is uploaded as 100002, after the gallery picture 100001.
        waitUntil(() -> picture("/uploads/100002.png") != null);
        click("移除图片"); click("保存商品"); waitFor("刷新商品");
        has(row("goods", 0), "images", "[\"/uploads/100002.png\"]", "detailImages", "[\"/uploads/100001.png\"]");
    }

    @Test public void saleAndDelete() throws Exception {
        page("商品管理"); waitFor("可口可乐");
        click("下架"); confirm(); waitFor("120 · 已下架");
        click("上架"); confirm(); waitFor("120 · 在售");
        click("删除商品"); confirm(); waitUntil(() -> find("可口可乐") == null); // rebuilt after the server deleted it
    }

    @Test public void categories() throws Exception {
        page("商品管理"); click("商品分类管理"); waitFor("零食");
        click("新增分类"); type("分类名称", "日用品"); confirm(); waitFor("日用品");
        // The rename dialog's field has the current name as its hint.
        click("修改名称"); type("饮料", "冷饮"); confirm(); waitFor("冷饮");
        click("删除分类"); confirm(); waitUntil(() -> find("冷饮") == null);
    }

    @Test public void productFormChecks() throws Exception {
        page("商品管理"); click("新增商品");
        type("商品名称", "橙汁"); type("商品分类", "饮料"); type("售价（元）", "5");
        // All fields are valid here, but the cover is missing, so saving is still refused.
        refused("保存商品", "库存", "3", "请填"); // no cover yet
        gallery(ADD, 100001);
        String price = "售价（元）", original = "原价（元，可选）";
        // The triples are field, bad value and toast prefix: a 101-character name, an empty
        // category, three decimals, zero, 1000000, a ten-digit stock, an original price 4.99 below
        // the sale price 5, and 1e7.
        refused("保存商品", "商品名称", "长".repeat(101), "请填", "商品分类", "", "请填", price, "5.123", "请填", price, "0.00", "售价", price, "1000000", "售价",
                "库存", "1234567890", "请填", original, "4.99", "原价", original, "1e7", "原价");
    }

    /**
     * Waits for the refresh toast so that server.state is read only after the save has landed.
     */
    JSONObject shop() throws Exception { waitUntil(() -> "店铺资料已刷新".equals(toast())); return row("shops", 0); }

    @Test public void profile() throws Exception {
        page("店铺资料");
        // Each field is filled by its hint. Hints with a full-width parenthesis get 5, time fields
        // get 07:30, the phone gets a number, coordinates get 31.5, and the rest get "新" plus the
        // hint, which is how the shop name becomes 新店铺名称.
        for (View view : views()) if (view instanceof EditText) { String hint = ((EditText) view).getHint() + "";
            ((EditText) view).setText(hint.contains("（") ? "5" : hint.contains("HH") ? "07:30" : hint.contains("手机") ? "13900000099" : hint.endsWith("度") ? "31.5" : "新" + hint); }
        // Ticking Sunday removes it, so businessDays saves as [1,2,3,4,5,6].
        click("24小时营业"); click("星期日"); gallery("最多1张", 100001); gallery("最多6张", 100002); click("保存门店资料");
        has(shop(), "shopName", "新店铺名称", "phone", "13900000099", "latitude", "31.5", "is24Hours", "true",
                "businessDays", "[1,2,3,4,5,6]", "avatar", "/uploads/100001.png", "images", "[\"/uploads/100002.png\"]");
        click("‹"); waitFor("新店铺名称");
    }

    @Test public void profileChecks() throws Exception {
        page("店铺资料");
        // The cases are a phone number starting with 12, a negative minimum order, and a latitude
        // that is not a number.
        refused("保存门店资料", "联系手机号", "12800000001", "请填", "起送金额（元）", "-1", "金额", "纬度", "北纬31度", "经纬");
        // Blank fields save with defaults: minOrder 0, deliveryRadius 3 and a null latitude.
        type("起送金额（元）", ""); type("配送范围（公里）", ""); type("经度", ""); type("纬度", ""); click("保存门店资料");
        has(shop(), "minOrder", "0", "deliveryRadius", "3", "latitude", "null");
    }

    @Test public void location() throws Exception {
        page("店铺资料"); click("获取当前门店定位");
        // The first tap opens an activity for result; answering 0 (cancelled) leads to the
        // not-allowed message.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 0, null); // 53's dialog dismissed
        waitFor("未允许定位权限");
        click("获取当前门店定位");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Of the two permissions asked for, the first is granted and the second denied; fine
        // location is granted in the shadow.
        activity.onRequestPermissionsResult(53, new String[2], new int[]{0, -1});
        // After 18000 ms with no fix, the no-location message shows.
        later(18000); waitFor("暂未获取到定位");
        click("获取当前门店定位");
        Location fix = new Location(LocationManager.GPS_PROVIDER); fix.setLatitude(31.2304); fix.setLongitude(121.4737); fix.setAccuracy(20);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix); idle();
        // The fields do not show the raw fix 31.2304,121.4737; they show the adjusted point with
        // six decimals.
        assertEquals("31.228458,121.478223", input("纬度").getText() + "," + input("经度").getText());
    }

    @Test public void gcjShiftsOnlyInsideChina() {
        assertArrayEquals(new double[]{39.91640428150164, 116.41024449916938}, NativeLocation.gcj(39.915, 116.404), 1e-9);
        // A delta of 0 requires every point outside China to come back unchanged.
        for (double[] outside : new double[][]{{35.68, 139.69}, {-33.87, 151.21}, {60, 100}, {40, 60}}) assertArrayEquals(outside, NativeLocation.gcj(outside[0], outside[1]), 0);
    }
}
