/*
 * Background service that polls the server for notification messages and new app versions while a
 * user is logged in. onCreate reads the check interval and, if it is positive, registers a
 * receiver and a repeating one-minute wakeup alarm. On each tick the receiver compares the whole
 * minutes since startTime with checkInterval and then calls requestMessage and checkUpdate. Each
 * of those skips a new request while its previous AsyncTask is still running. Results come back in
 * a Message where arg2 == 200 marks success and arg1 holds a string resource id for errors. Bound
 * clients change the interval through ServiceBinder, and onDestroy cancels the message task, the
 * alarm and the receiver before calling exit.
 */
package com.valmefen.gyoa.android;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.valmefen.gyoa.entity.ErrorCode;
import com.valmefen.gyoa.entity.NotifyMessage;
import com.valmefen.gyoa.entity.Version;
import com.valmefen.gyoa.trans.RequestPacket;
import com.valmefen.gyoa.trans.ResponseHandler;
import com.valmefen.gyoa.trans.ServerException;
import com.valmefen.gyoa.trans.TransServer;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DaemonService extends Service {

	/**
	 * 退出时是否结束进程
	 */
	public static boolean killProcess = true;
	
	private ServiceBinder binder = null;
	public static int MESSAGE_NOTIFYID = 888888;
	public static int DOWNLOAD_NOTIFYID = 888889;
	
	private static int heartRate = 1;			//心跳间隔时间，单位：分钟
	/**
	 * Overwritten in onCreate from Utility.getHeartRateInterval and by setInterval; a value of
	 * zero or less at create time keeps the alarm from being registered at all.
	 */
	public static int checkInterval = 10;			//检查消息的间隔时间，单位：分钟
	
	private Timer timer;
	/**
	 * Counts alarm ticks; while it is 0 the first tick requests messages whatever the elapsed
	 * time.
	 */
	private static long tickCount = 0;
	/**
	 * Wall-clock millis when the last request round was launched; starting at 0 also makes the
	 * first computed distance very large.
	 */
	private static long startTime = 0;
	/**
	 * Messages added since the last status bar notification; reset to 0 once that notification is
	 * posted.
	 */
	private static int notifyCount = 0;
	
	/**
	 * Accumulates received messages across polls, so the notification shows the total held here,
	 * not only the latest batch.
	 */
	public static ArrayList<NotifyMessage> messageList = new ArrayList<NotifyMessage>();
	
	/**
	 * Compared with the server's VersionCode in AsyncTaskCheckUpdate; stays 0 if the package info
	 * lookup fails.
	 */
	private int version_id;
	private String version_name = "0.0";
	
	@Override
	public void onCreate() {
		super.onCreate();
		AsyncTaskPool.clearAll();
		checkInterval = Utility.getHeartRateInterval(this);
		if(checkInterval > 0){
		    startTimer();
		}
		
		binder = new ServiceBinder();
		try {
			// On NameNotFoundException the defaults remain: version_name "0.0" and version_id 0.
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0); 
			version_name = pi.versionName;
			version_id = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// The running notification shows the installed version name.
		Utility.showNotification(this, getString(R.string.main_notify_running), getString(R.string.main_notify_running), Utility.format(getString(R.string.about_ver), version_name), false);
		
		Utility.println("DaemonService created");
	}
	
	private static final String NOTIFICATION_INTENT_ACTION = "com.valmefen.gyoa.android.alarmtest";
	
	private void startTimer(){
		Log.i("", "startTimer......................................");
		mReceiver = new AlarmRecevier();
	    // The receiver is registered before the alarm is set, so the first broadcast has a
	    // listener.
	    registerReceiver(mReceiver, new IntentFilter(NOTIFICATION_INTENT_ACTION));
	    Intent intent = new Intent(NOTIFICATION_INTENT_ACTION);
	    // Request code 0 and flags 0; onDestroy rebuilds an equal PendingIntent to cancel this
	    // alarm.
	    PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
	    long firstTime = SystemClock.elapsedRealtime();
	    firstTime += 5 * 1000;
	    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
	    // First fire 5 s from now, then every 60 s, waking the device. The tick rate is fixed at
	    // one minute, and checkInterval only decides which ticks issue requests.
	    am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 60*1000, sender);
	    Utility.println("Timer start at " + new Date().toString());
	}
	
	private AlarmRecevier mReceiver;
	public class AlarmRecevier extends BroadcastReceiver {
	  @Override
	  public void onReceive(Context context, Intent intent) {
		Log.i("", "timmer Start...............*-*");
		// Integer division truncates to whole minutes: 9 min 59 s gives 9, so with checkInterval
		// 10 that tick does nothing.
		Long distance = (new Date().getTime() - startTime) / (1000 * 60);
		if(distance >= checkInterval || tickCount == 0){		
			//距离上次请求已经大于等于定时间隔
			if(Utility.getTicket(DaemonService.this).AuthCode.length() > 0	&& Utility.onNetwork(DaemonService.this)){
				Utility.println("begin request messages");
				requestMessage();
				checkUpdate();
				// Set after the tasks are launched, not after they finish, so the interval runs
				// from launch time.
				startTime = new Date().getTime();
			}
		}
		tickCount += 1;
		Utility.println("heartbeat,distance:" + distance + ",checkInterval:"+ checkInterval);
	  }
	}
	
	private void startTimer_bak() {
		startTime = new Date().getTime();
		
		if(timer != null){
			Utility.println("Timer is existed");
		}
		else{
			timer = new Timer();			
			//10秒后开始，每隔heartRate分钟执行一次
			timer.scheduleAtFixedRate(new TimerTask(){
				 	@Override
					public void run() {
				 		Log.i("", "timmer Start...............");
				 		Long distance = (new Date().getTime() - startTime) / (1000 * 60);
						
						if(distance >= checkInterval || tickCount == 0){		
							//距离上次请求已经大于等于定时间隔
							
							if(Utility.getTicket(DaemonService.this).AuthCode.length() > 0				//已经登录
									&& Utility.onNetwork(DaemonService.this)					//已经联网
									){		
								Utility.println("begin request messages");
								requestMessage();
								checkUpdate();
								startTime = new Date().getTime();
							}
						}
						tickCount += 1;
						
						Utility.println("heartbeat,distance:" + distance + ",checkInterval:"+ checkInterval);
				 	}
			}, 10*1000, heartRate * 1000 * 60);
			
			Utility.println("Timer start at " + new Date().toString());
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Utility.println("PlayService onBind");
		return binder;
	}
	
	/**
	 * The last task of each kind is kept so the next call can see whether it is still running.
	 */
	AsyncTaskMessage taskMessage = null;
	AsyncTaskCheckUpdate taskCheckUpdate = null;
	private void requestMessage() {
		if(taskMessage != null && taskMessage.getStatus().equals(AsyncTask.Status.RUNNING)){
			Utility.println("taskMessage is busy");
		}
		else{
			RequestPacket request = new RequestPacket();
			request.serviceNameSpace = Utility.getServiceNameSpace(this);
			request.servicePath = "/DocExInterFace.asmx";
			request.action = "GetMessage";
			request.addArgument("authCode", Utility.getTicket(this).AuthCode);
			// If the pool returns null, no request is made this round, and the null field lets the
			// next call go ahead.
			taskMessage = (AsyncTaskMessage) AsyncTaskPool.addTask(new AsyncTaskMessage());
			if(taskMessage != null)
				taskMessage.execute(new RequestPacket[] { request });
		}
	}
	
	class AsyncTaskMessage extends AsyncTask<RequestPacket, Void, Message>{
		@Override
		protected Message doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			// The handler fills msg, which is returned straight after server.request. Any field
			// the handler did not set stays 0, so arg2 != 200 means no usable list.
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(DaemonService.this));
			server.request(request, new ResponseHandler() {
						
						@Override
						public void onError(Object source, RequestPacket request, Exception e) {
							System.out.println(request.action + " onError");
							if(e.getClass().equals(ServerException.class)){
								msg.arg1 = R.string.alert_ServerErr;
							}
							else{
								msg.arg1 = R.string.alert_NetWorkErr;
							}
						}
						
						@Override
						public void onReceive(Object source, RequestPacket request, String data) {
							// Responses of two characters or fewer are error codes, mapped to a
							// resource id by ErrorCode.getError.
							if(data.length() <= 2){
								msg.arg1 = ErrorCode.getError(data);
							}
							else{							
								ArrayList<NotifyMessage> result = NotifyMessage.parseArray(data);
								Utility.println("NotifyMessage:" + result.size());
								msg.arg2 = 200;
								Bundle bundle = new Bundle();
								bundle.putParcelableArrayList("List", result);
								msg.setData(bundle);
							}
						}
					});
			return msg;
		}
		@Override
		protected void onPostExecute(Message msg) {
			if(this.isCancelled()){
				Utility.println(this.toString() + " had call cancel.");
				return;
			}
			// Failures are dropped here without a toast, unlike in the update check.
			if(msg.arg2 == 200){
				ArrayList<NotifyMessage> msgList = msg.getData().getParcelableArrayList("List");
				for(NotifyMessage m : msgList){
					// Each message gets its own id from NotifyMessage.nextNotifyId before it is
					// stored.
					m.NotifyId = NotifyMessage.nextNotifyId();
					messageList.add(m);
					notifyCount += 1;
				}
				
				// Example: 3 stored plus 2 new gives notifyCount 2, and the notification text
				// shows 5. A poll with no new messages leaves the notification unchanged.
				if(notifyCount > 0 && messageList.size() > 0){
					String content = Utility.format(getString(R.string.notify_message), messageList.size());
					Utility.showNotificationMessage(DaemonService.this, MESSAGE_NOTIFYID, content, content, content, true, messageList.size());
					notifyCount = 0;
				}
			}
			// Releases the task from AsyncTaskPool once its result has been handled.
			AsyncTaskPool.finishTask(this);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}
	
	@Override
	public void onDestroy() {
		Utility.println("DaemonService onDestroy");
		// Only a running message task is cancelled; the update task is left alone.
		if(taskMessage != null && taskMessage.getStatus().equals(AsyncTask.Status.RUNNING)){
			AsyncTaskPool.cancelTask(taskMessage);
		}
		// The alarm and its receiver from startTimer go with the service.
		if(mReceiver != null){
			unregisterReceiver(mReceiver);
			((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(this, 0, new Intent(NOTIFICATION_INTENT_ACTION), 0));
		}
		super.onDestroy();
		
		exit();
	}
	
	/**
	 * Lets bound clients change the check interval through the IDaemonService interface.
	 */
	protected class ServiceBinder extends Binder implements IDaemonService {
		@Override
		public void setInterval(int minutes) {
			DaemonService.this.setInterval(minutes);
		}
	}
	
	/**
	 * 退出
	 */

	public void exit() {
		// 退出时清空状态栏
		NotificationManager ntfManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes every notification of the app, including the running notice posted in onCreate.
		ntfManager.cancelAll();
		// 强制退出
		if (killProcess) {
			// 获取ActivityManager
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

			// 退出程序
			am.restartPackage(getPackageName());
		}
		// A false value therefore suppresses the process restart for one exit only.
		killProcess = true;
	}
	
	public void setInterval(int minutes){
		// The receiver reads this static value on its next tick. It does not register the alarm if
		// onCreate skipped it.
		checkInterval = minutes;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Utility.println("DaemonService onUnbind");
		return super.onUnbind(intent);
	}
	
	private void checkUpdate(){
		Utility.println("检查是否有版本更新");
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// AsyncTaskCheckUpdate stores the offered VersionCode here, so once a newer version has
		// been shown, every later call returns early.
		int ignoreVersion = prefs.getInt("IgnoreUpdate", 0);
		if(ignoreVersion > 0)
			return;
		
		if(taskCheckUpdate != null && taskCheckUpdate.getStatus().equals(AsyncTask.Status.RUNNING)){
			Utility.println("taskCheckUpdate is busy");
		}
		else{
			RequestPacket request = new RequestPacket();
			request.serviceNameSpace = Utility.getServiceNameSpace(this);
			request.servicePath = "/UserInterFace.asmx";
			request.action = "CheckVersion";
			request.addArgument("authCode", Utility.getTicket(this).AuthCode);
			request.addArgument("client", Utility.CLIENT_NAME);
			// The installed version code lets the server decide what to offer.
			request.addArgument("versionCode", version_id);
			taskCheckUpdate = (AsyncTaskCheckUpdate) AsyncTaskPool.addTask(new AsyncTaskCheckUpdate());
			if(taskCheckUpdate != null)
				taskCheckUpdate.execute(new RequestPacket[] { request });
		}
	}
	
	class AsyncTaskCheckUpdate extends AsyncTask<RequestPacket, Void, Message>{
		@Override
		protected Message doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(DaemonService.this));
			server.request(request, new ResponseHandler() {
						
						@Override
						public void onError(Object source, RequestPacket request, Exception e) {
							System.out.println(request.action + " onError");
							if(e.getClass().equals(ServerException.class)){
								msg.arg1 = R.string.alert_ServerErr;
							}
							else{
								msg.arg1 = R.string.alert_NetWorkErr;
							}
						}
						
						@Override
						public void onReceive(Object source, RequestPacket request, String data) {
							// As in the message task, short responses are error codes and longer
							// ones are parsed as a Version.
							if(data.length() <= 2){
								msg.arg1 = ErrorCode.getError(data);
							}
							else{							
								Version result = Version.parse(data);
								msg.arg2 = 200;
								Bundle bundle = new Bundle();
								bundle.putParcelable("Result", result);
								msg.setData(bundle);
							}
						}
					});
			return msg;
		}
		@Override
		protected void onPostExecute(Message msg) {
			if(this.isCancelled()){
				Utility.println(this.toString() + " had call cancel.");
				return;
			}
			if(msg.arg2 == 200){
				final Version version = (Version) msg.getData().getParcelable("Result");
				// Example: installed 12, server 13, so the dialog is shown; for server 12 or lower
				// nothing happens.
				if(version.VersionCode > version_id){	//有新版本
					// The dialog is built on MainIndex.mainIndex because an AlertDialog needs an
					// activity window, not the service context.
					AlertDialog.Builder builder = new AlertDialog.Builder(MainIndex.mainIndex)
							.setTitle(getString(R.string.Setting_version_foundnew))  
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									if(version.Necessary)		/**是否强制更新*/
										dialog.dismiss();
								}
							})
							.setMessage(Utility.format(getString(R.string.Setting_version_updatelog), version.VersionName, version.UpdateLog))
							.setPositiveButton(getString(R.string.btn_updatenow), new DialogInterface.OnClickListener() {
							     public void onClick(DialogInterface dialog, int whichButton) { 
							    	 // Installation goes ahead only with writable external
							    	 // storage. Otherwise a toast is shown, and the dialog is
							    	 // closed only when the update is marked Necessary.
							    	 if(Utility.getSDCanWrite()){
							    		 dialog.dismiss();
							    		 Utility.installUpdate(DaemonService.this, version.Url, version.Necessary);
							    	 }
							    	 else{
							    		 Toast.makeText(DaemonService.this, R.string.alert_SDCardInvalid, Toast.LENGTH_LONG).show();
							    		 if(version.Necessary)		/**是否强制更新*/
							    			 dialog.dismiss();
							    	 }
							     } 
							}) 
							.setNegativeButton(getString(R.string.btn_ignore), new DialogInterface.OnClickListener() { 
							     public void onClick(DialogInterface dialog, int whichButton) { 
							    	 dialog.dismiss();
							    } 
							});
					
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DaemonService.this);
					SharedPreferences.Editor editor = prefs.edit();
					// Written before the dialog appears, so the offer is recorded whichever button
					// the user picks.
					editor.putInt("IgnoreUpdate", version.VersionCode);
					editor.commit();
					builder.create().show();
				}
			}
			else{
				// On failure the error resource id from arg1 is shown as a toast.
				Toast.makeText(DaemonService.this, msg.arg1, Toast.LENGTH_LONG).show();
			}
			AsyncTaskPool.finishTask(this);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}
}
