/*
 * Opens one news item, given by an Id extra, by fetching it with a GetNews request and passing its
 * id, title and URL to WebBrower. onCreate goes on only when Utility.authTicket returns true; it
 * then reads the extras and starts an AsyncTaskNews, registered with AsyncTaskPool, behind a wait
 * dialog. The task turns the TransServer callbacks into a Message whose arg2 is 200 on success.
 * onPostExecute then either opens WebBrower and finishes, or shows an error dialog that finishes
 * on OK. A Runnable and Handler route does the same work through getFormHandler, and the back key
 * returns to MainTab's news tab.
 */
package com.valmefen.gyoa.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Toast;

import com.valmefen.gyoa.entity.ErrorCode;
import com.valmefen.gyoa.entity.News;
import com.valmefen.gyoa.trans.RequestPacket;
import com.valmefen.gyoa.trans.ResponseHandler;
import com.valmefen.gyoa.trans.ServerException;
import com.valmefen.gyoa.trans.TransServer;

public class NewsDetail extends Activity  {
	private String id = null;
	
	/**
	 * Tracks the current fetch, so requestData skips a second one while it runs and onDestroy can
	 * cancel it.
	 */
	AsyncTaskNews taskNews = null;
	/**
	 * Passed on to WebBrower; it is 0 when the starting Intent has no NotificationId extra.
	 */
	private int notificationId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When authTicket returns false, no extras are read and no request is made.
		boolean havTic = Utility.authTicket(NewsDetail.this);
		if (havTic) {
			getParameters();
			requestData();
		}
	}
	
	private void getParameters() {
		Intent from = getIntent();
		id = from.getStringExtra("Id");
		notificationId = from.getIntExtra("NotificationId", 0);
		System.out.println("id:"+id);
		// A missing Id shows a dialog whose OK finishes the activity; this method still returns
		// normally, so onCreate goes on to requestData.
		if(id == null) {
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
			dlgBuilder.setTitle(getString(R.string.alert_title));
			dlgBuilder.setMessage(getString(R.string.alert_ParameterErr));
			dlgBuilder.setNeutralButton(getString(R.string.btn_ok),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					NewsDetail.this.finish();
				}
			});
			dlgBuilder.create().show();
		}
	}
	
	private void requestData() {
		if (taskNews != null && taskNews.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskNews is busy");
		} else {
			// The wait dialog appears before the pool is asked for a task, so it is cancelled
			// again when addTask returns null and nothing is sent.
			Utility.showWaitDialog(this, R.string.alert_wait, false);
			RequestPacket request = new RequestPacket();
	    	request.serviceNameSpace = Utility.getServiceNameSpace(this);
	    	request.servicePath = "/UserInterFace.asmx";
	    	request.action = "GetNews";
	    	request.addArgument("authCode", Utility.getTicket(this).AuthCode);
	    	request.addArgument("newsId", id);
	    	taskNews = (AsyncTaskNews) AsyncTaskPool.addTask(new AsyncTaskNews());
			if (taskNews != null) {
				taskNews.execute(new RequestPacket[] { request });
			} else
				Utility.cancelWaitDialog();
		}
	}
	
	class AsyncTaskNews extends AsyncTask<RequestPacket,Void,Message> {

        @Override
        protected Message doInBackground(RequestPacket... args) {
                RequestPacket request = args[0];
                final Message msg = new Message();
                TransServer server = new TransServer(Utility.getHttpServerHost(NewsDetail.this));
                server.request(request, new ResponseHandler() {
                        @Override
                        public void onError(Object source, RequestPacket request, Exception ex) {
                        		System.out.println(request.action + " onError");
                                // Only the exact ServerException class gives the server error
                                // text; other exceptions become the network error.
                                if (ex.getClass().equals(ServerException.class)) {
                                        msg.arg1 = R.string.alert_ServerErr;
                                } else {
                                        msg.arg1 = R.string.alert_NetWorkErr;
                                }                                                     
                        }
                        @Override
                        public void onReceive(Object source, RequestPacket request, String response) {
                        	// Responses of two characters or fewer are error codes, turned into a
                        	// string id by ErrorCode.getError; longer ones are parsed as News into
                        	// the Bundle.
                        	if(response.length()<=2){ 
                        		msg.arg1 = ErrorCode.getError(response);
                        	} else {
                        		msg.arg2 = 200;
                        		Bundle bundle = new Bundle();
                        		bundle.putParcelable("News", News.parse(response));
                        		msg.setData(bundle);
                        	}
                        }
                });
                return msg;
        }

        @Override
        protected void onPostExecute(Message msg) {
        	// A task marked cancelled does no UI work; its pool entry is released through
        	// onCancelled instead.
        	if (isCancelled()) {
				Utility.println(toString() + " had call cancel.");
			} else {
				Utility.cancelWaitDialog();
				if (msg.arg2 == 200) {
					News item = msg.getData().getParcelable("News");
					Intent intent = new Intent(NewsDetail.this, WebBrower.class);
					// WebBrower gets act set to "NewsDetail" along with the item, and this
					// activity finishes, so back from the browser does not land here.
					intent.putExtra("Id", item.NewsId);
		            intent.putExtra("Title", item.Title);
		            intent.putExtra("Url", item.Url);
		            intent.putExtra("NotificationId", notificationId);
		            intent.putExtra("act", "NewsDetail");
					startActivity(intent);
					NewsDetail.this.finish();
		        } else {
		        	AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(NewsDetail.this);
		        	dlgBuilder.setTitle(getString(R.string.alert_title));
		        	dlgBuilder.setMessage(getString(msg.arg1));
		        	dlgBuilder.setNeutralButton(getString(R.string.btn_ok),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								NewsDetail.this.finish();
							}
		        	});
		        	dlgBuilder.create().show();
		        }
				// The pool entry is released after either outcome has been handled.
				AsyncTaskPool.finishTask(this);
        	}
        }
        
        @Override
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}
	
	/**
	 * Does the same fetch as AsyncTaskNews on whatever thread calls run, and hands each result to
	 * getFormHandler as a Message instead of returning it.
	 */
	class GetFormRequest implements Runnable {
        private RequestPacket request;

        public GetFormRequest(RequestPacket request) {
                this.request = request;
        }

        @Override
        public void run() {
                TransServer myTransServer = new TransServer(Utility.getHttpServerHost(NewsDetail.this));
                myTransServer.request(request, new ResponseHandler() {
                        @Override
                        public void onError(Object source, RequestPacket request, Exception ex) {
                        		System.out.println("onError");
                        		Message msg = new Message();
                                if (ex.getClass().equals(ServerException.class)) {
                                        msg.arg1 = R.string.alert_ServerErr;
                                } else {
                                        msg.arg1 = R.string.alert_NetWorkErr;
                                }
                                getFormHandler.sendMessage(msg);
                        }
                        @Override
                        public void onReceive(Object source, RequestPacket request, String response) {
                        	Message msg = new Message();
                        	if(response.length()<=2){ 
                        		msg.arg1 = ErrorCode.getError(response);
                        	} else {
                        		msg.arg2 = 200;
                        		Bundle bundle = new Bundle();
                        		bundle.putParcelable("News", News.parse(response));
                        		msg.setData(bundle);
                        	}
                        	getFormHandler.sendMessage(msg);
                    	}
                });
        }
	}
	
    /**
     * Built with the no-argument constructor while the activity is constructed, so it handles
     * messages on the main looper; unlike onPostExecute it shows a toast on failure and finishes
     * in every case.
     */
    private Handler getFormHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) { 
                if (msg.arg2 == 200) {
                		News item = msg.getData().getParcelable("News");
                		Intent intent = new Intent(NewsDetail.this, WebBrower.class);
            			intent.putExtra("Id", item.NewsId);
                        intent.putExtra("Title", item.Title);
                        intent.putExtra("Url", item.Url);
                        intent.putExtra("NotificationId", notificationId);
                        intent.putExtra("act", "NewsDetail");
            			startActivity(intent);
                } else {
                        Utility.showToast(NewsDetail.this, getString(msg.arg1), Toast.LENGTH_SHORT);
                }
                Utility.cancelWaitDialog();
                NewsDetail.this.finish();
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Every key is consumed, since true is returned for all codes, and only back does
    	// anything.
    	switch (keyCode) {
    	case KeyEvent.KEYCODE_BACK:
    		Intent intentII = new Intent(NewsDetail.this, MainTab.class);
    		startActivity(intentII);
    		// no tab host yet when opened from a notification; MainTab then starts on its own tab
    		if (MainTab.tabHost != null) {
    			MainTab.tabHost.setCurrentTabByTag("tabNews");
    			// Checking the news radio also fires MainTab's listener, which selects the same
    			// tab by tag.
    			MainTab.tabNews.setChecked(true);
    		}

    		Utility.println("NewsDetail.onKeyDown.KEYCODE_BACK");    		
    		this.finish();

    		break;
    		
    	}
        return true;
    }
    
    @Override
    protected void onDestroy() {
    	// A running task is handed to AsyncTaskPool.cancelTask before the activity is torn down.
    	if(taskNews != null && taskNews.getStatus().equals(AsyncTask.Status.RUNNING))
			AsyncTaskPool.cancelTask(taskNews);
    	super.onDestroy();
    }
}
