/*
 * Collects device diagnostics (Wi-Fi, battery, display, device, process and memory data) and
 * writes them as log lines through the shared logger. It also reports results into the shared
 * status object: error and connection flags, a memory ceiling, and repair mode. Wi-Fi readers go
 * through refreshWifiDiagnostics, which replaces the cached connection snapshot. Battery readers
 * depend on resetBatteryIntent having stored a sticky battery intent before
 * refreshBatteryInformation reads it. The constructor runs both refreshes once, then logs an
 * initial report that includes a blocking reachability probe of the gateway.
 */
package telnovel.phaeps.classes;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class Diagnostics
{
	/**
	 * Timeout in milliseconds passed to InetAddress.isReachable in checkConnectivity, so each
	 * probe blocks its caller for up to about one second.
	 */
	private final static int INT_MAX_PING = 1000;

    private Logger          logger;
    /**
     * Shared status object this class writes into: error flag, connection state, memory ceiling
     * and repair mode.
     */
    protected Status        status;
    private WifiManager     wifiMgr;
    /**
     * Snapshot of the Wi-Fi connection that doesn't update by itself; readers call
     * refreshWifiDiagnostics first to replace it.
     */
    private WifiInfo        wifiInfo;

    private Context         mainContext;
    private Activity        activity;
    private WebView	        view;
    private TextView        debugger;

    /**
     * Last sticky ACTION_BATTERY_CHANGED intent; refreshBatteryInformation reads every battery
     * value from it, so resetBatteryIntent must have run before.
     */
    private Intent          batteryStatus;
    private IntentFilter    batteryFilter;

    /**
     * Raw signal in dBm, a negative number, as last read by checkWifiStrength.
     */
    private int	            wifiRssi;
    public  int	            wifiStrength;
    /**
     * Signal level times ten, so it ranges from 0 to 90 in steps of ten.
     */
    public  int	            wifiPercentage;

    public  int             batteryVoltage;  // battery voltage in millivolts.
    public  int				batteryLevel;    // battery level.
    public  boolean			isCharging;      // is device charging?
    public  boolean			chargingUSB;     // is device being charged over usb?
    public  boolean			chargingAC;      // is device being charged over ac?

    public  Canvas			canvas;


    /**
     * Construction does real work: it fills the Wi-Fi and battery snapshots, then logs version,
     * display, device and Wi-Fi details, including a gateway probe, so it can take over a second.
     */
    public Diagnostics(Logger l, Status s, Context c)
    {
        this.logger      = l;
        this.status      = s;
        this.mainContext = c;

        logger.i("initializing diagnostics module...");
        initDiagnostics();
        logger.i("fetching some basic informations...");
        writeDebugInformation();
        dumpWifiInformation();
        resetBatteryIntent();
    }


    //////////////////////////////////////////////////////////////////////
    //
    // private methods
    //


    private void initDiagnostics()
    {
        // Wi-Fi first, then battery. refreshBatteryInformation dereferences batteryStatus, so
        // resetBatteryIntent has to set it just before.
        refreshWifiDiagnostics();
        resetBatteryIntent();
        refreshBatteryInformation();
    }


    private void resetBatteryIntent()
    {
        batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver subscribes nothing; it only returns the current sticky
        // broadcast, a one-time snapshot that must be fetched again to see newer battery values.
        batteryStatus = mainContext.registerReceiver(null, batteryFilter);
    }


    private void refreshWifiDiagnostics()
    {
        wifiMgr  = (WifiManager)mainContext.getSystemService(Context.WIFI_SERVICE);
        // getConnectionInfo hands back a new snapshot on each call, which is why every reader
        // refreshes before taking RSSI or addresses.
        wifiInfo = wifiMgr.getConnectionInfo();
    }


    private void setBatteryLevel(int l)
    {
        batteryLevel = l;
    }


    private void setBatteryVoltage(int v)
    {
        batteryVoltage = v;
    }


    private void setCharging(boolean charging, boolean usb, boolean ac)
    {
        isCharging  = charging;
        chargingUSB = usb;
        chargingAC  = ac;
    }


    private void stopDebugger()
    {
        // Clearing repair mode means FocusControl will again request a restart the next time focus
        // is lost.
        status.setIsRepairMode(false);
    }



    //////////////////////////////////////////////////////////////////////
    //
    // public methods
    //


    public String getSoftwareVersion()
    {
        PackageManager manager  = mainContext.getPackageManager();
        PackageInfo    info     = null;

        // Looks up this app's own package; flags 0 request no extra data beyond the version
        // fields.
        try { info = manager.getPackageInfo(mainContext.getPackageName(), 0); }
        catch (PackageManager.NameNotFoundException e)
        {
            logger.e("caught exception: " + e.getMessage());
        }

        return info.versionName;
    }


    public void writeDebugInformation()
    {
        logger.i(Logger.PRODUCT + " software version: " + getSoftwareVersion());
        dumpDisplayInformation();
        dumpDeviceInformation();
    }


    public String getIpAddress(Context ctx)
    {
        // The address comes from the cached wifiInfo, so it is only as fresh as the last
        // refreshWifiDiagnostics call; formatIpAddress turns the packed int into dotted form.
        return Formatter.formatIpAddress(wifiInfo.getIpAddress());
    }


    public void dumpWifiStrength()
    {
        checkWifiStrength();
        logger.i("wifi signal strength: " + wifiRssi);
        logger.i("wifi signal percentage: " + wifiPercentage);

    }


    public void dumpWifiInformation()
    {
        // Refreshes first so the supplicant state, SSID and addresses below describe the
        // connection as it is now.
        refreshWifiDiagnostics();

        SupplicantState supState        = wifiInfo.getSupplicantState();
        NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(supState);
        DhcpInfo                  info  = wifiMgr.getDhcpInfo();
        String                    ownIP;
        String                    ownSSID;
        String                    gatewayIP = Formatter.formatIpAddress(info.gateway);
        boolean                   isWifiReachable = false;

        if (gatewayIP.equals("0.0.0.0"))
        {
            logger.i("wifi connectivity broken: gateway ip address is not valid");
        }
        else
        { isWifiReachable = checkConnectivity(gatewayIP); }

        // This first reflects gateway reachability alone. In the connected branch below it is
        // overwritten by the own-address check, so a valid own address with an unreachable gateway
        // ends with hasErrors false.
        status.setHasErrors(!isWifiReachable);

        ownSSID = wifiInfo.getSSID();
        logger.i("wifi state: " + state.toString());

        if ( (state == NetworkInfo.DetailedState.CONNECTED) ||
             (state == NetworkInfo.DetailedState.OBTAINING_IPADDR))
        {

            ownIP     = Formatter.formatIpAddress(wifiInfo.getIpAddress());

            if (ownIP.equals("0.0.0.0"))
            {
                logger.i("wifi connectivity broken: own ip address is not valid");
                status.setHasErrors(true);
            }
            else
            { status.setHasErrors(false); }

            checkWifiStrength();

            logger.i("wifi signal strength: " + wifiRssi);
            logger.i("wifi signal percentage: " + wifiPercentage);
            logger.i("wifi id: " + ownSSID);
            logger.i("wifi ip address: " + ownIP);
            logger.i("wifi mac address: " + wifiInfo.getMacAddress());
            logger.i("wifi link speed: " + wifiInfo.getLinkSpeed());
            logger.i("wifi access point mac: " + wifiInfo.getBSSID());
            logger.i("wifi access point reachable: " + (isWifiReachable ? "1" : "0"));
        }

        List<ScanResult> networkList = wifiMgr.getScanResults();

        if (networkList != null)
        {
            for (ScanResult network : networkList)
            {
                // getSSID wraps UTF-8 names in double quotes while ScanResult.SSID is unquoted, so
                // both forms are compared. Every matching scan entry, one per access point of that
                // network, gets logged.
                if ( (ownSSID.equals(network.SSID)) || (ownSSID.equals("\"" + network.SSID + "\"")) )
                {
                    String capabilities = network.capabilities;
                    logger.i("wifi network capabilities: " + capabilities);

                    // WPA2 must be tested before WPA because any capabilities string containing
                    // "WPA2" also contains "WPA".
                    if (capabilities.contains("WPA2"))
                    { logger.i("wifi security: wpa2"); }
                    else
                    if (capabilities.contains("WPA"))
                    { logger.i("wifi security: wpa"); }
                    else
                    if (capabilities.contains("WEP"))
                    { logger.i("wifi security: wep"); }
                    else
                    { logger.i("wifi security: none"); }
                }
            }
        }
    }


    public void checkWifiStrength()
    {

        refreshWifiDiagnostics();

        int rssi = wifiInfo.getRssi();
        // calculateSignalLevel buckets the RSSI into levels 0 to 9. A level of 7 gives 7 / 10 *
        // 100 = 70 percent, and the top level gives 90.
        int level = WifiManager.calculateSignalLevel(rssi, 10);
        int percentage = (int)(((double)level / 10) * 100);

        wifiRssi       = rssi;
        wifiPercentage = percentage;
        // Strength is 100 plus the dBm value. For example, an rssi of -55 gives 100 - 55 = 45.
        wifiStrength   = 100 - rssi * -1;
    }


    public void dumpDisplayInformation()
    {
        WindowManager wm      = (WindowManager)mainContext.getSystemService(Context.WINDOW_SERVICE);
        Display       display = wm.getDefaultDisplay();
        DisplayMetrics mMetrics = new DisplayMetrics();
        Point po = new Point();

        // getSize gives the default display's size in pixels; getMetrics adds density details,
        // which are logged through DisplayMetrics.toString.
        display.getSize(po);
        display.getMetrics(mMetrics);

        int width  = po.x;
        int height = po.y;

        logger.i("screen dimensions: " + width + "x" + height + " @ " + mMetrics.toString());
    }


    public void dumpDeviceInformation()
    {
        logger.i("os version: " + System.getProperty("os.version"));
        logger.i("os build: " + android.os.Build.VERSION.SDK_INT);
        logger.i("device: " + android.os.Build.DEVICE);
        logger.i("model: " + android.os.Build.MODEL);
        logger.i("product: " + android.os.Build.PRODUCT);
    }


    public void dumpProcessInformation()
    {
        ActivityManager activityManager = (ActivityManager)this.mainContext.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> procInfos          = activityManager.getRunningAppProcesses();

        ActivityManager.MemoryInfo                  systemMemoryInfo   = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(systemMemoryInfo);

        // Keying by pid in a TreeMap keeps the output in ascending pid order, with one name per
        // pid.
        Map<Integer, String> pidMap = new TreeMap<>();

        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procInfos)
        { pidMap.put(runningAppProcessInfo.pid, runningAppProcessInfo.processName); }

        Collection<Integer> keys = pidMap.keySet();

        for(int key : keys)

        {
            // Memory is queried one pid at a time, so each result belongs to the pid in pids[0],
            // which doubles as the log label.
            int pids[] = new int[1];
            pids[0] = key;
            Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pids);

            for(Debug.MemoryInfo pidMemoryInfo: memoryInfoArray)
            {

                // The Debug.MemoryInfo totals are in kilobytes.
                logger.i(String.format("memory info for pid %d [%s], dirty: [%s], total pss: [%s], shared dirty: [%s]",
                        pids[0],
                        pidMap.get(pids[0]),
                        pidMemoryInfo.getTotalPrivateDirty(),
                        pidMemoryInfo.getTotalPss(),
                        pidMemoryInfo.getTotalSharedDirty()
                ));
            }
        }
    }


    public void dumpMemoryInformation()
    {
	    long     totalMem;
        long     freeMem;
        long     usedMem;
        long     ownMem;
        double   maxOwnMem;

        ActivityManager manager   = (ActivityManager)this.mainContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

        manager.getMemoryInfo(memoryInfo);
        // Dividing bytes by 1048576 (1024 * 1024) gives whole megabytes, truncated; usedMem is the
        // difference of the two truncated values.
        totalMem    = memoryInfo.totalMem/1048576;
        freeMem     = memoryInfo.availMem/1048576;
        usedMem     = totalMem - freeMem;

        // Runtime.totalMemory is the heap currently reserved by this process's VM, not the part in
        // use, converted here to kilobytes.
        ownMem      = Runtime.getRuntime().totalMemory()/1024;

        logger.i("system memory: total " 	+ totalMem + "M, available " + freeMem + "M, used " + usedMem + "M");
        logger.i("own memory usage: " 	+ ownMem   +"K");

        // set the base for our maximum own memory usage once, if it isn't set yet
        // and wifi is enabled.

        if ((status.getMemoryUsageMaximum() == 0) && (status.getIsWifiEnabled()))
        {
            // The ceiling stays in kilobytes. With 20480K of current heap it is 20480 times the
            // configured factor. Because it is only set while the stored value is 0, later calls
            // don't move it.
            maxOwnMem   = ownMem * Config.PHAEPS_FACTOR_MEMORY_USAGE_MAX;
            logger.i("maximum memory usage: " + maxOwnMem);
            status.setMemoryUsageMaximum(maxOwnMem);
        }
    }


    public void dumpChargingInformation()
    {
        // Fetching a fresh sticky intent first makes the logged values current;
        // refreshBatteryInformation alone would re-read the old snapshot.
        resetBatteryIntent();
        refreshBatteryInformation();

        // Voltage arrives in millivolts, so 4123 logs as 4.123V.
        float voltage = batteryVoltage / 1000f;

        logger.i("battery level: " + batteryLevel);
        logger.i("battery voltage: " + voltage + "V");
        logger.i("charging: " + (isCharging ? "1" : "0"));
        logger.i("charging usb: " + (chargingUSB ? "1" : "0"));
        logger.i("charging ac: " + (chargingAC ? "1" : "0"));
    }


    public String getUniqueInstallationID()
    {
        final TelephonyManager tm = (TelephonyManager) mainContext.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice;
        final String tmSerial;

        // Either telephony value may be null, which selects the fallback in the branch below.
        tmDevice   = tm.getDeviceId();
        tmSerial   = tm.getSimSerialNumber();

        final String androidId  = Settings.Secure.getString(mainContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The 32-bit hash is widened to long, forming the UUID's most significant half. A negative
        // hash sign-extends, filling the upper 32 bits with ones.
        long   l  = androidId.hashCode();
        int    i  = 0;

        // The device id wins over the SIM serial; with neither, the low half is 0. The same inputs
        // always give the same string, since String.hashCode is deterministic.
        if (tmDevice != null)
        { i = tmDevice.hashCode(); }
        else
        if (tmSerial != null)
        { i = tmSerial.hashCode(); }

        UUID deviceUuid = new UUID(l, i);

        return deviceUuid.toString();
    }


    /**
     * Resolves checkHost, probes it within INT_MAX_PING milliseconds, and mirrors the answer into
     * status.setIsConnected.
     */
    public boolean checkConnectivity(String checkHost)
    {

        boolean				result 		= false;
        InetAddress 		hostAddr;

        try
        {
            hostAddr   = InetAddress.getByName(checkHost);

            if  (hostAddr.isReachable(INT_MAX_PING))
            {
                status.setIsConnected(true);
                result = true;
                logger.i("connectivity to '" + checkHost + "' is good.");
            }
            else
            {
                status.setIsConnected(false);
                logger.i("connectivity seems to be down: no answer from '" + checkHost + "' within " + INT_MAX_PING + " ms");
            }
        }

        catch (Exception e)
        {
            // On an exception the status connection flag keeps its previous value and the method
            // returns false.
            logger.e("connectivity check caught exception: " + e.getMessage());
        }


    return result;
    }


    protected void refreshBatteryInformation()
    {
        int     level;
        int     voltage;
        int     chargePlug;

        boolean isCharging;
        boolean usbCharge;
        boolean acCharge;

        // EXTRA_LEVEL is the raw level, not scaled by EXTRA_SCALE; -1 is returned when the extra
        // is absent.
        level       = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        setBatteryLevel(level);

        voltage     = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        setBatteryVoltage(voltage);

        chargePlug  = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // EXTRA_PLUGGED is 0 on battery and a plug-type constant otherwise. Only USB and AC get
        // their own flags, so any other plug type sets isCharging alone.
        isCharging   = (chargePlug != 0);
        usbCharge    = (chargePlug == BatteryManager.BATTERY_PLUGGED_USB);
        acCharge     = (chargePlug == BatteryManager.BATTERY_PLUGGED_AC);

        setCharging(isCharging, usbCharge, acCharge);
    }


    public void setView(WebView v)
    {
	    view = v;
    }
}
