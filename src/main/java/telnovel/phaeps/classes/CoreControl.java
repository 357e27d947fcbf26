/*
 * Polls the control server once per call for a command addressed to this device and carries it
 * out, either directly or by storing it in Status for other code to act on. start runs trigger,
 * which wraps one coreControl pass in the contacting-core flag; coreControl clears the
 * timer-active flag, fetches the command through getActionFromCCD, dispatches on it and sets the
 * flag again. A reprovisioning command reuses the CoreConfig built in the constructor, so it runs
 * on the same thread before the timer flag is restored.
 */
package telnovel.phaeps.classes;

import android.content.Context;
import android.webkit.WebView;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class CoreControl {
	
	protected Context context;
	protected Diagnostics diags;
	protected Logger logger;
	protected Status status;
	protected WebView contentView;	
	/**
	 * Built here from the same Logger and Status, and reused for every reprovisioning command.
	 */
	protected CoreConfig coreConfig;
	
	public CoreControl(Context context, Logger logger, Status status, Diagnostics diags, WebView contentView) {
		
		this.context = context;
		this.logger = logger;
		this.status = status;
		this.diags = diags;
		this.coreConfig = new CoreConfig(logger, status);
		this.contentView = contentView;
	}
	
	public void start() {
		
		logger.i("core control initializing...");
		this.trigger();
	}
	
	private void trigger() {
		
		// The flag stays true for the whole pass, including any blocking reprovisioning fetch.
		status.setIsContactingCore(true);
		
		this.coreControl();
		
		status.setIsContactingCore(false);
	}
	
	public void coreControl() {
		
		// Kept false while the request and the chosen action run, then set back at the end of the
		// method.
		status.setIsTimerActive(false);
		String result = this.getActionFromCCD();
		
		// the core answers with a hashed command; unknown or empty answers are ignored
		switch (result) {
		
			// Refresh, restart, wifi reset, screenshot, logs and knock-knock only store their hash
			// in Status for other code to pick up; the other commands change Status or run their
			// action here.
			case Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_REFRESH:
				
				logger.i("*** CONTROL-REQUEST RECEIVED: app shall refresh browser-view now ***");
				status.setCoreControlCommand(Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_REFRESH);
				break;
				
			case Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_RECOVERY: 
				
				logger.i("*** CONTROL-REQUEST RECEIVED: app shall start recovery mode now ***");
				this.triggerRecoveryMode();
				break;
				
			case Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_REPAIR: 
				
				logger.i("*** CONTROL-REQUEST RECEIVED: app shall start repair / maintenance-mode now ***");
				this.startRepairMode();
				break;
				
			case Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_PROVISIONING:
				
				logger.i("*** CONTROL-REQUEST RECEIVED: app shall start immediate reprovisioning ***");
				this.refreshProvisioning();
				break;
				
			case Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_RESTART:
				
				logger.i("*** CONTROL-REQUEST RECEIVED: app shall be restarted now ***");
				status.setCoreControlCommand(Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_RESTART);
				break;
				
			case Config.PHAEPS_CORE_CONTROL_HASH_DELETE_LOGS:
				
				logger.i("*** CONTROL-REQUEST RECEIVED: app shall drop logfile now ***");
				this.dropLogfile();
				break;
				
			case Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_DUMPDIAGS:
				
				logger.i("*** CONTROL-REQUEST RECEIVED: app shall dump diagnostics now ***");
				this.dumpDiagnostics();
				break;
				
			case Config.PHAEPS_CORE_CONTROL_HASH_ACKNOWLEDGE_WIFIALERT:
				
				logger.i("*** CONTROL-REQUEST RECEIVED: app shall acknowledge wifi alert now ***");
				this.acknowledgeWifiAlert();
				break;
				
			case Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_STOPREPAIR:
				
				logger.i("*** CONTROL-REQUEST RECEIVED: app shall stop repair / maintenance-mode now ***");
				this.stopRepairMode();
				break;
				
			case Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_WIFIRESET:
				
				logger.i("*** CONTROL-REQUEST RECEIVED: app shall reset wifi now ***");
				status.setCoreControlCommand(Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_WIFIRESET);
				break;
				
			case Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_SCREENSHOT:
				
				logger.i("*** CONTROL-REQUEST RECEIVED: app shall send screenshot now ***");
				// Screenshot is the one command that also raises a flag next to the stored
				// command.
				status.setForceSendScreenshot(true);
				status.setCoreControlCommand(Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_SCREENSHOT);
				break;
				
			case Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_LOGS:
				
				logger.i("*** CONTROL-REQUEST RECEIVED: app shall send logs now ***");
				status.setCoreControlCommand(Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_LOGS);
				break;
				
			case Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_KNOCKKNOCK:
				
				logger.i("*** CONTROL-REQUEST RECEIVED: app shall start update now ***");
				status.setCoreControlCommand(Config.PHAEPS_CORE_CONTROL_HASH_TRIGGER_KNOCKKNOCK);
				break;
		}
		
		status.setIsTimerActive(true);
	}
	
	/**
	 * Returns "" without a request when offline or while a log or screenshot upload runs; returns
	 * "null" when the request throws or answers with a status other than 200, and the body
	 * otherwise.
	 */
	private String getActionFromCCD() {
		
		String responseString = "";
		
		if (! status.getIsOnline()) {
			
			logger.e("not connected: aborting getActionFromCCD");
			
		} else if (status.getIsSendingLogs() || status.getIsSendingScreenshot()) {
			
			logger.i("logger collision: aborting...");
			
		} else {
		
			// Seconds since the epoch, e.g. 1700000000123 ms becomes "1700000000", so the request
			// path changes every second.
			String ts = String.valueOf(System.currentTimeMillis() / 1000);
			
			String controlUri = "http://core.control-server.example/control/" + status.getDeviceId() + "/" + ts + "/";
			responseString = "null";
		
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(controlUri);
			ResponseHandler<String> handler = new BasicResponseHandler();
			
			try {
				HttpResponse response = client.execute(httpGet);
				
				if (200 == response.getStatusLine().getStatusCode()) {
					
					responseString = handler.handleResponse(response);
				}
				
			} catch (Exception e) {
				
				logger.e("exception caught: " + e.getMessage());
			}
			
			// Placed after the try so connections are released whether or not the request threw.
			client.getConnectionManager().shutdown();
		}
		
		return responseString;
	}
	
	private void triggerRecoveryMode() {
		
		// Only flags errors in Status; code reading that flag carries out the recovery.
		status.setHasErrors(true);
	}
	
	private void triggerKnockKnock() {

	}
	
	private void dumpDiagnostics() {
		
		// Writes device, display, memory, wifi and charging details in this fixed order.
		diags.dumpDeviceInformation();
		diags.dumpDisplayInformation();
		diags.dumpMemoryInformation();
		diags.dumpWifiInformation();
		diags.dumpChargingInformation();
		
		logger.i("*** dumped all information - forcing log post ***");
	}
	
	private void resetWifi() {
		
		if (! status.getIsWifiEnabled()) {
			logger.i("wifi already disabled: won't restart wifi now...");
		}
	}
	
	protected void startRepairMode() {
		
		// Repair mode is just this Status flag; stopRepairMode clears it again.
		status.setIsRepairMode(true);
	}
	
	protected void stopRepairMode() {
		
		status.setIsRepairMode(false);
	}
	
	protected void acknowledgeWifiAlert() {
		
		// Status must hold an alerter here, or this call fails with a NullPointerException.
		status.getAlerter().acknowledgeAlerter();
	}
	
	protected void dropLogfile() {
		
		// Dropping the logs and clearing the waiting flag together leaves nothing marked for
		// upload.
		status.setLogs(null);
		status.setLogsWaiting(false);
	}
	
	private void refreshProvisioning() {
		
		// Runs the full provisioning fetch and parse synchronously, so this poll does not finish
		// until it completes.
		coreConfig.startProvisioning();
	}
}
