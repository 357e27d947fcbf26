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

/**
 * Bound service that owns the shared Status, Logger and Diagnostics. Clients reach it through
 * LocalBinder.getService().
 */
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
        if (Config.PHAEPS_DEVELOPER_MODE == true) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectAll()
                    .penaltyLog()
                    .build());
            // In developer mode, leaked SQLite or closable objects are logged and then kill the
            // process.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .penaltyDeath()
                    .build());
        } else {
            // permitAll lets this thread do disk and network access without StrictMode penalties.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        super.onCreate();
        // Status is created first because Logger and Diagnostics both take it.
        // initializeCleanStatus needs diagnostics, so it runs last.
        this.status = new Status();
        this.logger = new Logger(this.status);

        this.diagnostics = new Diagnostics(this.logger, this.status, getApplicationContext());

        initializeCleanStatus();
    }

    /**
     * Must be called before startTimer, which passes the current view to Timer. The view is also
     * forwarded to diagnostics.
     */
    public void setView(WebView view) {
        this.view = view;
        this.diagnostics.setView(this.view);
    }

    public Logger getLogger() {
        return this.logger;
    }

    public Status getStatus() {
        return this.status;
    }

    public void startTimer() {
        // Each call builds a new Timer and replaces the previous reference.
        this.timer = new Timer(this.logger, this.status, this.diagnostics, getApplicationContext(), this.view);
    }

    private void initializeCleanStatus() {
        this.logger.i("clean status initialization running");
        this.status.setDeviceId(this.diagnostics.getUniqueInstallationID());
        this.status.setIsWifiEnabled(true);
        this.status.setHasErrors(false);
        this.status.setContext(getApplication());

        this.logger.i("* fetched unique installation id: " + this.status.getDeviceId());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        public Backgrounder getService() {
            return Backgrounder.this;
        }
    }

    public String getUserAgent() {
        // Space-separated: "phaeps", software version, "debug" or "prod", a fixed tag, then Build
        // manufacturer and model.
        return "phaeps " + this.diagnostics.getSoftwareVersion() + " " + (Config.PHAEPS_DEVELOPER_MODE == true ? "debug" : "prod") + " " + "apotec" + " " + Build.MANUFACTURER + " " + Build.MODEL;
    }

    /*
    returns the device id stored in the status
     */
    public String getDeviceId_2() {
        return this.status.getDeviceId();
    }

    /*
    override the current core control command
     */
    public void forceCoreControlAction(String action) {
        this.status.setCoreControlCommand(action);
    }

    public int triggerCoreAction() {
        // Returns 0 for any command that matches no case, including the empty string. The first
        // case acts on the view directly and also returns 0.
        int action = 0;

        // A switch on a String throws NullPointerException if the command is null.
        switch (this.status.getCoreControlCommand()) {
            case "4d3eb42901c7cf00caf26e1d21655d594986f4a527b2feaa9c7343cc2bdd873bfe536ac76adb5a0bcf4d083f19ee8091":
                this.view.setVisibility(View.INVISIBLE);
                this.view.clearHistory();
                this.view.clearCache(true);
                this.view.reload();
                break;

            case "0120f1fac0413221429bc00614f6ee4958bb9faf9b3f3d1f4404447f7d3a06af1257e417b6e5648932659e127eadc4d4":
                action = 1;
                break;

            case "e6a3d3f3dbac4b7a42a20b2a9d8dd49525ca90bdf9fdb5d994dbcfe8fa62f1e944a6c2a20739834a89fbcb2e2440dbb0":
                action = 2;
                break;

            case "5eaf9816e51dcd863da833eaa33d8fb6e10c114d1a21ec0ba412dae1b123b1ed5c82148b0fc740a40a6f88218a067d69":
                action = 3;
                break;

            case "ENABLE_WIFI":
                action = 4;
                break;

            case "160dec3e1208509607f492fcfb2ef867ff052428a89e5b03746e82d2fc86d3bbaf1ed825ea14935cad544da1e3a75f9e":
                action = 5;
                break;

            case "GHOST_HOUR":
                action = 6;
                break;
        }

        // The command is cleared after every call, matched or not, so each command is consumed
        // only once.
        this.status.setCoreControlCommand("");

        return action;
    }
}
