package telnovel.phaeps.classes;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.File;
import java.util.Calendar;

/**
 * The service's clock: ticks every Config.PHAEPS_CORE_MAIN_TIMER ms on the main looper, polls core
 * control, runs the periodic diagnostics and posts logs and screenshots.
 */
public class Timer {
    protected Logger logger;
    protected Status status;
    protected Diagnostics diagnostics;
    protected CoreControl coreControl;
    protected Handler handler;

    private long ticks = 0;
    private int ghostHourDay = -1;

    public Timer(Logger logger, Status status, Diagnostics diagnostics, Context context, WebView view) {
        this.logger = logger;
        this.status = status;
        this.diagnostics = diagnostics;
        this.coreControl = new CoreControl(context, logger, status, diagnostics, view);
        this.handler = new Handler(Looper.getMainLooper());

        this.handler.postDelayed(new Runnable() {
            public void run() {
                tick();
                handler.postDelayed(this, Config.PHAEPS_CORE_MAIN_TIMER);
            }
        }, Config.PHAEPS_CORE_MAIN_TIMER);

        this.logger.i("timer initialized");
    }

    private void tick() {
        ticks++;
        Calendar c = Calendar.getInstance();

        if (1 == ticks) {
            coreControl.start();
        } else if (0 == ticks % (Config.PHAEPS_MILLIS_CORE_CONTROL_TRIGGER_INTERVAL / Config.PHAEPS_CORE_MAIN_TIMER)) {
            coreControl.coreControl();

            // logs waiting from a full logger buffer are posted within the posting window
            int minute = c.get(Calendar.MINUTE);
            if (status.getLogsWaiting() && minute >= Config.PHAEPS_MINUTE_LOG_POST_MIN && minute <= Config.PHAEPS_MINUTE_LOG_POST_MAX) {
                postLogs();
            }
        }

        if (Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_LOGS.equals(status.getCoreControlCommand())) {
            status.setCoreControlCommand("");
            postLogs();
        }

        if (Config.PHAEPS_CORE_CONTROL_HASH_INTERNAL_POSTSCREENSHOT.equals(status.getCoreControlCommand())) {
            status.setCoreControlCommand("");
            handler.postDelayed(new Runnable() {
                public void run() {
                    postScreenshot();
                }
            }, Config.PHAEPS_MILLIS_CORE_CONTROL_WAIT_FOR_SCREENSHOT);
        }

        if (status.getIsRestartingWifi() && System.currentTimeMillis() - status.getWifiDisabledOnTick() >= Config.PHAEPS_MILLIS_WIFI_RESET) {
            status.setCoreControlCommand(Config.PHAEPS_CORE_CONTROL_HASH_INTERNAL_WIFIENABLE);
        }

        if (0 == ticks % Config.PHAEPS_DIAGS_BATTERY_TICKS) {
            diagnostics.dumpChargingInformation();
        }

        if (0 == ticks % Config.PHAEPS_DIAGS_MEMORY_TICKS) {
            diagnostics.dumpMemoryInformation();
        }

        if (0 == ticks % Config.PHAEPS_DIAGS_WIFI_TICKS) {
            diagnostics.dumpWifiInformation();
            checkWifiAlert();
        }

        if (0 == ticks % Config.PHAEPS_DIAGS_POST_SCREENSHOT_TICKS) {
            status.setForceSendScreenshot(true);
            status.setCoreControlCommand(Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_SCREENSHOT);
        } else if (0 == ticks % Config.PHAEPS_DIAGS_SCREENSHOT_TICKS) {
            status.setCoreControlCommand(Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_SCREENSHOT);
        }

        if (0 == ticks % Config.PHAEPS_DIAGS_GHOST_TICKS && 0 == c.get(Calendar.HOUR_OF_DAY)
                && ghostHourDay != c.get(Calendar.DAY_OF_YEAR)) {
            ghostHourDay = c.get(Calendar.DAY_OF_YEAR);
            logger.i("ghost hour: rebuilding the view");
            status.setCoreControlCommand(Config.PHAEPS_CORE_CONTROL_HASH_INTERNAL_GHOSTHOUR);
        }
    }

    /*
    broken or weak wifi starts the alerter, good wifi stops it
     */
    private void checkWifiAlert() {
        Alerter alerter = status.getAlerter();

        if (status.getHasErrors() || diagnostics.wifiPercentage < Config.PHAEPS_MIN_WIFI_PERCENTAGE
                || diagnostics.wifiStrength < Config.PHAEPS_MIN_WIFI_STRENGTH) {
            alerter.alert();
        } else if (alerter.isAlerting) {
            alerter.stopAlert();
        }
    }

    private void postLogs() {
        String[] logs = status.getLogs();

        if (!status.getLogsWaiting() || null == logs || status.getIsSendingLogs()) {
            logger.i("no logs waiting to be posted");
            return;
        }

        StringBuilder text = new StringBuilder();
        for (String line : logs) {
            if (null != line) {
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
        }

        status.setIsSendingLogs(true);
        post(Config.PHAEPS_LOG_URI + "/" + status.getDeviceId() + "/logs/", new StringEntity(text.toString(), ContentType.TEXT_PLAIN), true);
    }

    private void postScreenshot() {
        File screen = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/phaeps", "screen.jpg");

        if (!screen.exists() || status.getIsSendingScreenshot()) {
            logger.e("no screenshot to post");
            return;
        }

        status.setIsSendingScreenshot(true);
        post(Config.PHAEPS_URI + "/" + status.getDeviceId() + "/screenshot/", new FileEntity(screen, ContentType.create("image/jpeg")), false);
    }

    /*
    posts off the main thread; the sending flag stays set until the post has answered
     */
    private void post(final String uri, final HttpEntity entity, final boolean isLogs) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpClient client = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(uri);
                    httpPost.setEntity(entity);
                    HttpResponse response = client.execute(httpPost);

                    if (200 == response.getStatusLine().getStatusCode()) {
                        if (isLogs) {
                            coreControl.dropLogfile();
                        }
                        logger.i("posted to " + uri);
                    } else {
                        logger.e("post to " + uri + " answered " + response.getStatusLine().getStatusCode());
                    }
                    client.getConnectionManager().shutdown();
                } catch (Exception e) {
                    logger.e("exception caught: " + e.getMessage());
                }

                if (isLogs) {
                    status.setIsSendingLogs(false);
                } else {
                    status.setIsSendingScreenshot(false);
                }
            }
        }).start();
    }
}
