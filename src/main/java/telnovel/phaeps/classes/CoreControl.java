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
		
		status.setIsContactingCore(true);
		
		this.coreControl();
		
		status.setIsContactingCore(false);
	}
	
	public void coreControl() {
		
		status.setIsTimerActive(false);
		String result = this.getActionFromCCD();
		
		// the core answers with a hashed command; unknown or empty answers are ignored
		switch (result) {
		
			case "4d3eb42901c7cf00caf26e1d21655d594986f4a527b2feaa9c7343cc2bdd873bfe536ac76adb5a0bcf4d083f19ee8091":
				
				logger.i("*** CONTROL-REQUEST RECEIVED: app shall refresh browser-view now ***");
				status.setCoreControlCommand("4d3eb42901c7cf00caf26e1d21655d594986f4a527b2feaa9c7343cc2bdd873bfe536ac76adb5a0bcf4d083f19ee8091");
				break;
				
			case "ebcdefc177cd45234bc3d6645a6bd416fbbccd0e4d9ecb597e551f9feb715450c1eaeed53b9c043ecc01210db6196017": 
				
				logger.i("*** CONTROL-REQUEST RECEIVED: app shall start recovery mode now ***");
				this.triggerRecoveryMode();
				break;
				
			case "62882107bd7f9655bbe979ed63b26b3b5d59623a867eb94e7089b168aca3e95b8c44829e0ef6a16cc412f3911dc0d4e9": 
				
				logger.i("*** CONTROL-REQUEST RECEIVED: app shall start repair / maintenance-mode now ***");
				this.startRepairMode();
				break;
				
			case "984e718530aeb029467c708118ac7522ffbd4acbda3e177fa2cdafce83ac62edbee5e3f7439654501c58483d3c89ab52":
				
				logger.i("*** CONTROL-REQUEST RECEIVED: app shall start immediate reprovisioning ***");
				this.refreshProvisioning();
				break;
				
			case "e6a3d3f3dbac4b7a42a20b2a9d8dd49525ca90bdf9fdb5d994dbcfe8fa62f1e944a6c2a20739834a89fbcb2e2440dbb0":
				
				logger.i("*** CONTROL-REQUEST RECEIVED: app shall be restarted now ***");
				status.setCoreControlCommand("e6a3d3f3dbac4b7a42a20b2a9d8dd49525ca90bdf9fdb5d994dbcfe8fa62f1e944a6c2a20739834a89fbcb2e2440dbb0");
				break;
				
			case "f4e7ab06fa509b6a5c41802adcc97126234b02855844aa620cd6c2fea9aa5e2b21532155661549eb1e07a9099fda0fbf":
				
				logger.i("*** CONTROL-REQUEST RECEIVED: app shall drop logfile now ***");
				this.dropLogfile();
				break;
				
			case "e003bc5ca79375495b51bff72e08f98d6baa8bed947b3b4881ccbdd762e501adbca96ba540e5909f86341b0f5fbe6a6d":
				
				logger.i("*** CONTROL-REQUEST RECEIVED: app shall dump diagnostics now ***");
				this.dumpDiagnostics();
				break;
				
			case "8de72329b74d12439ea9c00ae73521aaafe2683fa1af8c1b51c541210bce22d78c4bc7247760cd4aa8fa89bfd41a96ed":
				
				logger.i("*** CONTROL-REQUEST RECEIVED: app shall acknowledge wifi alert now ***");
				this.acknowledgeWifiAlert();
				break;
				
			case "5852b93ef7fdc5c207e57117e02e53d0b3a72dc58ea62d0793362761e2318b3afed8e560ca523ddfcefc5dd50f93baf4":
				
				logger.i("*** CONTROL-REQUEST RECEIVED: app shall stop repair / maintenance-mode now ***");
				this.stopRepairMode();
				break;
				
			case "5eaf9816e51dcd863da833eaa33d8fb6e10c114d1a21ec0ba412dae1b123b1ed5c82148b0fc740a40a6f88218a067d69":
				
				logger.i("*** CONTROL-REQUEST RECEIVED: app shall reset wifi now ***");
				status.setCoreControlCommand("5eaf9816e51dcd863da833eaa33d8fb6e10c114d1a21ec0ba412dae1b123b1ed5c82148b0fc740a40a6f88218a067d69");
				break;
				
			case "0120f1fac0413221429bc00614f6ee4958bb9faf9b3f3d1f4404447f7d3a06af1257e417b6e5648932659e127eadc4d4":
				
				logger.i("*** CONTROL-REQUEST RECEIVED: app shall send screenshot now ***");
				status.setForceSendScreenshot(true);
				status.setCoreControlCommand("0120f1fac0413221429bc00614f6ee4958bb9faf9b3f3d1f4404447f7d3a06af1257e417b6e5648932659e127eadc4d4");
				break;
				
			case "4e065045321736241c753b3633e8b49ac18ddc9771e65a60ea373ea8d7ab18dff88779f98a009f7b78edd9a1caa6d389":
				
				logger.i("*** CONTROL-REQUEST RECEIVED: app shall send logs now ***");
				status.setCoreControlCommand("4e065045321736241c753b3633e8b49ac18ddc9771e65a60ea373ea8d7ab18dff88779f98a009f7b78edd9a1caa6d389");
				break;
				
			case "160dec3e1208509607f492fcfb2ef867ff052428a89e5b03746e82d2fc86d3bbaf1ed825ea14935cad544da1e3a75f9e":
				
				logger.i("*** CONTROL-REQUEST RECEIVED: app shall start update now ***");
				status.setCoreControlCommand("160dec3e1208509607f492fcfb2ef867ff052428a89e5b03746e82d2fc86d3bbaf1ed825ea14935cad544da1e3a75f9e");
				break;
		}
		
		status.setIsTimerActive(true);
	}
	
	private String getActionFromCCD() {
		
		String responseString = "";
		
		if (! status.getIsOnline()) {
			
			logger.e("not connected: aborting getActionFromCCD");
			
		} else if (status.getIsSendingLogs() || status.getIsSendingScreenshot()) {
			
			logger.i("logger collision: aborting...");
			
		} else {
		
			Long tsLong = System.currentTimeMillis() / 1000;
			String ts = tsLong.toString();
			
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
			
			client.getConnectionManager().shutdown();
		}
		
		return responseString;
	}
	
	private void triggerRecoveryMode() {
		
		status.setHasErrors(true);
	}
	
	private void triggerKnockKnock() {

	}
	
	private void dumpDiagnostics() {
		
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
		
		status.setIsRepairMode(true);
	}
	
	protected void stopRepairMode() {
		
		status.setIsRepairMode(false);
	}
	
	protected void acknowledgeWifiAlert() {
		
		status.getAlerter().acknowledgeAlerter();
	}
	
	protected void dropLogfile() {
		
		status.setLogs(null);
		status.setLogsWaiting(false);
	}
	
	private void refreshProvisioning() {
		
		coreConfig.startProvisioning();
	}
}
