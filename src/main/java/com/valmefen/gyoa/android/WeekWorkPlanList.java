/*
 * Shows a paged list of work plans fetched from a web service and lets the user download or
 * preview the attachment behind each row. onCreate checks the ticket and builds the list with a
 * tap-to-refresh header and a load-more footer. It then calls loadData, which sends a
 * GetWorkPlanList request for pageIndex through AsyncTaskNews. On success onPostExecute appends
 * rows to newsList, or replaces them for page 1, and calls bindListView, which advances pageIndex
 * and shows or removes the footer depending on haveMore. Tapping a row opens showDownDialog, whose
 * download runs in AsyncTaskDownload; both tasks go through AsyncTaskPool, and each refuses new
 * work while its own task is running.
 */
package com.valmefen.gyoa.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.gyoa.entity.Attachment;
import com.valmefen.gyoa.entity.ErrorCode;
import com.valmefen.gyoa.entity.WorkPlan;
import com.valmefen.gyoa.trans.HttpDownloader;
import com.valmefen.gyoa.trans.RequestPacket;
import com.valmefen.gyoa.trans.ResponseHandler;
import com.valmefen.gyoa.trans.ServerException;
import com.valmefen.gyoa.trans.TransServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class WeekWorkPlanList extends Activity implements View.OnClickListener{
	/**
	 * Rows asked for per request; a page returning fewer than this sets haveMore to false, so 7
	 * rows out of 10 ends paging.
	 */
	private static final int PAGE_SIZE = 10;
	private Button btnGetMore = null; 
	private Button btnBack = null;
	private Button btnRefresh = null;
	private ListView list;
	private View listFooter;
	/**
	 * Cleared by onPostExecute when a page comes back short and set again by refresh; bindListView
	 * reads it to keep or drop the footer.
	 */
	private boolean haveMore = true;
	/**
	 * Stays null until the first successful page, when onPostExecute adopts that result list
	 * itself; later pages are added to the same object, which the adapter also holds.
	 */
	private ArrayList<WorkPlan> newsList = null;
	private NewsAdapter adapter;	
	/**
	 * One-based page to request next.
	 */
	private int pageIndex = 1;
	private View refresh_header;
	private ProgressBar progress_refresh;	
	private TextView loading_msg_refresh;
	/**
	 * Current list-loading task; loadData, refresh and onDestroy check its status so that only one
	 * load runs at a time.
	 */
	AsyncTaskNews taskNews = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//关闭Window既有标题的显示功能 
		requestWindowFeature(Window.FEATURE_NO_TITLE);     
		// The screen is only built when the ticket check passes; otherwise no layout is set.
		if(Utility.authTicket(this)){ 
			setContentView(R.layout.workweekplan);
			initView();
			// On a new instance newsList is still null, so this takes the loadData path and
			// requests page 1.
			if(newsList != null){
				bindListView();
			}else{
				loadData();
			}	
		}
	}
	private void initView(){	
		btnBack = (Button)this.findViewById(R.id.btnBack);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);	
		
		btnRefresh = (Button)this.findViewById(R.id.btnRefresh);
		btnRefresh.setVisibility(View.VISIBLE);
		btnRefresh.setOnClickListener(this);	
		
		list = (ListView)this.findViewById(R.id.ListView01);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				// 注意：当不使用addHeaderView时，这里不用减
				WorkPlan item = (WorkPlan)adapter.getItem(position - list.getHeaderViewsCount());
				showDownDialog(item.AttUrl,item.AttName,item.FileSize);
			}
		});
		// 加载底部
		listFooter = getLayoutInflater().inflate(R.layout.foot_more, null);
		btnGetMore = (Button)listFooter.findViewById(R.id.btnGetMore);
		btnGetMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData();
			}
		});	
		// Passing false for isSelectable keeps the footer out of the item click listener, so only
		// its button responds.
		list.addFooterView(listFooter, null, false);
		// 初始化下拉刷新
		refresh_header = getLayoutInflater().inflate(R.layout.refresh_header, null);
		progress_refresh = (ProgressBar)refresh_header.findViewById(R.id.progress_refresh);
		loading_msg_refresh = (TextView)refresh_header.findViewById(R.id.loading_msg_refresh);
		// The header is not selectable either, so it reaches refresh only through its own
		// OnClickListener.
		list.addHeaderView(refresh_header,Integer.valueOf(0),false);
		refresh_header.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				refresh();
			}});	
		
			
		// The empty adapter lets the header and footer be laid out before data arrives;
		// bindListView later sets an adapter backed by newsList.
		list.setAdapter(new NewsAdapter(null));// 先加载一个空值
		// The footer stays hidden until bindListView finds that more pages remain.
		listFooter.setVisibility(View.GONE);
	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//添加Options Menu选项
		menu.add(0, R.string.optionmenu_home, 0, R.string.optionmenu_home).setIcon(R.drawable.index_ico);	
		menu.add(0, R.string.optionmenu_refresh, 3, R.string.optionmenu_refresh).setIcon(R.drawable.refresh_ico);
		menu.add(0, R.string.optionmenu_setting, 4, R.string.optionmenu_setting).setIcon(R.drawable.setting_ico);	
		menu.add(0, R.string.optionmenu_exit, 10, R.string.optionmenu_exit).setIcon(R.drawable.quit_ico);
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Returns true for every item, including ids the switch does not handle.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//预处理Options Menu点击事件
		switch (item.getItemId()) {
		case R.string.optionmenu_setting:
			Intent intent = new Intent(WeekWorkPlanList.this, Setting.class);
			intent.putExtra("act", "NewsList");
			startActivity(intent);
			break;
		case R.string.optionmenu_exit:
			// Exit stops the background service and clears notifications before Utility closes the
			// client.
			stopService(new Intent(WeekWorkPlanList.this, DaemonService.class)); 
			Utility.cancelAllNotificationMessage(this);
			Utility.exitClient(this);
			break;	
		case R.string.optionmenu_home: 
			MainTab.tabHost.setCurrentTabByTag("tabHome");	
			MainTab.tabHome.setChecked(true);
			finish();
			break;	
		case R.string.optionmenu_refresh:
			refresh();
			break;	
		}
		return true;
	}	
	private void loadData(){
		// A call made while the task is running is dropped, so a double tap on load-more sends
		// only one request.
		if(taskNews != null && taskNews.getStatus().equals(AsyncTask.Status.RUNNING)){
			Utility.println("taskNews is busy");
			return;
		}
		// 显示提示
		loading_msg_refresh.setText(getString(R.string.alert_loading));
		progress_refresh.setVisibility(View.VISIBLE);
		
		// 请求服务器
		RequestPacket request = new RequestPacket();
		request.serviceNameSpace = Utility.getServiceNameSpace(this);
	    request.servicePath = "/UserInterFace.asmx";
		request.action = "GetWorkPlanList";
	    request.addArgument("authCode", Utility.getTicket(this).AuthCode);
	    // pageIndex is the one-based page to fetch; bindListView increments it after each
	    // successful page.
	    request.addArgument("pageIndex",pageIndex);
	    request.addArgument("pageSize",PAGE_SIZE);	    
	    // When the pool returns null, no request is sent and the footer button keeps its current
	    // text and state.
	    taskNews = (AsyncTaskNews) AsyncTaskPool.addTask(new AsyncTaskNews());
	    if(taskNews != null){
	    	taskNews.execute(request);
			btnGetMore.setText(R.string.alert_loading);
			btnGetMore.setEnabled(false);		      	
	    }
	    
	}
	private void bindListView(){
		// The first bind creates the adapter over newsList; later binds only notify, because
		// onPostExecute changes that same list object in place.
		if(adapter == null){
			adapter = new NewsAdapter(newsList);
			list.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged(); 
		}		
		// 隐藏下拉刷新提示
		loading_msg_refresh.setText(getString(R.string.optionmenu_refresh));
		progress_refresh.setVisibility(View.GONE);
		
		if(haveMore){	
			// 重置footer
			btnGetMore.setText(R.string.footer_loadmore);
			btnGetMore.setEnabled(true);				
			// pageIndex only advances while more pages remain, so after a full page 1 of 10 rows
			// the next load asks for page 2.
			pageIndex ++;
			// a refresh brings back the footer that the last page took out
			if (list.getFooterViewsCount() == 0) list.addFooterView(listFooter, null, false);
			listFooter.setVisibility(View.VISIBLE);
		}else{
			// Removing the footer is what lets a later refresh detect its absence through
			// getFooterViewsCount.
			list.removeFooterView(listFooter);
		}
	}	
	private void refresh(){
		// Page 1 tells onPostExecute to clear the list before adding, so refresh replaces rows
		// rather than appending. While a load runs, the refresh is ignored.
		if(taskNews != null && taskNews.getStatus().equals(AsyncTask.Status.RUNNING))
			return;
		// This reset has to come before loadData, because onPostExecute checks pageIndex against 1
		// when the reply arrives.
		pageIndex = 1;
		haveMore = true;		
		btnGetMore.setVisibility(View.VISIBLE);
		loadData();
		list.setSelectionAfterHeaderView();   //调到顶部
	}
	
	/**
	 * Runs the request off the UI thread and reports through a Message: arg2 set to 200 marks
	 * success, with the rows in the data bundle under "List"; otherwise arg1 is a resource id that
	 * onPostExecute passes to getString.
	 */
	class AsyncTaskNews extends AsyncTask<RequestPacket, Void, Message> {	
		@Override
		protected Message doInBackground(RequestPacket... args) {
			final RequestPacket request = args[0];			
			final Message msg = new Message();
            String serverString = Utility.getHttpServerHost(WeekWorkPlanList.this);
			// 注意：不允许在子线程更新UI
			TransServer server = new TransServer(serverString);
			// msg is returned right after request returns, so onPostExecute only sees results the
			// handler has written by that point.
			server.request(request, new ResponseHandler() {
				@Override
				public void onReceive(Object source, RequestPacket request, String responseText) {
					// Replies of two characters or fewer go to ErrorCode as an error code; longer
					// ones are parsed as a work plan array.
					if(responseText.length() > 2){	
						final ArrayList<WorkPlan> result = WorkPlan.parseArray(responseText);
						for (WorkPlan p : result) {
							System.out.println(p.EpId);
						}
						msg.arg2 = 200;
						Bundle data = new Bundle();
						data.putParcelableArrayList("List", result);						
						msg.setData(data);
					}else{
						msg.arg1 = ErrorCode.getError(responseText);
					}
				}
				@Override
				public void onError(Object source, RequestPacket request, Exception e) {			
					System.out.println(request.action + " onError");
					// Only the exact ServerException class maps to the server error text;
					// subclasses and every other exception count as network errors.
					if(e.getClass().equals(ServerException.class)){	  
			        	msg.arg1 = R.string.alert_ServerErr;	
			        }else{
			        	msg.arg1 = R.string.alert_NetWorkErr;
			        }					
				}
			});
				
			return msg;		
		}

		@Override
		protected void onPostExecute(Message msg) {
			// 检查任务是否call cancel
			if(isCancelled()){
				// 立即隐藏下拉刷新提示				
				loading_msg_refresh.setText(getString(R.string.optionmenu_refresh));
				progress_refresh.setVisibility(View.GONE);	
				Utility.println(toString() + " had call cancel.");
			}else{
				// arg2 starts at 0, so any path that never set 200, including a handler that never
				// ran, falls into the error branch.
				if(msg.arg2 == 200){
					// msg.getData() 需要键值，即 setData -> getData
					ArrayList<WorkPlan> result = msg.getData().getParcelableArrayList("List");
					// A short page, such as 3 rows, marks the end, and bindListView then removes
					// the footer.
					if(result.size() < PAGE_SIZE){
						haveMore = false;
					}
					if(newsList == null){
						newsList = result;
					}else{
						// Page 1 means a refresh, so old rows are dropped.
						if(pageIndex == 1){
							newsList.clear();					
						}	
						newsList.addAll(result);
					}	
					bindListView();
				}else{
					Utility.showToast(WeekWorkPlanList.this, getString(msg.arg1), Toast.LENGTH_SHORT);
					btnGetMore.setText(R.string.footer_loadmore);
					btnGetMore.setEnabled(true);
					// 隐藏下拉刷新提示					
					loading_msg_refresh.setText(getString(R.string.optionmenu_refresh));
					progress_refresh.setVisibility(View.GONE);	
				}				
				// Reached on both success and error so the pool releases this task; a cancelled
				// task is released in onCancelled instead.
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
	 * Adapter over a list it shares with its caller; getView shows each plan's attachment name and
	 * the part of AddTime before its first space.
	 */
	protected class NewsAdapter extends BaseAdapter {
		private LayoutInflater inflater = getLayoutInflater();
		private ArrayList<WorkPlan> list;
		BitmapDrawable iconReaded = null;
		BitmapDrawable iconNew = null;

		public NewsAdapter(ArrayList<WorkPlan> items) {
			this.list = items;

			iconReaded = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), android.R.drawable.star_off));
			iconNew = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), android.R.drawable.star_on));
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return position < list.size() ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void reload(ArrayList<WorkPlan> list) {
			this.list = list;
		}

		public void addItem(WorkPlan item) {
			list.add(item);
		}

		public void removeItem(int position) {
			list.remove(position);
		}

		public ArrayList<WorkPlan> getAllItem() {
			return list;
		}

		public void clear() {
			list.clear();
		}

		private class ViewHolder {
			TextView labTitle;
			TextView labIntro;
			TextView labDate;
			ImageView imgReaded;
		}

		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			WorkPlan item = list.get(position);
			// Recycled rows take their ViewHolder from the tag, which avoids repeating the
			// findViewById calls.
			if (view == null) {
				view = inflater.inflate(R.layout.news_listitem, null);

				holder = new ViewHolder();
				holder.labTitle = (TextView) view.findViewById(R.id.labTitle);
				holder.labIntro = (TextView) view.findViewById(R.id.labIntro);
				holder.labDate = (TextView)  view.findViewById(R.id.labDate);
				holder.imgReaded = (ImageView) view.findViewById(R.id.imgReaded);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.labTitle.setText(item.AttName);
			holder.labTitle.setSingleLine(false);//设置标题可以换行
			holder.labIntro.setVisibility(View.GONE); //不显示列表上面的内容概要！
			try{
				// The date is cleared first so that a recycled row shows no stale date if the
				// substring below throws.
				holder.labDate.setText("");
				// With no space in AddTime's text, indexOf gives -1, substring throws, and the
				// catch leaves the date blank.
				holder.labDate.setText(item.AddTime.toString().substring(0,item.AddTime.toString().indexOf(" ")));
			}catch(Exception e){
			}
			return view;
		}
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.btnRefresh:
			refresh();
			break;
		case R.id.btnBack:
			// Back switches MainTab to the home tab before finishing.
			MainTab.tabHost.setCurrentTabByTag("tabHome");	
			MainTab.tabHome.setChecked(true);
			goBack(); //返回
			break;
		}
	}
	private void goBack(){
		finish();
	}
	@Override
	protected void onDestroy() {		
		// Only a running load is handed to AsyncTaskPool for cancellation here.
		if(taskNews != null && taskNews.getStatus().equals(AsyncTask.Status.RUNNING)){
			AsyncTaskPool.cancelTask(taskNews);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() { 
		super.onResume();
	}
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event){  
        boolean retVal;  
        // Back sends the user to the home screen instead of finishing, so this activity and its
        // list stay alive.
        if (keyCode == KeyEvent.KEYCODE_BACK){            
        	//通过Intent隐式调用手机的Home功能  
        	Intent MyIntent = new Intent(Intent.ACTION_MAIN);    
            MyIntent.addCategory(Intent.CATEGORY_HOME);    
            startActivity(MyIntent);        	   
            
            //consume the event
            Utility.println("NewsList.onKeyDown.KEYCODE_BACK");
            // Returning true consumes Back, so the default finish never runs.
            retVal = true;  
        }else{  
            retVal = super.onKeyDown(keyCode, event);  
        }  
        return retVal;  
    }  	

	private void showDownDialog(final String url, final String filename,final String filesize) {
		// Only one download runs at a time; tapping a row while one is running opens no dialog.
		if (taskDownload != null && taskDownload.getStatus().equals(	AsyncTask.Status.RUNNING)) {
			Utility.println("taskNews is busy");
			return;
		}
		// 加载布局文件
		View v = getLayoutInflater().inflate(R.layout.down_view, null);
		final TextView labName = (TextView) v.findViewById(R.id.labName);
		final String linkUrl = url;
		// A null size shows as empty text in the message.
		String sizeText = filesize == null ? "" : filesize; 
		labName.setText(Utility.format(getString(R.string.docex_down_msg), filename, sizeText, Utility.APP_DIR)); 

		// 构建对话窗
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setTitle(R.string.view_attach)
				.setView(v)
				.setNeutralButton(getString(R.string.btn_down),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {

								// The download task is created only when the button is pressed; if
								// the pool returns null, the dialog stays open.
								taskDownload = (AsyncTaskDownload) AsyncTaskPool
										.addTask(new AsyncTaskDownload());
								if (taskDownload != null) {
									Attachment item = new Attachment();
									item.Url = url;
									item.Name = filename;
									taskDownload.execute(item);
									dialog.dismiss();
								}
							}
						});

		// 仅支持 xls/doc/ppt
		if (filename.toLowerCase().endsWith(".xls") || filename.toLowerCase().endsWith(".doc") ||  filename.toLowerCase().endsWith(".ppt")) {
			builder.setPositiveButton(getString(R.string.btn_preview),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(WeekWorkPlanList.this, WebBrower.class);
							// The preview title is the dialog's formatted message, not the bare
							// filename.
							intent.putExtra("Title", labName.getText());
							intent.putExtra("Url", linkUrl);
							intent.putExtra("act", "DocExDetail");
							startActivity(intent);
							dialog.dismiss();
						}
					});
		}

		builder.setNegativeButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}
	
	/**
	 * Keeps the text after the last slash or backslash, so "a/b\c.doc" becomes "c.doc", and turns
	 * a bare "." or ".." into "_" or "__".
	 */
	private static String localFileName(String name) {
		String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if (base.equals(".") || base.equals("..")) {
			return base.replace('.', '_');
		}
		return base;
	}

	/**
	 * Current download task; showDownDialog checks its status to allow one download at a time.
	 */
	AsyncTaskDownload taskDownload = null;
	class AsyncTaskDownload extends AsyncTask<Attachment, Void, Message> {	
		@Override
		protected Message doInBackground(Attachment... args) {
			final Attachment ditem = args[0];
			// 创建下载目录
			File file = new File(Utility.APP_DIR);
			if (!file.exists()) {
				file.mkdir();
			} 	
			Utility.cancelWaitDialog();
			
			// 注意：不允许在子线程更新UI 
			HttpDownloader downloader = new HttpDownloader();
			// 下载文件
			final Message msg = new Message();
			// arg2 is set to 200 even when the download fails; onPostExecute reads only arg1.
			msg.arg2 = 200;	            
			try {
				String localName = localFileName(ditem.Name.toString());
				// The cleaned name is passed as both name arguments, and "&isdown=1" is appended
				// to the attachment URL.
				int result = downloader.downLoadfile(WeekWorkPlanList.this, ditem.Url + "&isdown=1", "gyoa/", localName, localName);
				msg.arg1 = result;
			} catch (IOException e) {
				e.printStackTrace();
				// 下载失败，避免提示成功
				msg.arg1 = -1;
			}
			return msg;
		}

		@Override
		protected void onPostExecute(Message msg) {
			// 检查任务是否call cancel
			if(isCancelled()){
				Utility.println(toString() + " had call cancel.");
			}else{
				int result = msg.arg1;
				//返回信息
				if (result == 0) {
					String message = getString(R.string.docex_down_ok) + Utility.APP_DIR;
					Utility.showToast(WeekWorkPlanList.this, message, 1);
				} else if (result == 1) {
					Utility.showToast(WeekWorkPlanList.this,
							R.string.docex_down_aready, 1);
				} else {
					Utility.showToast(WeekWorkPlanList.this,
							R.string.docex_down_error, 1);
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
	
}
