/*
 * Runs a one-shot location request and delivers the result as a converted [latitude, longitude]
 * pair. request cancels any earlier attempt, keeps the callback, and either asks for permission or
 * calls start; permission(boolean) continues or aborts once the answer is known. start registers
 * one listener on each enabled GPS or network provider. It uses a recent accurate cached fix if
 * one exists, otherwise it waits, with a timeout. The first acceptable fix goes through gcj to the
 * callback exactly once. stop removes the listener, clears the callback and bumps generation so
 * that a pending timeout does nothing.
 */
package cn.callenor.merchant;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

final class NativeLocation {
    final NativeMerchantActivity activity;
    LocationManager manager;
    LocationListener listener;
    NativeMerchantActivity.Done<double[]> callback;
    /**
     * Incremented by every stop; the timeout captures it so it can tell whether the attempt it
     * belongs to has since ended.
     */
    int generation;

    NativeLocation(NativeMerchantActivity activity) {
        this.activity = activity;
        manager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
    }

    void request(NativeMerchantActivity.Done<double[]> done) {
        stop();
        callback = done;
        // Either permission is enough, so the request is made only when both are missing.
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},53);
        } else start();
    }

    void start() {
        // If a stop has already cleared the callback, for example when permission is granted late,
        // nothing is started.
        if (callback == null) return;
        listener = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                // Ignores deliveries to a listener that has since been removed or replaced.
                if (listener != this) return;
                // A fix without accuracy, or with accuracy worse than 500 metres, is skipped and
                // listening continues.
                if (location == null || !location.hasAccuracy() || location.getAccuracy() > 500) return;
                // The callback is copied first because stop nulls it. stop runs before delivery,
                // so updates are removed and the timeout is invalidated before the callback runs.
                NativeMerchantActivity.Done<double[]> done = callback;
                stop();
                if (done != null) {
                    done.accept(gcj(location.getLatitude(), location.getLongitude()));
                    activity.ui.toast("已获取位置，请核对地址并保存门店资料");
                }
            }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };
        boolean active = false;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (!manager.isProviderEnabled(provider)) continue;
                // Updates arrive at most every 1000 ms, with no minimum distance, on the main
                // thread.
                manager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
                Location cached = manager.getLastKnownLocation(provider);
                // A cached fix is used only if it is under 30 seconds old and accurate to better
                // than 150 m. Returning then skips the other provider and the timeout: for
                // example, an 80 m GPS fix from 20 s ago is delivered at once and the network
                // provider is never registered.
                if (cached != null && cached.hasAccuracy() && cached.getAccuracy() < 150
                    && System.currentTimeMillis() - cached.getTime() < 30000) {
                    listener.onLocationChanged(cached);
                    return;
                }
                active = true;
            } catch (SecurityException | IllegalArgumentException ignored) {}
        }
        // If no provider could be registered, the attempt ends right away with an alert.
        if (!active) {
            stop();
            activity.ui.alert("未获取到位置", "请开启手机定位服务，并允许本应用使用位置信息。");
            return;
        }
        activity.ui.toast("正在获取当前门店位置…");
        // The timeout fires after 18 seconds only if no stop has happened since and a listener is
        // still set.
        int expected = generation;
        activity.handler.postDelayed(() -> {
            if (expected == generation && listener != null) {
                stop();
                activity.ui.alert("暂未获取到定位", "可在室外重试，或手动填写门店经纬度。");
            }
        }, 18000);
    }

    void permission(boolean granted) {
        if (granted) start();
        else {
            stop();
            activity.ui.alert("未允许定位权限", "仍可手动填写门店位置；也可到系统设置开启定位权限。");
        }
    }

    void stop() {
        generation++;
        // Failures from removeUpdates are ignored so that the fields below are always cleared.
        if (manager != null && listener != null) try { manager.removeUpdates(listener); } catch (Exception ignored) {}
        listener = null;
        callback = null;
    }

    // Converts WGS-84 coordinates to GCJ-02; points outside the bounding box are returned unchanged
    static double[] gcj(double lat, double lng) {
        if (lng < 72.004 || lng > 137.8347 || lat < .8293 || lat > 55.8271) return new double[]{lat, lng};
        double x = lng - 105, y = lat - 35, dLat = -100 + 2 * x + 3 * y + .2 * y * y + .1 * x * y + .2 * Math.sqrt(Math.abs(x));
        dLat += (20 * Math.sin(6 * x * Math.PI) + 20 * Math.sin(2 * x * Math.PI)) * 2 / 3;
        dLat += (20 * Math.sin(y * Math.PI) + 40 * Math.sin(y / 3 * Math.PI)) * 2 / 3;
        dLat += (160 * Math.sin(y / 12 * Math.PI) + 320 * Math.sin(y / 30 * Math.PI)) * 2 / 3;
        double dLng = 300 + x + 2 * y + .1 * x * x + .1 * x * y + .1 * Math.sqrt(Math.abs(x));
        dLng += (20 * Math.sin(6 * x * Math.PI) + 20 * Math.sin(2 * x * Math.PI)) * 2 / 3;
        dLng += (20 * Math.sin(x * Math.PI) + 40 * Math.sin(x / 3 * Math.PI)) * 2 / 3;
        dLng += (150 * Math.sin(x / 12 * Math.PI) + 300 * Math.sin(x / 30 * Math.PI)) * 2 / 3;
        double radLat = lat / 180 * Math.PI, magic = 1 - .00669342162296594323 * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        // The result keeps the input order: latitude first, then longitude.
        return new double[]{lat + (dLat * 180) / ((6335552.717000426 / (magic * sqrtMagic)) * Math.PI), lng + (dLng * 180) / ((6378245 / sqrtMagic) * Math.cos(radLat) * Math.PI)};
    }
}
