/*
 * Builds the merchant app's social screens: a customer conversation inbox with an unread badge, a
 * chat screen shared by one-to-one customer sessions and the shop group, group creation, settings
 * and member review, an invitation QR dialog, and a customer list built from orders and chat
 * sessions. Each screen method fills a LinearLayout page supplied by activity.open, fetches JSON
 * through NativeApi off the UI thread and renders rows with NativeUi helpers. The inbox and chat
 * store their load runnables in activity.refreshers, and refreshVisible reruns whichever matches
 * the current page. Both loads share one loading flag and drop results once activity.authEpoch has
 * changed.
 */
package cn.callenor.merchant;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Conversation inbox, customers and group-community management. */
final class NativeSocial {
    final NativeMerchantActivity activity;
    final NativeUi ui;
    final NativeApi api;
    /**
     * Busy flag shared by the inbox and chat loads. It is set on the UI thread before work is
     * queued and cleared in a runOnUiThread callback on success and on failure, so a load started
     * while another is in flight returns at once.
     */
    boolean loading;

    /**
     * ui and api are copied from the activity here, so the activity must have created them before
     * constructing this class.
     */
    NativeSocial(NativeMerchantActivity activity) { this.activity = activity; ui = activity.ui; api = activity.api; }

    /**
     * Short delegates to the NativeApi converters, used throughout the dense lambdas below.
     */
    static JSONObject obj(Object value) { return NativeApi.obj(value); }
    static JSONArray arr(Object value) { return NativeApi.arr(value); }
    static JSONObject json(Object... values) { return NativeApi.json(values); }
    /**
     * The key is activity.page when it is non-empty, otherwise activity.selected. For example, a
     * page titled 客户咨询 reruns the chat loader registered under that key, and a key with no
     * registered refresher does nothing.
     */
    static void refreshVisible(NativeMerchantActivity activity) { Runnable refresh = activity.refreshers.get(activity.page.isEmpty() ? activity.selected : activity.page); if (refresh != null) refresh.run(); }
    void conversations(LinearLayout page) {
        LinearLayout filters = ui.card(page); EditText search = ui.field(filters, "搜索客户或消息", "");
        LinearLayout list = ui.column(); page.addView(list); final JSONArray[] sessions = {new JSONArray()};
        // sessions is a one-element array so the load lambda can swap in a fresh JSONArray that
        // render reads. Each render rebuilds the whole list from it.
        Runnable render = () -> { list.removeAllViews(); int unread = 0; for (int i = 0; i < sessions[0].length(); i++) {
            // Sessions rejected by business.own are neither listed nor counted toward unread.
            JSONObject session = obj(sessions[0].opt(i)); if (!activity.business.own(session)) continue;
            // Unread is summed over every owned session, so a search leaves the dock badge alone.
            unread += session.optInt("unread"); if (!session.toString().contains(NativeUi.value(search))) continue; LinearLayout row = ui.card(list); LinearLayout line = ui.row();
            line.addView(ui.photo(session.optString("userAvatar"), 44)); LinearLayout text = ui.column(); ui.pad(text, 8);
            text.addView(ui.title(session.optString("userName", "顾客") + (session.optInt("unread") > 0 ? "（" + session.optInt("unread") + "条未读）" : "")));
            text.addView(ui.text(session.optString("lastMessage", "暂无消息"), 13, 0xff708198)); text.addView(ui.text(session.optString("lastTime"), 11, 0xff708198));
            line.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); row.addView(line);
            // Opens the chat in customer mode, and that chat registers its own loader under 客户咨询.
            row.setOnClickListener(v -> activity.open("客户咨询", chat -> chat(chat, session, false)));
        } if (list.getChildCount() == 0) ui.empty(list, "暂无客户咨询"); if (activity.dock.getChildCount() > 2) ((TextView) activity.dock.getChildAt(2)).setText(unread > 0 ? "消息（" + (unread > 99 ? "99+" : unread) + "）" : "消息"); };
        // The fetched array replaces the current one and triggers a render only when its string
        // form differs, so an unchanged poll does not rebuild views or reset the list. A failed
        // fetch only clears the flag and keeps the old list.
        Runnable load = () -> { if (loading) return; loading = true; int epoch=activity.authEpoch; activity.io.execute(() -> { try { JSONArray fresh = arr(api.get("/api/merchant/shop-chat/sessions")); activity.runOnUiThread(() -> { loading = false; if (epoch==activity.authEpoch && !sessions[0].toString().equals(fresh.toString())) { sessions[0] = fresh; render.run(); } }); }
        catch (Exception ignored) { activity.runOnUiThread(() -> loading = false); } }); }; filters.addView(ui.button("刷新客户消息", load)); search.addTextChangedListener(NativeBusiness.watcher(render)); activity.refreshers.put("消息", load); load.run();
    }
    void chat(LinearLayout page, JSONObject session, boolean group) {
        // key must match the title passed to activity.open so refreshVisible finds this loader.
        long sessionId = session.optLong("sessionId"); String key = group ? "群聊" : "客户咨询";
        // Puts the shop avatar onto the same session object that is later handed to view.message.
        try { session.put("merchantAvatar", activity.shop.optString("avatar")); } catch (JSONException ignored) {}
        // The callback opens group settings for this session object.
        NativeChatView view = new NativeChatView(activity, group, session, () -> activity.open("群设置", settings -> groupSettings(settings, session)));
        // Rows update incrementally. rows maps message id to its view and cache maps id to its
        // last JSON text, so an unchanged message is skipped and a changed one is replaced at its
        // old index, while a new id is appended. The view scrolls down only if something changed
        // and it was already near the bottom or empty. Customer replies whose merchantId or
        // sessionId mismatch throw, which just clears loading. reference[0] lets send, hide and
        // coupon callbacks rerun this load. Drafts over 500 characters in the group or 1000 in
        // customer chat are refused. Coupons come from storefront first, falling back to top-level
        // coupons.
        LinearLayout list=view.messages; EditText input=view.draft; Map<Long,View> rows=new HashMap<>(); Map<Long,String> cache=new HashMap<>(); final Runnable[] reference=new Runnable[1]; Runnable load = () -> { if (loading) return; loading=true; int epoch=activity.authEpoch; activity.io.execute(() -> { try { JSONObject data = obj(api.get(group?"/api/merchant/community/messages":"/api/merchant/shop-chat/messages?sessionId="+sessionId)); if(!group&&(data.optLong("merchantId")!=activity.shop.optLong("id")||data.optLong("sessionId")!=sessionId))throw new IOException("会话所属店铺不匹配"); JSONArray messages=arr(data.opt("messages")); activity.runOnUiThread(() -> { loading=false; if(epoch!=activity.authEpoch)return; if(!view.root.isAttachedToWindow())return; boolean atEnd=rows.isEmpty()||view.nearBottom(); boolean changed=false; for(int i=0;i<messages.length();i++){JSONObject item=obj(messages.opt(i)); long id=item.optLong("id"); String json=item.toString(); if(cache.containsKey(id)&&cache.get(id).equals(json))continue; changed=true; View old=rows.get(id); int index=old==null?-1:list.indexOfChild(old); if(old!=null)list.removeView(old); boolean mine=group?item.optBoolean("mine",item.optString("senderRole").equals("merchant")):item.optString("sender").equals("merchant"); String time=item.optString("sentAt",item.optString("createdAt")); JSONObject previous=obj(messages.opt(i-1)); String previousTime=previous.optString("sentAt",previous.optString("createdAt")); boolean showSender=api.prefs.getBoolean("group-setting-"+activity.user.optLong("id")+"-"+session.optLong("id")+"显示成员昵称",true); String label=NativeDates.chatTime(time,previousTime,System.currentTimeMillis()); Runnable actions=()->ui.confirm("隐藏群消息","确认对群成员隐藏这条消息？",()->activity.change("消息已隐藏","/api/merchant/community/messages/hide",json("messageId",id),reference[0])); View row=view.message(item,session,group,mine,label,showSender,actions);if(index>=0)list.addView(row,index);else list.addView(row);rows.put(id,row);cache.put(id,json);} if(changed&&atEnd)view.bottom();}); } catch (Exception ignored) { activity.runOnUiThread(() -> loading=false); } });}; reference[0]=load; view.action("发送", false, () -> { String content=NativeUi.value(input); if(content.isEmpty()||content.length()>(group?500:1000)){ui.toast("消息不能为空且不能超过规定长度"); return;} activity.change("已发送", group?"/api/merchant/community/messages":"/api/merchant/shop-chat/reply", group?json("text",content):json("sessionId",sessionId,"content",content), () -> {input.setText("");view.bottom();reference[0].run();}); }); if(group)view.action("发券", true,()->activity.task(()->obj(api.get("/api/lists/shop?merchant_id="+activity.shop.optLong("id"))),data->{JSONArray coupons=arr(obj(data.opt("storefront")).opt("coupons")); if(coupons.length()==0)coupons=arr(data.opt("coupons")); if(coupons.length()==0){ui.toast("暂无可发送优惠券");return;} final JSONArray couponItems=coupons; String[] labels=new String[coupons.length()]; for(int i=0;i<labels.length;i++)labels[i]=obj(coupons.opt(i)).optString("title"); new AlertDialog.Builder(activity).setTitle("选择优惠券").setItems(labels,(d,i)->ui.confirm("发送优惠券",labels[i],()->activity.change("优惠券已发送","/api/merchant/community/messages",json("text","店铺专属优惠券","couponId",obj(couponItems.opt(i)).optLong("id",obj(couponItems.opt(i)).optLong("couponId"))),reference[0]))).setNegativeButton("取消",null).show();})); activity.refreshers.put(key, reference[0]); reference[0].run(); }

    /**
     * Without a group, only the empty notice and a create button are shown. The create form
     * receives an empty object, so it has no id and saving posts to the create endpoint. The
     * announcement starts expanded, and tapping the heading toggles the body's visibility and the
     * heading text together.
     */
    void community(LinearLayout page) { activity.task(() -> obj(api.get("/api/merchant/community")), (data) -> { JSONObject group=data.optJSONObject("group"); if(group==null){ ui.empty(page, "尚未创建店铺社群"); page.addView(ui.button("创建社群", () -> activity.open("创建社群", c -> groupForm(c, new JSONObject())))); return; } LinearLayout card=ui.card(page); card.addView(ui.title(group.optString("name","店铺社群"))); ui.line(card,"群内人数",group.optInt("memberCount")+"人"); ui.line(card,"待审核人数",String.valueOf(group.optInt("pendingCount"))); String announcement=group.optString("announcement"); if(!announcement.trim().isEmpty()){ TextView body=ui.text(announcement,14,0xff708198); boolean[] open={true}; TextView heading=ui.text("群公告 · 点击收起",14,0xff0878ff); heading.setOnClickListener(v->{open[0]=!open[0];body.setVisibility(open[0]?View.VISIBLE:View.GONE);heading.setText(open[0]?"群公告 · 点击收起":"群公告 · 点击展开");});card.addView(heading);card.addView(body);} card.addView(ui.button("进入群聊", () -> activity.open("群聊", c -> chat(c, group, true)))); card.addView(ui.button("群设置与成员管理", () -> activity.open("群设置", c->groupSettings(c,group)))); }); }
    /**
     * The spinner starts on 审核加入 only when joinMode is review, and position 0 saves as direct.
     * Saving requires a name and chooses the update endpoint when the group already has an id. On
     * success, the three saved fields are written back into the passed group object before going
     * back.
     */
    void groupForm(LinearLayout page, JSONObject group) { LinearLayout card=ui.card(page); EditText name=ui.field(card,"群名称",group.optString("name"));EditText notice=ui.field(card,"群公告（可留空）",group.optString("announcement"));notice.setSingleLine(false);notice.setMinLines(3);notice.setLayoutParams(new LinearLayout.LayoutParams(-1,ui.dp(100)));Spinner join=new NativeCatalog(activity).choices(card,"入群方式",new String[]{"直接加入","审核加入"},group.optString("joinMode").equals("review")?1:0); card.addView(ui.button("保存群设置", () -> { if(NativeUi.value(name).isEmpty()){ui.toast("请输入群名称");return;} JSONObject body=json("name",NativeUi.value(name),"announcement",NativeUi.value(notice),"joinMode",join.getSelectedItemPosition()==0?"direct":"review"); activity.change("群设置已保存",group.has("id")?"/api/merchant/community/update":"/api/merchant/community",body,()->{ for(String key:new String[]{"name","announcement","joinMode"})try{group.put(key,body.opt(key));}catch(JSONException ignored){} activity.onBackPressed(); }); })); }
    /**
     * Each switch is stored under a key built from the user id, group id and label, the same key
     * chat reads for showing sender names. 显示成员昵称 defaults to on and the other two to off. The
     * message search fetches all group messages and keeps those whose JSON text contains the
     * keyword.
     */
    void groupSettings(LinearLayout page,JSONObject group){ LinearLayout c=ui.card(page); c.addView(ui.title(group.optString("name","店铺群"))); c.addView(ui.button("修改群名称、公告与入群审核",()->activity.open("编辑群设置",x->groupForm(x,group)))); c.addView(ui.button("群二维码与邀请链接",()->invitation(group))); c.addView(ui.button("成员管理",()->activity.open("群成员",x->members(x,false)))); c.addView(ui.button("入群申请",()->activity.open("入群审核",x->members(x,true)))); String[] names={"置顶群聊","消息免打扰","显示成员昵称"}; for(String label:names){ String key="group-setting-"+activity.user.optLong("id")+"-"+group.optLong("id")+label; Switch item=new Switch(activity); item.setText(label); item.setTextSize(14); item.setChecked(api.prefs.getBoolean(key,label.equals("显示成员昵称"))); item.setOnCheckedChangeListener((b,v)->api.prefs.edit().putBoolean(key,v).apply()); c.addView(item);} c.addView(ui.button("查找群聊天内容",()->activity.open("搜索群消息",x->{EditText search=ui.field(x,"关键词","");LinearLayout result=ui.column();x.addView(result);x.addView(ui.button("搜索",()->activity.task(()->obj(api.get("/api/merchant/community/messages")),r->{result.removeAllViews();JSONArray rows=arr(r.opt("messages"));for(int i=0;i<rows.length();i++){JSONObject m=obj(rows.opt(i));if(m.toString().contains(NativeUi.value(search))){LinearLayout item=ui.card(result);item.addView(ui.text(m.optString("senderName")+"　"+m.optString("sentAt"),12,0xff708198));item.addView(ui.text(m.optString("text"),15,0xff17243b));}}})));}))); }

    /**
     * The invitation link depends only on the shop id, not on the group.
     */
    String invitation(){ return "https://www.shop.example/#/pkg-mall/pages/shop-community/index?merchantId="+activity.shop.optLong("id"); }
    /**
     * The link is encoded as a 600 by 600 QR matrix copied pixel by pixel into a bitmap. If
     * encoding fails, a text notice replaces the image, while the copy-link button is still
     * offered.
     */
    void invitation(JSONObject group){ String link=invitation(); LinearLayout box=ui.content(); box.addView(ui.title(group.optString("name","店铺社群"))); try{ BitMatrix m=new MultiFormatWriter().encode(link,BarcodeFormat.QR_CODE,600,600); Bitmap bitmap=Bitmap.createBitmap(600,600,Bitmap.Config.ARGB_8888); for(int x=0;x<600;x++)for(int y=0;y<600;y++)bitmap.setPixel(y,x,m.get(y,x)?Color.BLACK:Color.WHITE); ImageView image=new ImageView(activity);image.setImageBitmap(bitmap);image.setScaleType(ImageView.ScaleType.FIT_CENTER); box.addView(image,new LinearLayout.LayoutParams(-1,ui.dp(260)));}catch(Exception ignored){box.addView(ui.text("二维码暂时不可用，请复制邀请链接",14,0xff708198));} box.addView(ui.button("复制邀请链接",()->{((ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("社群邀请",link));ui.toast("已复制邀请链接");})); new AlertDialog.Builder(activity).setView(box).setPositiveButton("关闭",null).show(); }
    /**
     * The requests flag selects both the endpoint and the JSON key to read. After any approve,
     * reject or removal succeeds, the page is cleared and the same list is fetched again.
     */
    void members(LinearLayout page,boolean requests){ activity.task(()->obj(api.get("/api/merchant/community/"+(requests?"requests":"members"))),d->{JSONArray rows=arr(d.opt(requests?"requests":"members"));if(rows.length()==0)ui.empty(page,requests?"暂无入群申请":"暂无成员");for(int i=0;i<rows.length();i++){JSONObject o=obj(rows.opt(i));LinearLayout c=ui.card(page);LinearLayout row=ui.row();row.addView(ui.photo(o.optString("avatar"),40));row.addView(ui.text(o.optString("nickname","群成员"),15,0xff17243b));c.addView(row);long id=o.optLong("memberId");if(requests)for(String action:new String[]{"approve","reject"})c.addView(ui.button(action.equals("approve")?"同意入群":"拒绝入群",()->activity.change("已处理入群申请","/api/merchant/community/requests/audit",json("memberId",id,"action",action),()->{page.removeAllViews();members(page,true);})));else c.addView(ui.button("移出社群",()->ui.confirm("移出成员","确认移出“"+o.optString("nickname")+"”？",()->activity.change("成员已移出","/api/merchant/community/members/remove",json("memberId",id),()->{page.removeAllViews();members(page,false);}))));}}); }
    /**
     * Sort position 0 orders by cents descending, 1 by cents ascending and 2 by order count
     * descending. Min and max are in yuan and compared after scaling to cents, so a minimum of
     * 12.5 keeps customers with at least 1250 cents. Customers are keyed by ownerId, falling back
     * to userId, and non-positive ids are skipped. The name comes from the user's first owned
     * session when one exists, otherwise from receiver. An eleven-digit phone like 13812345678
     * becomes 138****5678. Every order is listed, but cancelled or refunded ones add neither
     * amount nor products. amountCents is preferred, otherwise round(amount×100).
     */
    void customers(LinearLayout page) { LinearLayout filters=ui.card(page); EditText search=ui.field(filters,"搜索客户昵称或常购商品","");Spinner sort=new NativeCatalog(activity).choices(filters,"排序",new String[]{"累计消费从高到低","累计消费从低到高","订单数量"},0);EditText min=ui.field(filters,"最低消费（元，可选）","",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);EditText max=ui.field(filters,"最高消费（元，可选）","",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);LinearLayout list=ui.column();page.addView(list);Map<Long,JSONObject> customerMap=new HashMap<>();Runnable render=()->{list.removeAllViews();List<JSONObject> rows=new ArrayList<>(customerMap.values());Collections.sort(rows,(a,b)->sort.getSelectedItemPosition()==2?Integer.compare(arr(b.opt("orders")).length(),arr(a.opt("orders")).length()):sort.getSelectedItemPosition()==1?Long.compare(a.optLong("cents"),b.optLong("cents")):Long.compare(b.optLong("cents"),a.optLong("cents")));double low=number(NativeUi.value(min),0),high=number(NativeUi.value(max),Double.MAX_VALUE);for(JSONObject c:rows){if(!c.toString().contains(NativeUi.value(search))||c.optLong("cents")<low*100||c.optLong("cents")>high*100)continue;LinearLayout card=ui.card(list);LinearLayout row=ui.row();row.addView(ui.photo(c.optString("avatar"),44));LinearLayout text=ui.column();ui.pad(text,8);text.addView(ui.title(c.optString("name","顾客")));text.addView(ui.text("累计消费 "+NativeMerchantActivity.money(c.optLong("cents"))+" · "+arr(c.opt("orders")).length()+"笔订单",13,0xff708198));row.addView(text,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));card.addView(row);card.setOnClickListener(v->activity.open("客户详情",x->customerDetail(x,c)));}if(list.getChildCount()==0)ui.empty(list,"暂无匹配客户");};filters.addView(ui.button("筛选客户",render));activity.task(()->{Map<Long,JSONObject> loaded=new HashMap<>();JSONArray orders=activity.ownedOrders();JSONArray sessions=arr(api.get("/api/merchant/shop-chat/sessions"));Map<Long,JSONObject> sessionsByUser=new HashMap<>();for(int i=0;i<sessions.length();i++){JSONObject session=obj(sessions.opt(i));if(activity.business.own(session))sessionsByUser.putIfAbsent(session.optLong("userId"),session);}for(int i=0;i<orders.length();i++){JSONObject order=obj(orders.opt(i));long userId=order.optLong("ownerId",order.optLong("userId"));if(userId<=0)continue;JSONObject customer=loaded.get(userId),session=sessionsByUser.get(userId);if(customer==null)loaded.put(userId,customer=json("id",userId,"name",session==null?order.optString("receiver","顾客"):session.optString("userName","顾客"),"avatar",order.optString("buyerAvatar",order.optString("userAvatar",session==null?"":session.optString("userAvatar"))),"phone",order.optString("receiverPhone").replaceAll("^([0-9]{3})[0-9]{4}([0-9]{4})$","$1****$2"),"cents",0,"orders",new JSONArray(),"products",new JSONArray()));arr(customer.opt("orders")).put(order);if(Arrays.asList("cancelled","refunded").contains(order.optString("status"))||order.optString("paymentStatus").equals("refunded"))continue;try{customer.put("cents",customer.optLong("cents")+order.optLong("amountCents",Math.round(order.optDouble("amount",0)*100)));}catch(Exception ignored){}JSONArray items=arr(order.opt("items"));for(int j=0;j<items.length();j++)arr(customer.opt("products")).put(items.opt(j));}return loaded;},done->{customerMap.putAll(done);render.run();});}
    /**
     * A blank or unparsable entry yields the fallback, so empty min and max leave the range open.
     */
    double number(String value,double fallback){try{return Double.parseDouble(value);}catch(Exception ignored){return fallback;}}
    /**
     * Products are counted by name, falling back to goodsName, and shown in first-seen order. The
     * invite button fetches the community and alerts when no group exists, otherwise it shows the
     * invitation dialog.
     */
    void customerDetail(LinearLayout page,JSONObject customer){LinearLayout profile=ui.card(page);profile.addView(ui.photo(customer.optString("avatar"),60));profile.addView(ui.title(customer.optString("name")));ui.line(profile,"联系电话",customer.optString("phone"));ui.line(profile,"累计消费",NativeMerchantActivity.money(customer.optLong("cents")));ui.line(profile,"订单数量",String.valueOf(arr(customer.opt("orders")).length()));profile.addView(ui.button("邀请加入店铺社群",()->activity.task(()->obj(api.get("/api/merchant/community")),r->{JSONObject group=r.optJSONObject("group");if(group==null){ui.alert("尚无社群","请先创建店铺社群");return;}invitation(group);})));Map<String,Integer>items=new LinkedHashMap<>();JSONArray products=arr(customer.opt("products"));for(int i=0;i<products.length();i++){JSONObject product=obj(products.opt(i));String name=product.optString("name",product.optString("goodsName","商品"));items.put(name,items.containsKey(name)?items.get(name)+1:1);}LinearLayout frequent=ui.card(page);frequent.addView(ui.title("常购商品"));for(Map.Entry<String,Integer>entry:items.entrySet())ui.line(frequent,entry.getKey(),entry.getValue()+"次");JSONArray orders=arr(customer.opt("orders"));for(int i=0;i<orders.length();i++){JSONObject order=obj(orders.opt(i));LinearLayout card=ui.card(page);ui.line(card,"订单号",order.optString("orderNo"));ui.line(card,"金额",NativeMerchantActivity.amount(order));card.addView(ui.button("查看订单",()->activity.open("订单详情",x->activity.business.orderDetail(x,order,false))));}}
}
