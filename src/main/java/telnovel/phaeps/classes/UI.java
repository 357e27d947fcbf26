/*
 * Bundles recovery actions around one WebView and a shared Status. Screenshots are passed to
 * Screenshot. An app restart schedules a relaunch alarm and then ends the process. A wifi restart
 * takes two calls: restartWifi switches wifi off and sets the restarting flag, and enableWifi
 * later switches it on and clears that flag. Until enableWifi runs, that flag makes any further
 * restartWifi call log and return.
 */
package telnovel.phaeps.classes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import telnovel.phaeps.MainScreenActivity;
import telnovel.phaeps.classes.connectivity.Wifi;
import telnovel.phaeps.classes.ui.Screenshot;

public class UI {
    protected Logger logger;
    protected Status status;
    protected WebView view;
    protected Context context;
    protected Screenshot screenshot;

    public UI(Logger logger, Status status, WebView view, Context context) {
        this.logger = logger;
        this.status = status;
        this.view = view;
        this.context = context;
        // Screenshot gets the same Logger and Status, so the flags it checks are the ones this
        // class and forceStatus change.
        this.screenshot = new Screenshot(this.logger, this.status);

        this.logger.i("ui helper class initialized");
    }

    /*
    set View to use
    */
    public void setView(WebView view) {
        this.view = view;
    }

    /*
    force connectivity status
     */
    public void forceStatus(boolean status) {
        // Sets the connected flag that Screenshot.writeScreenshot requires to be true before it
        // captures anything.
        this.status.setIsConnected(status);
    }

    /*
    take a screenshot of the phaeps webview
     */
    public void writeScreenshot() {
        this.screenshot.writeScreenshot(this.view);
    }

    /*
    restore an apps state by scheduling a restart of the main activity,
    tearing down the webview and exiting the process
     */
    public void restartApp() {
        this.logger.i("closing phaeps.");
        Intent mStartActivity = new Intent(this.context, MainScreenActivity.class);

        int mPendingIntentId = 30041979;
        // FLAG_CANCEL_CURRENT cancels any pending intent with this same request code before
        // creating the new one, so repeated restarts leave only one scheduled launch.
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        // The alarm must be set before System.exit below, because nothing in this process runs
        // afterwards; with RTC it fires at wall-clock time now plus the configured interval.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + Config.PHAEPS_MILLIS_CORE_RESTART_APP_INTERVAL, mPendingIntent);

        view.removeAllViews();
        view.clearCache(true);
        view.clearHistory();

        // The WebView is detached from its parent, if it has one, before destroy() is called on
        // it.
        ViewGroup parent = (ViewGroup) view.getParent();

        if (parent != null) {
            parent.removeView(view);
        }

        view.destroy();

        System.gc();
        // Ends the process; the alarm set above then starts MainScreenActivity in a fresh process.
        System.exit(0);
    }

    /*
    restore wifi by disabling it. enabling is done separately via enableWifi
     */
    public void restartWifi() {
        if (this.status.getIsRestartingWifi() == false) {
            this.status.setIsRestartingWifi(true);
            this.logger.i("restarting wifi.");

            Wifi wf = new Wifi(this.context);
            // Stores the moment wifi was switched off in the shared Status.
            this.status.setWifiDisabledOnTick(System.currentTimeMillis());
            wf.disable();

        } else {
            this.logger.i("aborting wifi restart as wifi is already restarting...");
        }
    }


    /**
     * Clears the restarting flag without checking that a restart was in progress, so restartWifi
     * can run again afterwards.
     */
    public void enableWifi() {
        Wifi wf = new Wifi(this.context);
        wf.enable();
        this.status.setIsRestartingWifi(false);
        this.logger.i("wifi restarted.");
    }


}
