/*
 * Tracks whether the app's activities still hold the foreground by counting resume and pause
 * callbacks from the Application lifecycle, and writes the outcome to the shared status. Once
 * pauses catch up with resumes, focus counts as lost. Unless status reports repair mode, a restart
 * command is then written to status for other code to act on. The counters only grow; nothing here
 * resets them.
 */
package telnovel.phaeps.classes;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class FocusControl implements Application.ActivityLifecycleCallbacks
{
    private Logger  logger;
    private Status  status;
    private int     paused;
    private int     resumed;
    private int     started;
    private int     stopped;


    public FocusControl(Logger l, Status s)
    {
        logger = l;
        status = s;
    }


    ///////////////////////////////////////////////////////////////////////////////
    //
    // activity lifecycle callback methods.
    // we check for changes in focus ourself: once paused calls catch up with resumed
    // calls, focus is considered lost and, unless repair mode is active, a restart
    // is requested.
    //


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    { }


    @Override
    public void onActivityDestroyed(Activity activity)
    { }


    @Override
    public void onActivityResumed(Activity activity)
    {
        resumed++;

        // After one resume and one pause both counters are 1; the next resume makes resumed 2,
        // which is greater than 1, so focus counts as regained.
        if (resumed <= paused)
        { status.setHasLostFocus(true); }
        else
        { status.setHasLostFocus(false); }
    }


    @Override
    public void onActivityPaused(Activity activity)
    {
        paused++;

        // Starting from resumed 1 and paused 0, a pause makes paused 1; since 1 <= 1, focus is
        // lost.
        if (resumed <= paused)
        {
            logger.w("phaeps lost main focus.");
            status.setHasLostFocus(true);

            if (!status.getIsRepairMode())
            {
                logger.w("repair mode is not active: restarting phaeps immediately to gain focus.");
                // This only writes the command hash into status; acting on it is left to whoever
                // reads the command.
                status.setCoreControlCommand(Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_RESTART);
            }
            else
            { logger.i("repair mode is active: will wait until repair mode has ended."); }
        }
        else
        { status.setHasLostFocus(false); }
    }


    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    { }


    @Override
    public void onActivityStarted(Activity activity)
    {
        started++;
    }


    @Override
    public void onActivityStopped(Activity activity)
    {
        stopped++;
    }

}
