package telnovel.phaeps;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.security.Permission;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

import telnovel.phaeps.classes.Config;
import telnovel.phaeps.service.Backgrounder;

/**
 * The host's part, as a device and Android give it to phaeps: readings, the service binding, the
 * web engine and DownloadManager. Shared by the tests and Start.
 */
public class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    public final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    public final WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
    public Backgrounder service;
    public MainScreenActivity activity;
    public ActivityController<MainScreenActivity> controller;
    public boolean engine = true;

    private WebView servedView;
    private String servedUrl;
    private int servedReloads;
    private int downloads;

    /** Thrown instead of exiting the process while trapExit is in force. */
    public static class Exit extends SecurityException {
    }

    public Device(boolean online) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c0de0f1ce42");
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;
        shadowOf(wifi).setDhcpInfo(dhcp);
        shadowOf(wifiInfo).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifiInfo).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifiInfo).setSSID("kiosk");
        setRssi(-50);
        setOnline(online);

        service = Robolectric.setupService(Backgrounder.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Backgrounder.class), service.onBind(null));
    }

    public void setRssi(int rssi) {
        shadowOf(wifiInfo).setRssi(rssi);
        shadowOf(wifi).setConnectionInfo(wifiInfo);
    }

    public void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Starts MainScreenActivity as the launcher does. */
    public MainScreenActivity start() {
        controller = Robolectric.buildActivity(MainScreenActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Runs the main looper for the given looper time, serving the page and downloads on the way. */
    public void run(long millis) {
        for (long step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            serve();
        }
    }

    public WebView webView() {
        return activity.getWindow().findViewById(Config.PHAEPS_WEBVIEW);
    }

    /** The web engine and DownloadManager: new loads and reloads are fetched and their clients told. */
    public void serve() {
        WebView view = activity == null || !engine ? null : webView();
        if (view != null && shadowOf(view).getLastLoadedUrl() != null) {
            ShadowWebView web = shadowOf(view);
            if (view != servedView || !web.getLastLoadedUrl().equals(servedUrl) || web.getReloadInvocations() != servedReloads) {
                servedView = view;
                servedUrl = web.getLastLoadedUrl();
                servedReloads = web.getReloadInvocations();
                int code = get(servedUrl, null);
                if (200 == code) {
                    web.getWebViewClient().onPageFinished(view, servedUrl);
                } else {
                    web.getWebViewClient().onReceivedError(view, -2, "answer " + code, servedUrl);
                }
            }
        }
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        while (downloads < dm.getRequestCount()) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(downloads));
            get(request.getUri().toString(), new File(request.getDestination().getPath()));
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) downloads++));
        }
    }

    /** GETs the url, writing a 200 answer to the file if one is given; answers the status, or -1. */
    public static int get(String url, File file) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            if (200 == code && file != null) {
                try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            connection.disconnect();
            return code;
        } catch (Exception e) {
            return -1;
        }
    }

    /** The alarm that will start the activity again, as a line. */
    public String nextAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        return alarm == null ? "no alarm set" : "alarm at " + new java.util.Date(alarm.triggerAtTime) + " for " + shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
    }

    /** The web engine's layout: the WebView takes its size as any view does (robolectric.properties names it). */
    @Implements(WebView.class)
    public static class WebEngine extends ShadowWebView {
        @RealObject
        private WebView view;

        @Implementation
        protected void onMeasure(int width, int height) {
            reflector(ViewReflector.class, view).onMeasure(width, height);
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return reflector(ViewReflector.class, view).setFrame(left, top, right, bottom);
        }
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        void onMeasure(int width, int height);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    /** Config's values, to put back after a test has changed them as provisioning would. */
    public static Map<Field, Object> saveConfig() throws IllegalAccessException {
        Map<Field, Object> saved = new HashMap<>();
        for (Field field : Config.class.getFields()) {
            if (!Modifier.isFinal(field.getModifiers())) {
                saved.put(field, field.get(null));
            }
        }
        return saved;
    }

    public static void restoreConfig(Map<Field, Object> saved) throws IllegalAccessException {
        for (Map.Entry<Field, Object> entry : saved.entrySet()) {
            entry.getKey().set(null, entry.getValue());
        }
    }

    /** Makes System.exit throw Exit instead, after running the given hook. */
    public static void trapExit(final Runnable beforeExit) {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                beforeExit.run();
                throw new Exit();
            }
        });
    }
}
