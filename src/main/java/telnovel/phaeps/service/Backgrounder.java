/*
 * An Android service that owns the app's shared Status, Logger and Diagnostics and hands itself to
 * bound clients in the same process through LocalBinder. onCreate applies a StrictMode policy,
 * builds Status, then Logger, then Diagnostics, and writes a clean starting state into Status.
 * Clients pass in the WebView with setView before startTimer or triggerCoreAction, since both use
 * it. A command stored in Status is read once by triggerCoreAction, turned into a trigger code for
 * the caller to act on, and then cleared.
 */
package telnovel.phaeps.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;
import android.view.View;
import android.webkit.WebView;

import telnovel.phaeps.classes.Config;
import telnovel.phaeps.classes.CoreControl;
import telnovel.phaeps.classes.Diagnostics;
import telnovel.phaeps.classes.Logger;
import telnovel.phaeps.classes.Status;
import telnovel.phaeps.classes.Timer;

public class Backgrounder extends Service {
    private Diagnostics diagnostics;
    private Status status;
    private Logger logger;
    private Timer timer;
    private WebView view;
    private CoreControl coreControl;

    private final IBinder mBinder = new LocalBinder();

    @Override
    public void onCreate() {
        // In developer mode violations are logged, and a leaked SQLite or closeable object also
        // kills the process; otherwise all thread checks are permitted, so disk and network work
        // on the main thread is allowed.
        if (Config.PHAEPS_DEVELOPER_MODE == true) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectAll()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .penaltyDeath()
                    .build());
        } else {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        super.onCreate();
        // Order matters: Logger needs Status, Diagnostics needs both, and initializeCleanStatus
        // needs Diagnostics for the installation id.
        this.status = new Status();
        this.logger = new Logger(this.status);

        this.diagnostics = new Diagnostics(this.logger, this.status, getApplicationContext());

        initializeCleanStatus();
    }

    public void setView(WebView view) {
        this.view = view;
        // Passes the same view to Diagnostics so both work on one WebView.
        this.diagnostics.setView(this.view);
    }

    public Logger getLogger() {
        return this.logger;
    }

    public Status getStatus() {
        return this.status;
    }

    public void startTimer() {
        // The Timer receives whatever view is held at this moment; each call builds a new Timer
        // and the field keeps only the latest.
        this.timer = new Timer(this.logger, this.status, this.diagnostics, getApplicationContext(), this.view);
    }

    private void initializeCleanStatus() {
        this.logger.i("clean status initialization running");
        // Starts from a known state: the installation id from Diagnostics, wifi marked enabled and
        // the error flag cleared.
        this.status.setDeviceId(this.diagnostics.getUniqueInstallationID());
        this.status.setIsWifiEnabled(true);
        this.status.setHasErrors(false);
        this.status.setContext(getApplication());

        this.logger.i("* fetched unique installation id: " + this.status.getDeviceId());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // itself is ignored.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Lets clients in the same process get the service object directly and call its public
     * methods.
     */
    public class LocalBinder extends Binder {
        public Backgrounder getService() {
            return Backgrounder.this;
        }
    }

    public String getUserAgent() {
        // Space-separated, e.g. "phaeps <version> prod <branding> <manufacturer> <model>", with
        // "debug" in place of "prod" in developer mode.
        return "phaeps " + this.diagnostics.getSoftwareVersion() + " " + (Config.PHAEPS_DEVELOPER_MODE == true ? "debug" : "prod") + " " + Config.PHAEPS_BRANDING + " " + Build.MANUFACTURER + " " + Build.MODEL;
    }

    /*
    returns the device id stored in the status
     */
    public String getStatusDeviceId() {
        return this.status.getDeviceId();
    }

    /*
    override the current core control command
     */
    public void forceCoreControlAction(String action) {
        // Replaces any command not yet consumed; the next triggerCoreAction call reads and clears
        // it.
        this.status.setCoreControlCommand(action);
    }

    public int triggerCoreAction() {
        // Returns PHAEPS_SERVICE_TRIGGER_UI_NONE for any command that matches no case, including the
        // empty string. The first case acts on the view directly and also returns it.
        int action = Config.PHAEPS_SERVICE_TRIGGER_UI_NONE;

        switch (this.status.getCoreControlCommand()) {
            case Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_REFRESH:
                // Acts at once instead of returning a trigger: hides the view, drops its history
                // and cache including disk files, then reloads the current page.
                this.view.setVisibility(View.INVISIBLE);
                this.view.clearHistory();
                this.view.clearCache(true);
                this.view.reload();
                break;

            case Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_SCREENSHOT:
                action = Config.PHAEPS_SERVICE_TRIGGER_UI_SCREENSHOT;
                break;

            case Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_RESTART:
                action = Config.PHAEPS_SERVICE_TRIGGER_APP_RESTART;
                break;

            case Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_WIFIRESET:
                action = Config.PHAEPS_SERVICE_TRIGGER_WIFI_RESTART;
                break;

            case Config.PHAEPS_CORE_CONTROL_HASH_INTERNAL_WIFIENABLE:
                action = Config.PHAEPS_SERVICE_TRIGGER_WIFI_ENABLE;
                break;

            case Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_KNOCKKNOCK:
                action = Config.PHAEPS_SERVICE_TRIGGER_UI_KNOCKKNOCK;
                break;

            case Config.PHAEPS_CORE_CONTROL_HASH_INTERNAL_GHOSTHOUR:
                action = Config.PHAEPS_SERVICE_TRIGGER_GHOSTHOUR;
                break;
        }

        // Cleared after every call, matched or not, so a stored command takes effect at most once.
        this.status.setCoreControlCommand("");

        return action;
    }
}
