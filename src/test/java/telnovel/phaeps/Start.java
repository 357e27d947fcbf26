package telnovel.phaeps;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts phaeps as a device would, with Robolectric as its host, for -Dphaeps.seconds (default 60)
 * of real time, against the servers of stubs/ControlServer.java. Prints the phaeps log.
 * Run with: mvn -q test -Dtest=Start -Dphaeps.seconds=N
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private int printed = 0;

    @Test
    public void run() throws Exception {
        Device device = new Device(true);
        Device.trapExit(() -> {
            print();
            System.out.println("restart: the process exits; " + device.nextAlarm());
        });
        try {
            device.start();
            long end = System.currentTimeMillis() + 1000 * Long.getLong("phaeps.seconds", 60);
            while (System.currentTimeMillis() < end) {
                device.run(100);
                print();
                Thread.sleep(100);
            }
        } catch (Device.Exit e) {
            return;
        } finally {
            System.setSecurityManager(null);
        }
    }

    private void print() {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("phaeps");
        for (; printed < items.size(); printed++) {
            System.out.println("VDIWE".charAt(items.get(printed).type - 2) + " " + items.get(printed).msg);
        }
    }
}
