/*
 * Shows a paged list of news items fetched from a web service, with a tappable header that reloads
 * from the first page and a footer button that fetches the next page. loadData builds a
 * GetGYNewsList request for the current pageIndex and runs it on an AsyncTaskNews registered with
 * AsyncTaskPool. The task's onPostExecute merges the returned page into newsList and calls
 * bindListView, which rebuilds the adapter and decides whether paging goes on. pageIndex, haveMore
 * and taskNews are the shared state: a new load is refused while a task is running, and refresh
 * resets paging before loading.
 */
package com.valmefen.gyoa.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.gyoa.entity.ErrorCode;
import com.valmefen.gyoa.entity.News;
import com.valmefen.gyoa.trans.AsyncImageLoader;
import com.valmefen.gyoa.trans.AsyncImageLoader.ImageCallback;
import com.valmefen.gyoa.trans.RequestPacket;
import com.valmefen.gyoa.trans.ResponseHandler;
import com.valmefen.gyoa.trans.ServerException;
import com.valmefen.gyoa.trans.TransServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class NewsGYList extends Activity implements OnClickListener{
	private TextView loading_msg_refresh;
	private ProgressBar progress_refresh;
	private Button btnGetMore = null;	
	private View listFooter, refresh_header;
	/**
	 * Rows shown so far, which the adapter built in bindListView also holds; null until the first
	 * successful reply.
	 */
	private ArrayList<News> newsList = null;
	/**
	 * Page number sent with the next request; it starts at 1 and rises by one after each page that
	 * comes back full.
	 */
	private int pageIndex = 1;
	/**
	 * Expected rows per page; a reply with fewer rows is treated as the last page.
	 */
	private static final int PAGE_SIZE = 10;
	private ListView list;
	private NewsAdapter adapter;
	
	//Task
	AsyncTaskNews taskNews = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Views are set up and the first page is requested only when Utility.authTicket returns
		// true.
		if(Utility.authTicket(this)){
			setContentView(R.layout.newsgylist);
			initView();		
			loadData();
		}
	}
	
	private void initView(){
		list = (ListView)this.findViewById(R.id.ListView01);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,	int position, long arg3) {
					// The refresh header sits at list position 0, so the header count is
					// subtracted before indexing the adapter: a tap on position 1 reads item 0.
					News n = (News)adapter.getItem(position - list.getHeaderViewsCount());
					Utility.println( " news id:" + n.NewsId);
					Intent i = new Intent(NewsGYList.this,WebBrower.class);
					i.putExtra("Id", n.NewsId);
					i.putExtra("Title", n.Title);
					i.putExtra("Url", n.Url);
					i.putExtra("act", "NewsList");
					startActivity(i);
			}
 
		});
		
		listFooter = getLayoutInflater().inflate(R.layout.foot_more, null);
		btnGetMore = (Button)listFooter.findViewById(R.id.btnGetMore);
		btnGetMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData();
			}			
		});
		list.addFooterView(listFooter,null,false);
		TabBar.bindTabBar(this, TabBar.TAB_NEWS);
	
		//头部刷新
		refresh_header = getLayoutInflater().inflate(R.layout.refresh_header, null);
		progress_refresh = (ProgressBar)refresh_header.findViewById(R.id.progress_refresh);
		loading_msg_refresh = (TextView)refresh_header.findViewById(R.id.loading_msg_refresh);
		list.addHeaderView(refresh_header,0,false);
		refresh_header.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}			
		});
	
		// Empty placeholder adapter so the header and footer show before any data arrives; the
		// adapter field stays null until bindListView runs.
		list.setAdapter(new NewsAdapter(null));
		
		listFooter.setVisibility(View.GONE);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {		
		// String resource ids double as menu item ids, which onOptionsItemSelected switches on;
		// the order values put home first and exit last.
		menu.add(Menu.NONE,R.string.optionmenu_home,Menu.NONE,R.string.optionmenu_home).setIcon(R.drawable.index_ico);
		menu.add(Menu.NONE,R.string.optionmenu_refresh,3,R.string.optionmenu_refresh).setIcon(R.drawable.refresh_ico);
		menu.add(Menu.NONE,R.string.optionmenu_setting,4,R.string.optionmenu_setting).setIcon(R.drawable.setting_ico);
		menu.add(Menu.NONE,R.string.optionmenu_exit,10,R.string.optionmenu_exit).setIcon(R.drawable.quit_ico);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case R.string.optionmenu_exit:
			stopService(new Intent( this ,DaemonService.class));
			Utility.cancelAllNotificationMessage(this);
			Utility.exitClient(this);
			break;	
		case R.string.optionmenu_setting:
			Intent st = new Intent(this,Setting.class);
			st.putExtra("act", "NewsList");
			startActivity(st);
			break;
		case R.string.optionmenu_home:
			// Switches the shared MainTab tab host to the home tab and checks its tab button.
			MainTab.tabHost.setCurrentTabByTag("tabHome");
			MainTab.tabHome.setChecked(true);
			break;
		case R.string.optionmenu_refresh:
			refresh();
			break;
		}
		return true;
	}
	
	class AsyncTaskNews extends AsyncTask<RequestPacket, Void, Message>{
		@Override
		protected Message doInBackground(RequestPacket... params) {
			RequestPacket request = params[0];
			// The callbacks fill this message: arg2 = 200 marks success, with the parsed list in
			// its data bundle; otherwise arg1 holds a string resource id for the error text.
			final Message msg = new Message();		
			TransServer Server = new TransServer(Utility.getHttpServerHost(NewsGYList.this));
			Server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object sender, RequestPacket request, Exception ex) {
					System.out.println(request.action + " onError");
					// Only an exact ServerException counts as a server error; any other exception
					// class, subclasses included, is reported as a network error.
					if(ex.getClass().equals(ServerException.class)){
						msg.arg1 = R.string.alert_ServerErr;
					}
					else{
						msg.arg1 = R.string.alert_NetWorkErr;
					}
				}
				@Override
				public void onReceive(Object sender, RequestPacket request, String response) {
					// Replies of two characters or fewer are error codes mapped by
					// ErrorCode.getError; longer ones are parsed as a news array.
					if(response.length() <= 2){
						msg.arg1 = ErrorCode.getError(response);
					}
					else{											
						ArrayList<News> result = News.parseArray(response);
						msg.arg2 = 200;
						Bundle data = new Bundle();
						data.putParcelableArrayList("List",result);			
						msg.setData(data);
					}
				}
			});
			return msg;
		}		
		
		@Override
		@SuppressWarnings("unchecked")
		protected void onPostExecute(Message result){
			if(isCancelled()){
				loading_msg_refresh.setText(getString(R.string.optionmenu_refresh));
				progress_refresh.setVisibility(View.GONE);
				Utility.println(this.toString() + " had call cancel.");				
				return;
			}
			
		   if(result.arg2 == 200){
			ArrayList<News> data = result.getData().getParcelableArrayList("List");
			// With PAGE_SIZE 10, a page of 7 rows clears haveMore, so bindListView removes the
			// footer; a full page of 10 keeps it.
			if(data.size() < PAGE_SIZE){
				haveMore = false;
			}
			// The first reply becomes newsList itself; later replies are appended, except that a
			// reply for page 1 first clears the old rows.
			if(newsList == null){
				newsList = data;					
			}
			else{
				if(pageIndex == 1) {
					newsList.clear();
				}
				newsList.addAll(data);
			}			
			bindListView();
		   }
		   else{
			// On failure pageIndex is unchanged, so a retry from the re-enabled button asks for
			// the same page again.
			Utility.showToast(NewsGYList.this, getString(result.arg1), Toast.LENGTH_SHORT);
			btnGetMore.setText(R.string.footer_loadmore);
			btnGetMore.setEnabled(true);
			
			loading_msg_refresh.setText(getString(R.string.optionmenu_refresh));
			progress_refresh.setVisibility(View.GONE);
		   }
		   // Both success and failure report the task as finished to the pool.
		   AsyncTaskPool.finishTask(this);
		}
		
		@Override
		protected void onCancelled(){
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}	
	}
	
	private void loadData(){
		if(taskNews !=null && taskNews.getStatus().equals(AsyncTask.Status.RUNNING)){
			Utility.println("taskNews is busy");
			return;
		}
		loading_msg_refresh.setText(getString(R.string.alert_loading));
   	    progress_refresh.setVisibility(View.VISIBLE);
		RequestPacket request = new RequestPacket();
		request.serviceNameSpace = Utility.getServiceNameSpace(this);
		request.servicePath = "/UserInterFace.asmx";
		request.action = "GetGYNewsList";
		// Sends the stored ticket's auth code with the current page; for example, pageIndex 2 with
		// pageSize 10 asks for the second ten items.
		request.addArgument("authCode",Utility.getTicket(this).AuthCode);
		request.addArgument("pageIndex", pageIndex);
		request.addArgument("pageSize",PAGE_SIZE);	
		taskNews =(AsyncTaskNews) AsyncTaskPool.addTask(new AsyncTaskNews());
		// When AsyncTaskPool.addTask returns null, nothing executes and the footer button keeps
		// its current text and state.
		if(taskNews != null){
			taskNews.execute(request);
			btnGetMore.setText(R.string.alert_loading);	
			btnGetMore.setEnabled(false);
		}
	}
	
	/**
	 * Adapter over a News list that it holds by reference; a null list counts as zero rows. Unread
	 * items show the star_on icon and read items show star_off.
	 */
	protected class NewsAdapter extends BaseAdapter{
		private ArrayList<News> list;
		private LayoutInflater inflater = getLayoutInflater();
		BitmapDrawable iconReaded = null;
		BitmapDrawable iconNew  = null;  
		public NewsAdapter(ArrayList<News> items) {
			list = items;
			iconReaded = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),android.R.drawable.star_off));
			iconNew = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),android.R.drawable.star_on));
		}
		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}
		@Override
		public Object getItem(int index) {
			// Returns null for an index at or past the end of the list.
			return index<list.size() ? list.get(index) : null ;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public void reload(ArrayList<News> items){
			list = items;
		}
		
		public void addItem(News item){
			list.add(item);
		}
		
		public void removeItem(int index) {
			list.remove(index);			
		}
		
		public ArrayList<News> getAllItem(){
			return list;
		}
		
		public void clear() {
			list.clear();			
		}		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled through the ViewHolder stored as the view's tag, so findViewById
			// runs only when a new row is inflated.
			News item = list.get(position);
			AsyncImageLoader asyncImageLoader = new AsyncImageLoader(); 
			ViewHolder holder;
			if(convertView == null){
				convertView = inflater.inflate(R.layout.newsgy_listitem, null);
				holder = new ViewHolder();
				holder.labTitle =  (TextView) convertView.findViewById(R.id.labTitle);
				holder.labIntro =  (TextView) convertView.findViewById(R.id.labIntro);
				holder.labDate = (TextView) convertView.findViewById(R.id.labDate);
				holder.imgReaded = (ImageView) convertView.findViewById(R.id.imgReaded);
				holder.newspic = (ImageView) convertView.findViewById(R.id.newspic);
				convertView.setTag(holder);
			}
			else{
				holder = (ViewHolder) convertView.getTag();
			}
		
			holder.labTitle.setText(item.Title);
			holder.labIntro.setText(item.Intro);
		    // Formats the publish date as month and day, so March 5 becomes 3月5日.
		    SimpleDateFormat dateFormat = new SimpleDateFormat("M月d日"); 
			holder.labDate.setText(dateFormat.format(item.PublishDate));
			
			Utility.println("item.PicPath:"+item.PicPath);
			holder.imgReaded.setImageDrawable(item.Readed ? iconReaded : iconNew);
			// PicPath must not be null; an empty path shows the app's icon.
			if(item.PicPath.length()>0){
				// a recycled row may have had its picture hidden
				holder.newspic.setVisibility(View.VISIBLE);
				// The callback sets the loaded drawable on the ImageView it is handed.
				asyncImageLoader.loadDrawable(item.PicPath, holder.newspic, NewsGYList.this, new ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl,
							ImageView image) {
						image.setImageDrawable(imageDrawable);
					}
				});
			}else{
				holder.newspic.setVisibility(View.VISIBLE);
				holder.newspic.setImageResource(R.drawable.icon_32);
			}
			return convertView;
		}	
		
		private class ViewHolder  {
			TextView labTitle;
			TextView labIntro;
			TextView labDate;
			ImageView imgReaded;
			ImageView newspic;
	    }
	}
	
	/**
	 * Builds a new adapter over newsList on each successful load and resets the header. It then
	 * either advances pageIndex and shows the footer, or drops the footer when the last page came
	 * back short.
	 */
	private void bindListView(){
		adapter = new NewsAdapter(newsList);		
		list.setAdapter(adapter);	
		loading_msg_refresh.setText(getString(R.string.optionmenu_refresh));
		progress_refresh.setVisibility(View.GONE);
		if(haveMore){
			btnGetMore.setText(R.string.footer_loadmore);
			btnGetMore.setEnabled(true);
			// pageIndex moves on only here, after a full page, so the next loadData asks for the
			// following page.
			pageIndex++;
			// a refresh brings back the footer that the last page took out
			if (list.getFooterViewsCount() == 0) list.addFooterView(listFooter, null, false);
			listFooter.setVisibility(View.VISIBLE);
		}
		else{
			list.removeFooterView(listFooter);
		}
	}
	

	private boolean haveMore = true;
	private void refresh(){
		// Resets paging so the next successful reply replaces the list instead of appending.
		// While a load runs, the refresh is ignored.
		if(taskNews != null && taskNews.getStatus().equals(AsyncTask.Status.RUNNING))
			return;
		pageIndex = 1;
		haveMore  = true;
		btnGetMore.setVisibility(View.VISIBLE);
		loadData();
		// Scrolls the list to the first row below the refresh header.
		list.setSelectionAfterHeaderView();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	 
		boolean result = true;
		// Back opens the home screen instead of finishing this activity; returning true consumes
		// the key.
		if (keyCode == KeyEvent.KEYCODE_BACK){
	         Intent MyIntent = new Intent(Intent.ACTION_MAIN);  
	         MyIntent.addCategory(Intent.CATEGORY_HOME);
	         startActivity(MyIntent);
	         Utility.println("NewsList.onKeyDown.KEYCODE_BACK");
	    }else{
	         result = super.onKeyDown(keyCode, event);           
	    }
		return result;
	}
	
	@Override
	public void onClick(View v) {
		// Handles views with the ids btnBack and btnRefresh that use this activity as their click
		// listener; other ids are ignored.
		switch (v.getId()) {
		case R.id.btnBack:
	         Intent MyIntent = new Intent(Intent.ACTION_MAIN);  
	         MyIntent.addCategory(Intent.CATEGORY_HOME);
	         startActivity(MyIntent);
			break;
		case R.id.btnRefresh:
         refresh();
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// A running load is cancelled through the pool when the activity is destroyed.
		if(taskNews !=null && taskNews.getStatus().equals(AsyncTask.Status.RUNNING)){
			AsyncTaskPool.cancelTask(taskNews);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		// Rebinds the tab bar on each resume so the news tab is the one marked.
		TabBar.bindTabBar(this, TabBar.TAB_NEWS);
		super.onResume();
	}
}
