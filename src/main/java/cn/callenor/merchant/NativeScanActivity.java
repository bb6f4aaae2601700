package cn.callenor.merchant;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Camera preview that reads the customer's pickup QR code and returns it as the extra "code".
 * Back, a refused camera or a missing camera return nothing.
 */
public final class NativeScanActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    Camera camera;
    SurfaceHolder holder;
    final QRCodeReader reader = new QRCodeReader();

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        root.addView(preview);
        TextView hint = new TextView(this);
        hint.setText("将顾客的取货二维码放入画面中");
        hint.setTextColor(Color.WHITE);
        hint.setTextSize(15);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, 48, 0, 96);
        root.addView(hint, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        setContentView(root);
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
    }

    @Override protected void onResume() {
        super.onResume();
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) open();
    }

    @Override protected void onPause() {
        close();
        super.onPause();
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) open();
        else leave("未开启相机权限，可手动输入取货码");
    }

    void open() {
        if (camera != null) return;
        try {
            camera = Camera.open();
            if (camera == null) { leave("未找到可用的相机"); return; }
            camera.setDisplayOrientation(90);
            camera.setPreviewCallback(this);
            if (holder != null) { camera.setPreviewDisplay(holder); camera.startPreview(); }
        } catch (Exception e) {
            close();
            leave("相机暂不可用，可手动输入取货码");
        }
    }

    void close() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    void leave(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override public void surfaceCreated(SurfaceHolder created) {
        holder = created;
        if (camera != null) try { camera.setPreviewDisplay(created); camera.startPreview(); } catch (Exception e) { close(); leave("相机暂不可用，可手动输入取货码"); }
    }

    @Override public void surfaceChanged(SurfaceHolder changed, int format, int width, int height) {}

    @Override public void surfaceDestroyed(SurfaceHolder destroyed) { holder = null; }

    /** The luminance plane of each preview frame is searched for a QR code. */
    @Override public void onPreviewFrame(byte[] data, Camera source) {
        Camera.Size size = source.getParameters().getPreviewSize();
        try {
            String code = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
            close();
            setResult(RESULT_OK, new Intent().putExtra("code", code));
            finish();
        } catch (ReaderException notFound) {
            reader.reset();
        }
    }
}
