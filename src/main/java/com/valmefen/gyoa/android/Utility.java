/*
 * Static helpers for the Android client, grouped around shared static state. The login ticket is
 * cached in the static ticket field and mirrored in the default SharedPreferences: getTicket loads
 * it lazily once, saveTicket replaces it, and logout clears it and ends the process. Notification
 * helpers post, update or cancel entries through NotificationManager, and the download
 * notification chooses a viewer Intent from the file name. The remaining members are stateless
 * formatters, encoders and pinyin combination builders, plus a background APK download. The single
 * Toast and ProgressDialog are reused through static fields, and println output depends on the
 * debug flag that setDebug reloads.
 */
package com.valmefen.gyoa.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.gsm.SmsManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.valmefen.gyoa.entity.NotifyMessage;
import com.valmefen.gyoa.entity.Ticket;
import com.valmefen.gyoa.trans.RequestPacket;
import com.valmefen.gyoa.trans.ResponseHandler;
import com.valmefen.gyoa.trans.TransServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Utility {
	/**
	 * Shared sentinel value; nothing in this class reads it.
	 */
	public final static int RESULT_EXIT = -99;
	/**
	 * Fixed notification id, so each showNotification call replaces the previous entry instead of
	 * adding another.
	 */
	public final static int Notification_RunatBackgroud = 1;
	/**
	 * In-memory copy of the login ticket; null means getTicket must reload it from preferences.
	 */
	public static Ticket ticket = null;
	private static String versionName = "";
	private static int versionCode = 0;
	private static Toast toast;
	/**
	 * Starts as true, so println prints until setDebug loads the stored "Debug" preference, which
	 * defaults to false.
	 */
	public static boolean debug = true;
	public static String CLIENT_NAME = "GYOAForAndroid";
	public static String NULL_STR = "-";
	/**
	 * Monitor object for activityList updates, held inside the class-level lock of the addAct
	 * methods.
	 */
	private static String lock_str = new String();
	/**
	 * Built once at class load from the external storage root, with a trailing slash so file names
	 * can be appended directly.
	 */
	public static final String APP_DIR = Environment.getExternalStorageDirectory() + "/gyoa/";
	
	public static String getSystemVersionName(){
		return android.os.Build.VERSION.RELEASE;
	}
	
	/**
	 * Keys are strings: either the counter value from addAct(Activity) or a caller-chosen key.
	 */
	public static Hashtable activityList = new Hashtable();// 用来存储打开的activity
	private static int maxidx = 0;
	private static int curidx = 0;

	/**
	 * Stores the activity under the current counter as a string ("0", "1", ...) and then advances
	 * the counter, so each call gets a fresh key.
	 */
	public synchronized static void addAct(Activity act) {
		try {
			synchronized (lock_str) {
				activityList.put(maxidx + "", act);
				maxidx++;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Stores under the caller's key, so a repeated key replaces the earlier activity; the counter
	 * still advances, which shifts the keys that later unkeyed calls receive.
	 */
	public synchronized static void addAct(String key, Activity act) {
		try {
			synchronized (lock_str) {
				activityList.put(key, act);
				maxidx++;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static int getSystemVersionCode(){
		// Build.VERSION.SDK is the API level as a string, so it is parsed to an int here.
		return Integer.parseInt(android.os.Build.VERSION.SDK);
	}
	
	/**
	 * The first step is integer division before the value becomes a double, so 1500 gives 1.0 and
	 * 500 gives 0.0. Each later step divides by 1024 again and returns at the first level below 1,
	 * rounded with ROUND_HALF_UP; e.g. 2048 gives kiloByte 2.0 and megaByte about 0.002, so the
	 * result is "2MB".
	 */
	public static String formatFileSize(int btyes){
		double kiloByte=btyes/1024;
		if(kiloByte<1){
			return btyes+"KB";
		}
		double megaByte=kiloByte/1024;
		if(megaByte<1){
			BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
			return result1.setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString()+"MB";
		}
		double gigaByte=megaByte/1024;
		if(gigaByte<1){
			BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
			return result2.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()+"GB";
		}
		double teraBytes=gigaByte/1024;
		if(teraBytes<1){
			BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
			return result3.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
		}
		BigDecimal result4 = new BigDecimal(teraBytes);
		return result4.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
	}

	/**
	 * Seconds are not zero-padded: 125 gives m=2 and second=5, so the result is "2:5". Inputs
	 * under 60 return "0:" plus the input.
	 */
	public static String formatDuration(int second){
		int m=0;
		if(second>=60){
			m=second/60;
			second=second-m*60;
		}
		return m+":"+second;
	}
	
	/**
	 * Replaces "{n}" placeholders with args[n].toString(); e.g. format("{0} of {1}", 3, 5) returns
	 * "3 of 5". Placeholders whose index is at or above args.length are left as written, and an
	 * empty or null format returns "".
	 */
	public static String format(String format,Object... args){
    	if(format==null||"".equals(format)) return "";
    	if(args.length==0) return format;
    	String result=format;
    	// Matches are read from the unchanged format while replacements go into result, and
    	// String.replace swaps every copy of a placeholder at once, so a repeated "{0}" is fully
    	// handled on its first match.
    	Pattern p = Pattern.compile("\\{(\\d+)\\}");
    	Matcher m = p.matcher(format);
    	while(m.find()){
    		int index=Integer.parseInt(m.group(1));
    		if(index<args.length)
    	      result=result.replace(m.group(),args[index].toString());
    	}
    	return result;
    }
	
	/**
	 * Reads the host:port setting, falling back to the built-in default when the key has never
	 * been set.
	 */
	public static String getHttpServerHost(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		String httphost = settings.getString("HttpServerHost",
				"203.0.113.10:8099");
		return httphost;
	}
	
	public static String getServiceNameSpace(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		String serviceHost = settings.getString("ServiceNameSpace",
				"203.0.113.10");
		return serviceHost;
	}

	/**
	 * Loads every field from preferences only on the first call after startup or logout. Missing
	 * keys become empty strings, so callers can test field length without a null check.
	 */
	public static Ticket getTicket(Context context) {
		if (ticket == null) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);
			ticket = new Ticket();
			ticket.UserId = (settings.getString("Ticket_UserId", ""));
			ticket.UserName = (settings.getString("Ticket_UserName", ""));
			ticket.Password = (settings.getString("Ticket_Password", ""));
			ticket.RealName = (settings.getString("Ticket_RealName", ""));
			ticket.DeptId = (settings.getString("Ticket_DeptId", ""));
			ticket.DeptName = (settings.getString("Ticket_DeptName", ""));
			ticket.OrganId = (settings.getString("Ticket_OrganId", ""));
			ticket.OrganName = (settings.getString("Ticket_OrganName", ""));
			ticket.AuthCode = (settings.getString("Ticket_AuthCode", ""));
		}
		return ticket;
	}

	/**
	 * The in-memory ticket is replaced in every case; it is written to preferences only when save
	 * is true, so an unsaved login is lost once the process restarts.
	 */
	public static void saveTicket(Context context,Ticket _ticket,boolean save) {
		ticket = _ticket;
		if(save){
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("Ticket_UserId", _ticket.UserId);
			editor.putString("Ticket_Password", _ticket.Password);
			editor.putString("Ticket_UserName", _ticket.UserName);
			editor.putString("Ticket_RealName", _ticket.RealName);
			editor.putString("Ticket_DeptId",_ticket.DeptId);
			editor.putString("Ticket_DeptName", _ticket.DeptName);
			editor.putString("Ticket_OrganId", _ticket.OrganId);
			editor.putString("Ticket_OrganName",_ticket.OrganName);
			editor.putString("Ticket_AuthCode", _ticket.AuthCode);
			editor.commit();
		}
	}

	/**
	 * Order matters: the ticket and stored fields, including the preset words, are cleared first.
	 * DaemonService.killProcess is set to false before the service is stopped, the Login screen is
	 * started before this activity finishes, and the process is killed last.
	 */
	public static void logout(Activity context) {
		
		ticket = null;
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("Ticket_UserId");
		editor.remove("Ticket_Password");
		editor.remove("Ticket_UserName");
		editor.remove("Ticket_RealName");
		editor.remove("Ticket_DeptId");
		editor.remove("Ticket_DeptName");
		editor.remove("Ticket_OrganId");
		editor.remove("Ticket_OrganName");
		editor.remove("Ticket_AuthCode");
		editor.remove("PresetWords");

		editor.commit();

		DaemonService.killProcess = false;
		context.stopService(new Intent(context, DaemonService.class));
		Intent it = new Intent(context, Login.class);
		context.startActivity(it);
		context.finish();
		exitClient();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static String getLastUser(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		String lastUser = settings.getString("LastUser", "");
		return lastUser;
	}
	
	public static String getLastPassword(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		String lastPassword = settings.getString("LastPassword", "");
		return lastPassword;
	}

	/**
	 * Stores both values in one commit, so they are always written together.
	 */
	public static void setLastUser(Context context, String lastUser,String lastPassWord) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("LastUser", lastUser);
		editor.putString("LastPassword", lastPassWord);
		editor.commit();
	}

	/**
	 * Generic string store under any caller key; getStringcatch returns "" for keys never written.
	 */
	public static void setStringcatch(Context context, String key,
			String lastUpdate) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, lastUpdate);
		editor.commit();
	}

	public static String getStringcatch(Context context, String key) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		String lastUpdate = settings.getString(key, "");
		return lastUpdate;
	}

	/**
	 * The key ends with the current user id, so each account keeps its own contact timestamp; 0
	 * means none stored.
	 */
	public static long getLastContactsTime(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		long lastCts = settings.getLong("LastContactsTime_"
				+ getTicket(context).UserId, 0);
		return lastCts;
	}

	public static void setLastContactsTime(Context context, long updateTime) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("LastContactsTime_" + getTicket(context).UserId,
				updateTime);
		editor.commit();
	}

	/**
	 * Stored as a string, as preference screens usually store list values, so it is parsed here; a
	 * non-numeric value throws NumberFormatException. The default is 10.
	 */
	public static int getHeartRateInterval(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		int interval = Integer.parseInt(settings.getString("HeartRateInterval",
				"10"));
		return interval;
	}

	/**
	 * Returns null when nothing is stored. Words are split on the pipe character, so a word that
	 * itself contains "|" comes back as two words.
	 */
	public static CharSequence[] getPresetWords(Context context){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String words=settings.getString("PresetWords", null);
		if(words!=null) return words.split("\\|");
		return null;
	}
	
	/**
	 * Joins with "|" and no trailing separator; {"ok","later"} is stored as "ok|later". An empty
	 * array stores "", which getPresetWords reads back as one empty word.
	 */
	public static void setLastPresetWords(Context context, String[] preWords) {
		StringBuilder sb=new StringBuilder();
		for(int i=0;i<preWords.length;i++){
			sb.append(preWords[i]);
			if(i<preWords.length-1)
				sb.append("|");
		}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("PresetWords", sb.toString());
		editor.commit();
	}

	/**
	 * Stored as a string and parsed; the default is action 0.
	 */
	public static int getClickContactAction(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		int action = Integer.parseInt(settings.getString("ClickContactAction",
				"0"));
		return action;
	}

	public static boolean getDefaultKeyboard(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean isdefault = settings.getBoolean("DefaultKeyboard", true);
		return isdefault;
	}

	/**
	 * Reloads the debug flag from preferences, overwriting the initial true value, and returns it.
	 */
	public static boolean setDebug(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		debug = settings.getBoolean("Debug", false);
		return debug;
	}

	public static int getIgnoreUpdate(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		return settings.getInt("IgnoreUpdate", 1000);
	}

	public static String innerText(String text) {
		// The non-greedy pattern removes each tag separately, so "<b>hi</b>" becomes "hi". Because
		// "." does not match line breaks, a tag that spans lines is kept.
		return text.replaceAll("<.*?>", "");
	}
	
	/**
	 * When vibrate is true, only the default sound is added. Tapping the notification brings
	 * MainTab to the front through a launcher-style intent rather than creating a new copy.
	 */
	public static void showNotification(Context context,String notifiction,String title,String message,boolean vibrate){
		Notification ntf=new Notification();//一条信息，可以设置的信息包括是否发出通知铃声，
		ntf.tickerText=notifiction;//在屏幕上方出现的信息。后面的参数是在点击后出现的bar中的标题和内容
		ntf.icon=R.drawable.icon_24;//设置在bar中的图标
		if(vibrate){
			ntf.defaults=Notification.DEFAULT_SOUND;//系统默认的声音
		}
		Intent intent=new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(context, MainTab.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);   
		PendingIntent appintent=PendingIntent.getActivity(context, 0, intent, 0);
		ntf.setLatestEventInfo(context, title, message, appintent);
		
		NotificationManager ntfManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE ); 
		ntfManager.notify(Notification_RunatBackgroud, ntf);
	
	}
	
	public static void showNotificationMessage_bak(Context context,int msgId,String notifiction,String title,String message,boolean vibrate,Intent intent){
		println("showNotificationMessage(Context "+context+", int "+msgId+", String "+notifiction+", String "+title+", String "+message+", boolean "+ vibrate+", Intent "+intent);
		Notification ntf=new Notification();//一条信息，可以设置的信息包括是否发出通知铃声，
		ntf.tickerText=notifiction;//在屏幕上方出现的信息。后面的参数是在点击后出现的bar中的标题和内容
		ntf.icon=R.drawable.icon_notify;//设置在bar中的图标
		ntf.defaults = Notification.DEFAULT_LIGHTS;
		// The Notification is newly created, so its number goes from 0 to 1 on every call.
		ntf.number ++;
		if(vibrate){
			ntf.defaults|=Notification.DEFAULT_SOUND;//系统默认的声音
		}
	
		// The LED blinks in this colour for 300 ms on and 2000 ms off; FLAG_SHOW_LIGHTS is needed
		// for those values to be used.
		ntf.ledARGB = 0x99F0FF00;  
		ntf.ledOnMS = 300;//闪光时间，毫秒  
		ntf.ledOffMS = 2000; //闪光时间间隔  
		ntf.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		PendingIntent appintent=PendingIntent.getActivity(context, 0, intent, 0);
		ntf.setLatestEventInfo(context, title, message, appintent);
		
		NotificationManager ntfManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE ); 
		ntfManager.notify(msgId, ntf);
	}
	
	/**
	 * Posts or updates the message summary under msgId, showing count as the badge number. Tapping
	 * it opens NotifyList in a new task.
	 */
	public static void showNotificationMessage(Context context,int msgId,String notifiction,String title,String message,boolean vibrate,int count){
		println("showNotificationMessage(Context "+context+", int "+msgId+", String "+notifiction+", String "+title+", String "+message+", boolean "+ vibrate);
		Notification ntf=new Notification();//一条信息，可以设置的信息包括是否发出通知铃声，
		ntf.tickerText=notifiction;//在屏幕上方出现的信息。后面的参数是在点击后出现的bar中的标题和内容
		ntf.icon=R.drawable.icon_notify;//设置在bar中的图标
		ntf.defaults = Notification.DEFAULT_LIGHTS;
		ntf.number = count;
		if(vibrate){
			ntf.defaults|=Notification.DEFAULT_SOUND;//系统默认的声音
		}
	
		ntf.ledARGB = 0x99F0FF00;  
		ntf.ledOnMS = 300;//闪光时间，毫秒  
		ntf.ledOffMS = 2000; //闪光时间间隔  
		ntf.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		Intent intent=new Intent(context,NotifyList.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);   
		PendingIntent appintent=PendingIntent.getActivity(context, 0, intent, 0);
		ntf.setLatestEventInfo(context, title, message, appintent);
		
		NotificationManager ntfManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE ); 
		ntfManager.notify(msgId, ntf);
	}
	
	public static void cancelNotification(Context context,int messageId){
		NotificationManager ntfManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE );
		ntfManager.cancel(messageId);
	}
	
	/**
	 * Builds or updates the single download notification under DaemonService.DOWNLOAD_NOTIFYID, so
	 * repeated calls during a download refresh one entry. The tap action opens the file with a
	 * viewer chosen from its name.
	 */
	public static void showDownloadNotifycation(Context context,int total,int completed,String titleName, File file) {
        CharSequence tickerText = titleName;
        int icon = android.R.drawable.stat_sys_download;
		PendingIntent contentIntent = null;
		
        // Each check is a substring test on the lower-cased name, and the checks run in order with
        // later matches overwriting earlier ones. So ".doc" also catches ".docx", ".htm" catches
        // ".html", and "report.pdf.txt" ends with the text viewer. With a null file, no tap action
        // is set.
        if(file!=null){
        	if(file.getName().toLowerCase().indexOf(".doc")>=0||file.getName().toLowerCase().indexOf(".docx")>=0){
        		Intent intent=getOpenWordFileIntent(file.getPath());
        		// setFlags replaces the flags the helper already set, so the audio and video
        		// intents lose CLEAR_TOP and keep only NEW_TASK.
        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		contentIntent = PendingIntent.getActivity(context, 0,intent, 0);
        	}
        	if(file.getName().toLowerCase().indexOf(".xls")>=0||file.getName().toLowerCase().indexOf(".xlsx")>=0){
        		Intent intent=getOpenExcelFileIntent(file.getPath());
        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		contentIntent = PendingIntent.getActivity(context, 0,intent, 0);
        	}
        	if(file.getName().toLowerCase().indexOf(".ppt")>=0||file.getName().toLowerCase().indexOf(".pptx")>=0){
        		Intent intent=getOpenPptFileIntent(file.getPath());
        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		contentIntent = PendingIntent.getActivity(context, 0,intent, 0);
        	}
        	if(file.getName().toLowerCase().indexOf(".pdf")>=0){
        		Intent intent=getOpenPdfFileIntent(file.getPath());
        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		contentIntent = PendingIntent.getActivity(context, 0,intent, 0);
        	}
        	if(file.getName().toLowerCase().indexOf(".jpg")>=0||file.getName().toLowerCase().indexOf(".png")>=0||
        			file.getName().toLowerCase().indexOf(".gif")>=0||file.getName().toLowerCase().indexOf(".bmp")>=0){
        		Intent intent=getOpenImageFileIntent(file.getPath());
        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		contentIntent = PendingIntent.getActivity(context, 0,intent, 0);
        	}
        	if(file.getName().toLowerCase().indexOf(".txt")>=0){
        		Intent intent=getOpenTextFileIntent(file.getPath(),false);
        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		contentIntent = PendingIntent.getActivity(context, 0,intent, 0);
        	}
        	if(file.getName().toLowerCase().indexOf(".mp3")>=0){
        		Intent intent=getOpenAudioFileIntent(file.getPath());
        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		contentIntent = PendingIntent.getActivity(context, 0,intent, 0);
        	}
        	if(file.getName().toLowerCase().indexOf(".avi")>=0||file.getName().toLowerCase().indexOf(".mp4")>=0){
        		Intent intent=getOpenVideoFileIntent(file.getPath());
        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		contentIntent = PendingIntent.getActivity(context, 0,intent, 0);
        	}            				
        	if(file.getName().toLowerCase().indexOf(".html")>=0||file.getName().toLowerCase().indexOf(".htm")>=0){
        		Intent intent=getOpenHtmlFileIntent(file.getPath());
        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		contentIntent = PendingIntent.getActivity(context, 0,intent, 0);
        	}
        	// Fallback for names containing "apk" anywhere, or for names that matched no type: a
        	// generic VIEW intent whose MIME type is looked up from the file extension.
        	if(file.getName().toLowerCase().indexOf("apk")>=0||contentIntent==null){
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setDataAndType(Uri.fromFile(file), MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getPath())));
				contentIntent = PendingIntent.getActivity(context, 0, i, 0);
        	}
        }
        
        Notification notification = new Notification(); 
        notification.tickerText=tickerText;
        notification.icon=icon;
        notification.defaults = Notification.DEFAULT_LIGHTS;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;   
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Progress as a percentage; total=2000 and completed=500 give 25.0. The title switches to
		// the finished text once the truncated value reaches 100.
		double per = completed / Double.valueOf(total) * 100;
		
		RemoteViews contentView = new RemoteViews(context.getPackageName(),R.layout.notification_download);
		if(((int)per)<100)
			contentView.setTextViewText(R.id.notificationTitle, context.getString(R.string.notify_download) + titleName);
		else
			contentView.setTextViewText(R.id.notificationTitle, titleName + context.getString(R.string.notify_download_finish));
			
		contentView.setTextViewText(R.id.notificationPercent, ((int) per) + "%");
		// The raw byte counts are passed as max and progress, so the bar matches the percentage
		// text without being scaled.
		contentView.setProgressBar(R.id.notificationProgress, total, completed,false);
		notification.contentView = contentView;   
		
        notification.contentIntent = contentIntent;	
        NotificationManager ntfManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE ); 
        ntfManager.notify(DaemonService.DOWNLOAD_NOTIFYID, notification);
    }
	
	/**
	 * Walks DaemonService.messageList from the end so that removing an entry does not shift
	 * indices not yet visited. Only the last matching entry is removed. Afterwards the summary is
	 * cancelled when the list is empty, or re-posted with the new count.
	 */
	public static void cancelNotificationMessage(Context context,int notifyType,String targetId){
		NotificationManager ntfManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE );
		if(DaemonService.messageList!=null&&DaemonService.messageList.size()>0){
			for(int i=DaemonService.messageList.size()-1;i>=0;i--){
				NotifyMessage m=DaemonService.messageList.get(i);
				if(m!=null){
					println("m.NotifyId:"+m.NotifyId+"  m.Type:"+m.Type+"  m.TargetId:"+m.TargetId);
					if(m.Type==notifyType&&m.TargetId.equals(targetId)){
						DaemonService.messageList.remove(i);
						if(DaemonService.messageList.size()==0){
							cancelNotification(context, DaemonService.MESSAGE_NOTIFYID);
						}else{
							String content=Utility.format(context.getString(R.string.notify_message),DaemonService.messageList.size());
							showNotificationMessage(context, DaemonService.MESSAGE_NOTIFYID,content,content,content, false, DaemonService.messageList.size());
						}
						break;
					}
				}
			}
		}else{
			// A null or empty list means nothing is pending, so the summary notification is simply
			// cancelled.
			cancelNotification(context, DaemonService.MESSAGE_NOTIFYID);
		}
	}
	
	/**
	 * Cancels every notification of this app and then asks ActivityManager to restart the package.
	 */
	public static void cancelAllNotificationMessage(Context context){
		NotificationManager ntfManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE );
		ntfManager.cancelAll();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		am.restartPackage(context.getPackageName());
	}
	
	/**
	 * One Toast is reused, so a new message replaces the text of the visible one instead of
	 * queuing behind it. The Context of the first call stays attached to it.
	 */
	public static void showToast(Context context,CharSequence text,int duration){
		if(toast==null)toast = Toast.makeText(context, text, duration);
		else{
			toast.setText(text);
			toast.setDuration(duration);
		}
		toast.show();
	}
	
	public static void showToast(Context context,int text,int duration){
		showToast(context, context.getString(text), duration);
	}

	/**
	 * Holds only the most recently shown dialog. Each showWaitDialog overwrites it, so
	 * cancelWaitDialog can dismiss only the latest one.
	 */
	private static ProgressDialog progressDialog = null;
	public static void showWaitDialog(Context context, CharSequence text,boolean cancelable) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(text);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(cancelable);
		progressDialog.show();
	}

	/**
	 * Always cancelable. It also returns the dialog so the caller can attach its own listeners.
	 */
	public static ProgressDialog showWaitDialog(Context context, int text) {
		Log.d("","showWaitDialog.");
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(text));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.show();
		return progressDialog;
	}
	
	public static void showWaitDialog(Context context, int text,boolean cancelable) {
		showWaitDialog(context, context.getString(text), cancelable);
	}
	/**
	 * The reference is not cleared, so later calls call dismiss again on the same dialog.
	 * IllegalArgumentException from dismiss is caught and printed instead of being rethrown.
	 */
	public static void cancelWaitDialog(){
		if(progressDialog!=null)
			try{
				progressDialog.dismiss();}			
			catch (java.lang.IllegalArgumentException e) {
				e.printStackTrace();
			}
	}

	public static void log(String logText) {
		Log.d("QN", logText);//使用系统的log
	}

	/**
	 * Writes to standard output only while debug is true; see setDebug.
	 */
	public static void println(String logText) {
		if (debug)
			System.out.println(logText);
	}
	/**
	 * Returns false when there is no active network or when it is not both connected and
	 * available. The roaming branch is empty, so a roaming connection still counts as online.
	 */
	public static boolean onNetwork(Context context){
		boolean connected=true;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if(info == null || !info.isConnected() || !info.isAvailable()) {
			connected = false;
		} else {
			if(info.isRoaming()) {
		
			}
		} 
		return connected;
	}
	
	/**
	 * An empty AuthCode means no usable login. In that case the Login screen is opened, the
	 * calling activity finishes, and false tells the caller to stop its own setup.
	 */
	public static boolean authTicket(Activity context){
		Ticket ticket=Utility.getTicket(context);
		if (ticket.AuthCode.length() <= 0) {
			Intent it = new Intent(context, Login.class);
			context.startActivity(it);
			context.finish();
			return false;
		}
		return true;
	}
	
	private static HanyuPinyinOutputFormat outputFormat = null;
	/**
	 * Each row of pys holds alternative spellings for one position. Every combination, taking one
	 * spelling per row, is joined into a full spelling and paired with the first letters of its
	 * parts. For rows {"zhong","chong"},{"guo"} the result is "zhongguo,zg,chongguo,cg,". A null
	 * pys returns "".
	 */
	public static String getPinYinIndex(String text){
		String[][] pys=PinyingUtil.stringToPinyinArray(text);
		if (pys!=null){
			// The number of combinations is the product of the row lengths; a row with no entries
			// makes it 0, so no combination is built.
			int wordsSize=1;
			for(int f=0;f<pys.length;f++){
				wordsSize*=pys[f].length;
			}
			// LinkedHashMap keeps combinations in the order they are generated and drops repeated
			// full spellings.
			HashMap<String,String> wordsMap=new LinkedHashMap<String,String>();
			int colCursor[]=new int[pys.length];
			int rowCursor=pys.length-1;
			for(int w=0;w<wordsSize;w++){
				StringBuilder word=new StringBuilder();
				StringBuilder wd=new StringBuilder();
				for(int i=0;i<pys.length;i++){
					word.append(pys[i][colCursor[i]]);
					wd.append(pys[i][colCursor[i]].substring(0, 1));
				}
				wordsMap.put(word.toString(),wd.toString());
				// step to the next combination, carrying over into earlier rows
				colCursor[rowCursor]++;
				int upRow=rowCursor;
				while(colCursor[upRow]>=pys[upRow].length){
					colCursor[upRow]=0;
					upRow-=1;
					if(upRow<0) break;
					colCursor[upRow]+=1;
					rowCursor=pys.length-1;
				}
			}
			StringBuilder index=new StringBuilder();
			for(String key:wordsMap.keySet()){
				index.append(key);
				index.append(",");
				index.append(wordsMap.get(key));
				index.append(",");
			}
			return index.toString();
		}else{
			System.err.println("source["+text+"] cannot converto pinyin");
		}
		return "";
	}
	
	/**
	 * Returns every string that takes one character from each row, in odometer order with the last
	 * row changing fastest; {'a','b'},{'c'} gives ["ac","bc"]. keymap needs at least one row,
	 * since the cursor starts at the last row index.
	 */
	public static ArrayList<String> buildWords(char[][] keymap){
		int wordsSize=1;
		for(int f=0;f<keymap.length;f++){
			wordsSize*=keymap[f].length;
		}
		ArrayList<String> words=new ArrayList<String>();
		int colCursor[]=new int[keymap.length];
		int rowCursor=keymap.length-1;
		for(int w=0;w<wordsSize;w++){
			StringBuilder word=new StringBuilder();
			for(int i=0;i<keymap.length;i++){
				word.append(keymap[i][colCursor[i]]);
			}
			words.add(word.toString());
			// step to the next combination, carrying over into earlier rows
			colCursor[rowCursor]++;
			int upRow=rowCursor;
			while(colCursor[upRow]>=keymap[upRow].length){
				colCursor[upRow]=0;
				upRow-=1;
				if(upRow<0) break;
				colCursor[upRow]+=1;
				rowCursor=keymap.length-1;
			}
		}
		return words;
	}
	
	/**
	 * Takes a count of seconds and lists only the non-zero units. 90061 becomes 1天1小时1分钟1秒 and
	 * 3600 becomes 1小时. Seconds are added when non-zero or when nothing else was, so 0 gives 0秒.
	 */
	public static String formatElapsedTime(long time){
		long day=time/(24*3600);
		long h=(time-day*24*3600)/3600;
		long m=(time-day*24*3600-h*3600)/60;
		long s=(time-day*24*3600-h*3600-m*60);
		StringBuilder ret=new StringBuilder();
		if(day>0) ret.append( day+"天");
		if(h>0) ret.append(h+"小时");
		if(m>0) ret.append(m+"分钟");
		if(s>0||ret.length()<=0) ret.append(s+"秒");
		return ret.toString();
	}

	public static void sendSMS(Context context,String phone,String text){
		try {
			// The sent-status callback is a broadcast PendingIntent wrapping an empty Intent. The
			// success log means only that the call returned, and any exception is printed and
			// ignored.
			PendingIntent mPI = PendingIntent.getBroadcast(context, 0,
					new Intent(), 0);
			SmsManager smsManager = SmsManager.getDefault();
			smsManager.sendTextMessage(phone, null, text, mPI, null);
			println("SendSms Success:"+phone);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when the state is MEDIA_MOUNTED; a read-only mount reports a different state and
	 * so returns false.
	 */
	public static boolean getSDCanWrite() {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())
				&& !Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment
						.getExternalStorageState())) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Downloads the APK on a new thread to a fixed file in the external storage root, refreshing
	 * the download notification on every slice. The Handler is created on the calling thread, so
	 * this must be called from a thread with a Looper, such as the UI thread.
	 */
	public static void installUpdate(final Context context, final String url,
			boolean isUpdateIgnore) {
		final String apkFilePath = Environment
				.getExternalStorageDirectory()
				+ "/" + CLIENT_NAME + ".apk";

		final Handler downloadHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only the completion path sets arg2 to 200. Error messages set arg1 and leave
				// arg2 at 0, so they all show the generic failure toast.
				if (msg.arg2 == 200) {

				} else {
					Toast.makeText(context,
							R.string.Setting_version_update_fail,
							Toast.LENGTH_LONG).show();
				}
			}
		};

		final Runnable doDownload = new Runnable() {
			// Shared across the callbacks of one download: created on the first slice, written by
			// later slices, and closed by onReceive or onError.
			FileOutputStream outStream;
			File apkFile;

			@Override
			public void run() {
				TransServer server = new TransServer();
				server.Download(url, new ResponseHandler() {

					@Override
					public void onError(Object source, RequestPacket Out_Packet,
							Exception e) {
						try {
							if (outStream != null) {
								outStream.close();
								// A partial file is deleted only when it was actually opened,
								// which is when outStream is non-null.
								apkFile.delete();
							}
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						Message msg = new Message();
						msg.arg1 = R.string.alert_NetWorkErr;
						downloadHandler.sendMessage(msg);
					}

					@Override
					public void onArriveSlice(Object source, int totalSize,
							int sliceNo, int completed, byte[] sliceBytes,
							int readLength) {
						try {
							// The file is created only for slice 1 while none exists yet; any
							// older copy is deleted first so stale bytes are never appended to.
							if (apkFile == null && sliceNo == 1) {
								apkFile = new File(apkFilePath);
								if (apkFile.exists()) {
									apkFile.delete();
								}
								apkFile.createNewFile();
								Utility.println("create empty file:" + apkFile.getName());
								outStream = new FileOutputStream(apkFile);
							}
							// A slice that arrives with no open stream, for example when slice 1
							// was missed, stops the transfer instead of writing.
							if (outStream != null){
								File file = new File(apkFilePath);
								// The notification is updated before the bytes are written, using
								// the server's running completed count.
								showDownloadNotifycation(context,totalSize,completed,CLIENT_NAME, apkFile);
								outStream.write(sliceBytes, 0, readLength);
							}else {
								Stop();
							}
						}catch (IOException e) {
							e.printStackTrace();
							Message msg = new Message();
							msg.arg1 = R.string.alert_IOError;
							downloadHandler.sendMessage(msg);
							Stop();
						}
					}

					@Override
					public void onReceive(Object source,
							RequestPacket Out_Packet, String result) {
						Utility.println("receive finish");
						try {
							// Success is reported only if a stream was opened, so a download that
							// produced no slices sends no message.
							if (outStream != null) {
								outStream.close();
								Message msg = new Message();
								msg.arg2 = 200;
								downloadHandler.sendMessage(msg);

							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				});
			}
		};

		new Thread(doDownload).start();
	}

	/**
	 * Each byte is masked with 0xFF so negative values become 0..255, then padded to two digits
	 * and uppercased; {0x0A,(byte)0xFF} gives "0AFF".
	 */
	public static String byte2HEX(byte[] b) {
		String hs = "";
		for (int n = 0; n < b.length; n++) {
			String stmp = (java.lang.Integer.toHexString(b[n] & 0XFF));
			if (stmp.length() == 1)
				hs = hs + "0" + stmp;
			else
				hs = hs + stmp;
		}
		return hs.toUpperCase();
	}

	/**
	 * Reads the string two characters at a time as base-16 values; "0AFF" gives {10,-1}. An odd
	 * length throws IllegalArgumentException, and non-hex characters throw NumberFormatException.
	 */
	public static byte[] hex2Byte(String str) {
		byte[] b = str.getBytes();
		if ((b.length % 2) != 0)
			throw new IllegalArgumentException("长度不是偶数");
		byte[] b2 = new byte[b.length / 2];
		for (int n = 0; n < b.length; n += 2) {
			String item = new String(b, n, 2);
			b2[n / 2] = (byte) Integer.parseInt(item, 16);
		}
		return b2;
	}
	
	public static String getWeekOfDate(Date dt) {
		String[] weekDays = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes the
		// array, which starts with Sunday.
		int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (w < 0)
			w = 0;
		return weekDays[w];
	}

	/**
	 * Sends the user to the home screen first so no app window stays in front, then ends the JVM;
	 * exceptions from startActivity are printed and exit is skipped.
	 */
	public static void exitClient(Context context) {
		try {
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(startMain);
			System.exit(0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void exitClient() {
	}

	public static Intent getOpenWordFileIntent( String filePath ){
      Intent intent = new Intent("android.intent.action.VIEW");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Uri uri = Uri.fromFile( new File( filePath ));
      intent.setDataAndType(uri, "application/msword");
      return intent;
    }

    public static Intent getOpenHtmlFileIntent( String filePath ){
    	Uri uri = Uri.parse(filePath).buildUpon().encodedAuthority("com.android.htmlfileprovider").scheme("content").encodedPath(filePath).build();         
        Intent intent = new Intent("android.intent.action.VIEW");          
        intent.setDataAndType(uri, "text/html");          
        return intent;
    }

    public static Intent getOpenImageFileIntent( String filePath ){
      Intent intent = new Intent("android.intent.action.VIEW");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Uri uri = Uri.fromFile( new File( filePath ));
      intent.setDataAndType(uri, "image/*");
      return intent;
    }

    public static Intent getOpenPdfFileIntent( String filePath ){
      Intent intent = new Intent("android.intent.action.VIEW");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Uri uri = Uri.fromFile( new File( filePath ));
      intent.setDataAndType(uri, "application/pdf");
      return intent;
    }

    /**
     * When paramBoolean is true, param is parsed as a ready URI string; otherwise it is treated as
     * a local path and wrapped as a file URI.
     */
    public static Intent getOpenTextFileIntent( String param , boolean paramBoolean){

      Intent intent = new Intent("android.intent.action.VIEW");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      if (paramBoolean){
          Uri uri1 = Uri.parse(param);
          intent.setDataAndType(uri1, "text/plain");
      }else{
          Uri uri2 = Uri.fromFile(new File(param));
          intent.setDataAndType(uri2, "text/plain");
      }
      return intent;
    }

    /**
     * Uses CLEAR_TOP instead of NEW_TASK, so callers outside an activity must set NEW_TASK
     * themselves, as showDownloadNotifycation does. The two extras are passed to the player as 0.
     */
    public static Intent getOpenAudioFileIntent( String param  ){
      Intent intent = new Intent("android.intent.action.VIEW");
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("oneshot", 0);
      intent.putExtra("configchange", 0);
      Uri uri = Uri.fromFile(new File(param ));
      intent.setDataAndType(uri, "audio/*");
      return intent;
    }

    public static Intent getOpenVideoFileIntent( String param  ){
      Intent intent = new Intent("android.intent.action.VIEW");
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("oneshot", 0);
      intent.putExtra("configchange", 0);
      Uri uri = Uri.fromFile(new File(param ));
      intent.setDataAndType(uri, "video/*");
      return intent;
    }

    public static Intent getOpenChmFileIntent( String param  ){        Intent intent = new Intent("android.intent.action.VIEW");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Uri uri = Uri.fromFile(new File( param ));
      intent.setDataAndType(uri, "application/x-chm");
      return intent;
    }

    public static Intent getOpenExcelFileIntent( String param  ){         Intent intent = new Intent("android.intent.action.VIEW");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Uri uri = Uri.fromFile(new File( param ));
      intent.setDataAndType(uri, "application/vnd.ms-excel");
      return intent;
    }

    public static Intent getOpenPptFileIntent( String param  ){         Intent intent = new Intent("android.intent.action.VIEW");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Uri uri = Uri.fromFile(new File( param ));
      intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
      return intent;
    }
	
	/**
	 * Wraps fetch and returns null on any malformed URL or I/O failure, so callers must check for
	 * null.
	 */
	public static InputStream getImagesStream(String url) {
		try {
			return fetch(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * A new DefaultHttpClient is created for each call and the GET runs on the calling thread. The
	 * returned entity stream is owned by the caller, who must close it.
	 */
	public static InputStream fetch(String urlString)
			throws MalformedURLException, IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(urlString);
		HttpResponse response = httpClient.execute(request);
		return response.getEntity().getContent();
	}
}
