/*
 * The server address has to be saved before the activity is built, because setup() runs the
 * activity's startup. The main looper is then idled so that the server's replies reach the screen,
 * and only after that is the laid-out view tree printed and drawn.
 */
package cn.callenor.merchant;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cn.callenor.stub.StubServer;

/**
 * The start: launches NativeMerchantActivity under Robolectric, the Android host here, with the
 * stub server running and the app's server setting pointing at it; prints the texts of the screen
 * it shows and writes that screen to target/merchant-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
public class MerchantStart {
    @Test public void start() throws Exception {
        StubServer server = new StubServer(StubServer.SEED);
        // commit() writes synchronously, so the address is already in the "merchant" preferences
        // when setup() starts the activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("merchant", 0).edit().putString("server", server.address()).commit();
        NativeMerchantActivity activity = Robolectric.buildActivity(NativeMerchantActivity.class).setup().get();
        // Forty rounds of idling with 50 ms sleeps give background requests about two seconds to
        // post their results to the main thread.
        for (int i = 0; i < 40; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        View root = activity.getWindow().getDecorView();
        print(root);
        // The bitmap takes the decor view's laid-out size, which the qualifiers fix at 400 by 900
        // dp.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/merchant-start.png")) { screen.compress(Bitmap.CompressFormat.PNG, 100, out); }
        server.stop();
    }

    /**
     * Walks depth-first with children in index order. A text view with empty text prints its hint
     * in brackets, so input fields show too.
     */
    static void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) System.out.println(text.getText());
            else if (text.getHint() != null) System.out.println("[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
