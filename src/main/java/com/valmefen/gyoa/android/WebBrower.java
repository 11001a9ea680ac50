/*
 * Shows a page in a WebView using the Url, Title, Id and pid passed as intent extras, once
 * Utility.authTicket has passed. When an Id is present, it clears that item's notification and
 * sends a SetReaded request on a pooled background task. Link clicks load inside the same view,
 * while downloads are handed to any app that handles ACTION_VIEW. The header progress bar is shown
 * when each load starts and hidden once progress reaches 100.
 */
package com.valmefen.gyoa.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valmefen.gyoa.entity.ErrorCode;
import com.valmefen.gyoa.entity.StringResult;
import com.valmefen.gyoa.trans.RequestPacket;
import com.valmefen.gyoa.trans.ResponseHandler;
import com.valmefen.gyoa.trans.ServerException;
import com.valmefen.gyoa.trans.TransServer;

public class WebBrower extends Activity implements View.OnClickListener{

	private TextView labTitle = null;
	private ProgressBar progHeader;
	private Button btnBack = null;
	private WebView webView = null;
	
	private String id = null;
	private String pid = null;
	private String url = null;
	private String title = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utility.addAct(this);
		
		// The window feature must be requested before setContentView, so it is set ahead of the
		// ticket check.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// When the ticket check fails, onCreate returns early: no layout is set and no page is
		// loaded.
		if(!Utility.authTicket(this))
			return;
		
		setContentView(R.layout.news_detail);
		
		getParameters();
		initView();
		
		// Only pages that came with an Id are reported to the server as read.
		if(id!=null)
			setReaded();
	}
	
	private void getParameters(){
		Intent from = getIntent();
		id = from.getStringExtra("Id");
		pid = from.getStringExtra("pid");
		
		Utility.println("id:"+id);
		url = from.getStringExtra("Url");
		title = from.getStringExtra("Title");
		
		// Without a Url, an error dialog appears, and its OK button closes the activity.
		if(url==null){
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
			dlgBuilder.setTitle(getString(R.string.alert_title));
			dlgBuilder.setMessage(getString(R.string.alert_ParameterErr));
			dlgBuilder.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {						
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			dlgBuilder.create().show();
		}
		
		// Clears the pending notification tied to this item's id.
		if(id!=null)
			Utility.cancelNotificationMessage(this, 8, id);
	}
	
	private void initView(){
		labTitle = (TextView)findViewById(R.id.labTitle);
		labTitle.setText(title);
		
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);
		progHeader = (ProgressBar)findViewById(R.id.progHeader);	
		webView = (WebView)findViewById(R.id.webView);
		
		initWebView(webView);
		
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.loadUrl(url);
		
		// Shown as the first load starts; the chrome client below hides it when progress reaches
		// 100.
		progHeader.setVisibility(android.view.View.VISIBLE);
	}
	
	private void initWebView(WebView webView){
		WebSettings settings = webView.getSettings();
		
		// File access, JavaScript and multiple windows are switched off, while the built-in zoom
		// controls are on.
		settings.setAllowFileAccess(false);
		settings.setJavaScriptEnabled(false);
		settings.setBuiltInZoomControls(true);
		settings.setSupportMultipleWindows(false);
		
		webView.setWebViewClient(new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.getSettings().setDefaultTextEncodingName("gb2312");
			view.loadUrl(url);
			progHeader.setVisibility(android.view.View.VISIBLE);
			
			return true;
		}
	  });
		
		webView.setWebChromeClient(new WebChromeClient() {  
			public void onProgressChanged(WebView view,  
	                                      int progress) {
				// Hide the progress bar once the page has finished loading
				if (progress >= 100) {
					progHeader.setVisibility(android.view.View.GONE);
				}  
			}  
	    }); 
		
		webView.setDownloadListener(new DownloadListener() {
		        // Downloads are not handled in the app. The URL is passed to whatever activity
		        // handles ACTION_VIEW, and startActivity throws ActivityNotFoundException if none
		        // exists.
		        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		        	Uri uri = Uri.parse(url);
		            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		            startActivity(intent);  
		        }
		});
	}

	private void setReaded(){
        // A second call while a report is still running is only logged. No wait dialog is shown
        // for this request.
        if(taskUpdate!=null&&taskUpdate.getStatus().equals(AsyncTask.Status.RUNNING)){
			Utility.println("taskUpdate is busy");
		}else{
			RequestPacket request = new RequestPacket();
			request.serviceNameSpace = Utility.getServiceNameSpace(this);
			request.servicePath = "/UserInterFace.asmx";
			request.action = "SetReaded";
			request.addArgument("authCode", Utility.getTicket(this).AuthCode);
			request.addArgument("newsId", id);
						
	        // When the pool returns null, no request is sent.
	        taskUpdate = (AsyncTaskUpdate) AsyncTaskPool.addTask(new AsyncTaskUpdate());
			if(taskUpdate!=null)
				taskUpdate.execute(request);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			goBack();
			break;
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Utility.println("WebBrower.onKeyDown.KEYCODE_BACK");
			
			// finish() is called, and the key still reaches super for the default handling.
			finish();
			
			break;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	private void goBack(){
		finish();
	}
	
	AsyncTaskUpdate taskUpdate = null;
    /**
     * Follows the same Message convention as the settings tasks: arg2 is set to 200 on success,
     * and the parsed StringResult is stored under "Result".
     */
    class AsyncTaskUpdate extends AsyncTask<RequestPacket, Void, Message>{

		@Override
		protected Message doInBackground(RequestPacket ...param) {
			RequestPacket request = param[0];
			
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(WebBrower.this));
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
						msg.arg2 = 200;
						String val = StringResult.parse(result);
						
						Bundle data = new Bundle();
			            data.putString("Result", val);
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
				// The result is only logged. A failure shows nothing to the user.
				if(msg.arg2 == 200){
					String result = msg.getData().getString("Result");
					Utility.println("Result:"+result);
					
					Boolean.parseBoolean(result);
				}
				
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
	protected void onDestroy() {
		// A report still running when the activity is destroyed is cancelled through the pool.
		if(taskUpdate!=null&&taskUpdate.getStatus().equals(AsyncTask.Status.RUNNING)){
			AsyncTaskPool.cancelTask(taskUpdate);
		}
		
		super.onDestroy();
	}
}
