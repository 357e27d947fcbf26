/*
 * The tests drive the timer by running the device looper in steps, then read the log, the wifi
 * icon, the screenshot file and the server's posts. Each job runs every so many ticks, and tests
 * set these counts in `Config` low enough to come due within seconds. In the diagnostics test, 10
 * and 20 ticks have both passed within 2 s but 100 have not, and those 100 pass by 10 s.
 */
package telnovel.phaeps.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import telnovel.phaeps.Kiosk;
import telnovel.phaeps.R;

/** The timer's periodic jobs and the wifi alerter that its wifi check drives. */
public class TimerTest extends Kiosk {
    /** The icon's visibilities seen while the looper runs for the given time. */
    private Set<Integer> icon(long millis) {
        // Samples the icon's visibility every 100 ms, so two distinct values mean it blinked.
        Set<Integer> seen = new HashSet<>();
        for (long step = 0; step < millis; step += 100) {
            device.run(100);
            seen.add(device.activity.findViewById(R.id.wlanIcon).getVisibility());
        }
        return seen;
    }

    @Test
    public void weakWifiBlinksTheIconAndGoodWifiStopsIt() {
        Config.PHAEPS_DIAGS_WIFI_TICKS = 10;
        device.setRssi(-80);
        assertEquals(2, icon(4000).size());
        assertTrue(logged("WiFi alerter: activated"));
        device.setRssi(-50);
        // Gives the wifi check time to see the good signal before sampling.
        device.run(1000);
        assertEquals(Set.of(View.INVISIBLE), icon(4000));
    }

    @Test
    public void acknowledgedAlertStaysSilentWithinTheGraceTime() {
        Config.PHAEPS_DIAGS_WIFI_TICKS = 50;
        device.setRssi(-80);
        device.run(6000);
        assertTrue(status.getAlerter().isAlerting);
        // The acknowledgment is fetched by the next poll, within 10 s; the signal is still weak
        // afterwards, yet the icon stays hidden.
        server.commands.add(Config.PHAEPS_CORE_CONTROL_HASH_ACKNOWLEDGE_WIFIALERT);
        device.run(10000);
        assertFalse(status.getAlerter().isAlerting);
        assertEquals(Set.of(View.INVISIBLE), icon(6000));
        assertTrue(logged("silence mode"));
    }

    @Test
    public void diagnosticsAreLoggedEveryTheirTicks() {
        Config.PHAEPS_DIAGS_BATTERY_TICKS = 10;
        Config.PHAEPS_DIAGS_MEMORY_TICKS = 20;
        Config.PHAEPS_DIAGS_WIFI_TICKS = 100;
        ShadowLog.clear();
        device.run(2000);
        assertTrue(logged("battery level: 80"));
        assertTrue(logged("system memory: total"));
        assertFalse(logged("wifi state"));
        device.run(8000);
        assertTrue(logged("wifi state"));
    }

    @Test
    public void screenshotsAreCapturedAndPostedEveryTheirTicks() throws Exception {
        File screen = new File(Environment.getExternalStorageDirectory(), "phaeps/screen.jpg");
        Config.PHAEPS_DIAGS_SCREENSHOT_TICKS = 20;
        device.run(3000);
        assertTrue(screen.exists());
        assertFalse(posted("/" + status.getDeviceId() + "/screenshot/"));
        // Capture and posting have separate tick counts, so the file exists before any post is
        // due.
        Config.PHAEPS_DIAGS_POST_SCREENSHOT_TICKS = 20;
        device.run(5000);
        assertTrue(posted("/" + status.getDeviceId() + "/screenshot/"));
    }

    @Test
    public void waitingLogsArePostedWithinTheWindowOnly() throws Exception {
        int minute = Calendar.getInstance().get(Calendar.MINUTE);
        // Makes the window a single minute half an hour away, which the current minute falls
        // outside: at minute 10 the window is 40 to 40.
        Config.PHAEPS_MINUTE_LOG_POST_MIN = Config.PHAEPS_MINUTE_LOG_POST_MAX = (minute + 30) % 60;
        fillLogs();
        assertTrue(status.getLogsWaiting());
        device.run(11000);
        assertFalse(posted("/" + status.getDeviceId() + "/logs/"));
        Config.PHAEPS_MINUTE_LOG_POST_MIN = 0;
        Config.PHAEPS_MINUTE_LOG_POST_MAX = 59;
        device.run(10000);
        assertTrue(posted("/" + status.getDeviceId() + "/logs/"));
    }

    @Test
    public void ghostHourRebuildsTheViewOnceANight() {
        TimeZone zone = TimeZone.getDefault();
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks a zone where the local hour is 0: a UTC hour of 5 gives GMT-05:00, and an hour of
        // 20 gives GMT+04:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", hour <= 12 ? -hour : 24 - hour)));
        try {
            Config.PHAEPS_DIAGS_GHOST_TICKS = 10;
            WebView view = device.webView();
            device.run(2500);
            assertTrue(shadowOf(view).wasDestroyCalled());
            // The rebuild yields a new, live view, and further ghost ticks in the same hour log no
            // second rebuild.
            device.run(11000);
            assertNotSame(view, device.webView());
            assertFalse(shadowOf(device.webView()).wasDestroyCalled());
            assertEquals(1, ShadowLog.getLogsForTag("phaeps").stream().filter(item -> item.msg.startsWith("ghost hour")).count());
        } finally {
            // Restores the zone so other tests see the real local time.
            TimeZone.setDefault(zone);
        }
    }
}
