/*
 * Fetches a provisioning text for this device from the control server over HTTP and writes each
 * recognised "KEY:value" row into a static field of Config, so later readers of Config see the
 * provisioned timings and thresholds. startProvisioning drives the flow: getProvisioningFromCCD
 * returns the body or the string "null", parseProvisioningData splits the body into rows, and
 * provideConfigFromData maps each key to one field. Status is shared with the caller: it gets the
 * provisioned flag for each row with a value and the core-active flag at the end.
 */
package telnovel.phaeps.classes;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class CoreConfig {
	
	protected Logger logger;
	protected Status status;
	
	public CoreConfig(Logger logger, Status status) {
		
		this.logger = logger;
		this.status = status;
	}
	
	/**
	 * Blocks the calling thread for the whole HTTP request and parse, since the client call is
	 * synchronous.
	 */
	public void startProvisioning() {
		
		String setup = this.getProvisioningFromCCD();
		
		// The "null" sentinel from getProvisioningFromCCD, or an empty body, means there is
		// nothing to apply, so Config keeps its current values.
		if (! setup.equals("") && ! setup.equals("null"))
			this.parseProvisioningData(setup);
		
		// Set on every path, including a failed fetch or a body without one usable row.
		status.setIsCoreActive(true);
	}
	
	private void parseProvisioningData(String setup) {
		
		logger.i("parsing provisioning data...");
		
		// one "KEY:value" pair per row
		String rows[] = setup.split("\n");
		
		for (int i = 0; i < rows.length; i++) {
			
			// Only the text between the first and second colon becomes the value, so "KEY:12:30"
			// yields 12; the key is not trimmed, so "KEY :5" matches no case.
			String info[] = rows[i].split(":");
			
			// rows without a value (blank lines among them) are skipped
			if (info.length < 2)
				continue;
			
			String key = info[0];
			// trimmed, so CRLF line ends and spaces around the value are no part of it
			String value = info[1].trim();
			
			// A bad number is logged and skipped so the remaining rows still apply; e.g.
			// "PHAEPS_HOURS_WIFI_RESET:1.5" throws in Integer.parseInt and leaves that field
			// unchanged.
			try {
				this.provideConfigFromData(key, value);
			} catch (NumberFormatException e) {
				logger.e("invalid provisioning value for " + key + ": " + value);
			}
			
			// Set for each row that has a value, even when its key matched no case or its value
			// failed to parse.
			status.setIsCoreProvisioned(true);
		}
	}
	
	/**
	 * Keys without a matching case are ignored silently; each matching case logs the raw value
	 * before parsing, so a value that fails to parse still shows in the log ahead of the error
	 * line.
	 */
	private void provideConfigFromData(String key, String value) {
		
		switch (key) {
		
			case "PHAEPS_MILLIS_CORE_TRIGGER_INTERVAL":
				logger.i("### configruation provisioning: core timer interval: " + value);
				Config.PHAEPS_MILLIS_CORE_TRIGGER_INTERVAL = Integer.parseInt(value);
				break;
				
			case "PHAEPS_MILLIS_CORE_TRIGGER_SKIP":
				logger.i("### configruation provisioning: core timer skip interval: " + value);
				Config.PHAEPS_MILLIS_CORE_TRIGGER_SKIP = Integer.parseInt(value);
				break;
				
			case "PHAEPS_MILLIS_CORE_CONTROL_TRIGGER_INTERVAL":
				logger.i("### configruation provisioning: core control trigger interval: " + value);
				Config.PHAEPS_MILLIS_CORE_CONTROL_TRIGGER_INTERVAL = Integer.parseInt(value);
				break;
				
			case "PHAEPS_MILLIS_CORE_RESTART_APP_INTERVAL":
				logger.i("### configruation provisioning: grace time before restart after app shutdown: " + value);
				Config.PHAEPS_MILLIS_CORE_RESTART_APP_INTERVAL = Integer.parseInt(value);
				break;
				
			case "PHAEPS_MILLIS_CORE_CONTROL_WAIT_FOR_SCREENSHOT":
				logger.i("### configruation provisioning: grace time after screenshot before posting: " + value);
				Config.PHAEPS_MILLIS_CORE_CONTROL_WAIT_FOR_SCREENSHOT = Integer.parseInt(value);
				break;
				
			case "PHAEPS_FACTOR_MEMORY_USAGE_MAX":
				logger.i("### configruation provisioning: max memory usage factor: " + value);
				// The only float setting, so "0.8" is accepted here while every other case rejects
				// decimals with a NumberFormatException.
				Config.PHAEPS_FACTOR_MEMORY_USAGE_MAX = Float.parseFloat(value);
				break;
				
			case "PHAEPS_MILLIS_UNTIL_FIRST_LOG":
				logger.i("### configruation provisioning: first log post after: " + value);
				Config.PHAEPS_MILLIS_UNTIL_FIRST_LOG = Integer.parseInt(value);
				break;
			
			case "PHAEPS_REPAIR_MODE_DURATION":
				logger.i("### configruation provisioning: repair mode duration: " + value);
				Config.PHAEPS_REPAIR_MODE_DURATION = Integer.parseInt(value);
				break;
				
			case "PHAEPS_MINUTE_LOG_POST_MIN":
				logger.i("### configruation provisioning: log post minute minimum: " + value);
				Config.PHAEPS_MINUTE_LOG_POST_MIN = Integer.parseInt(value);
				break;
				
			case "PHAEPS_MINUTE_LOG_POST_MAX":
				logger.i("### configruation provisioning: log post minute maximum: " + value);
				Config.PHAEPS_MINUTE_LOG_POST_MAX = Integer.parseInt(value);
				break;
				
			case "PHAEPS_MINUTE_LOG_POST_INITIAL_GRACE":
				logger.i("### configruation provisioning: log post initial grace time: " + value);
				Config.PHAEPS_MINUTE_LOG_POST_INITIAL_GRACE = Integer.parseInt(value);
				break;
				
			case "PHAEPS_MINUTE_WIFI_RESET_MIN":
				logger.i("### configruation provisioning: wifi reset minute minimum: " + value);
				Config.PHAEPS_MINUTE_WIFI_RESET_MIN = Integer.parseInt(value);
				break;
				
			case "PHAEPS_MINUTE_WIFI_RESET_MAX":
				logger.i("### configruation provisioning: wifi reset minute maximum: " + value);
				Config.PHAEPS_MINUTE_WIFI_RESET_MAX = Integer.parseInt(value);
				break;
				
			case "PHAEPS_MILLIS_WIFI_RESET":
				logger.i("### configruation provisioning: wifi reset duration: " + value);
				Config.PHAEPS_MILLIS_WIFI_RESET = Integer.parseInt(value);
				break;
				
			case "PHAEPS_MILLIS_WIFI_GRACETIME_AFTER_RESET":
				logger.i("### configruation provisioning: grace time after wifi reset: " + value);
				Config.PHAEPS_MILLIS_WIFI_GRACETIME_AFTER_RESET = Integer.parseInt(value);
				break;
				
			case "PHAEPS_HOURS_WIFI_RESET":
				logger.i("### configuration provisioning: wifi reset every X hours: " + value);
				Config.PHAEPS_HOURS_WIFI_RESET = Integer.parseInt(value);
				break;
				
			case "PHAEPS_DAYS_APP_RESTART":
				logger.i("### configuration provisioning: automatic app restart every X days: " + value);
				Config.PHAEPS_DAYS_APP_RESTART = Integer.parseInt(value);
				break;
				
			case "PHAEPS_MIN_WIFI_PERCENTAGE":
				logger.i("### configruation provisioning: minimum wifi percentage: " + value);
				Config.PHAEPS_MIN_WIFI_PERCENTAGE = Integer.parseInt(value);
				break;
				
			case "PHAEPS_MIN_WIFI_STRENGTH":
				logger.i("### configruation provisioning: minimum wifi strength: " + value);
				Config.PHAEPS_MIN_WIFI_STRENGTH = Integer.parseInt(value);
				break;
				
			case "PHAEPS_MAXIMUM_LOG_FILESIZE":
				logger.i("### configruation provisioning: log maximum filesize: " + value);
				Config.PHAEPS_MAXIMUM_LOG_FILESIZE = Integer.parseInt(value);
				break;
				
			case "PHAEPS_ALERTER_GRACE_TIME":
				logger.i("### configruation provisioning: wifi alert acknowledge grace time: " + value);
				Config.PHAEPS_ALERTER_GRACE_TIME = Integer.parseInt(value);
				break;
		}
	}
	
	/**
	 * Returns the response body on status 200 and the string "null" otherwise; any exception,
	 * network failure included, is logged and also yields "null".
	 */
	private String getProvisioningFromCCD() {
		
		// The device id from Status selects the per-device provisioning resource on the server.
		String controlUri = "http://core.control-server.example/control/" + status.getDeviceId() + "/provisioning/";
		String responseString = "null";
		
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(controlUri);
			HttpResponse response = client.execute(httpGet);
			
			if (200 == response.getStatusLine().getStatusCode()) {
				
				ResponseHandler<String> handler = new BasicResponseHandler();
				responseString = handler.handleResponse(response);
			}
			
			// Releases the client's connections once the body has been read.
			client.getConnectionManager().shutdown();
			
		} catch (Exception e) {
		
			logger.e("caught exception: " + e.getMessage());
		}
		
		return responseString;
	}
}
