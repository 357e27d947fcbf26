package telnovel.phaeps.classes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Shared state of the service, the activity and the helper classes.
 */
public class Status {
    protected Context context;
    protected Alerter alerter;

    protected String coreControlCommand = "";
    protected String deviceId;
    protected String[] logs;

    protected boolean logsWaiting = false;
    protected boolean forceSendScreenshot = false;
    protected boolean hasErrors = false;
    protected boolean hasLostFocus = false;
    protected boolean isConnected = false;
    protected boolean isContactingCore = false;
    protected boolean isCoreActive = false;
    protected boolean isCoreProvisioned = false;
    protected boolean isRepairMode = false;
    protected boolean isRestartingWifi = false;
    protected boolean isSendingLogs = false;
    protected boolean isSendingScreenshot = false;
    protected boolean isTimerActive = false;
    protected boolean isWifiEnabled = false;
    protected boolean isWritingScreenshot = false;

    protected double memoryUsageMaximum = 0;
    protected long wifiDisabledOnTick = 0;

    public void setContext(Context context) {
        this.context = context;
    }

    /*
    asks the connectivity manager whether a network is connected
     */
    public boolean getIsOnline() {
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        return info != null && info.isConnected();
    }

    public Alerter getAlerter() {
        return this.alerter;
    }

    public void setAlerter(Alerter alerter) {
        this.alerter = alerter;
    }

    public String getCoreControlCommand() {
        return this.coreControlCommand;
    }

    public void setCoreControlCommand(String coreControlCommand) {
        this.coreControlCommand = coreControlCommand;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String[] getLogs() {
        return this.logs;
    }

    public void setLogs(String[] logs) {
        this.logs = logs;
    }

    public boolean getLogsWaiting() {
        return this.logsWaiting;
    }

    public void setLogsWaiting(boolean logsWaiting) {
        this.logsWaiting = logsWaiting;
    }

    public boolean getForceSendScreenshot() {
        return this.forceSendScreenshot;
    }

    public void setForceSendScreenshot(boolean forceSendScreenshot) {
        this.forceSendScreenshot = forceSendScreenshot;
    }

    public boolean getHasErrors() {
        return this.hasErrors;
    }

    public void setHasErrors(boolean hasErrors) {
        this.hasErrors = hasErrors;
    }

    public void setHasLostFocus(boolean hasLostFocus) {
        this.hasLostFocus = hasLostFocus;
    }

    public boolean getIsConnected() {
        return this.isConnected;
    }

    public void setIsConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public void setIsContactingCore(boolean isContactingCore) {
        this.isContactingCore = isContactingCore;
    }

    public void setIsCoreActive(boolean isCoreActive) {
        this.isCoreActive = isCoreActive;
    }

    public void setIsCoreProvisioned(boolean isCoreProvisioned) {
        this.isCoreProvisioned = isCoreProvisioned;
    }

    public boolean getIsRepairMode() {
        return this.isRepairMode;
    }

    public void setIsRepairMode(boolean isRepairMode) {
        this.isRepairMode = isRepairMode;
    }

    public boolean getIsRestartingWifi() {
        return this.isRestartingWifi;
    }

    public void setIsRestartingWifi(boolean isRestartingWifi) {
        this.isRestartingWifi = isRestartingWifi;
    }

    public boolean getIsSendingLogs() {
        return this.isSendingLogs;
    }

    public void setIsSendingLogs(boolean isSendingLogs) {
        this.isSendingLogs = isSendingLogs;
    }

    public boolean getIsSendingScreenshot() {
        return this.isSendingScreenshot;
    }

    public void setIsSendingScreenshot(boolean isSendingScreenshot) {
        this.isSendingScreenshot = isSendingScreenshot;
    }

    public void setIsTimerActive(boolean isTimerActive) {
        this.isTimerActive = isTimerActive;
    }

    public boolean getIsWifiEnabled() {
        return this.isWifiEnabled;
    }

    public void setIsWifiEnabled(boolean isWifiEnabled) {
        this.isWifiEnabled = isWifiEnabled;
    }

    public boolean getIsWritingScreenshot() {
        return this.isWritingScreenshot;
    }

    public void setIsWritingScreenshot(boolean isWritingScreenshot) {
        this.isWritingScreenshot = isWritingScreenshot;
    }

    public double getMemoryUsageMaximum() {
        return this.memoryUsageMaximum;
    }

    public void setMemoryUsageMaximum(double memoryUsageMaximum) {
        this.memoryUsageMaximum = memoryUsageMaximum;
    }

    public long getWifiDisabledOnTick() {
        return this.wifiDisabledOnTick;
    }

    public void setWifiDisabledOnTick(long wifiDisabledOnTick) {
        this.wifiDisabledOnTick = wifiDisabledOnTick;
    }
}
