/*
 * Shows the app's settings screen and keeps each preference's summary in step with its stored
 * value, through a listener that is registered in onCreate and removed in onDestroy. Clicking
 * Version sends a CheckVersion request on a background task and may offer a new build to install.
 * Clicking Question asks for a text and sends it along with device details. Each background task
 * is registered with AsyncTaskPool, and a wait dialog is shown before it starts. That dialog is
 * closed either in onPostExecute or at once when the pool returns no task. onDestroy cancels any
 * task that is still running.
 */
package com.valmefen.gyoa.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.valmefen.gyoa.entity.ErrorCode;
import com.valmefen.gyoa.entity.StringResult;
import com.valmefen.gyoa.entity.Version;
import com.valmefen.gyoa.trans.RequestPacket;
import com.valmefen.gyoa.trans.ResponseHandler;
import com.valmefen.gyoa.trans.ServerException;
import com.valmefen.gyoa.trans.TransServer;

public class Setting extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * The installed package's versionCode, or 0 if the package lookup fails. It is sent to the
	 * server as versionCode and compared with the server's VersionCode.
	 */
	private int version_id;
	/**
	 * Kept as "0.0" when the package lookup throws, and shown in the Version summary.
	 */
	private String version_name="0.0";
	private String act = null;
	
	@Override  
	protected void onCreate(Bundle savedInstanceState) {
		Utility.addAct(this);
		
		super.onCreate(savedInstanceState);
		
		act = getIntent().getStringExtra("act");
		
		// Must run before any findPreference call below, because until the XML is inflated those
		// lookups return null and setSummary would throw.
		addPreferencesFromResource(R.xml.setting);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		try {
			 // Flags 0 are enough, since only the version fields of PackageInfo are read.
			 PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
	         version_id = info.versionCode;
	         System.out.println("version_id:"+version_id);
	         version_name = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		findPreference("HttpServerHost").setSummary(Utility.getHttpServerHost(this));
		findPreference("Version").setSummary(Utility.format(getString(R.string.setting_version_summ),version_name));
		// The stored action is used as an index into the ClientContactActions labels, so it must
		// stay within that array's bounds.
		findPreference("ClickContactAction").setSummary(getString(R.string.setting_clickcontactaction_summ)+getResources().getStringArray(R.array.ClientContactActions)[Utility.getClickContactAction(this)]);
		
		setIntervalSumm(Utility.getHeartRateInterval(this));
		
		// Registered only after every summary has been filled in, and paired with the unregister
		// call in onDestroy.
		preferences.registerOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Looks up the label for an interval by scanning the value array and taking the label at the
	 * same index; the two arrays must therefore line up one to one. For example, values
	 * {"10","30"} with currInterval 30 match at index 1, and the label at index 1 becomes the
	 * summary. With no match the summary is left as it was, and a non-numeric value makes parseInt
	 * throw.
	 */
	private void setIntervalSumm(int currInterval){
		String[] intervalOptions = getResources().getStringArray(R.array.CheckServerInterval);
		String[] intervalOptionsValue = getResources().getStringArray(R.array.CheckServerIntervalValue);
		
		for (int i = 0; i < intervalOptionsValue.length; i++) {
			if(currInterval==Integer.parseInt(intervalOptionsValue[i])){
				findPreference("HeartRateInterval").setSummary(intervalOptions[i]);
				break;
			}
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The back key is not consumed here, so super.onKeyDown still applies the default back
			// handling after goBack.
			goBack();
			break;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	private void goBack(){
	}
	
	@Override  
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {  
          
        if (preference.getKey().equals("About")) {
			Intent intent = new Intent(this,About.class);
			startActivity(intent);
		}else if(preference.getKey().equals("Version")){
			checkUpdate();
		}else if (preference.getKey().equals("Question")) {
			// The input box is built in code, four lines tall with text anchored at the top, so a
			// multi-line question can be typed into the dialog.
			final EditText txtMsg = new EditText(this);
			txtMsg.setHint(R.string.setting_question);
			txtMsg.setLines(4);
			txtMsg.setGravity(Gravity.TOP);
			
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.setting_question)) 
			.setView(txtMsg)
			.setPositiveButton(getString(R.string.btn_ok),new DialogInterface.OnClickListener() {  
		        @Override  
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	// While an earlier question is still being sent, the click is only logged, so
		        	// two submissions never run at the same time.
		        	if(taskQuestion!=null&&taskQuestion.getStatus().equals(AsyncTask.Status.RUNNING)){
						Utility.println("taskQuestion is busy");
					}else{
						dialog.dismiss();
						
						String msg  = txtMsg.getText().toString();
						// An empty text only shows a toast, and no request is made.
						if(msg.length()<=0){
							Utility.showToast(Setting.this, R.string.setting_question_empty,0);
						}else{
							Utility.showWaitDialog(Setting.this, R.string.alert_wait,false);
							
				            RequestPacket request = new RequestPacket();
							request.serviceNameSpace = Utility.getServiceNameSpace(Setting.this);
							request.servicePath = "/UserInterFace.asmx";
							request.action = "Question";
							request.addArgument("authCode", Utility.getTicket(Setting.this).AuthCode);
							request.addArgument("content", msg);
							request.addArgument("model", Build.MODEL);
							request.addArgument("osName", "Android");
							request.addArgument("osVersion", Build.VERSION.RELEASE);
							
							DisplayMetrics dm = new DisplayMetrics();  				
							getWindowManager().getDefaultDisplay().getMetrics(dm);
							// Sent as width*height in pixels, for example 720*1280.
							request.addArgument("resolution", dm.widthPixels+"*"+dm.heightPixels);
							
							ConnectivityManager manager = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
				            request.addArgument("network", manager.getActiveNetworkInfo());
							
				            // AsyncTaskPool.addTask can return null. In that case no task runs and
				            // onPostExecute will never close the wait dialog, so it is closed here
				            // instead.
				            taskQuestion = (AsyncTaskQuestion) AsyncTaskPool.addTask(new AsyncTaskQuestion());
							if(taskQuestion!=null)
								taskQuestion.execute(request);
							else
								Utility.cancelWaitDialog();
						}
					}
		        }
			})
			.setNeutralButton(getString(R.string.btn_cancel),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).create().show();
		}
          
        // Falls through to super for every key so that the default click handling still applies.
        return super.onPreferenceTreeClick(preferenceScreen, preference);  
    }
	
	private void checkUpdate(){
		// Uses the same busy guard as the question task: a repeat click during a running check is
		// only logged.
		if(taskCheckUpdate!=null&&taskCheckUpdate.getStatus().equals(AsyncTask.Status.RUNNING)){
			Utility.println("taskCheckUpdate is busy");
		}else{
			Utility.showWaitDialog(this, R.string.alert_wait,false);
			
			RequestPacket request = new RequestPacket();
			request.serviceNameSpace = Utility.getServiceNameSpace(this);
			request.servicePath = "/UserInterFace.asmx";
			request.action = "CheckVersion";
			request.addArgument("authCode", Utility.getTicket(this).AuthCode);
			request.addArgument("client", Utility.CLIENT_NAME);
			// The server receives the installed versionCode together with the client name.
			request.addArgument("versionCode", version_id);
			
			taskCheckUpdate = (AsyncTaskCheckUpdate) AsyncTaskPool.addTask(new AsyncTaskCheckUpdate());
			if(taskCheckUpdate!=null)
				taskCheckUpdate.execute(request);
			else
				Utility.cancelWaitDialog();
		}
	}
	
	/**
	 * Holds the most recent update-check task, which the busy check and onDestroy inspect.
	 */
	AsyncTaskCheckUpdate taskCheckUpdate = null;
	/**
	 * Hands its outcome back in a Message. arg1 holds a string resource id for an error, arg2 is
	 * set to 200 on success, and the parsed Version sits in the data Bundle under "Result".
	 */
	class AsyncTaskCheckUpdate extends AsyncTask<RequestPacket, Void, Message>{

		@Override
		protected Message doInBackground(RequestPacket ...param) {
			RequestPacket request = param[0];
			
			// The callbacks fill msg, which is returned right after request(). The results only
			// arrive if TransServer.request calls the handler before it returns.
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(Setting.this));
			server.request(request, new ResponseHandler() {
				
				@Override
				public void onError(Object source, RequestPacket request, Exception ex) {
					System.out.println(request.action+" onError");
					
					// The exact class is compared, so a subclass of ServerException is reported as
					// a network error.
					if(ex.getClass().equals(ServerException.class)){
						msg.arg1 = R.string.alert_ServerErr;
					}else{
						msg.arg1 = R.string.alert_NetWorkErr;
					}
				}
				
				@Override
				public void onReceive(Object source, RequestPacket request, String result) {
					// A reply of at most two characters is treated as an error code and mapped by
					// ErrorCode.getError. Anything longer is parsed as a Version.
					if(result.length()<=2){
						msg.arg1 = ErrorCode.getError(result);
					}else{
						msg.arg2 = 200;
						Version version = Version.parse(result);
			            
						Bundle data = new Bundle();
			            data.putParcelable("Result",version);
			            msg.setData(data);
					}
				}
			});
			return msg;
		}
		
		@Override
		protected void onPostExecute(Message msg) {
			if (isCancelled()) {
			     Utility.println(toString() + " had call cancel.");
			}else { 
				if(msg.arg2 == 200){
					final Version version = (Version) msg.getData().getParcelable("Result");
					// Only a strictly higher server code opens the dialog. With version_id 5, a
					// server VersionCode of 6 prompts, while 5 or lower shows the up-to-date
					// toast.
					if(version.VersionCode>version_id){
						AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this)
							.setTitle(getString(R.string.Setting_version_foundnew))
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									// Backing out of a required update closes this screen.
									if(version.Necessary){
										dialog.dismiss();
										finish();
									}
								}
							})
							.setMessage(Utility.format(getString(R.string.Setting_version_updatelog),version.VersionName,version.UpdateLog))
							.setPositiveButton(getString(R.string.btn_updatenow), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Installation goes ahead only when the SD card is writable.
									// Otherwise a toast is shown, and for a required update the
									// dialog is also dismissed.
									if(Utility.getSDCanWrite()){
										dialog.dismiss();
										Utility.installUpdate(Setting.this, version.Url, version.Necessary);
									}else{
										Toast.makeText(Setting.this, R.string.alert_SDCardInvalid, Toast.LENGTH_LONG).show();
										if(version.Necessary){
											dialog.dismiss();
										}
									}
								}
							});
						// The Ignore button is added only for optional updates. It commits the
						// skipped VersionCode under "IgnoreUpdate" before showing a toast.
						if(!version.Necessary){
							builder.setNeutralButton(getString(R.string.btn_ignore),new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Setting.this);
									SharedPreferences.Editor editor =  preferences.edit();
									editor.putInt("IgnoreUpdate", version.VersionCode);
									editor.commit();
									
									dialog.dismiss();
									Toast.makeText(Setting.this, R.string.Setting_version_waitnext, Toast.LENGTH_LONG).show();
								}
							});
						}
						builder.create().show();
					}else{
						Toast.makeText(Setting.this, R.string.Setting_version_updated, Toast.LENGTH_LONG).show();
					}
				}else{
					// On failure, arg1 holds the message resource chosen by the callbacks.
					Toast.makeText(Setting.this, msg.arg1, Toast.LENGTH_LONG).show();
				}
				
				// Runs for both success and failure, so the wait dialog is closed and the pool
				// entry is released either way.
				Utility.cancelWaitDialog();
				AsyncTaskPool.finishTask(this);
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A cancelled task is released with cancelTask rather than finishTask.
			AsyncTaskPool.cancelTask(this);
		}
	}
	
	AsyncTaskQuestion taskQuestion = null;
	/**
	 * Sends the question. arg1 always carries the message to show, and arg2 becomes 200 only when
	 * the server's StringResult parses as true.
	 */
	class AsyncTaskQuestion extends AsyncTask<RequestPacket, Void, Message>{

		@Override
		protected Message doInBackground(RequestPacket ...param) {
			RequestPacket request = param[0];
			
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(Setting.this));
			server.request(request, new ResponseHandler() {
				
				@Override
				public void onError(Object source, RequestPacket request, Exception ex) {
					System.out.println(request.action+" onError");
					
					if(ex.getClass().equals(ServerException.class)){
						msg.arg1 = R.string.alert_ServerErr;
					}else{
						msg.arg1 = R.string.alert_NetWorkErr;
					}
				}
				
				@Override
				public void onReceive(Object source, RequestPacket request, String result) {
					if(result.length()<=2){
						msg.arg1 = ErrorCode.getError(result);
					}else{
						String val = StringResult.parse(result);
						// Boolean.parseBoolean accepts only "true", ignoring case. Any other
						// value, including null, selects the failure message.
						if(Boolean.parseBoolean(val)){
							msg.arg2 = 200;
							msg.arg1 = R.string.setting_question_success;
						}else{
							msg.arg1 = R.string.setting_question_fail;
						}
					}
				}
			});
			return msg;
		}
		
		@Override
		protected void onPostExecute(Message msg) {
			if (isCancelled()) {
			     Utility.println(toString() + " had call cancel.");
			}else { 
				// Success and failure show the same arg1 message and differ only in the last
				// argument passed to showToast.
				if(msg.arg2 == 200){
					Utility.showToast(Setting.this, msg.arg1,0);
					
				}else{
					Utility.showToast(Setting.this, msg.arg1,1);
				}
				
				Utility.cancelWaitDialog();
				AsyncTaskPool.finishTask(this);
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Refreshes the summary, or applies the new value, for whichever key changed. Keys not
		// listed here are ignored.
		if(key.equals("HttpServerHost")){
			findPreference("HttpServerHost").setSummary(sharedPreferences.getString("HttpServerHost", null));
		}else if(key.equals("ClickContactAction")){
			// The list preference keeps its value as a string, so it is parsed back into an index
			// into ClientContactActions. When nothing is stored the index defaults to "0".
			int index = Integer.parseInt(sharedPreferences.getString("ClickContactAction", "0"));
			
			findPreference("ClickContactAction").setSummary(getString(R.string.setting_clickcontactaction_summ)+getResources().getStringArray(R.array.ClientContactActions)[index]);
		}else if(key.equals("Debug")){
			// Copied straight into the static Utility.debug, so the change takes effect without a
			// restart.
			Utility.debug = sharedPreferences.getBoolean("Debug", false);
		}else if(key.equals("HeartRateInterval")){
			// Written to the static DaemonService.checkInterval, defaulting to 10 when absent. The
			// toast tells the user a restart is needed.
			DaemonService.checkInterval = Integer.parseInt(sharedPreferences.getString("HeartRateInterval", "10"));
			
			setIntervalSumm(DaemonService.checkInterval);
			
			Utility.showToast(this, R.string.Setting_must_restart, 0);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {  
	       return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {  
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		// Running tasks are cancelled through the pool, which also releases their pool entries via
		// onCancelled.
		if(taskCheckUpdate!=null&&taskCheckUpdate.getStatus().equals(AsyncTask.Status.RUNNING)){
			AsyncTaskPool.cancelTask(taskCheckUpdate);
		}
		
		if(taskQuestion!=null&&taskQuestion.getStatus().equals(AsyncTask.Status.RUNNING)){
			AsyncTaskPool.cancelTask(taskQuestion);
		}
		// Removes the listener that was registered in onCreate.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		
		super.onDestroy();
	}
	
}
