package telnovel.phaeps;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import telnovel.phaeps.classes.Config;
import telnovel.phaeps.classes.Status;

/** A kiosk started online against the tests' server, with the checks that its tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class Kiosk {
    protected CoreServer server;
    protected Device device;
    protected Status status;
    private Map<Field, Object> config;

    @Before
    public void setUp() throws Exception {
        config = Device.saveConfig();
        server = new CoreServer();
        device = new Device(true);
        device.start();
        device.run(2000);
        status = device.service.getStatus();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        Device.restoreConfig(config);
    }

    protected static boolean logged(String text) {
        return ShadowLog.getLogsForTag("phaeps").stream().anyMatch(item -> item.msg.contains(text));
    }

    /** Whether the path has been posted to, waiting up to 5 s for the posting thread. */
    protected boolean posted(String path) throws InterruptedException {
        for (int wait = 0; wait < 50 && !server.posts.containsKey(path); wait++) {
            Thread.sleep(100);
        }
        return server.posts.containsKey(path);
    }

    /** Logs one line more than the buffer holds, so that Logger hands the full buffer to Status. */
    protected void fillLogs() {
        for (int line = 0; line <= Config.PHAEPS_MAX_LOG_LINES; line++) {
            device.service.getLogger().i("line " + line);
        }
    }
}
