/*
 * Builds the merchant's catalog and store-management screens in code: the product list and editor,
 * categories, shop profile, receipt printers, settlement account and payment-merchant binding.
 * Each screen method receives a host layout, loads JSON through api inside activity.task, and
 * fills cards whose buttons post edits through activity.change. Many success callbacks then clear
 * the host and call the same method again, rebuilding the screen from a fresh fetch. Images and
 * uploaded files live in mutable lists or one-element arrays that the upload callbacks change and
 * the save handlers read. Form values are read from the EditText widgets only when save is
 * pressed.
 */
package cn.callenor.merchant;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCatalog {
  /**
   * ui and api are read from the activity once, in the constructor, so the activity must have set
   * both before it builds this object.
   */
  final NativeMerchantActivity activity; final NativeUi ui; final NativeApi api;
  NativeCatalog(NativeMerchantActivity activity){ this.activity = activity; this.ui = activity.ui; this.api = activity.api; }

  static JSONObject obj(Object value) { return NativeApi.obj(value); }
  static JSONArray arr(Object value) { return NativeApi.arr(value); }
  static JSONObject json(Object... values) { return NativeApi.json(values); }
  /**
   * Deep-copies by serializing and parsing again, so forms can edit the copy without touching the
   * loaded list entry; any exception, including a null source, yields an empty object.
   */
  JSONObject copy(JSONObject source) { try { return new JSONObject(source.toString()); } catch (Exception ignored) { return new JSONObject(); } }
  /**
   * Turns the checked JSONException into an unchecked one so lambdas can call it; org.json throws,
   * for example, on NaN or infinite doubles.
   */
  void put(JSONObject target, String name, Object value){ try { target.put(name, value); } catch (Exception e) { throw new IllegalArgumentException(e); } }

  void products(LinearLayout host) {
    LinearLayout form = ui.card(host); EditText search = ui.field(form, "搜索商品", "");
    form.addView(ui.button("新增商品", () -> activity.open("新增商品", f -> productForm(f, new JSONObject(), false))));
    form.addView(ui.button("商品分类管理", () -> activity.open("商品分类", this::categories)));
    Spinner status = new Spinner(activity); status.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, new String[]{"全部商品", "在售商品", "已下架"}));
    form.addView(status); LinearLayout list = ui.column(); host.addView(list);
    // A one-element array lets the load callback swap in the fetched list while render keeps
    // reading the latest one.
    final JSONArray[] all = {new JSONArray()};
    Runnable render = () -> { list.removeAllViews();
      // Keeps only goods of the current shop, reading merchantId and then merchant_id; when both
      // keys are missing the id reads as 0.
      for (int i = 0; i < all[0].length(); i++) { JSONObject item = all[0].optJSONObject(i); if (item == null || item.optLong("merchantId", item.optLong("merchant_id")) != activity.shop.optLong("id")) continue;
        // Only the status strings "1", "active" and "on" count as on sale; any other value,
        // including a missing one, is treated as off shelf.
        boolean onSale = Arrays.asList("1", "active", "on").contains(item.optString("status"));
        // Spinner position 0 shows every product, 1 only on-sale ones and 2 only off-shelf ones.
        // The search is a substring test on the whole serialized JSON, so it matches keys as well
        // as values, and an empty query matches every item.
        if ((status.getSelectedItemPosition() == 1 && !onSale) || (status.getSelectedItemPosition() == 2 && onSale) || !item.toString().contains(NativeUi.value(search))) continue;
        LinearLayout card = ui.card(list); LinearLayout line = ui.row();
        line.addView(ui.photo(item.optString("image", arr(item.opt("images")).optString(0)), 64));
        LinearLayout info = ui.column(); ui.pad(info, 8); info.addView(ui.title(item.optString("name", "商品")));
        // When price is absent it falls back to priceCents / 100, so priceCents 1250 prints as
        // ¥12.50.
        info.addView(ui.text(String.format(Locale.CHINA, "¥%.2f · 库存 %d · %s", item.optDouble("price", item.optLong("priceCents") / 100.0), item.optInt("stock"), onSale ? "在售" : "已下架"), 13, 0xFF708198));
        line.addView(info, new LinearLayout.LayoutParams(0, -2, 1)); card.addView(line);
        card.addView(ui.button("编辑", () -> activity.open("编辑商品", f -> productForm(f, item, false))));
        // Sends the opposite status (0 or 1). On success the whole screen is rebuilt, which
        // re-adds the search form and fetches the list again.
        card.addView(ui.button(onSale ? "下架" : "上架", () -> ui.confirm(onSale ? "下架商品" : "上架商品", item.optString("name"), () -> activity.change("商品状态已更新", "/api/merchant/goods/status", json("id", item.optLong("id"), "status", onSale ? 0 : 1), () -> { host.removeAllViews(); products(host); }))));
        card.addView(ui.button("复制为新商品", () -> activity.open("复制商品", f -> productForm(f, item, true))));
        card.addView(ui.button("删除商品", () -> ui.confirm("删除商品", "确认删除“" + item.optString("name") + "”？", () -> activity.change("商品已删除", "/api/merchant/goods/delete", json("id", item.optLong("id")), () -> { host.removeAllViews(); products(host); }))));
      }
      // The placeholder appears whenever filtering leaves no cards, including before the first
      // fetch has returned.
      if (list.getChildCount() == 0) ui.empty(list, "暂无匹配商品"); };
    // Typing and changing the spinner only re-filter the cached list; neither makes a network
    // call.
    search.addTextChangedListener(NativeBusiness.watcher(render)); status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> p, View v, int i, long id) { render.run(); } public void onNothingSelected(AdapterView<?> p) {} });
    // Fetching replaces all[0] and re-renders. The same runnable backs the refresh button and the
    // first load.
    Runnable load = () -> activity.task(() -> arr(api.get("/api/merchant/goods")), data -> { all[0] = data; render.run(); }); form.addView(ui.button("刷新商品", load)); load.run();
  }

  /**
   * After each change the handlers clear the host and call this method again, which re-adds the
   * button and refetches the list.
   */
  void categories(LinearLayout host) {
    // New categories are always saved with sort 0.
    host.addView(ui.button("新增分类", () -> activity.business.inputDialog("新增商品分类", "分类名称", name -> activity.change("分类已保存", "/api/merchant/category/save", json("name", name, "sort", 0), () -> { host.removeAllViews(); categories(host); }))));
    activity.task(() -> arr(api.get("/api/merchant/categories")), data -> { for (int i = 0; i < data.length(); i++) {
      JSONObject category = data.optJSONObject(i); if (category == null) continue; LinearLayout card = ui.card(host); card.addView(ui.title(category.optString("name")));
      // Renaming resends the existing id and sort, so only the name changes.
      card.addView(ui.button("修改名称", () -> activity.business.inputDialog("分类名称", category.optString("name"), name -> activity.change("分类已保存", "/api/merchant/category/save", json("id", category.optLong("id"), "name", name, "sort", category.optInt("sort")), () -> { host.removeAllViews(); categories(host); }))));
      card.addView(ui.button("删除分类", () -> ui.confirm("删除分类", "已使用该分类的商品仍保留，确认删除？", () -> activity.change("分类已删除", "/api/merchant/category/delete", json("id", category.optLong("id")), () -> { host.removeAllViews(); categories(host); }))));
    } });
  }

  /**
   * Adds a caption plus a 48dp spinner. A selected index of -1, as indexOf returns for an unknown
   * value, is clamped to the first entry.
   */
  Spinner choices(LinearLayout host, String label, String[] values, int selected) { host.addView(ui.text(label, 13, 0xFF708198)); Spinner spinner = new Spinner(activity); spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, values)); spinner.setSelection(Math.max(0, selected)); host.addView(spinner, new LinearLayout.LayoutParams(-1, ui.dp(48))); return spinner; }
  /**
   * Edits the caller's list in place, and the caller's save handler reads it later. The render
   * runnable is held in an array so the remove and add callbacks can call it again after changing
   * values.
   */
  void photos(LinearLayout host, List<String> values, int max) {
    LinearLayout rows = ui.column(); host.addView(rows); final Runnable[] render = new Runnable[1]; render[0] = () -> { rows.removeAllViews();
      // Loops over a snapshot of the list, so changing the original never disturbs this loop.
      for (String value : new ArrayList<>(values)) { LinearLayout row = ui.row(); ImageView image = ui.photo(value, 64); image.setOnClickListener(v -> activity.fullImage(value)); row.addView(image);
        row.addView(ui.button("移除图片", () -> { values.remove(value); render[0].run(); }), new LinearLayout.LayoutParams(0, ui.dp(42), 1)); rows.addView(row); }
      // The add button only appears below the limit; with max 3 and three images there is none.
      // Each pick uploads the image and appends the returned path.
      if (values.size() < max) rows.addView(ui.button("从相册添加图片（最多" + max + "张）", () -> activity.pickImage(uri -> activity.task(() -> obj(api.upload(activity, uri, "/api/uploads/image", "image")), data -> {
        // A URL that starts with the server base is cut to a relative path, and only paths under
        // "/uploads/" are kept; anything else is rejected with an alert.
        String url = data.optString("url"); if (url.startsWith(NativeApi.SERVER)) url = url.substring(NativeApi.SERVER.length());
        if (!url.startsWith("/uploads/")) { ui.alert("上传未完成", "服务器未返回有效图片地址"); return; } values.add(url); render[0].run(); })))); };
    render[0].run();
  }

  /**
   * Drops empty entries, so blanks or nulls in the array do not become image paths.
   */
  List<String> strings(JSONArray source) { List<String> values = new ArrayList<>(); for (int i = 0; i < source.length(); i++) if (!source.optString(i).isEmpty()) values.add(source.optString(i)); return values; }

  /**
   * Works on a copy of the product. With copy set, the id is removed so saving creates a new
   * product, and the status spinner starts at off shelf.
   */
  void productForm(LinearLayout host, JSONObject original, boolean copy) {
    LinearLayout card = ui.card(host); JSONObject item = copy(original); if (copy) item.remove("id");
    // A new product has neither price nor priceCents, so the field starts as "0.0". That passes
    // the format check but fails the greater-than-zero check at save.
    EditText name = ui.field(card, "商品名称", item.optString("name")); EditText price = ui.field(card, "售价（元）", String.valueOf(item.optDouble("price", item.optLong("priceCents") / 100.0)), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    // An original price of 0 or less leaves the field blank, and the field is optional.
    EditText originalPrice = ui.field(card, "原价（元，可选）", item.optDouble("originalPrice", 0) > 0 ? String.valueOf(item.optDouble("originalPrice")) : "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    EditText stock = ui.field(card, "库存", String.valueOf(item.optInt("stock")), InputType.TYPE_CLASS_NUMBER);
    EditText category = ui.field(card, "商品分类", item.optString("category")); EditText spec = ui.field(card, "规格", item.optString("spec"));
    EditText detail = ui.field(card, "商品介绍", item.optString("detail")); detail.setSingleLine(false); detail.setMinLines(3); detail.setLayoutParams(new LinearLayout.LayoutParams(-1, ui.dp(100)));
    // Loads the platform category tree and flattens it into one pick list. The chosen id goes onto
    // the item copy and is sent as categoryId when saving.
    card.addView(ui.button("选择平台商品分类", () -> activity.task(() -> arr(api.get("/api/lists/goods-categories")), data -> { List<JSONObject> values = new ArrayList<>(); flattenCategories(data, values); String[] names = new String[values.size()]; for (int i = 0; i < names.length; i++) names[i] = values.get(i).optString("name"); new AlertDialog.Builder(activity).setTitle("商品分类").setItems(names, (d, which) -> { category.setText(names[which]); put(item, "categoryId", values.get(which).optLong("id")); }).setNegativeButton("取消", null).show(); })));
    // Uses two dialogs: first a spec, then one of its options. The spec id and the option text are
    // stored on the item copy for the save payload.
    card.addView(ui.button("选择平台规格", () -> activity.task(() -> arr(api.get("/api/lists/goods-specs")), data -> { String[] names = new String[data.length()]; for (int i = 0; i < names.length; i++) names[i] = obj(data.opt(i)).optString("name"); new AlertDialog.Builder(activity).setTitle("商品规格").setItems(names, (d, which) -> { JSONObject selected = obj(data.opt(which)); JSONArray options = arr(selected.opt("options")); String[] labels = new String[options.length()]; for (int i = 0; i < labels.length; i++) labels[i] = options.optString(i); new AlertDialog.Builder(activity).setTitle(names[which]).setItems(labels, (dialog, option) -> { spec.setText(labels[option]); put(item, "specId", selected.optLong("id")); put(item, "specOption", labels[option]); }).show(); }).setNegativeButton("取消", null).show(); })));
    // Covers come from the images array, or from the single image field when that array is empty.
    // At most three can be kept.
    card.addView(ui.title("商品封面")); List<String> covers = strings(arr(item.opt("images"))); if (covers.isEmpty() && !item.optString("image").isEmpty()) covers.add(item.optString("image")); photos(card, covers, 3);
    card.addView(ui.title("详情图片")); List<String> details = strings(arr(item.opt("detailImages"))); photos(card, details, 6);
    // Index 0 maps to off shelf and 1 to on sale, which is the same number sent as status on save.
    Spinner status = choices(card, "商品状态", new String[]{"下架", "上架"}, copy ? 0 : (Arrays.asList("1", "active", "on").contains(item.optString("status")) ? 1 : 0));
    // Name must be 1 to 100 characters, and category and at least one cover are required. Price
    // must be digits with at most two decimals, so "12.345" and ".5" fail. Stock must be 1 to 9
    // digits, so it always fits a long.
    card.addView(ui.button("保存商品", () -> { String itemName = NativeUi.value(name); String itemPrice = NativeUi.value(price); String itemOriginal = NativeUi.value(originalPrice); String itemStock = NativeUi.value(stock); String itemCategory = NativeUi.value(category); if (itemName.isEmpty() || itemName.length() > 100 || itemCategory.isEmpty() || covers.isEmpty() || !itemPrice.matches("[0-9]+(\\.[0-9]{1,2})?") || !itemStock.matches("[0-9]{1,9}")) { ui.toast("请填写名称、分类、售价、库存并上传商品封面"); return; }
      // Price must be above 0 and at most 999999.99. A non-blank original price must use the same
      // format and be no lower than the sale price; with a sale price of 10, an original of 9.9 is
      // rejected.
      double salePrice = Double.parseDouble(itemPrice); if (salePrice <= 0 || salePrice > 999999.99) { ui.toast("售价须大于0且不超过999999.99元"); return; } if (!itemOriginal.isEmpty() && !(itemOriginal.matches("[0-9]+(\\.[0-9]{1,2})?") && Double.parseDouble(itemOriginal) >= salePrice)) { ui.toast("原价格式错误或低于售价"); return; }
      double listPrice = itemOriginal.isEmpty() ? 0 : Double.parseDouble(itemOriginal);
      // The first cover is also sent as the single image. categoryId and specId are 0 unless a
      // platform pick set them.
      JSONObject payload = json("name", itemName, "category", itemCategory, "categoryId", item.optLong("categoryId"), "spec", NativeUi.value(spec), "specId", item.optLong("specId"), "specOption", item.optString("specOption"), "price", salePrice, "originalPrice", listPrice, "stock", Long.parseLong(itemStock), "detail", NativeUi.value(detail), "images", new JSONArray(covers), "image", covers.get(0), "detailImages", new JSONArray(details), "status", status.getSelectedItemPosition());
      // An id is sent only when editing, so copies and new products are created. After saving, the
      // activity is invalidated and the form is closed.
      if (item.has("id")) put(payload, "id", item.optLong("id")); activity.change("商品已保存", "/api/merchant/goods/save", payload, () -> { activity.invalidate(); activity.onBackPressed(); }); }));
  }

  /**
   * Walks the tree depth-first, adding each parent before its "children", so nested categories
   * follow their parent in the pick list.
   */
  void flattenCategories(JSONArray source, List<JSONObject> target) { for (int i = 0; i < source.length(); i++) { JSONObject item = source.optJSONObject(i); if (item == null) continue; target.add(item); flattenCategories(arr(item.opt("children")), target); } }

  void profile(LinearLayout host) {
    // fields and labels are parallel arrays matched by index, so adding a field means adding its
    // label at the same position.
    LinearLayout card = ui.card(host); JSONObject shop = copy(activity.shop); Map<String, EditText> edits = new LinkedHashMap<>(); String[] fields = {"shopName", "intro", "businessCategory", "contact", "phone", "servicePhone", "region", "address", "openTime", "closeTime", "minOrder", "deliveryRadius", "deliveryFee", "deliveryFreeLimit", "latitude", "longitude"}; String[] labels = {"店铺名称", "店铺简介", "主营品类", "联系人", "联系手机号", "客服电话", "所在地区", "门店详细地址", "开始营业时间 HH:mm", "结束营业时间 HH:mm", "起送金额（元）", "配送范围（公里）", "自配送费（元）", "免配送费门槛（元）", "纬度", "经度"};
    // The shop name falls back to the "name" key, and blank opening hours default to 09:00 and
    // 22:00.
    for (int i = 0; i < fields.length; i++) { String name = fields[i]; String value = name.equals("shopName") ? shop.optString(name, shop.optString("name")) : shop.optString(name); if (value.isEmpty() && name.equals("openTime")) value = "09:00"; if (value.isEmpty() && name.equals("closeTime")) value = "22:00"; edits.put(name, ui.field(card, labels[i], value)); }
    // coords[0] fills latitude and coords[1] longitude, with six decimals. Locale.US keeps a dot
    // as the decimal separator so the values parse on save.
    card.addView(ui.button("获取当前门店定位", () -> activity.location.request(coords -> { edits.get("latitude").setText(String.format(Locale.US, "%.6f", coords[0])); edits.get("longitude").setText(String.format(Locale.US, "%.6f", coords[1])); }))); Map<String, Switch> switches = new LinkedHashMap<>(); String[] switchFields = {"acceptOrders", "is24Hours", "deliveryEnabled", "pickupEnabled", "selfDelivery", "authenticGuarantee", "fastDeliveryGuarantee", "returnGuarantee"}; String[] switchLabels = {"接受新订单", "24小时营业", "支持配送", "支持到店自提", "商家自配送", "正品保障", "极速送达保障", "支持退换"};
    // When a key is missing, accepting orders, delivery and pickup default to on, and the other
    // switches default to off.
    for (int i = 0; i < switchFields.length; i++) { Switch option = new Switch(activity); option.setText(switchLabels[i]); option.setTextSize(14); option.setChecked(shop.optBoolean(switchFields[i], Arrays.asList("acceptOrders", "deliveryEnabled", "pickupEnabled").contains(switchFields[i]))); card.addView(option); switches.put(switchFields[i], option); }
    card.addView(ui.text("平台配送费由平台运费规则计算；仅商家自配送时使用自配送费。", 12, 0xFF708198)); card.addView(ui.title("每周营业日")); List<CheckBox> days = new ArrayList<>(); Set<Integer> selected = new HashSet<>(); JSONArray arr = arr(shop.opt("businessDays")); for (int i = 0; i < arr.length(); i++) selected.add(arr.optInt(i));
    // Days are numbered 1 for Monday through 7 for Sunday. With no saved days, all seven start
    // checked.
    for (int i = 1; i <= 7; i++) { CheckBox check = new CheckBox(activity); check.setText("星期" + (new String[]{"一", "二", "三", "四", "五", "六", "日"})[i - 1]); check.setChecked(arr.length() == 0 || selected.contains(i)); days.add(check); card.addView(check); }
    // The avatar list has a limit of one image, so adding a new avatar means removing the old one
    // first.
    List<String> avatar = new ArrayList<>(); if (!shop.optString("avatar").isEmpty()) avatar.add(shop.optString("avatar")); card.addView(ui.title("店铺头像")); photos(card, avatar, 1); List<String> images = strings(arr(shop.opt("images"))); card.addView(ui.title("门店照片")); photos(card, images, 6);
    // Contact, address and shop name are required. The phone must be 11 digits starting with 1 and
    // then 3 to 9.
    card.addView(ui.button("保存门店资料", () -> { JSONObject payload = new JSONObject(); for (Map.Entry<String, EditText> entry : edits.entrySet()) put(payload, entry.getKey(), NativeUi.value(entry.getValue())); if (payload.optString("shopName").isEmpty() || payload.optString("contact").isEmpty() || payload.optString("address").isEmpty() || !payload.optString("phone").matches("1[3-9][0-9]{9}")) { ui.toast("请填写店铺名称、联系人、正确手机号与地址"); return; }
      // A blank delivery radius becomes 3 and other blank amounts become 0. The pattern allows no
      // sign, so negative values are rejected, and the rest are stored as doubles.
      for (String numeric : new String[]{"minOrder", "deliveryRadius", "deliveryFee", "deliveryFreeLimit"}) { String value = payload.optString(numeric); if (value.isEmpty()) value = numeric.equals("deliveryRadius") ? "3" : "0"; if (!value.matches("[0-9]+(\\.[0-9]{1,2})?")) { ui.toast("金额与配送范围请填写非负数字"); return; } put(payload, numeric, Double.parseDouble(value)); }
      // Checkbox index i is sent as day i + 1, matching the numbering used when loading.
      for (Map.Entry<String, Switch> entry : switches.entrySet()) put(payload, entry.getKey(), entry.getValue().isChecked()); JSONArray businessDays = new JSONArray(); for (int i = 0; i < days.size(); i++) if (days.get(i).isChecked()) businessDays.put(i + 1); put(payload, "businessDays", businessDays); put(payload, "images", new JSONArray(images)); put(payload, "avatar", avatar.isEmpty() ? "" : avatar.get(0));
      // Blank coordinates are left out of the payload. Others must parse as doubles, which, unlike
      // the amounts, allows a sign such as "-33.5"; a parse failure stops the save.
      for (String coordinate : new String[]{"latitude", "longitude"}) { String value = payload.optString(coordinate); if (value.isEmpty()) payload.remove(coordinate); else try { put(payload, coordinate, Double.parseDouble(value)); } catch (Exception e) { ui.toast("经纬度格式错误"); return; } }
      // After saving, the merchant record is fetched again and stored as the shop, either from its
      // "shop" object or the whole response. The two cached tab entries are then dropped from
      // activity.tabs.
      activity.change("资料已提交保存", "/api/merchant/profile", payload, () -> activity.task(() -> obj(api.get("/api/merchant/me")), data -> { JSONObject updated = data.optJSONObject("shop"); activity.shop = updated != null ? updated : data; activity.tabs.remove("工作台"); activity.tabs.remove("我的"); ui.toast("店铺资料已刷新"); })); }));
  }

  void printers(LinearLayout host) {
    // The KEY field is masked as a password. The three values are sent as typed, and the form
    // closes when binding succeeds.
    host.addView(ui.button("新增打印机", () -> activity.open("绑定打印机", form -> { EditText sn = ui.field(form, "设备编号 SN", ""); EditText key = ui.field(form, "设备 KEY", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); EditText name = ui.field(form, "设备名称", ""); form.addView(ui.button("绑定设备", () -> activity.change("打印机已绑定", "/api/merchant/printers/add", json("sn", NativeUi.value(sn), "key", NativeUi.value(key), "name", NativeUi.value(name)), activity::onBackPressed))); })));
    activity.task(() -> arr(api.get("/api/merchant/printers")), data -> { if (data.length() == 0) ui.empty(host, "暂无打印机"); for (int i = 0; i < data.length(); i++) {
      // The title falls back to the serial number when the printer has no name.
      JSONObject printer = obj(data.opt(i)); LinearLayout card = ui.card(host); card.addView(ui.title(printer.optString("name", printer.optString("sn")))); activity.business.named(card, printer, new String[]{"sn", "bindStatusText", "lastPrintAt", "lastStatusMessage"}, new String[]{"设备编号", "绑定状态", "上次打印", "设备状态"}); long id = printer.optLong("id");
      // Shows the server's status message, or a fallback text when the reply has none.
      card.addView(ui.button("查询在线状态", () -> activity.task(() -> obj(api.call("/api/merchant/printers/status", json("id", id))), status -> ui.alert("打印机状态", status.optString("message", "状态暂不可查")))));
      card.addView(ui.button("测试打印", () -> ui.confirm("测试打印", "向本设备发送一张测试小票？", () -> activity.change("已发送测试打印", "/api/merchant/printers/test", json("id", id), () -> {}))));
      // Sends the opposite of the enabled flag read when the list was drawn, then rebuilds the
      // list.
      card.addView(ui.button(printer.optBoolean("enabled") ? "停用自动打印" : "启用自动打印", () -> activity.change("打印设置已保存", "/api/merchant/printers/toggle", json("id", id, "enabled", !printer.optBoolean("enabled")), () -> { host.removeAllViews(); printers(host); })));
      card.addView(ui.button("修改名称", () -> activity.business.inputDialog("打印机名称", printer.optString("name"), value -> activity.change("名称已保存", "/api/merchant/printers/update", json("id", id, "name", value), () -> { host.removeAllViews(); printers(host); }))));
      card.addView(ui.button("删除打印机", () -> ui.confirm("删除设备", "确认解绑本打印机？", () -> activity.change("设备已解绑", "/api/merchant/printers/delete", json("id", id), () -> { host.removeAllViews(); printers(host); }))));
    } });
  }

  void settleAccount(LinearLayout host) {
    // types and the spinner labels share one order, so the spinner index picks the key. An unknown
    // stored settleType gives -1, which choices shows as the first entry, bank.
    activity.task(() -> obj(api.get("/api/merchant/settle-account")), data -> { LinearLayout info = ui.card(host); activity.business.named(info, data, new String[]{"auditStatus", "auditRemark", "balance", "frozen", "totalIncome"}, new String[]{"审核状态", "审核说明", "账户余额", "冻结金额", "累计收入"}); Map<String, EditText> fields = new LinkedHashMap<>(); String[] types = {"bank", "alipay", "wechat"}; Spinner type = choices(info, "结算类型", new String[]{"银行卡", "支付宝", "微信"}, Arrays.asList(types).indexOf(data.optString("settleType"))); String[] names = {"accountName", "bankName", "bankBranch", "bankCard", "idCard", "phone"};
      // The payload is built when save is pressed, and a confirmation comes before anything is
      // posted.
      String[] labels = {"账户名称", "开户银行", "开户支行", "银行卡号或收款账号", "证件号码", "联系手机号"}; for (int i = 0; i < names.length; i++) fields.put(names[i], ui.field(info, labels[i], data.optString(names[i]))); info.addView(ui.button("保存结算账户", () -> { JSONObject payload = new JSONObject(); for (Map.Entry<String, EditText> entry : fields.entrySet()) put(payload, entry.getKey(), NativeUi.value(entry.getValue())); put(payload, "settleType", types[type.getSelectedItemPosition()]); ui.confirm("保存结算账户", "请核对收款账户信息，确认提交？", () -> activity.change("账户资料已提交", "/api/merchant/settle-account", payload, () -> {})); })); });
  }

  void paymentBinding(LinearLayout host) {
    // When canEdit is false, every field is disabled and the upload, save and submit buttons are
    // not added. The APPID field falls back to the server's defaultAppid.
    activity.task(() -> obj(api.get("/api/merchant/payment-binding")), data -> { JSONObject binding = obj(data.opt("binding")); LinearLayout form = ui.card(host); form.addView(ui.title("微信支付商户号绑定")); activity.business.named(form, binding, new String[]{"statusLabel", "statusNote", "rejectReason", "boundAt"}, new String[]{"绑定状态", "状态说明", "驳回原因", "绑定时间"}); boolean editable = binding.optBoolean("canEdit"); Map<String, EditText> edits = new LinkedHashMap<>(); String[] names = {"mchid", "subjectName", "creditCode", "appid", "contactName", "contactPhone", "relationNote"}; String[] labels = {"微信支付商户号", "商户主体名称", "统一社会信用代码", "关联 APPID", "联系人", "联系手机号", "主体关系说明"}; for (int i = 0; i < names.length; i++) { EditText edit = ui.field(form, labels[i], binding.optString(names[i], names[i].equals("appid") ? data.optString("defaultAppid") : "")); edit.setEnabled(editable); edits.put(names[i], edit); }
      // The stored relationType key is matched against the option keys to preselect its label, or
      // the first entry when nothing matches.
      JSONArray relationOptions = arr(data.opt("relationTypes")); String[] relationLabels = new String[relationOptions.length()]; int selectedRelation = 0; for (int i = 0; i < relationOptions.length(); i++) { JSONObject relation = obj(relationOptions.opt(i)); relationLabels[i] = relation.optString("label"); if (relation.optString("key").equals(binding.optString("relationType"))) selectedRelation = i; }
      // With no relation options, a placeholder label keeps the spinner usable. The license file
      // id sits in a one-element array so the upload callback can replace it.
      Spinner relation = choices(form, "主体关系", relationOptions.length() == 0 ? new String[]{"暂无选项"} : relationLabels, selectedRelation); relation.setEnabled(editable); String[] license = {obj(binding.opt("license")).optString("fileId")}; List<String> certificates = new ArrayList<>(); JSONArray savedCertificates = arr(binding.opt("relationFiles")); for (int i = 0; i < savedCertificates.length(); i++) certificates.add(obj(savedCertificates.opt(i)).optString("fileId")); TextView fileSummary = ui.text("营业执照：" + (license[0].isEmpty() ? "未上传" : "已上传") + "\n主体关系材料：" + certificates.size() + "份", 13, 0xFF708198); form.addView(fileSummary);
      // A license upload without a fileId is rejected with an alert, while relation materials
      // without one are skipped quietly. Save sends every field, both file sets and the chosen
      // relation key. Submit sends an empty body, so unsaved edits are not part of it, which is
      // why the dialog asks to save first.
      if (editable) { form.addView(ui.button("上传营业执照", () -> activity.pickImage(uri -> activity.task(() -> obj(api.upload(activity, uri, "/api/merchant/payment-doc/upload", "file")), uploaded -> { if (uploaded.optString("fileId").isEmpty()) { ui.alert("上传未完成", "未返回材料编号"); return; } license[0] = uploaded.optString("fileId"); fileSummary.setText("营业执照：已上传\n主体关系材料：" + certificates.size() + "份"); })))); form.addView(ui.button("上传主体关系材料", () -> activity.pickImage(uri -> activity.task(() -> obj(api.upload(activity, uri, "/api/merchant/payment-doc/upload", "file")), uploaded -> { if (!uploaded.optString("fileId").isEmpty()) certificates.add(uploaded.optString("fileId")); fileSummary.setText("营业执照：" + (license[0].isEmpty() ? "未上传" : "已上传") + "\n主体关系材料：" + certificates.size() + "份"); })))); form.addView(ui.button("保存资料", () -> { JSONObject payload = new JSONObject(); for (Map.Entry<String, EditText> entry : edits.entrySet()) put(payload, entry.getKey(), NativeUi.value(entry.getValue())); put(payload, "licenseFileId", license[0]); put(payload, "relationFiles", new JSONArray(certificates)); put(payload, "relationType", obj(relationOptions.opt(relation.getSelectedItemPosition())).optString("key")); activity.change("绑定资料已保存", "/api/merchant/payment-binding/save", payload, () -> {}); })); form.addView(ui.button("提交平台审核", () -> ui.confirm("提交审核", "请先保存资料，确认向平台提交审核？", () -> activity.change("已提交审核", "/api/merchant/payment-binding/submit", json(), () -> { host.removeAllViews(); paymentBinding(host); })))); }
      // The authorization button appears only when the server sets canDeclareAuth, and after
      // recording it the screen is rebuilt.
      if (binding.optBoolean("canDeclareAuth")) form.addView(ui.button("我已在微信商户平台发起授权", () -> ui.confirm("确认授权进度", "确认你已在微信支付商户平台发起关联授权？", () -> activity.change("已记录授权申请", "/api/merchant/payment-binding/auth-started", json("note", "商家已在微信支付商户平台发起关联申请"), () -> { host.removeAllViews(); paymentBinding(host); }))));
      // Guide steps are numbered from 1. The link button appears only when the URL starts with the
      // payment provider's merchant platform address, and a device with no app to open it gets a
      // toast.
      JSONObject guide = obj(binding.opt("guide")); JSONArray steps = arr(guide.opt("steps")); for (int i = 0; i < steps.length(); i++) form.addView(ui.text((i + 1) + ". " + steps.optString(i), 14, 0xFF708198)); String officialUrl = guide.optString("officialUrl"); if (officialUrl.startsWith("https://pay.weixin.qq.com")) form.addView(ui.button("打开微信支付商户平台", () -> { try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(officialUrl))); } catch (Exception e) { ui.toast("设备未安装浏览器"); } })); });
  }

}
