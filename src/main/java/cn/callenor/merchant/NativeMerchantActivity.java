/*
 * A single activity that is the whole merchant client: it builds every screen in code, swapping a
 * body area between cached dock tabs and pushed sub-pages. Startup reads a stored token and cached
 * user and shop, shows the dashboard at once if both are cached, and then confirms them with the
 * server through authenticate. Background work runs on a shared four-thread pool and returns to
 * the UI thread only if authEpoch is unchanged, so logging out or a 401 response discards every
 * late result. While the activity is in the foreground, two self-rescheduling handler loops poll
 * orders and social data, and notification intents are routed to the order or refund pages.
 */
package cn.callenor.merchant;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds all navigation state in plain fields, so every method must be called on the UI thread;
 * only the Job bodies and the io lambdas run off it.
 */
public final class NativeMerchantActivity extends Activity {
    /**
     * Job runs on an io worker and may throw; Done receives its value back on the UI thread.
     */
    interface Job<T> { T run() throws Exception; }
    interface Done<T> { void accept(T value); }
    interface Render { void show(LinearLayout content); }
    interface Pick { void accept(Uri uri); }
    /**
     * One pushed sub-page: the title shown in the toolbar and the renderer that fills a fresh
     * column each time it is shown.
     */
    static final class Destination { String title; Render render; Destination(String t, Render r) { title = t; render = r; } }
    NativeApi api; NativeUi ui; NativeBusiness business; NativeLocation location;
    LinearLayout root, toolbar, dock; FrameLayout body; TextView heading;
    JSONObject user = new JSONObject(), shop = new JSONObject();
    final ExecutorService io = Executors.newFixedThreadPool(4);
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * selected is the highlighted dock tab, and page is empty while a tab is shown. checking and
     * mutating keep a second authentication or write from starting while one is running. authEpoch
     * is bumped on logout and on a 401 response.
     */
    String selected = "工作台", page = ""; boolean checking, foreground, mutating; int authEpoch;
    /**
     * tabs caches each dock tab's scroll view by name, so switching back to a tab does not refetch
     * it until the entry is removed.
     */
    final Map<String, View> tabs = new HashMap<>();
    final Map<String, Runnable> refreshers = new HashMap<>();
    final ArrayDeque<Destination> history = new ArrayDeque<>();
    /**
     * Queue of asset names for spoken alerts, played one at a time by playNext.
     */
    final ArrayDeque<String> audio = new ArrayDeque<>();
    /**
     * imageCallback lives from pickImage until the matching onActivityResult or a cancel;
     * captureUri is the file a camera app writes into.
     */
    MediaPlayer player; Uri captureUri; Pick imageCallback;
    /**
     * Reposts itself every 2500 ms whether or not it did any work. It does work only with a token,
     * a shop id and the activity in the foreground, and onPause removes it to stop the loop.
     */
    final Runnable socialPulse = new Runnable() { public void run() {
        if (foreground && !api.token.isEmpty() && shop.has("id")) NativeSocial.refreshVisible(NativeMerchantActivity.this);
        handler.postDelayed(this, 2500);
    }};
    /**
     * Same pattern as socialPulse, with a 5000 ms period.
     */
    final Runnable poll = new Runnable() { public void run() {
        if (foreground && !api.token.isEmpty() && shop.has("id")) business.poll();
        handler.postDelayed(this, 5000);
    }};
    @Override public void onCreate(Bundle state) {
        // Window colours, the input mode and the API 33 back callback are set before any content,
        // so the first frame already uses them.
        super.onCreate(state); api = new NativeApi(this); ui = new NativeUi(this); business = new NativeBusiness(this); location = new NativeLocation(this);
        getWindow().setStatusBarColor(0xFFD7EAFF); getWindow().setNavigationBarColor(Color.WHITE); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if(Build.VERSION.SDK_INT>=33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,this::onBackPressed);
        // A cached user and shop both carrying an id give an immediate dashboard. Otherwise a
        // placeholder is shown, and authenticate decides between the workbench and the login page.
        // A corrupt cache is swallowed and leaves empty objects.
        if(api.token.isEmpty()) login(); else { try{user=new JSONObject(api.prefs.getString("cached-user","{}"));shop=new JSONObject(api.prefs.getString("cached-shop","{}"));}catch(Exception e){} if(user.has("id")&&shop.has("id")){frame("商家工作台",true);tab("工作台");}else{frame("正在恢复商家登录",false);ui.empty(columnPage(),"正在核对登录与门店信息…");} authenticate(); }
    }
    // Results are dropped when the session changed while the job was running.
    <T> void task(Job<T> job, Done<T> done) {
        // The epoch is captured before the job starts so the callbacks can compare it with the
        // value current when they run.
        final int[] expected = new int[]{authEpoch};
        // On a 401 the session is torn down: alerts stop, the token is cleared, the epoch is
        // bumped so other pending jobs are ignored, and the tab cache is emptied before the login
        // page is shown. Any other failure only shows an alert, using a fallback text when the
        // exception has no message.
        io.execute(() -> { try { T value = job.run(); runOnUiThread(() -> { if (!isFinishing() && expected[0] == authEpoch) done.accept(value); }); } catch (Exception e) { runOnUiThread(() -> { if (isFinishing() || expected[0] != authEpoch) return; if (e instanceof NativeApi.Failure && ((NativeApi.Failure) e).status == 401) { NativeAlerts.stop(NativeMerchantActivity.this); api.session(""); authEpoch++;tabs.clear();login();ui.toast("登录已失效，请重新登录"); } else ui.alert("操作未完成", e.getMessage()==null?"网络暂时不可用，请稍后重试":e.getMessage()); }); } });
    }
    void change(String success, String path, JSONObject body, Runnable after) {
        // Allows one write at a time; a second call while one is in flight returns without doing
        // anything. mutating is cleared before the epoch check, so a result that arrives after
        // logout still frees the flag, and the after callback runs only on success.
        if(mutating)return;mutating=true;final int[] expected=new int[]{authEpoch};io.execute(()->{Exception failure=null;try{api.call(path,body);}catch(Exception e){failure=e;}final Exception finished=failure;runOnUiThread(()->{mutating=false;if(expected[0]!=authEpoch||isFinishing())return;if(finished!=null)ui.alert("操作未完成",finished.getMessage());else{ui.toast(success);after.run();}});});
    }
    void frame(String title, boolean showDock) {
        // Replaces the whole content view. The body gets weight 1, so it fills the space between
        // the toolbar and the dock.
        root=ui.column(); root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xFFDCECFF,0xFFF4F7FC,0xFFF4F7FC})); toolbar=ui.row(); toolbar.setBackgroundColor(0xFFF3F8FF); heading=ui.title(title); heading.setGravity(Gravity.CENTER); toolbar.addView(heading,new LinearLayout.LayoutParams(-1,ui.dp(52))); root.addView(toolbar); body=new FrameLayout(this); root.addView(body,new LinearLayout.LayoutParams(-1,0,1)); dock=ui.row();
        // Dock items are added only when showDock is true, so other code uses dock.getChildCount()
        // > 0 to tell a workbench frame from the login frame. Each item's tag is its name, which
        // tab matches to highlight it.
        if(showDock){String[]names={"工作台","订单","消息","我的"};for(String n:names){TextView t=ui.text(n,12,0xFF708198);t.setGravity(Gravity.CENTER);t.setContentDescription(n);t.setTag(n);t.setPadding(0,ui.dp(9),0,ui.dp(7));t.setCompoundDrawablePadding(ui.dp(5));t.setCompoundDrawables(null,new NativeNavIcon(n,0xFF708198,ui.dp(23)),null,null);t.setOnClickListener(v->tab(n));dock.addView(t,new LinearLayout.LayoutParams(0,ui.dp(66),1));}dock.setBackgroundColor(Color.WHITE);dock.setElevation(ui.dp(7));root.addView(dock);} setContentView(root);
    }
    /**
     * Discards whatever the body held and returns a new empty column inside a scroll view.
     */
    LinearLayout columnPage(){dock.setVisibility(View.VISIBLE);LinearLayout c=ui.content();body.removeAllViews();body.addView(ui.scroll(c));return c;}
    /**
     * The empty 48 dp view on the right mirrors the back arrow's width, so the title stays
     * centred.
     */
    void titleBar(String title, boolean back){toolbar.removeAllViews();if(back){TextView b=ui.text("‹",30,0xFF17243B);b.setGravity(Gravity.CENTER);b.setContentDescription("返回上一级");b.setOnClickListener(v->onBackPressed());toolbar.addView(b,new LinearLayout.LayoutParams(ui.dp(48),ui.dp(52)));}heading=ui.title(title);heading.setGravity(Gravity.CENTER);toolbar.addView(heading,new LinearLayout.LayoutParams(0,ui.dp(52),1));if(back)toolbar.addView(new View(this),new LinearLayout.LayoutParams(ui.dp(48),1));}
    /**
     * Leaving a sub-page, or switching to a different tab, clears the history, so back from a tab
     * never returns to pages opened under another tab. A cached view is reattached as-is.
     * Otherwise a new one is built and cached, and every name not matched earlier, including 我的,
     * renders settings.
     */
    void tab(String name){dock.setVisibility(View.VISIBLE);if(!page.equals("")||!selected.equals(name)){page="";selected=name;history.clear();}titleBar(name.equals("工作台")?"商家工作台":name,false);for(int i=0;i<dock.getChildCount();i++){TextView t=(TextView)dock.getChildAt(i);boolean on=name.equals(t.getTag());int color=on?0xFF0878FF:0xFF708198;t.setTextColor(color);t.setTypeface(null,on?Typeface.BOLD:Typeface.NORMAL);t.setCompoundDrawables(null,new NativeNavIcon(String.valueOf(t.getTag()),color,ui.dp(23)),null,null);}View reusable=tabs.get(name);body.removeAllViews();if(reusable!=null)body.addView(reusable);else{LinearLayout c=ui.content();ScrollView scroll=ui.scroll(c);tabs.put(name,scroll);body.addView(scroll);if(name.equals("工作台"))dashboard(c);else if(name.equals("订单"))business.orders(c,false);else if(name.equals("消息"))business.conversations(c);else settings(c);}}
    /**
     * open pushes and shows; show renders without pushing, so onBackPressed can redisplay the
     * previous page. Every show calls the renderer again on a new column, so going back reloads
     * that page.
     */
    void open(String title, Render render){Destination d=new Destination(title,render);history.addLast(d);show(d);}void show(Destination d){page=d.title;titleBar(d.title,true);LinearLayout c=columnPage();d.render.show(c);}
    /**
     * Drops the three data tabs so their next visit reloads; the settings tab stays cached.
     */
    void invalidate(){tabs.remove("工作台");tabs.remove("订单");tabs.remove("消息");}
    /**
     * Checks run in order: the register or reset form returns to login; then the sub-page history
     * is popped. When the last entry is popped, the selected tab is redrawn, or the login page if
     * the frame has no dock. Logged-out users go to login, other tabs fall back to the workbench,
     * and only from the workbench does the app move to the background.
     */
    @Override public void onBackPressed(){if(page.equals("账号")){login();}else if(!history.isEmpty()){history.removeLast();if(history.isEmpty()){page="";if(dock.getChildCount()>0)tab(selected);else login();}else show(history.peekLast());}else if(api.token.isEmpty())login();else if(!selected.equals("工作台"))tab("工作台");else moveTaskToBack(true);}
    void authenticate() {
        // The checking guard makes repeated calls, such as one from onCreate and one after login,
        // share a single round trip.
        if(checking)return;checking=true;final int[] expected=new int[]{authEpoch};
        io.execute(() -> { try {
            // Both responses may wrap their object in a user or shop field; when that field is
            // missing, the top-level object is used.
            JSONObject me=NativeApi.obj(api.get("/api/auth/me"));JSONObject u=me.optJSONObject("user");if(u!=null)me=u;
            JSONObject s=NativeApi.obj(api.get("/api/merchant/me"));JSONObject loaded=s.optJSONObject("shop");if(loaded!=null)s=loaded;
            // The account must have a merchant or admin role or the isMerchant flag, and an admin
            // may open a shop owned by another id. Each check throws a 403 Failure that the catch
            // below reports.
            if(!Arrays.asList("merchant","admin").contains(me.optString("role"))&&!me.optBoolean("isMerchant"))throw new NativeApi.Failure(403,"当前账号没有商家权限，请联系平台审核");
            if(s.has("ownerId")&&s.optLong("ownerId")!=me.optLong("id")&&!me.optString("role").equals("admin"))throw new NativeApi.Failure(403,"当前门店与账号不匹配");
            if(!s.has("id"))throw new NativeApi.Failure(403,"账号尚未关联零售门店，请联系平台完成入驻审核");
            // The confirmed pair is written to the prefs cache that onCreate reads. If a docked
            // frame is already showing and it is not the login page, the current screen is kept
            // and only a pending notification is handled; otherwise the frame is rebuilt on the
            // workbench.
            final JSONObject confirmedUser=me,confirmedShop=s;runOnUiThread(()->{checking=false;if(expected[0]!=authEpoch||isFinishing())return;user=confirmedUser;shop=confirmedShop;api.prefs.edit().putString("cached-user",user.toString()).putString("cached-shop",shop.toString()).apply();NativeAlerts.ensure(this);if(dock.getChildCount()>0&&!page.equals("登录")){consumeNotification();return;}tabs.clear();history.clear();page="";frame("商家工作台",true);tab("工作台");consumeNotification();});
        } catch (Exception e) { runOnUiThread(() -> {
            checking=false;if(expected[0]!=authEpoch||isFinishing())return;
            // A 401 clears the token, which makes the keep-session branch below fail and forces
            // the login page.
            boolean authFailed=e instanceof NativeApi.Failure;if(authFailed&&((NativeApi.Failure)e).status==401)api.session("");
            // With a token and a cached shop still present, network errors and Failures with
            // status 500 or above or 429 keep the user where they are with a toast. A 403 or other
            // 4xx falls through to the login page.
            if(!api.token.isEmpty()&&shop.has("id")){if(!authFailed){ui.toast("网络暂时不可用，已保留登录与门店信息");return;}NativeApi.Failure failure=(NativeApi.Failure)e;if(failure.status>=500||failure.status==429){ui.toast("网络暂时不可用，已保留登录与门店信息");return;}}
            login();ui.alert("暂未进入工作台",e.getMessage());
        });} });
    }
    void login() {
        // Clearing history and setting page to 登录 make back from here and the success path of
        // authenticate both rebuild the full workbench.
        history.clear();page="登录";frame("示例商城商家端",false);LinearLayout c=columnPage();
        // A missing or unreadable cover asset is ignored and leaves the banner with just its
        // background shape.
        ImageView banner=new ImageView(this);try(InputStream input=getAssets().open("merchant-cover.png")){banner.setImageBitmap(BitmapFactory.decodeStream(input));}catch(Exception e){}
        // captchaId is a one-element array so the loadCaptcha lambda can update the id that the
        // login button reads. Tapping the image fetches a new captcha and clears the typed code.
        banner.setScaleType(ImageView.ScaleType.CENTER_CROP);banner.setBackground(ui.shape(0xFFDCECFF,20));banner.setClipToOutline(true);LinearLayout.LayoutParams bannerLp=new LinearLayout.LayoutParams(-1,ui.dp(185));bannerLp.bottomMargin=ui.dp(16);c.addView(banner,bannerLp);LinearLayout card=ui.card(c);card.addView(ui.title("商家登录"));card.addView(ui.text("订单管理 · 门店经营 · 营收结算",13,0xFF708198));EditText phone=ui.field(card,"手机号","",InputType.TYPE_CLASS_PHONE),password=ui.field(card,"密码","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);password.setTransformationMethod(PasswordTransformationMethod.getInstance());LinearLayout captchaRow=ui.row();EditText captcha=new EditText(this);captcha.setSingleLine();captcha.setTextSize(16);captcha.setHint("图形验证码");captcha.setBackground(ui.shape(0xFFF2F5FA,10));ui.pad(captcha,10);captchaRow.addView(captcha,new LinearLayout.LayoutParams(0,ui.dp(48),1));ImageView image=new ImageView(this);image.setContentDescription("刷新图形验证码");captchaRow.addView(image,new LinearLayout.LayoutParams(ui.dp(90),ui.dp(44)));card.addView(captchaRow,new LinearLayout.LayoutParams(-1,ui.dp(62)));final String[] captchaId={""};Runnable loadCaptcha=()->task(()->NativeApi.obj(api.get("/api/auth/captcha")),j->{captchaId[0]=j.optString("captchaId");ui.image(image,j.optString("imageData",j.optString("image")));captcha.setText("");});image.setOnClickListener(v->loadCaptcha.run());loadCaptcha.run();LinearLayout auth=ui.row();TextView register=ui.text("商家注册",15,0xFF0878FF),reset=ui.text("忘记密码",15,0xFF0878FF);register.setPadding(0,ui.dp(10),0,ui.dp(10));reset.setGravity(Gravity.END);auth.addView(register,new LinearLayout.LayoutParams(0,-2,1));auth.addView(reset,new LinearLayout.LayoutParams(0,-2,1));card.addView(auth);register.setOnClickListener(v->accountForm(true));reset.setOnClickListener(v->accountForm(false));CheckBox agreement=new CheckBox(this);agreement.setText("我已阅读并同意用户协议和隐私政策");agreement.setTextSize(12);card.addView(agreement);TextView terms=ui.text("查看用户协议及隐私政策",13,0xFF0878FF);terms.setOnClickListener(v->business.agreements());card.addView(terms);
        card.addView(ui.button("登录",()->{
            // The phone must be 11 digits: 1, then a digit from 3 to 9, then nine more digits. The
            // password is taken from getText directly, while the other fields go through
            // NativeUi.value. This runs through io.execute rather than task, so its result is not
            // tied to authEpoch. On success the token is stored and authenticate builds the
            // workbench; on failure a new captcha is fetched.
            if(mutating)return;if(!agreement.isChecked()){ui.toast("请先阅读并同意协议");return;}if(!NativeUi.value(phone).matches("1[3-9][0-9]{9}")||NativeUi.value(password).isEmpty()||NativeUi.value(captcha).isEmpty()){ui.toast("请填写手机号、密码和图形验证码");return;}final String account=NativeUi.value(phone),secret=password.getText().toString(),code=NativeUi.value(captcha),id=captchaId[0];mutating=true;io.execute(()->{try{JSONObject response=NativeApi.obj(api.call("/api/auth/login",NativeApi.json("phone",account,"password",secret,"captchaId",id,"captchaCode",code)));String token=response.optString("token");if(token.isEmpty())throw new IOException("服务器未返回登录凭证");api.session(token);runOnUiThread(()->{mutating=false;authenticate();});}catch(Exception e){runOnUiThread(()->{mutating=false;ui.alert("登录失败",e.getMessage());loadCaptcha.run();});}});
        }));
    }
    /**
     * page is set to 账号 so back returns to login, and the login frame is reused with only the
     * title bar replaced. The SMS button's cooldown end time is until[0], set from retryAfter,
     * which defaults to 60 seconds. The countdown rounds up: 1500 ms left gives (1500 + 999) /
     * 1000 = 2 seconds. Submission needs the agreement checked, a 4–8 digit code and a 6–20
     * character password equal to the confirmation. After either action succeeds, the session is
     * cleared and the login page is shown.
     */
    void accountForm(boolean register){titleBar(register?"商家注册":"忘记密码",true);page="账号";LinearLayout c=columnPage();LinearLayout card=ui.card(c);card.addView(ui.text(register?"注册平台账号后，由平台审核并关联零售门店。":"通过短信验证码重设密码。",14,0xFF708198));EditText name=register?ui.field(card,"姓名",""):null,addr=register?ui.field(card,"门店地址",""):null,phone=ui.field(card,"手机号","",InputType.TYPE_CLASS_PHONE),code=ui.field(card,"短信验证码","",InputType.TYPE_CLASS_NUMBER);Button send=ui.button("获取验证码",()->{});final long[]until={0};send.setOnClickListener(v->{if(System.currentTimeMillis()<until[0])return;String account=NativeUi.value(phone);if(!account.matches("1[3-9][0-9]{9}")){ui.toast("请输入正确手机号");return;}task(()->NativeApi.obj(api.call("/api/auth/sms",NativeApi.json("phone",account,"scene",register?"register":"reset"))),j->{if(!j.optBoolean("sent")){ui.alert("未发送","未收到短信发送成功确认");return;}until[0]=System.currentTimeMillis()+j.optInt("retryAfter",60)*1000L;Runnable counter=new Runnable(){public void run(){long left=(until[0]-System.currentTimeMillis()+999)/1000;if(left>0){send.setEnabled(false);send.setText(left+"秒后重发");handler.postDelayed(this,1000);}else{send.setText("获取验证码");send.setEnabled(true);}}};counter.run();});});card.addView(send);EditText password=ui.field(card,"设置密码（6–20位）","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD),confirm=ui.field(card,"确认密码","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);CheckBox agreement=new CheckBox(this);agreement.setText("我同意用户协议和隐私政策");card.addView(agreement);card.addView(ui.button(register?"注册并提交审核":"重置密码",()->{String account=NativeUi.value(phone),secret=password.getText().toString();if(!agreement.isChecked()||!account.matches("1[3-9][0-9]{9}")||!NativeUi.value(code).matches("[0-9]{4,8}")||secret.length()<6||secret.length()>20||!secret.equals(confirm.getText().toString())){ui.toast("请核对手机号、验证码、两次密码并同意协议");return;}JSONObject body=NativeApi.json("phone",account,"code",NativeUi.value(code),"password",secret);if(register){try{body.put("realName",NativeUi.value(name));body.put("address",NativeUi.value(addr));}catch(Exception ignored){}}change(register?"注册申请已提交":"密码已重置",register?"/api/auth/register":"/api/auth/reset-password",body,()->{api.session("");login();});}));}
    void dashboard(LinearLayout c) {
        // The three metrics show — until the order task below fills them.
        LinearLayout report=ui.card(c);LinearLayout head=ui.row();head.addView(ui.photo(shop.optString("avatar"),44));LinearLayout meta=ui.column();ui.pad(meta,8);meta.addView(ui.title(shop.optString("shopName",shop.optString("name","我的门店"))));TextView mode=ui.text("营业工作台",11,0xFF168452);mode.setPadding(ui.dp(8),ui.dp(3),ui.dp(8),ui.dp(3));mode.setBackground(ui.shape(0xFFE6F6ED,8));meta.addView(mode,new LinearLayout.LayoutParams(-2,-2));head.addView(meta,new LinearLayout.LayoutParams(0,-2,1));report.addView(head);LinearLayout metrics=ui.row();TextView gmv=ui.text("今日成交\n—",14,0xFF17243B),count=ui.text("今日订单\n—",14,0xFF17243B),settle=ui.text("待结算\n—",14,0xFF17243B);for(TextView item:new TextView[]{gmv,count,settle}){item.setGravity(Gravity.CENTER);item.setPadding(0,ui.dp(16),0,0);metrics.addView(item,new LinearLayout.LayoutParams(0,-2,1));}report.addView(metrics);ui.metric(gmv,"今日成交","—");ui.metric(count,"今日订单","—");ui.metric(settle,"待结算","—");
        // The grid has 3 rows of 5 cells, 15 in all, for 12 features. Cells 12 to 14 get empty
        // weighted views so the last row keeps the same column widths. items and keys are parallel
        // arrays, and each key forms the image slot name merchant.dashboard.<key>.
        LinearLayout tools=ui.card(c);TextView quick=ui.title("常用功能");quick.setPadding(0,0,0,ui.dp(8));tools.addView(quick);String[]items={"订单管理","扫码核销","商品管理","经营数据","店铺资料","打印配置","客户消息","商家对账","退款审核","结算信息","社群","客户管理"},keys={"orders","scan","goods","stats","settings","printer","messages","reconcile","refunds","settle","community","customers"};Map<String,ImageView>imageSlots=new HashMap<>();for(int row=0;row<3;row++){LinearLayout actions=ui.row();for(int i=0;i<5;i++){int index=row*5+i;if(index>=items.length){actions.addView(new View(this),new LinearLayout.LayoutParams(0,1,1));}else{LinearLayout a=ui.column();a.setGravity(Gravity.CENTER);a.setPadding(ui.dp(2),ui.dp(10),ui.dp(2),ui.dp(8));ImageView icon=new ImageView(this);icon.setScaleType(ImageView.ScaleType.FIT_CENTER);a.addView(icon,new LinearLayout.LayoutParams(ui.dp(34),ui.dp(34)));imageSlots.put("merchant.dashboard."+keys[index],icon);TextView label=ui.text(items[index],11,0xFF17243B);label.setGravity(Gravity.CENTER);label.setPadding(0,ui.dp(8),0,0);a.addView(label);a.setContentDescription(items[index]);a.setOnClickListener(v->feature(items[index]));actions.addView(a,new LinearLayout.LayoutParams(0,-2,1));}}tools.addView(actions);}
        // A slot missing from the response passes an empty string to ui.image.
        task(()->NativeApi.obj(api.get("/api/lists/ui-images")),j->{JSONObject slots=NativeApi.obj(j.opt("items"));for(Map.Entry<String,ImageView>entry:imageSlots.entrySet())ui.image(entry.getValue(),slots.optString(entry.getKey()));});
        // Refresh works by dropping this tab from the cache and calling tab, which builds it
        // again.
        LinearLayout todo=ui.card(c);todo.addView(ui.title("待办任务"));TextView todoText=ui.text("正在读取待处理订单…",14,0xFF708198);todo.addView(todoText);todo.addView(ui.button("处理待接单订单",()->open("店铺订单",r->business.orders(r,false))));todo.addView(ui.button("处理退款申请",()->open("退款审核",r->business.orders(r,true))));c.addView(ui.button("刷新经营数据",()->{tabs.remove("工作台");tab("工作台");}));
        // Both requests run in one job. An order counts for today when the business day of paidAt,
        // else createTime, else createdAt, equals today. Every such order adds to the count, but
        // cancelled or refunded ones are left out of the takings. amountCents is preferred;
        // otherwise amount is rounded to cents, so 12.5 becomes 1250. The pending, pickup and
        // refund counts cover all returned orders, not only today's.
        task(()->NativeApi.json("orders",ownedOrders(),"ledger",NativeApi.obj(api.get("/api/merchant/reconcile?page=1&pageSize=1"))),j->{JSONArray rows=j.optJSONArray("orders");String day=NativeDates.today();long cents=0;int sold=0,pending=0,pickup=0,refund=0;for(int i=0;i<rows.length();i++){JSONObject o=rows.optJSONObject(i),request=NativeApi.obj(o.opt("refundRequest"));String created=o.optString("paidAt",o.optString("createTime",o.optString("createdAt")));if(NativeDates.businessDay(created).equals(day)){sold++;if(!o.optString("status").equals("cancelled")&&!o.optString("paymentStatus").equals("refunded"))cents+=o.optLong("amountCents",Math.round(o.optDouble("amount",0)*100));}if(o.optString("status").equals("paid"))pending++;if(o.optString("deliveryType").equals("pickup")&&o.optString("status").equals("accepted"))pickup++;if(request.optString("status").equals("merchant_pending"))refund++;}ui.metric(gmv,"今日成交",money(cents));ui.metric(count,"今日订单",sold+"单");JSONObject summary=NativeApi.obj(NativeApi.obj(j.opt("ledger")).opt("summary"));ui.metric(settle,"待结算",summary.has("pendingSettlementCents")?money(summary.optLong("pendingSettlementCents")):"—");todoText.setText("待接单 "+pending+" 笔　待核销 "+pickup+" 笔\n待审核退款 "+refund+" 笔");});
    }
    /**
     * Keeps only orders whose merchantId or merchant_id matches the shop and that pass paid. It
     * rewrites their item lists in place under uniform name and quantity keys, with a quantity of
     * 1 when none is given. If normalising an order throws, the order is still included.
     */
    JSONArray ownedOrders()throws Exception{JSONArray all=NativeApi.arr(api.get("/api/merchant/orders")),result=new JSONArray();for(int i=0;i<all.length();i++){JSONObject order=all.optJSONObject(i);if(order==null||order.optLong("merchantId",order.optLong("merchant_id"))!=shop.optLong("id")||!paid(order))continue;try{JSONArray items=NativeApi.arr(order.opt("items"));if(items.length()==0)items=NativeApi.arr(order.opt("goods"));for(int j=0;j<items.length();j++){JSONObject item=items.optJSONObject(j);if(item==null)continue;item.put("name",item.optString("goodsName",item.optString("goods_name",item.optString("productName",item.optString("name")))));item.put("quantity",item.optInt("qty",item.optInt("quantity",item.optInt("count",item.optInt("num",1)))));}order.put("items",items);}catch(Exception ignored){}result.put(order);}return result;}
    /**
     * The payment status decides first: an unpaid-type value returns false and a paid-type value
     * returns true, both compared in lower case. Only an empty or unknown payment status falls
     * back to the order status. For example, an empty payment status with status delivering counts
     * as paid, but a payment status of PENDING makes the order unpaid whatever its status.
     */
    static boolean paid(JSONObject o){String p=o.optString("paymentStatus",o.optString("payment_status")).toLowerCase(Locale.ROOT),raw=o.optString("rawStatus",o.optString("raw_status",o.optString("status"))).toLowerCase(Locale.ROOT);if(Arrays.asList("unpaid","pending","not_paid","paying","failed","closed").contains(p))return false;if(Arrays.asList("paid","refunded","partially_refunded").contains(p))return true;return Arrays.asList("paid","accepted","preparing","rider_taken","delivering","delivered","done","completed","refunded").contains(raw);}
    /**
     * Formats cents as yuan: 1250 becomes ¥12.50. amount prefers the integer cents field and
     * otherwise formats the decimal amount.
     */
    static String money(long cents){return String.format(Locale.CHINA,"¥%.2f",cents/100.0);}static String amount(JSONObject o){return o.has("amountCents")?money(o.optLong("amountCents")):String.format(Locale.CHINA,"¥%.2f",o.optDouble("amount",0));}
    /**
     * Maps grid and settings labels to pages. Two labels share the ledger page, 客户消息 switches tabs
     * instead of pushing a page, and an unknown label does nothing.
     */
    void feature(String title){if(title.equals("订单管理"))open("店铺订单",r->business.orders(r,false));else if(title.equals("客户消息"))tab("消息");else if(title.equals("退款审核"))open(title,r->business.orders(r,true));else if(title.equals("扫码核销"))open(title,business::scan);else if(title.equals("商品管理"))open(title,business::products);else if(title.equals("店铺资料"))open(title,business::profile);else if(title.equals("经营数据"))open(title,business::finance);else if(title.equals("商家对账")||title.equals("结算信息"))open(title,business::ledger);else if(title.equals("打印配置"))open(title,business::printers);else if(title.equals("社群"))open(title,business::community);else if(title.equals("客户管理"))open(title,business::customers);}
    /**
     * Logout bumps the epoch before anything else, so every pending task result is discarded, then
     * clears the token, cached tabs and in-memory user and shop before showing login.
     */
    void settings(LinearLayout c){LinearLayout card=ui.card(c);card.addView(ui.title(shop.optString("shopName",shop.optString("name","我的门店"))));for(String label:new String[]{"店铺资料","结算信息","打印配置"})card.addView(ui.button(label,()->feature(label)));card.addView(ui.button("订单提醒",()->open("订单提醒",r->NativeAlerts.settings(this,r))));card.addView(ui.button("收款账户",()->open("收款账户",business::settleAccount)));card.addView(ui.button("微信支付商户号绑定",()->open("支付与收款",business::paymentBinding)));card.addView(ui.button("用户协议与隐私政策",business::agreements));c.addView(ui.button("退出登录",()->ui.confirm("退出登录","确定退出当前商家账号？",()->{authEpoch++;NativeAlerts.stop(this);api.session("");tabs.clear();shop=new JSONObject();user=new JSONObject();login();})));}
    /**
     * Request code 32 opens the gallery, 52 asks for the camera permission, and takePhoto uses 33.
     * The stored callback is cleared on cancel and on each failure, so a stale callback never
     * receives a later result.
     */
    void pickImage(Pick callback){imageCallback=callback;new AlertDialog.Builder(this).setTitle("添加图片").setItems(new String[]{"从相册选择","拍照"},(dialog,which)->{if(which==0){Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);try{startActivityForResult(intent,32);}catch(Exception e){imageCallback=null;ui.toast("无法打开系统相册");}}else if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED)requestPermissions(new String[]{Manifest.permission.CAMERA},52);else takePhoto();}).setNegativeButton("取消",(dialog,which)->imageCallback=null).show();}
    /**
     * The output URI is attached both as an extra and as clip data with read and write grant
     * flags, so the camera app can write to it.
     */
    void takePhoto(){try{captureUri=ChatPhotoProvider.newPhoto(this);Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,captureUri);intent.setClipData(ClipData.newRawUri("photo",captureUri));intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);startActivityForResult(intent,33);}catch(Exception e){imageCallback=null;ui.alert("无法拍照","请检查相机权限或使用相册上传");}}
    /**
     * Code 53 counts location as granted if any requested permission was granted. Code 54 starts
     * alerts only if they are now allowed, and code 52 continues to takePhoto only when the camera
     * was granted.
     */
    @Override public void onRequestPermissionsResult(int code,String[]permissions,int[]results){super.onRequestPermissionsResult(code,permissions,results);if(code==53){boolean granted=false;for(int value:results)if(value==PackageManager.PERMISSION_GRANTED)granted=true;location.permission(granted);}else if(code==54){if(NativeAlerts.allowed(this))NativeAlerts.start(this);else ui.toast("未开启通知，可在我的→订单提醒中设置");}else if(code==52){if(results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED)takePhoto();else{imageCallback=null;ui.alert("未开启相机权限","可在系统设置中允许相机权限，或从相册选择图片。");}}}
    void fullImage(String url){ImageView view=new ImageView(this);view.setScaleType(ImageView.ScaleType.FIT_CENTER);ui.image(view,url);new AlertDialog.Builder(this).setView(view).setPositiveButton("关闭",null).show();}
    /**
     * The callback is taken and cleared before use, so each result is delivered at most once. A
     * cancelled or failed capture deletes the pre-created file, and the URI grants are always
     * revoked. Code 31 passes a scanned code to the verify flow.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request==33){Pick callback=imageCallback;imageCallback=null;if(result==RESULT_OK&&captureUri!=null&&callback!=null)callback.accept(captureUri);else if(captureUri!=null)getContentResolver().delete(captureUri,null,null);if(captureUri!=null)revokeUriPermission(captureUri,Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);captureUri=null;}if(request==31&&result==RESULT_OK&&data!=null)business.verify(data.getStringExtra("code"),()->{});if(request==32){Pick callback=imageCallback;imageCallback=null;if(result==RESULT_OK&&data!=null&&data.getData()!=null&&callback!=null)callback.accept(data.getData());}}
    /**
     * Requests made in the background are ignored, and once 10 names are queued, further ones are
     * dropped.
     */
    void play(String name){if(!foreground)return;if(audio.size()<10)audio.add(name);playNext();}
    /**
     * player != null means a clip is playing, so only one clip plays at a time. Completion and
     * error both release it and chain to the next name. If opening an asset fails, that name has
     * already been removed, and the rest of the queue waits for the next play call.
     */
    void playNext(){if(!foreground||player!=null||audio.isEmpty())return;try(AssetFileDescriptor fd=getAssets().openFd(audio.remove())){player=new MediaPlayer();player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());player.setDataSource(fd.getFileDescriptor(),fd.getStartOffset(),fd.getLength());player.setOnCompletionListener(p->{p.release();player=null;playNext();});player.setOnErrorListener((p,what,extra)->{p.release();player=null;playNext();return true;});player.setOnPreparedListener(MediaPlayer::start);player.prepareAsync();}catch(Exception e){if(player!=null)player.release();player=null;}}
    /**
     * Each loop is removed before it is posted, so repeated resumes never run two copies of the
     * same loop.
     */
    @Override protected void onResume(){super.onResume();foreground=true;NativeAlerts.start(this);handler.removeCallbacks(poll);handler.post(poll);handler.removeCallbacks(socialPulse);handler.post(socialPulse);}
    /**
     * Leaving the foreground stops both loops, location updates and any queued or playing audio.
     */
    @Override protected void onPause(){foreground=false;if(location.listener!=null)location.stop();handler.removeCallbacks(poll);handler.removeCallbacks(socialPulse);audio.clear();if(player!=null){player.release();player=null;}super.onPause();}
    /**
     * Acts once per intent: the extra is removed before routing, so a later authenticate or
     * onNewIntent does not reopen the page. It does nothing until a shop and token exist, and
     * authenticate calls it again once they do.
     */
    void consumeNotification(){if(!shop.has("id")||api.token.isEmpty())return;String event=getIntent().getStringExtra("merchant_event");if(event==null||event.isEmpty())return;getIntent().removeExtra("merchant_event");if(event.equals("refund"))open("退款审核",r->business.orders(r,true));else if(event.equals("order")){tabs.remove("订单");tab("订单");}}
    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);consumeNotification();}
    /**
     * Clearing all handler messages also stops the SMS countdowns; shutdownNow interrupts running
     * jobs in both pools.
     */
    @Override protected void onDestroy(){handler.removeCallbacksAndMessages(null);io.shutdownNow();ui.images.shutdownNow();super.onDestroy();}
}
