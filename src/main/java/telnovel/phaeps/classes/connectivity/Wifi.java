/*
 * Switches the device's wifi radio off or on through the system WifiManager, looking the manager
 * up from the stored context on each call and keeping no other state.
 */
package telnovel.phaeps.classes.connectivity;

import android.content.Context;
import android.net.wifi.WifiManager;

public class Wifi {
    protected Context context;

    public Wifi(Context context) {
        this.context = context;
    }

    public void disable() {
        WifiManager wifi = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);

        wifi.setWifiEnabled(false);
    }

    public void enable() {
        WifiManager wifi = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
    }
}
