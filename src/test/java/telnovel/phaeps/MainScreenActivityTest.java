package telnovel.phaeps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import telnovel.phaeps.classes.Config;
import telnovel.phaeps.classes.Status;

@RunWith(RobolectricTestRunner.class)
public class MainScreenActivityTest {
    private CoreServer server;
    private Map<Field, Object> config;

    @Before
    public void setUp() throws Exception {
        config = Device.saveConfig();
        server = new CoreServer();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        Device.restoreConfig(config);
    }

    @Test
    public void startOnlineLoadsThePageAndStartsTheTimer() {
        Device device = new Device(true);
        device.start();
        device.run(2000);
        String id = device.service.getStatus().getDeviceId();
        assertEquals(Config.PHAEPS_URI + "/" + id + "/", shadowOf(device.webView()).getLastLoadedUrl());
        assertTrue(device.webView().getSettings().getUserAgentString().startsWith("phaeps 1.0 prod apotec "));
        assertEquals(View.VISIBLE, device.webView().getVisibility());
        assertTrue((device.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(1, server.polls());
        assertNotNull(device.service.getStatus().getAlerter());
        device.activity.onBackPressed();
        assertFalse(device.activity.isFinishing());
    }

    @Test
    public void startOfflineEnablesWifiAndRetriesUntilOnline() {
        Device device = new Device(false);
        device.wifi.setWifiEnabled(false);
        device.start();
        device.run(16000);
        assertTrue(device.wifi.isWifiEnabled());
        assertNull(device.webView());
        device.setOnline(true);
        device.run(16000);
        assertNotNull(device.webView());
        assertEquals(View.VISIBLE, device.webView().getVisibility());
        // destroyed while still offline, before any page view exists: the process exits
        Device offline = new Device(false);
        offline.start();
        Device.trapExit(() -> { });
        try {
            offline.controller.destroy();
            fail("no exit");
        } catch (Device.Exit e) {
            assertNull(offline.webView());
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void watchdogRebuildsTheViewAndForcesARestart() {
        Device device = new Device(true);
        device.engine = false;
        device.start();
        device.run(2000);
        WebView first = device.webView();
        device.run(11000);
        assertNotSame(first, device.webView());
        assertTrue(shadowOf(first).wasDestroyCalled());
        Device.trapExit(() -> { });
        try {
            device.run(20000);
            fail("no restart");
        } catch (Device.Exit e) {
            assertTrue(device.nextAlarm().endsWith("MainScreenActivity"));
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void pageErrorHidesTheViewRestartsWifiAndReloads() {
        Config.PHAEPS_MILLIS_WIFI_RESET = 1000;
        server.pageCode = 500;
        Device device = new Device(true);
        device.start();
        device.run(2000);
        assertEquals(View.INVISIBLE, device.webView().getVisibility());
        assertFalse(device.wifi.isWifiEnabled());
        server.pageCode = 200;
        device.run(6000);
        assertEquals(1, shadowOf(device.webView()).getReloadInvocations());
        assertEquals(View.VISIBLE, device.webView().getVisibility());
    }

    private static void touch(View view, int... actions) {
        for (int action : actions) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        }
    }

    private static int downloads(Device device) {
        return shadowOf((DownloadManager) device.app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount();
    }

    @Test
    public void eightQuickTapsStartTheUpdateAndDragsDoNotCount() {
        Device device = new Device(true);
        device.start();
        device.run(2000);
        for (int tap = 0; tap < 7; tap++) {
            touch(device.webView(), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        }
        touch(device.webView(), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
        device.run(1000);
        assertEquals(0, downloads(device));
        touch(device.webView(), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        device.run(1000);
        assertEquals(1, downloads(device));
    }

    @Test
    public void aSlowTapResetsTheCount() throws Exception {
        Device device = new Device(true);
        device.start();
        device.run(2000);
        touch(device.webView(), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        Thread.sleep(10100);
        for (int tap = 0; tap < 8; tap++) {
            touch(device.webView(), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        }
        device.run(1000);
        assertEquals(0, downloads(device));
    }

    @Test
    public void lostFocusRequestsARestartUnlessInRepairMode() {
        Device device = new Device(true);
        device.start();
        device.run(2000);
        Status status = device.service.getStatus();
        status.setIsRepairMode(true);
        device.controller.pause();
        assertEquals("", status.getCoreControlCommand());
        device.controller.resume();
        status.setIsRepairMode(false);
        device.controller.pause();
        assertEquals(Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_RESTART, status.getCoreControlCommand());
    }
}
