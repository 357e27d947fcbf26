/*
 * Keeps a full-screen WebView page running and watched, driven by a background service bound in
 * onPostCreate. Once the service connects and reports the device online, start() builds the
 * WebView, hands the view and an Alerter to the service, and sets serviceInstantiated. A
 * one-second main timer runs from onCreate. It asks the service for an action on each tick, and it
 * arms a short check that rebuilds the WebView, and finally requests a restart, while no page has
 * finished loading. The flags and counters below are shared between these posted callbacks, which
 * all run on the main thread's Handler.
 */
package telnovel.phaeps;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import telnovel.phaeps.classes.Alerter;
import telnovel.phaeps.classes.Config;
import telnovel.phaeps.classes.FocusControl;
import telnovel.phaeps.classes.KnockKnock;
import telnovel.phaeps.classes.UI;
import telnovel.phaeps.classes.connectivity.Wifi;
import telnovel.phaeps.service.Backgrounder;

public class MainScreenActivity extends Activity {
    Backgrounder mService;
    public boolean mBound = false;
    /**
     * Set only at the end of start(), after ui exists; until then the main timer's ticks only hide
     * the navigation bar.
     */
    public boolean serviceInstantiated = false;
    public boolean isWebviewRunning = false;
    public boolean isInitialTimerSet = false;
    /**
     * True while a 15-second online poll from delayedStart is pending; clearing it stops further
     * polls.
     */
    public boolean isDelaying = false;
    /**
     * Set after a load error so the error page's finish event neither shows the view nor marks the
     * page as running; cleared just before the delayed reload.
     */
    public boolean ignorePageFinished = false;
    /**
     * Number of WebView rebuilds made by the check timer; when it reaches 2, a later failed check
     * requests a restart.
     */
    private int kicks = 0;
    /**
     * Failed checks counted since the last rebuild.
     */
    private int kickTicks = 0;
    /**
     * Ensures that WiFi is switched on at most once, when the service first connects offline.
     */
    private boolean triedWifiReset = false;

    public UI ui = null;
    protected KnockKnock knock;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        /*
         * Monitor here for performance and thread leaks when in developer mode.
         */
        if (Config.PHAEPS_DEVELOPER_MODE) {
            // Developer mode only: thread policy violations are logged, and leaked SQLite or
            // closable objects are logged and then kill the process.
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
        }

        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Started before the layout is set; each tick re-posts itself, so the loop lasts as long
        // as the main looper does.
        startMainScreenTimer();
        setContentView(R.layout.activity_main_screen);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared first so that any check still pending treats the page as not running.
        isWebviewRunning = false;
        WebView v = getWindow().findViewById(Config.PHAEPS_WEBVIEW);
        if (null != v) {
            v.removeAllViews();
            v.clearCache(true);
            v.clearHistory();
            ViewGroup parent = (ViewGroup)v.getParent();
            if(parent != null) {
                parent.removeView(v);
            }
            v.destroy();
        }
        System.gc();
        // After the WebView is released, the whole process is terminated rather than only this
        // activity.
        System.exit(0);
    }

    protected void setInitialCheckTimer() {
        // Guards against stacking check callbacks; the main timer also checks this flag before
        // calling.
        if (!isInitialTimerSet) {
            isInitialTimerSet = true;
            final Handler handlerCheck = new Handler();
            handlerCheck.postDelayed(new Runnable() {
                public void run() {
                    if (!isWebviewRunning) {
                        // The flag is cleared only when the page is found not running, so a check
                        // that finds the page running leaves it set.
                        isInitialTimerSet = false;
                        if (null != ui) {
                            // Checked before kickTicks: after the second rebuild (kicks == 2), the
                            // next failed check sends the restart action through the service and
                            // resets kicks.
                            if (2 == kicks) {
                                mService.getLogger().i("* TOO MANY KICKS: FORCING RESTART");
                                mService.forceCoreControlAction(Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_RESTART);
                                kicks = 0;
                            }
                            // kickTicks goes 0..9 on ten failed checks, and the eleventh check
                            // rebuilds the WebView. With about one check per one-second tick, that
                            // is roughly every 11 seconds without a finished page.
                            if (10 == kickTicks) {
                                mService.getLogger().i("* kickTicks matches: forcing kick after another failure...");
                                mService.getLogger().i("* kicks: " + kicks + ", kickTicks: " + kickTicks);
                                kicks++;
                                kickTicks = 0;
                                destroyWebView();
                                startWebView();
                            } else {
                                mService.getLogger().i("* counting kickTicks... " + kickTicks);
                                kickTicks++;
                            }
                        }
                    }
                }
            }, 100);
        }
    }

    protected void startMainScreenTimer() {
        this.hideNavigationBar();

        final Handler handlerTimer = new Handler();
        handlerTimer.postDelayed(new Runnable() {
            public void run() {
                hideNavigationBar();
                if (serviceInstantiated) {
                    // Arms a check only while no page has finished and no check is pending.
                    if (!isWebviewRunning && !isInitialTimerSet) {
                        setInitialCheckTimer();
                    }
                    // The service decides the action; each tick handles at most one result, and
                    // values outside the listed cases do nothing.
                    final int result = mService.triggerCoreAction();
                    switch (result) {
                        case Config.PHAEPS_SERVICE_TRIGGER_UI_NONE:
                            break;
                        case Config.PHAEPS_SERVICE_TRIGGER_UI_SCREENSHOT:
                            mService.getLogger().i("* SCREENSHOT REQUESTED");
                            ui.writeScreenshot();
                            break;
                        case Config.PHAEPS_SERVICE_TRIGGER_APP_RESTART:
                            ui.restartApp();
                            break;
                        case Config.PHAEPS_SERVICE_TRIGGER_WIFI_RESTART:
                            ui.restartWifi();
                            break;
                        case Config.PHAEPS_SERVICE_TRIGGER_WIFI_ENABLE:
                            ui.enableWifi();
                            break;
                        case Config.PHAEPS_SERVICE_TRIGGER_UI_KNOCKKNOCK:
                            knock.launchUpdate();
                            break;
                        case Config.PHAEPS_SERVICE_TRIGGER_GHOSTHOUR:
                            // Removes the WebView and builds a new one after 10 seconds; the gap
                            // is left blank.
                            destroyWebView();
                            final Handler handlerReload = new Handler();
                            handlerReload.postDelayed(new Runnable() {
                                public void run() {
                                    startWebView();
                                }
                            }, 10000);
                            break;
                    }
                }
                // Re-posting at the end makes a fixed 1000 ms gap between ticks, even if this tick
                // took long.
                startMainScreenTimer();
            }
        }, 1000);
    }

    protected void delayedStart() {
        isDelaying = true;
        final Handler handlerDelay = new Handler();
        handlerDelay.postDelayed(new Runnable() {
            public void run() {
                mService.getLogger().i("* DELAYED WE GO");
                // Stops polling once start() has run by another path or delaying was cleared.
                if (!serviceInstantiated && isDelaying) {
                    if (mService.getStatus().getIsOnline()) {
                        isDelaying = false;
                        start();
                    } else {
                        // Still offline, so it polls again in another 15 seconds, indefinitely.
                        delayedStart();
                    }
                }
            }
        }, 15000);
    }

    protected void hideNavigationBar() {
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        View decorView = getWindow().getDecorView();
        // Reapplied on every timer tick, because the system can bring the bars back after user
        // input.
        decorView.setSystemUiVisibility(uiOptions);
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We`ve bound to Backgrounder, cast the IBinder and get the Backgrounder instance
            Backgrounder.LocalBinder binder = (Backgrounder.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            // A reconnect after start() only refreshes mService and mBound; it does not build a
            // second page.
            if (!serviceInstantiated) {
                if (mService.getStatus().getIsOnline()) {
                    mService.getStatus().setIsConnected(true);
                    final Handler handlerPause = new Handler();
                    handlerPause.postDelayed(new Runnable() {
                        public void run() {
                            // start() runs 1000 ms after the connection, not inside the callback.
                            start();
                        }
                    }, 1000);
                } else {
                    // The WiFi enable is tried only on the first offline connection; later offline
                    // connections only wait through delayedStart.
                    if (!triedWifiReset) {
                        Wifi wifi = new Wifi(getApplicationContext());
                        wifi.enable();
                        triedWifiReset = true;
                    }
                    mService.getLogger().e("no connection to the internet... delaying start...");
                    delayedStart();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Intent intent = new Intent(this, Backgrounder.class);
        // BIND_AUTO_CREATE creates the service if needed; mService stays null until
        // onServiceConnected, so the code paths that use it only run after that.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onBackPressed() {
        // The back button is ignored so the user cannot leave the screen.
        return;
    }

    public void start() {
        // The WebView must exist before its id lookups below; ui is still null, so startWebView
        // does not rebind ui here.
        startWebView();
        mService.setView(getWindow().findViewById(Config.PHAEPS_WEBVIEW));
        mService.getStatus().setAlerter(new Alerter(this, mService.getLogger()));
        mService.startTimer();
        ui = new UI(mService.getLogger(), mService.getStatus(), getWindow().findViewById(Config.PHAEPS_WEBVIEW),
                getApplicationContext());
        Application app = this.getApplication();
        // Registered on the Application, so it receives lifecycle events of every activity, not
        // just this one.
        app.registerActivityLifecycleCallbacks(new FocusControl(mService.getLogger(), mService.getStatus()));
        serviceInstantiated = true;
    }

    private void destroyWebView() {
        // The lookup returns the current view by its fixed id; removing it from its parent lets
        // startWebView add a new view with the same id.
        WebView v = getWindow().findViewById(Config.PHAEPS_WEBVIEW);
        if (null != v) {
            mService.getLogger().i("* VIEW DESTROYED");
            v.destroyDrawingCache();
            v.clearCache(true);
            v.clearHistory();
            ViewGroup parent = (ViewGroup)v.getParent();
            if(parent != null) {
                parent.removeView(v);
            }
            v.destroy();
        }
    }

    private void startWebView() {
        mService.getLogger().i("starting webview..." + (ignorePageFinished ? " ignoring pageFinished event..." : ""));
        // Built on the application context; it stays hidden until its first page finishes.
        WebView mainView = new WebView(this.getApplicationContext());
        mainView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        mainView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Only a finished load that no error has flagged marks the page as running, which
                // stops the check timer's rebuilds.
                if (!ignorePageFinished) {
                    view.setVisibility(View.VISIBLE);
                    isWebviewRunning = true;
                    mService.getLogger().i("* PAGE FINISHED");
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                isWebviewRunning = false;
                // The error page would also raise onPageFinished, so it is ignored until the
                // reload below.
                ignorePageFinished = true;
                mService.getLogger().i("* PAGE ERROR");
                view.setVisibility(View.INVISIBLE);
                ui.restartWifi();
                final Handler handlerReload = new Handler();
                handlerReload.postDelayed(new Runnable() {
                    public void run() {
                        WebView currentView = getWindow().findViewById(Config.PHAEPS_WEBVIEW);
                        ignorePageFinished = false;
                        if (null != currentView) {
                            currentView.reload();
                        }
                    }
                }, Config.PHAEPS_MILLIS_WIFI_RESET + 5000);
            }
        });
        WebSettings webSettings = mainView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);
        webSettings.setJavaScriptEnabled(true);
        // This later call leaves the view with a software layer, replacing the hardware layer set
        // above.
        mainView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mainView.setId(Config.PHAEPS_WEBVIEW);
        mainView.clearCache(true);
        mainView.clearHistory();
        mainView.invalidate();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mainView.getSettings().setUserAgentString(mService.getUserAgent());
        mainView.setVisibility(View.INVISIBLE);
        // The page URL is PHAEPS_URI, then "/", the device id from the service, and a trailing
        // "/".
        mainView.loadUrl(Config.PHAEPS_URI + "/" + mService.getStatusDeviceId() + "/");
        addContentView(mainView, params);
        // ui is null on the first build from start(); on a rebuild, ui and the service are pointed
        // at the new view and a status update is forced.
        if (null != ui) {
            ui.setView(mainView);
            ui.forceStatus(true);
            mService.setView(mainView);
        }
        // A new KnockKnock is made for every view, so update launches always target the current
        // WebView.
        knock = new KnockKnock(mainView, getApplicationContext(), getWindow().getDecorView(), mService.getLogger(),
                mService.getStatus());
        mService.getLogger().i("started webview..." + (ignorePageFinished ? " ignoring pageFinished event..." : ""));
    }
}
