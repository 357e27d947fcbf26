/*
 * Turns a hidden gesture on the main WebView into a self-update. A touch listener separates taps
 * from drags and runs knockKnock for each tap; eight taps counted from a first one within ten
 * seconds schedule launchUpdate. That method downloads an APK through DownloadManager into
 * external storage. On the completion broadcast it offers the file for installation only if its
 * signers match the running app's. Every knock also hides the system bars and puts the shared
 * status into repair mode, while isDownloading blocks new knocks until the download finishes or
 * fails.
 */
package telnovel.phaeps.classes;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

public class KnockKnock
{
    protected WebView   mainView;
    protected Logger    logger;
    protected View      decorView;
    protected Status    status;

    protected Context applicationContext;

    /**
     * tapCount holds the knocks in the current window and firstTap its start in epoch
     * milliseconds.
     */
    private int     tapCount   = 0;
    private long    firstTap   = 0;
    /**
     * Cleared only by the completion receiver or by a failed launch.
     */
    private boolean isDownloading = false;


    public KnockKnock(WebView iMainView, Context iApplicationContext, View dView, Logger l, Status s)
    {
        mainView           = iMainView;
        logger             = l;
        applicationContext = iApplicationContext;
        decorView          = dView;
        status             = s;

        setOnTouch();
    }


    private void setOnTouch()
    {
        mainView.setOnTouchListener(new View.OnTouchListener()
        {
            public static final int FINGER_RELEASED  = 0;
            public static final int FINGER_TOUCHED   = 1;
            public static final int FINGER_DRAGGING  = 2;
            public static final int FINGER_UNDEFINED = 3;

            private int fingerState = FINGER_RELEASED;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                    // Returning false for down and up leaves those events to the WebView, so
                    // ordinary clicks keep working; only move events are consumed.
                    switch (motionEvent.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                        {
                            // A DOWN that doesn't follow a release marks the gesture undefined;
                            // its UP still knocks, because only dragging is excluded.
                            if (fingerState == FINGER_RELEASED)
                                fingerState = FINGER_TOUCHED;
                            else
                                fingerState = FINGER_UNDEFINED;

                            return false;
                        }


                    case MotionEvent.ACTION_MOVE:

                        fingerState = FINGER_DRAGGING;
                        // Any move, however small, turns the touch into a drag, so its release
                        // won't knock.
                        return true;


                        case MotionEvent.ACTION_UP:

                        if (fingerState != FINGER_DRAGGING)
                        {
                            fingerState = FINGER_RELEASED;
                            knockKnock();
                        }
                        // If the finger was dragging, just continue
                        // and set back to defined state.
                        else
                        {
                            // Inside this branch the state is always DRAGGING, so it returns to
                            // RELEASED.
                            if (fingerState == FINGER_DRAGGING)
                                fingerState = FINGER_RELEASED;
                            else
                                fingerState = FINGER_UNDEFINED;

                        }

                        return false;

                    // Any other action, such as ACTION_CANCEL, leaves the state undefined; the
                    // next DOWN keeps it undefined until an UP resets it to released.
                    default:
                        {
                            fingerState = FINGER_UNDEFINED;
                            return false;
                        }
                }
            }
         });
    }


    public void knockKnock()
    {

        // Hides the navigation and status bars again on every tap; with the sticky immersive flag,
        // a swipe shows them only briefly.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        long   diff;
        Date   tapped;

        if (!isDownloading)
        {

            // Any single knock raises repair mode, so FocusControl stops requesting restarts from
            // the first tap on.
            status.setIsRepairMode(true);

            logger.i("knock knock...");

            tapped = new Date();

            if (tapCount == 0)
            {
                firstTap = tapped.getTime();
            }
            else
            {
                // diff is in whole seconds, truncated, so a tap at 9.9 s still gives 9 and passes
                // the check.
                diff = (tapped.getTime() - firstTap)/1000;

                if ( (10 > diff) )
                {
                    // tapCount counts earlier knocks, so with 7 already counted this is the eighth
                    // tap in the window.
                    if (7 == tapCount)
                    {
                        logger.i("initializing download");
                        isDownloading = true;

                        // Handler() binds to the calling thread's looper, the UI thread for touch
                        // callbacks, and runs launchUpdate there after 500 ms.
                        Handler handlerUpdate = new Handler();
                        handlerUpdate.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                launchUpdate();
                            }
                        }, 500);
                        // -1 becomes 0 after the increment below, so counting restarts; firstTap
                        // is overwritten on the next knock because tapCount is then 0.
                        tapCount = -1;
                    }
                }
                else
                {
                    // A late tap ends the window without starting a new one. With a first tap at 0
                    // s, a tap at 12 s gives diff 12 and resets, and a tap at 13 s then starts a
                    // fresh window.
                    tapCount = -1;
                    firstTap = 0;
                    logger.i("not enough knocks within 10 seconds: resetting...");
                }
            }
            tapCount++;
            logger.i("counted " + tapCount + " within the last 10 seconds");
        }
        else
        {
            logger.i("download already in progress... ");
        }
    }


    public void launchUpdate()
    {
        // Set here as well, so a direct call also blocks further knocks.
        isDownloading = true;

        try
        {
            Uri source                   = Uri.parse("http://updates.example/");
            File destinationFolder       = new File (Environment.getExternalStorageDirectory() + "/phaeps/downloads/");

            if (!destinationFolder.exists())
            {
                logger.i("creating destination folder for downloaded update-packages as it didn't exist yet...");
                logger.i("folder \"" + destinationFolder.toString() + "\" created.");
                destinationFolder.mkdirs();
            }

            Uri destination              = Uri.parse("file://" + destinationFolder.toString() + "/update.apk");

            File testDestinationFile     = new File (destinationFolder.toString() + "/update.apk");

            // Deleting a previous update.apk keeps the path that the receiver verifies and opens
            // pointing at the new download only.
            if (testDestinationFile.exists())
            {
                logger.i("found older version of package: deleting it.");
                logger.i("file \"" + testDestinationFile.toString() + "\" deleted.");
                testDestinationFile.delete();
            }

            final DownloadManager.Request req = new DownloadManager.Request(source);

            logger.i("update initialized... onComplete registering...");

            BroadcastReceiver onComplete  = new BroadcastReceiver()
            {
                public void onReceive(Context ctxt, Intent intent)
                {
                    logger.i("download done: initialising dialog...");
                    // The receiver unregisters itself on its first completion broadcast, so one
                    // launch yields at most one install prompt.
                    applicationContext.unregisterReceiver(this);

                    // The install prompt is reached only when the archive's signer set equals this
                    // app's. Otherwise the file is removed and knocks are accepted again.
                    if (!hasOwnSigningCertificate(testDestinationFile))
                    {
                        logger.e("downloaded package is not signed with the certificate of this app: discarding it.");
                        testDestinationFile.delete();
                        isDownloading = false;
                        return;
                    }

                    Intent promptInstall =
                    new Intent(Intent.ACTION_VIEW).
                    setDataAndType(destination,"application/vnd.android.package-archive");
                    // NEW_TASK is needed because startActivity is called on a non-Activity
                    // context.
                    promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    applicationContext.startActivity(promptInstall);

                    isDownloading = false;
                }
            };

            // Registering before the enqueue call means the completion broadcast can't arrive
            // before anyone listens.
            applicationContext.registerReceiver(onComplete,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

            req.setDestinationUri(destination);

            DownloadManager dm = (DownloadManager) applicationContext.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(req);
        }
        catch (Exception e)
        {
            logger.e("kaputt." + e.getMessage());
            // Clearing the flag after any failure while preparing or enqueueing lets the gesture
            // start a new attempt.
            isDownloading = false;
        }
    }


    private boolean hasOwnSigningCertificate(File apk)
    {
        try
        {
            PackageManager pm      = applicationContext.getPackageManager();
            // getPackageArchiveInfo parses the file without installing it; null means the file
            // isn't a readable package.
            PackageInfo    archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo    own     = pm.getPackageInfo(applicationContext.getPackageName(), PackageManager.GET_SIGNATURES);

            if (archive == null || archive.signatures == null || archive.signatures.length == 0 || own.signatures == null)
            { return false; }

            // Signatures are compared as sets, so their order doesn't matter; one extra or missing
            // signer on either side fails the check.
            return new HashSet<>(Arrays.asList(archive.signatures)).equals(new HashSet<>(Arrays.asList(own.signatures)));
        }
        catch (Exception e)
        {
            logger.e("checking package signature failed: " + e.getMessage());
            // Any exception, such as an unreadable file, counts as a mismatch, so the package is
            // discarded.
            return false;
        }
    }
}
