package cn.callenor.merchant;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** View builders shared by every screen; images loads pictures in the background. */
final class NativeUi {
    final NativeMerchantActivity activity;
    final ExecutorService images = Executors.newFixedThreadPool(2);

    NativeUi(NativeMerchantActivity activity) { this.activity = activity; }

    int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    void pad(View view, int value) { view.setPadding(dp(value), dp(value), dp(value), dp(value)); }

    GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /** The padded column that a page or tab fills. */
    LinearLayout content() {
        LinearLayout layout = column();
        layout.setPadding(dp(14), dp(12), dp(14), dp(24));
        return layout;
    }

    ScrollView scroll(View child) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.addView(child);
        return scroll;
    }

    /** Adds a white rounded card to parent and returns it. */
    LinearLayout card(LinearLayout parent) {
        LinearLayout card = column();
        card.setBackground(shape(Color.WHITE, 14));
        pad(card, 14);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(12);
        parent.addView(card, params);
        return card;
    }

    TextView title(String value) {
        TextView view = text(value, 17, 0xFF17243B);
        view.setTypeface(null, Typeface.BOLD);
        view.setPadding(0, dp(4), 0, dp(4));
        return view;
    }

    TextView text(String value, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    EditText field(LinearLayout parent, String label, String value) { return field(parent, label, value, InputType.TYPE_CLASS_TEXT); }

    /** Adds a labelled input to parent; the label is also its hint. */
    EditText field(LinearLayout parent, String label, String value, int type) {
        TextView caption = text(label, 13, 0xFF708198);
        caption.setPadding(0, dp(6), 0, dp(4));
        parent.addView(caption);
        EditText input = new EditText(activity);
        input.setInputType(type);
        input.setHint(label);
        input.setText(value);
        input.setTextSize(15);
        input.setTextColor(0xFF17243B);
        input.setBackground(shape(0xFFF2F5FA, 10));
        pad(input, 10);
        parent.addView(input, new LinearLayout.LayoutParams(-1, -2));
        return input;
    }

    Button button(String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTextColor(Color.WHITE);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled}, shape(0xFFB4C0D0, 10));
        states.addState(new int[]{android.R.attr.state_pressed}, shape(0xFF0558C0, 10));
        states.addState(new int[0], shape(0xFF0878FF, 10));
        button.setBackground(states);
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(46));
        params.topMargin = dp(8);
        button.setLayoutParams(params);
        return button;
    }

    void toast(String message) { Toast.makeText(activity, message, Toast.LENGTH_SHORT).show(); }

    void alert(String title, String message) {
        if (activity.isFinishing()) return;
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("知道了", null).show();
    }

    void confirm(String title, String message, Runnable action) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setNegativeButton("取消", null).setPositiveButton("确定", (dialog, which) -> action.run()).show();
    }

    void empty(LinearLayout parent, String message) {
        TextView view = text(message, 14, 0xFF708198);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, dp(28), 0, dp(28));
        parent.addView(view, new LinearLayout.LayoutParams(-1, -2));
    }

    /** Adds a label on the left and its value on the right. */
    void line(LinearLayout parent, String label, String value) {
        LinearLayout row = row();
        row.setPadding(0, dp(5), 0, dp(5));
        row.addView(text(label, 14, 0xFF708198), new LinearLayout.LayoutParams(-2, -2));
        TextView shown = text(value, 14, 0xFF17243B);
        shown.setGravity(Gravity.END);
        shown.setPadding(dp(12), 0, 0, 0);
        row.addView(shown, new LinearLayout.LayoutParams(0, -2, 1));
        parent.addView(row);
    }

    /** Shows a figure in bold under its label. */
    void metric(TextView view, String label, String value) {
        SpannableString text = new SpannableString(label + "\n" + value);
        text.setSpan(new StyleSpan(Typeface.BOLD), label.length() + 1, text.length(), 0);
        text.setSpan(new RelativeSizeSpan(1.3f), label.length() + 1, text.length(), 0);
        view.setText(text);
    }

    /** A square picture of size dp on a light placeholder. */
    ImageView photo(String source, int size) {
        ImageView view = new ImageView(activity);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setBackground(shape(0xFFDCE6F2, 8));
        view.setClipToOutline(true);
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        image(view, source);
        return view;
    }

    /**
     * Shows a data: URI at once and loads a server path or URL in the background. An empty source
     * shows nothing; a view given a newer source ignores the older result.
     */
    void image(ImageView view, String source) {
        view.setTag(source);
        view.setImageDrawable(null);
        if (source == null || source.isEmpty()) return;
        if (source.startsWith("data:")) {
            byte[] data = Base64.decode(source.substring(source.indexOf(',') + 1), Base64.DEFAULT);
            view.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
            return;
        }
        String address = source.startsWith("http") ? source : activity.api.server() + source;
        try {
            images.execute(() -> {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(20000);
                    Bitmap bitmap;
                    try (InputStream input = connection.getInputStream()) { bitmap = BitmapFactory.decodeStream(input); }
                    finally { connection.disconnect(); }
                    activity.runOnUiThread(() -> { if (source.equals(view.getTag())) view.setImageBitmap(bitmap); });
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }

    static String value(EditText input) { return input.getText().toString().trim(); }
}
