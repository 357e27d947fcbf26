package telnovel.phaeps.classes;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger
{

    public static final String PRODUCT = "phaeps";

    /**
     * Holds up to Config.PHAEPS_MAX_LOG_LINES lines. logPosition is the next free slot.
     */
    private String   log[];
    private int      logPosition;

    private Status status;
    private SimpleDateFormat formatter;


    //
    // basic logger class.
    // main functions are i (info), e (error), d (debug) and w (warning)
    // these functions write to the Android log and call log(severity, message)
    // with the given severity string.
    // log(severity, msg) will prefix the message with a timestamp and a severity
    // expression and add it to the (internal) log-array.
    // If Config.PHAEPS_MAX_LOG_LINES is reached, the log array is handed
    // to status and a new array is started.

    public Logger(Status s)
    {

        initLog();
        // Must run before the banner below, since every line is timestamped with it.
        initFormatter();

        String timestamp;

        // Assigned before the banner, because a full array is handed to status.
        status      =  s;
        timestamp   =  formatter.format(new Date());

        i("############################################");
        i("# ");
        i("# ");
        i("# ");
        i("#   " + PRODUCT + " starting: " + timestamp);
        i("# ");
        i("# ");
        i("# ");
        i("#############################################");
    }


    private void initLog()
    {
        log             = new String[Config.PHAEPS_MAX_LOG_LINES];
        logPosition     = 0;
    }


    private void initFormatter()
    {
        formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMAN);
    }


    public void i(String m)
    {
        Log.i(PRODUCT, m);
        log("info", m);
    }


    public void e(String m)
    {
        Log.e(PRODUCT, m);
        log("error", m);
    }


    public void d(String m)
    {
        Log.d(PRODUCT, m);
        log("debug", m);
    }


    public void w(String m)
    {
        Log.w(PRODUCT, m);
        log("warn", m);
    }


    public void log(String severity, String msg)
    {
        String        line;
        String        timestamp;

        timestamp   = formatter.format(new Date());
        line        = timestamp + " " + PRODUCT + " [" + severity + "]  " + msg;

            if (logPosition == Config.PHAEPS_MAX_LOG_LINES)
            {
            status.setLogs(log);
            status.setLogsWaiting(true);
            initLog();
            }

        log[logPosition] = line;
        logPosition++;
    }

}
