/*
 * Each test queues a command hash on the stub server's command list, runs the device looper until
 * the next poll fetches it, then checks the device's status, web view, files, alarms or posted
 * bodies. The `server`, `device` and `status` fields and the `logged`, `posted` and `fillLogs`
 * helpers come from `Kiosk`. Some tests also lower `Config` values or the web view's size first,
 * so that an effect comes within seconds or a guard case can be checked.
 */
package telnovel.phaeps.classes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import telnovel.phaeps.Device;
import telnovel.phaeps.Kiosk;

/** The core control commands, each polled from the server and carried out as the program joins it. */
public class CoreControlTest extends Kiosk {
    /**
     * Where a screenshot lands on external storage; tests use whether it exists to tell whether a
     * capture happened.
     */
    private final File screen = new File(Environment.getExternalStorageDirectory(), "phaeps/screen.jpg");

    /** Queues the command and runs until it is polled and carried out. */
    private void command(String hash) {
        // The hash is fetched on the next poll; a hash the program doesn't know changes nothing.
        server.commands.add(hash);
        // Per the poll test, 20 s of looper time brings two more polls, so 11 s always spans at
        // least one poll.
        device.run(11000);
    }

    @Test
    public void pollsEveryIntervalWhileOnlineOnly() {
        // One poll has already happened when the test begins; its path holds the device id and
        // then a numeric segment.
        assertEquals(1, server.polls());
        assertTrue(server.requests.stream().anyMatch(r -> r.matches("GET /control/" + status.getDeviceId() + "/\\d+/")));
        device.run(20000);
        assertEquals(3, server.polls());
        // Offline, 20 s more of looper time brings no poll, so the count stays at 3.
        device.setOnline(false);
        device.run(20000);
        assertEquals(3, server.polls());
    }

    @Test
    public void unknownAndNon200AnswersAreIgnored() {
        command("unknown");
        // With this code the refresh hash is still delivered, but the answer is not 200 and must
        // be dropped, so no reload happens and no command is recorded.
        server.controlCode = 500;
        command(Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_REFRESH);
        assertEquals(0, shadowOf(device.webView()).getReloadInvocations());
        assertEquals("", status.getCoreControlCommand());
    }

    @Test
    public void refreshReloadsThePage() {
        command(Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_REFRESH);
        assertEquals(1, shadowOf(device.webView()).getReloadInvocations());
        assertTrue(shadowOf(device.webView()).didClearCacheIncludeDiskFiles());
        // Two page loads for the device path: the first when joining, the second from the reload.
        assertEquals(2, server.requests.stream().filter(r -> r.equals("GET /" + status.getDeviceId() + "/")).count());
    }

    @Test
    public void recoveryModeRefusesScreenshots() {
        // Recovery marks the status as having errors, and the screenshot command that follows is
        // refused with a log line.
        command(Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_RECOVERY);
        assertTrue(status.getHasErrors());
        command(Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_SCREENSHOT);
        assertFalse(screen.exists());
        assertTrue(logged("in recovery mode"));
    }

    @Test
    public void repairModeStartsAndStops() {
        command(Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_REPAIR);
        assertTrue(status.getIsRepairMode());
        command(Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_STOPREPAIR);
        assertFalse(status.getIsRepairMode());
    }

    @Test
    public void reprovisioningSetsConfigValues() {
        // plain rows, then CRLF rows, a blank row, a row without a value and a value that is no number
        server.provisioning = "PHAEPS_MILLIS_CORE_RESTART_APP_INTERVAL:7000\nPHAEPS_FACTOR_MEMORY_USAGE_MAX:4.25\n"
                + "PHAEPS_MIN_WIFI_STRENGTH: 30\r\n\r\nno value\r\nPHAEPS_MIN_WIFI_PERCENTAGE:high\r\nPHAEPS_ALERTER_GRACE_TIME:600\r\n";
        command(Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_PROVISIONING);
        // The row without a colon and the non-numeric value must not stop later rows: the grace
        // time on the last CRLF row is still set, and " 30" is read as 30 despite its space.
        assertEquals(7000, Config.PHAEPS_MILLIS_CORE_RESTART_APP_INTERVAL);
        assertEquals(4.25, Config.PHAEPS_FACTOR_MEMORY_USAGE_MAX, 0);
        assertEquals(30, Config.PHAEPS_MIN_WIFI_STRENGTH);
        assertEquals(600, Config.PHAEPS_ALERTER_GRACE_TIME);
    }

    @Test
    public void restartSetsTheAlarmAndExits() {
        android.webkit.WebView view = device.webView();
        // With the empty handler, the program's exit surfaces as a `Device.Exit` thrown out of
        // `command`.
        Device.trapExit(() -> { });
        try {
            command(Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_RESTART);
            fail("no exit");
        } catch (Device.Exit e) {
            // Before exiting, the program sets an alarm aimed at the main screen activity and
            // destroys the view taken before the command.
            assertTrue(device.nextAlarm().endsWith("MainScreenActivity"));
            assertTrue(shadowOf(view).wasDestroyCalled());
        } finally {
            // Clears what `trapExit` installed so that later tests can exit normally.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void dropLogsDropsTheWaitingLogs() throws Exception {
        fillLogs();
        // Dropping empties the waiting logs, so a later send command has nothing to post.
        command(Config.PHAEPS_CORE_CONTROL_HASH_DELETE_LOGS);
        assertNull(status.getLogs());
        command(Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_LOGS);
        assertFalse(posted("/" + status.getDeviceId() + "/logs/"));
    }

    @Test
    public void dumpDiagnosticsLogsTheReadings() {
        ShadowLog.clear();
        command(Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_DUMPDIAGS);
        // The values are the readings of the test device, so each one shows that its reading was
        // taken and logged.
        for (String reading : new String[] {"os build: 35", "screen dimensions", "system memory", "wifi signal strength: -50", "battery level: 80"}) {
            assertTrue(reading, logged(reading));
        }
    }

    @Test
    public void resetWifiDisablesWifiAndEnablesItAgain() throws Exception {
        // Shortens the pause between disabling and re-enabling wifi to 500 ms.
        Config.PHAEPS_MILLIS_WIFI_RESET = 500;
        command(Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_WIFIRESET);
        assertFalse(device.wifi.isWifiEnabled());
        // The pause passes in real time, so the test sleeps past 500 ms before running the looper
        // to re-enable.
        Thread.sleep(600);
        device.run(2000);
        assertTrue(device.wifi.isWifiEnabled());
        assertFalse(status.getIsRestartingWifi());
    }

    @Test
    public void screenshotIsWrittenAndPosted() throws Exception {
        android.webkit.WebView view = device.webView();
        int width = view.getWidth();
        int height = view.getHeight();
        // A zero-size view yields no screenshot file, and the capture is tried again after the
        // size is restored.
        view.layout(0, 0, 0, 0);
        command(Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_SCREENSHOT);
        assertFalse(screen.exists());
        view.layout(0, 0, width, height);
        command(Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_SCREENSHOT);
        assertTrue(screen.exists());
        // Posting follows the capture, and the posted body has as many bytes as the written file.
        device.run(3000);
        assertTrue(posted("/" + status.getDeviceId() + "/screenshot/"));
        assertEquals(screen.length(), server.posts.get("/" + status.getDeviceId() + "/screenshot/").length);
    }

    @Test
    public void sendLogsPostsTheWaitingLogs() throws Exception {
        fillLogs();
        String[] logs = status.getLogs();
        command(Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_LOGS);
        assertTrue(posted("/" + status.getDeviceId() + "/logs/"));
        assertArrayEquals(logs, new String(server.posts.get("/" + status.getDeviceId() + "/logs/"), "UTF-8").split("\n"));
        // A short real-time pause before checking that the waiting flag was cleared after the
        // post.
        Thread.sleep(200);
        assertFalse(status.getLogsWaiting());
    }

    /**
     * Serves a fake archive that starts with the zip header and gives the app its own signature.
     * The archive gets either that same signature or a different one, and then the update command
     * is run. The file is kept only when the signatures match; the result is the next started
     * activity, or null when none was started.
     */
    private Intent update(boolean ownCertificate) {
        File apk = new File(Environment.getExternalStorageDirectory(), "phaeps/downloads/update.apk");
        server.update = new byte[] {'P', 'K', 3, 4};
        Signature own = new Signature(new byte[] {1, 2, 3});
        shadowOf(device.app.getPackageManager()).getInternalMutablePackageInfo(device.app.getPackageName()).signatures = new Signature[] {own};
        PackageInfo archive = new PackageInfo();
        archive.signatures = new Signature[] {ownCertificate ? own : new Signature(new byte[] {9})};
        shadowOf(device.app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        command(Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_KNOCKKNOCK);
        assertEquals(ownCertificate, apk.exists());
        return shadowOf(device.app).getNextStartedActivity();
    }

    @Test
    public void updateSignedWithTheOwnCertificateOpensTheInstallPrompt() {
        Intent prompt = update(true);
        assertEquals(Intent.ACTION_VIEW, prompt.getAction());
        assertEquals("application/vnd.android.package-archive", prompt.getType());
    }

    @Test
    public void updateSignedOtherwiseIsDeleted() {
        assertNull(update(false));
    }
}
