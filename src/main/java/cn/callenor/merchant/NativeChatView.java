/*
 * Builds a chat screen inside the activity's body and provides helpers that callers use to fill
 * it. The constructor replaces the body content, hides the dock and sets the heading. It then
 * stacks an optional group-settings strip, a scrolling message column and a composer row that
 * holds a multi-line draft field and an emoji picker. Callers add composer buttons with action and
 * build message rows with message, which returns a view for the caller to add to messages. message
 * uses ticket for coupon cards, and ticket uses number to format amounts. nearBottom and bottom
 * let a caller check whether the list is showing its end and scroll there.
 */
package cn.callenor.merchant;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;

import org.json.JSONObject;

final class NativeChatView {
    final NativeUi ui;
    final LinearLayout root;
    final LinearLayout messages;
    final ScrollView scroll;
    final LinearLayout composer;
    final EditText draft;

    /**
     * Has side effects on the activity: it clears body, hides dock and overwrites heading. The
     * heading comes from the session's "name" in group mode and "userName" otherwise, each with a
     * fixed fallback. settings is only run when the group strip is tapped, so it is not used
     * outside group mode.
     */
    NativeChatView(NativeMerchantActivity activity, boolean group, JSONObject session, Runnable settings) {
        ui = activity.ui;
        root = ui.column();
        root.setBackgroundColor(0xFFEAF2FF);
        activity.body.removeAllViews();
        // -1 is MATCH_PARENT, so the chat fills the body in both directions.
        activity.body.addView(root, new FrameLayout.LayoutParams(-1, -1));
        activity.dock.setVisibility(View.GONE);
        activity.heading.setText(session.optString(group ? "name" : "userName", group ? "群聊" : "客户咨询"));
        if (group) {
            TextView action = ui.text("群设置  ›", 14, 0xFF0878FF);
            action.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            action.setPadding(ui.dp(14), 0, ui.dp(14), 0);
            action.setBackgroundColor(Color.WHITE);
            action.setOnClickListener(view -> settings.run());
            root.addView(action, new LinearLayout.LayoutParams(-1, ui.dp(38)));
        }
        messages = ui.column();
        messages.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(12));
        scroll = ui.scroll(messages);
        // A height of 0 with weight 1 gives the scroll view whatever space is left after the strip
        // and composer, which keeps the composer pinned at the bottom.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        composer = ui.row();
        composer.setPadding(ui.dp(10), ui.dp(8), ui.dp(10), ui.dp(8));
        composer.setBackgroundColor(Color.WHITE);
        root.addView(composer, new LinearLayout.LayoutParams(-1, -2));
        draft = new EditText(activity);
        draft.setTextSize(14);
        draft.setTextColor(0xFF17243B);
        draft.setHint(group ? "输入群消息…" : "输入消息…");
        draft.setHintTextColor(0xFF708198);
        draft.setSingleLine(false);
        draft.setMaxLines(4);
        draft.setMinHeight(ui.dp(40));
        draft.setPadding(ui.dp(10), ui.dp(8), ui.dp(10), ui.dp(8));
        draft.setBackground(ui.shape(0xFFF6F9FD, 7));
        draft.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Group drafts are capped at 500 characters and one-to-one drafts at 1000; the filter
        // drops input past the cap.
        draft.setFilters(new InputFilter[] { new InputFilter.LengthFilter(group ? 500 : 1000) });
        composer.addView(draft, new LinearLayout.LayoutParams(0, -2, 1));
        TextView emoji = ui.text("☺", 24, 0xFF708198);
        emoji.setGravity(Gravity.CENTER);
        emoji.setContentDescription("选择表情");
        emoji.setOnClickListener(view -> {
            String[] items = { "😊", "👍", "❤️", "🎉", "谢谢" };
            new AlertDialog.Builder(activity).setTitle("选择表情").setItems(items, (dialog, index) -> {
                // With no cursor the selection values are -1, so both are clamped to 0 and the
                // emoji is inserted at the start. end is kept at or above start so that replace
                // always gets an ordered range.
                int start = Math.max(0, draft.getSelectionStart()), end = Math.max(start, draft.getSelectionEnd());
                draft.getText().replace(start, end, items[index]);
            }).setNegativeButton("取消", null).show();
        });
        // The emoji control is appended after the draft, and action later positions its buttons
        // relative to these two views.
        composer.addView(emoji, new LinearLayout.LayoutParams(ui.dp(32), ui.dp(40)));
    }

    /**
     * Danger buttons are inserted at index 0, to the left of the draft, with a right margin. Other
     * buttons are appended after the emoji control. Because each danger call inserts at index 0,
     * the last danger button added ends up leftmost.
     */
    void action(String text, boolean danger, Runnable work) {
        Button button = ui.button(text, work);
        button.setTextSize(13);
        button.setPadding(ui.dp(10), 0, ui.dp(10), 0);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, ui.dp(40));
        if (danger) p.rightMargin = ui.dp(8); else p.leftMargin = ui.dp(2);
        composer.addView(button, danger ? 0 : composer.getChildCount(), p);
    }

    boolean nearBottom() {
        // Measures how much content is still below the viewport: content height minus viewport
        // height minus scroll offset. For example, with content at 2000, a viewport of 800 and an
        // offset of 1150, 50 pixels remain, so the result is true whenever ui.dp(90) exceeds 50.
        return messages.getHeight() - scroll.getHeight() - scroll.getScrollY() < ui.dp(90);
    }

    void bottom() {
        // Posting defers the scroll until later in the UI thread's queue, after rows added in the
        // current pass; an immediate fullScroll could run before those rows have a height.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    /**
     * An empty time skips the centered time label. The text is read from "text" in group mode and
     * "content" otherwise. A hidden message shows a placeholder instead and loses its coupon card
     * and its hide control. An empty text adds no bubble. menu runs from the hide link and from a
     * long press, and both exist only for visible group messages.
     */
    View message(JSONObject m, JSONObject session, boolean group, boolean fromMerchant, String time, boolean showName, Runnable menu) {
        LinearLayout block = ui.column();
        block.setPadding(0, ui.dp(6), 0, ui.dp(6));
        if (!time.isEmpty()) {
            TextView timeView = ui.text(time, 11, 0xFF708198);
            timeView.setGravity(Gravity.CENTER);
            timeView.setPadding(0, ui.dp(4), 0, ui.dp(12));
            block.addView(timeView);
        }
        // Only one-to-one messages are placed on the right side
        boolean mine = !group && fromMerchant;
        LinearLayout row = ui.row();
        row.setGravity((mine ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP);
        // The sender's own avatar wins. Otherwise fromMerchant picks the merchant avatar from the
        // session, else the customer's.
        ImageView avatar = ui.photo(m.optString("senderAvatar", session.optString(fromMerchant ? "merchantAvatar" : "userAvatar")), 34);
        LinearLayout bubbleBox = ui.column();
        bubbleBox.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
        // The bubble width limit is the screen width minus ui.dp(84), but never less than
        // ui.dp(100).
        int maxWidth = Math.max(ui.dp(100), ui.activity.getResources().getDisplayMetrics().widthPixels - ui.dp(84));
        if (group && showName) {
            // The name falls back to a fixed merchant label, or to the session's userName and then
            // a fixed customer label. The merchant suffix depends on senderRole alone, not on
            // fromMerchant.
            String label = m.optString("senderName", fromMerchant ? "商家" : session.optString("userName", "顾客"));
            TextView nameView = ui.text(label + (m.optString("senderRole").equals("merchant") ? " · 商家" : ""), 12, 0xFF708198);
            nameView.setMaxWidth(maxWidth);
            bubbleBox.addView(nameView);
        }
        boolean hidden = m.optBoolean("hidden");
        String text = hidden ? "此消息已隐藏" : m.optString(group ? "text" : "content");
        if (!text.isEmpty()) {
            TextView bubble = ui.text(text, 15, 0xFF17243B);
            bubble.setMaxWidth(maxWidth);
            bubble.setTextIsSelectable(true);
            bubble.setPadding(ui.dp(11), ui.dp(9), ui.dp(11), ui.dp(9));
            // Only the caller's own one-to-one messages get the alternate bubble color.
            bubble.setBackground(ui.shape(mine ? 0xFF95EC69 : Color.WHITE, 10));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
            p.topMargin = ui.dp(4);
            bubbleBox.addView(bubble, p);
        }
        JSONObject coupon = NativeApi.obj(m.opt("coupon"));
        // The card has a fixed height and the same width as the bubble limit. It is added only
        // when the object from NativeApi.obj has at least one key.
        if (!hidden && coupon.length() > 0) bubbleBox.addView(ticket(coupon), new LinearLayout.LayoutParams(maxWidth, ui.dp(100)));
        if (group && !hidden) {
            TextView hide = ui.text("隐藏消息", 12, 0xFF1669C7);
            hide.setPadding(0, ui.dp(8), 0, ui.dp(2));
            hide.setOnClickListener(view -> menu.run());
            bubbleBox.addView(hide);
            bubbleBox.setOnLongClickListener(view -> {
                menu.run();
                return true;
            });
        }
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        p.setMargins(ui.dp(7), 0, ui.dp(7), 0);
        // The avatar goes before the bubble for other senders and after it for the merchant's own
        // messages, mirroring the row gravity.
        if (!mine) row.addView(avatar);
        row.addView(bubbleBox, p);
        if (mine) row.addView(avatar);
        block.addView(row);
        return block;
    }

    /**
     * Lays out a fixed-width amount panel on the left and a weighted body on the right. The body
     * holds the title (at most two lines), a threshold line and a status line. A threshold above
     * zero is shown as a minimum spend; zero or below shows the no-threshold label. The status
     * text is always the same fixed label.
     */
    View ticket(JSONObject coupon) {
        LinearLayout horizontal = ui.row();
        horizontal.setPadding(0, ui.dp(6), 0, 0);
        TextView amount = ui.text("¥" + number(coupon.optDouble("amount")), 25, Color.WHITE);
        amount.setGravity(Gravity.CENTER);
        amount.setTypeface(null, Typeface.BOLD);
        amount.setBackground(ui.shape(0xFFFF8800, 10));
        horizontal.addView(amount, new LinearLayout.LayoutParams(ui.dp(76), -1));
        LinearLayout body = ui.column();
        body.setGravity(Gravity.CENTER_VERTICAL);
        body.setPadding(ui.dp(10), ui.dp(8), ui.dp(8), ui.dp(8));
        body.setBackground(ui.shape(0xFFFFF5E5, 10));
        TextView title = ui.text(coupon.optString("title", "店铺优惠券"), 15, 0xFF713D20);
        title.setMaxLines(2);
        title.setTypeface(null, Typeface.BOLD);
        body.addView(title);
        body.addView(ui.text(coupon.optDouble("threshold") > 0 ? "满" + number(coupon.optDouble("threshold")) + "元可用" : "无门槛", 12, 0xFF8B491E));
        TextView status = ui.text("已发送", 10, 0xFF8B491E);
        status.setGravity(Gravity.RIGHT);
        body.addView(status, new LinearLayout.LayoutParams(-1, -2));
        horizontal.addView(body, new LinearLayout.LayoutParams(0, -1, 1));
        return horizontal;
    }

    static String number(double value) {
        // Drops trailing zeros without switching to exponent form: 12.50 gives "12.5", and 100.0
        // gives "100" rather than "1E+2".
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
