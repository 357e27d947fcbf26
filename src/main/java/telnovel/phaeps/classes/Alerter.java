/*
 * Raises a WiFi alert made of a blinking icon and a repeating notification sound, and keeps it
 * quiet for a grace period after it is acknowledged. alert() starts two loops, toggleBlinker and
 * startSoundLoop, which re-post themselves on one shared Handler while isAlerting is true.
 * stopAlert() removes every pending callback on that Handler, which ends both loops at once.
 * acknowledgeAlerter records the time in seconds, and alert() then does nothing until the grace
 * time has passed.
 */
package telnovel.phaeps.classes;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.util.Calendar;

import telnovel.phaeps.R;

public class Alerter {
    protected Activity activity;
    protected Logger logger;

    protected Ringtone alertSound;
    protected AudioManager audioManager;
    protected ImageView wlanIcon;
    /**
     * Created on the thread that constructs the Alerter, so both loops run on that thread's
     * looper.
     */
    protected Handler handler = new Handler();

    /**
     * Time in epoch seconds; 0 means never acknowledged, so the first alert always passes the
     * grace check.
     */
    protected long ackTimestamp = 0;
    protected boolean iconVisible = false;
    protected boolean isAlerting = false;

    public Alerter(Activity activity, Logger logger) {
        this.activity = activity;
        this.logger = logger;
        // The activity's layout must contain R.id.wlanIcon, because the blinker uses this view
        // directly.
        this.wlanIcon = activity.findViewById(R.id.wlanIcon);
        initSound();
    }

    public void acknowledgeAlerter () {
        ackTimestamp = System.currentTimeMillis() / 1000L;
        logger.i("alert acknowledged @ " + ackTimestamp + " switching to silence mode for " + Config.PHAEPS_ALERTER_GRACE_TIME + " seconds");
        stopAlert();
    }

    private void initSound() {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        alertSound = RingtoneManager.getRingtone(activity.getApplicationContext(), notification);
        audioManager = (AudioManager)activity.getBaseContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public void alert() {
        long timestamp = System.currentTimeMillis() / 1000L;
        // Example: with PHAEPS_ALERTER_GRACE_TIME at 86400, an acknowledgement at t=1000 silences
        // alerts until t is greater than 87400, a full 24 hours.
        if (timestamp > (ackTimestamp + Config.PHAEPS_ALERTER_GRACE_TIME)) {
            if (!isAlerting) {
                logger.i("WiFi alerter: activated");
                isAlerting = true;
                startBlinker();
                startSoundLoop();
            } else {
                logger.i("WiFi alerter already active: not duplicating alerter event");
            }
        } else {
            logger.i("silence mode: alert has been acknowledged @ " + ackTimestamp + " and will be silent until " +
                    (ackTimestamp + Config.PHAEPS_ALERTER_GRACE_TIME) + ".");
        }
    }

    public void stopAlert() {
        logger.i("WiFi alerter: deactivated");
        // Passing null removes every callback and message on this Handler, which cancels both the
        // blink loop and the sound loop.
        handler.removeCallbacksAndMessages(null);
        setWarningInvisible();
        isAlerting = false;
    }

    private void setWarningVisible() {
        wlanIcon.setVisibility(View.VISIBLE);
        iconVisible = true;
    }

    private void setWarningInvisible() {
        wlanIcon.setVisibility(View.INVISIBLE);
        iconVisible = false;
    }

    private void startBlinker() {
        setWarningInvisible();
        toggleBlinker();
    }

    private void startSoundLoop() {
        // Plays at once and then repeats every 60000 ms until stopAlert clears isAlerting.
        if (isAlerting) {
            playSound();
            handler.postDelayed(new Runnable() {
                public void run() {
                    startSoundLoop();
                }
            }, 60000);
        }
    }

    private void toggleBlinker() {
        if (isAlerting) {
            // The icon stays hidden for 1000 ms and then visible for 2000 ms, making a
            // three-second blink cycle.
            if (!iconVisible) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        setWarningVisible();
                        toggleBlinker();
                    }
                }, 1000);
            } else {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        setWarningInvisible();
                        toggleBlinker();
                    }
                }, 2000);
            }
        } else {
            setWarningInvisible();
        }
    }

    private void playSound() {
        Calendar c = Calendar.getInstance();
        final int hour = c.get(Calendar.HOUR_OF_DAY);
        // only sound during daytime hours and never on sundays
        if (isAlerting && hour >= 7 && hour <= 17 && Calendar.SUNDAY != c.get(Calendar.DAY_OF_WEEK)) {
            setMaximumVolume();
            logger.i("playing sound...");
            try {
                // Play failures are caught and printed, so the sound loop keeps running.
                alertSound.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setMaximumVolume() {
        logger.i("setting volume to max...");
        // The ring stream is raised to its maximum and the ringer set to normal before each play,
        // overriding any silent or vibrate mode.
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        audioManager.setStreamVolume(AudioManager.STREAM_RING, maxVolume, 0);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    }
}
