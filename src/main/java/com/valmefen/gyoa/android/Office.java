/*
 * Base screen for one catalog of documents, shown as a paged list loaded from a web service. In
 * onCreate the subclass's initVariable sets docList and catalog before initView builds the list
 * and loadData asks for a page. AsyncTaskDoc sends a GetDocList request on a worker thread and
 * carries the result back in a Message. onPostExecute merges that page into docList. bindListView
 * then rebinds DocsAdapter, moves pageIndex on and shows or removes the "more" footer. pageIndex,
 * haveMore and taskDoc are shared by loadData, refresh and the task, so only one load runs at a
 * time and page 1 always replaces the list.
 */
package com.valmefen.gyoa.android;

import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valmefen.gyoa.entity.Document;
import com.valmefen.gyoa.entity.DocumentCatalog;
import com.valmefen.gyoa.entity.ErrorCode;
import com.valmefen.gyoa.sqlite.DBDocument;
import com.valmefen.gyoa.trans.RequestPacket;
import com.valmefen.gyoa.trans.ResponseHandler;
import com.valmefen.gyoa.trans.ServerException;
import com.valmefen.gyoa.trans.TransServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Subclasses must implement initVariable, which supplies the list to fill and the catalog number
 * sent to the server.
 */
public abstract class Office extends Activity implements View.OnClickListener {
	private ListView list;
	/**
	 * Sent as the pageSize argument; a returned page with fewer rows than this turns haveMore off
	 * and ends paging.
	 */
	private static final int PAGE_SIZE = 15;
	private DocsAdapter adapter;
	/**
	 * One-based number of the next page to ask for; bindListView raises it after each bound page
	 * while haveMore holds, so after a first full page of 15 it becomes 2.
	 */
	private int pageIndex=1;
	
	/**
	 * Supplied by the subclass in initVariable; onPostExecute replaces or appends to it and
	 * DocsAdapter reads it by reference.
	 */
	protected ArrayList<Document> docList=null;
	
	private Button btnGetMore=null;
	/**
	 * Goes false once a page comes back short, which removes the footer; refresh sets it back to
	 * true.
	 */
	private boolean haveMore=true;
	/**
	 * Sent as the "type" argument; DocsAdapter paints every tag green when it equals the Finish
	 * value, and onClick compares it with 1 to 4 to skip reopening the current list.
	 */
	protected int catalog=1;			 

	private View listFooter;
	private View refresh_header;
	private ProgressBar progress_refresh;
	private TextView loading_msg_refresh;
	
	/**
	 * The load in progress, if any; loadData and refresh test for RUNNING status so two page
	 * requests never overlap.
	 */
	protected AsyncTaskDoc taskDoc=null;
	/**
	 * Called in onCreate before initView and loadData, because the first request reads catalog and
	 * onPostExecute fills docList.
	 */
	protected abstract void initVariable();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When no ticket is valid the method returns before setContentView, so no views are bound
		// and no load starts.
		if(Utility.authTicket(this) == false)
		{
			//如果没有获得有效许可证
			return;
		}		
		setContentView(R.layout.office);
		
		initVariable();
		initView();
		// Empties a list that an earlier instance may have filled, so the first page is not added
		// after stale rows.
		if(docList!=null)
			docList.clear();
		loadData();
		bindNavBar();
	}

	private void initView()
	{
		//初始化列表内容
		list= (ListView) this.findViewById(R.id.ListView01);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parentAdapterView, View view,
					int position, long idx) {
				if(list!=null)
				{
					// Positions count the refresh header, so it is subtracted; with one header,
					// the first document at position 1 maps to index 0.
					Document dc=(Document)adapter.getItem(position-list.getHeaderViewsCount());
					Intent intent=new Intent(Office.this, OfficeDetail.class);
					intent.putExtra("Id", dc.DocumentId);
				    intent.putExtra("act", "OfficeDetail"); 
				    intent.putExtra("Title", "["+dc.FlowName+"] "+dc.Title);
				    intent.putExtra("Catalog", dc.Catalog);
					
			        startActivity(intent);  //跳转到新Activity   
				}
			}
		});
		
        // The footer's button asks for the page held in pageIndex, which bindListView has already
        // advanced.
        listFooter = getLayoutInflater().inflate(R.layout.foot_more,null);
        btnGetMore=(Button)listFooter.findViewById(R.id.btnGetMore);
        btnGetMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData();
			}
		});
        // Footer and header are both added before setAdapter further down, which older ListView
        // versions require.
        list.addFooterView(listFooter,null,false);
        TabBar.bindTabBar(this, TabBar.TAB_OFFICE);
        
		//初始化更新时的提示界面
		refresh_header=getLayoutInflater().inflate(R.layout.refresh_header,null);
        progress_refresh = (ProgressBar)refresh_header.findViewById(R.id.progress_refresh);
        loading_msg_refresh = (TextView)refresh_header.findViewById(R.id.loading_msg_refresh);
        // Added as a non-selectable header at the top; a click on it runs refresh rather than
        // opening a document.
        list.addHeaderView(refresh_header,0,false);
		
        refresh_header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				refresh();
			}
		});
        
        // A null list gives a count of 0, so the header and footer attach before any data exists;
        // the footer stays hidden until a page is bound.
        list.setAdapter(new DocsAdapter(null));
        listFooter.setVisibility(View.GONE);
	}
	private void bindNavBar(){
		OfficeTab.labTitle.setText("办文办事");
	}
	private void loadData() 
	{
		// A second request while one is running would overlap with it, so the call is dropped.
		if(taskDoc!=null&&taskDoc.getStatus().equals(AsyncTask.Status.RUNNING))
		{
			Utility.println("taskDoc is busy");
			return;
		}
		
        loading_msg_refresh.setText(getString(R.string.alert_loading));
        progress_refresh.setVisibility(View.VISIBLE);			
			
		Utility.println("AsyncTaskPool.getCount():"+AsyncTaskPool.getCount()+"  taskDoc:"+taskDoc);
		// Only when the pool hands back a task is the request built and sent.
		taskDoc = (AsyncTaskDoc)AsyncTaskPool.addTask(new AsyncTaskDoc()); 
		if(taskDoc!=null)
		{
			RequestPacket request = new RequestPacket();
			
			request.serviceNameSpace = Utility.getServiceNameSpace(this);
			request.servicePath = "/DocFlowInterFace.asmx";
			request.action = "GetDocList";	
			// Four arguments go with GetDocList: the ticket's auth code, the catalog as type, and
			// the page number and page size.
			request.addArgument("authCode", Utility.getTicket(this).AuthCode);
			request.addArgument("type", catalog);
			request.addArgument("pageIndex", pageIndex);
			
			request.addArgument("pageSize", PAGE_SIZE);
			taskDoc.execute(request);
			// The button stays disabled until bindListView or the error path re-enables it.
			btnGetMore.setText(R.string.alert_loading);
			btnGetMore.setEnabled(false);
			Utility.println("catalog1:"+catalog);
		}
	}
	/**
	 * doInBackground sends the request and fills a Message through the handler. arg2 of 200 means
	 * success, with the parsed documents under "List" in its bundle. Otherwise arg1 holds a string
	 * resource id, which onPostExecute shows as a toast.
	 */
	class AsyncTaskDoc extends AsyncTask<RequestPacket, Void, Message>  
	{  
		@Override  
		protected Message doInBackground(RequestPacket... params) {  
			//do in a new thread. 
			RequestPacket request=params[0];
			
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(Office.this));
			
			// The handler writes into msg, and that same msg is what this method returns to
			// onPostExecute.
			server.request(request,new ResponseHandler() {
				@Override
				public void onError(Object sender, RequestPacket request,
						Exception error) {
					System.out.println(request.action+" onError");
					// The test is an exact class match, so only a ServerException itself counts as
					// a server error and every other exception as a network error.
					if(error.getClass().equals(ServerException.class)) {
						msg.arg1 = R.string.alert_ServerErr;
					}
					else
					{
						msg.arg1 = R.string.alert_NetWorkErr;
					}
				}
				@Override
				public void onReceive(Object sender, RequestPacket request,
						String response) {
					// A reply of two characters or fewer is treated as an error code;
					// ErrorCode.getError turns it into the resource id that onPostExecute passes
					// to getString.
					if(response.length()<=2)
					{
						msg.arg1=ErrorCode.getError(response);
					}else
					{
						ArrayList<Document> result=Document.parseArray(response);
						// A new Message has arg2 of 0, so only this branch sets the success marker
						// that onPostExecute tests.
						msg.arg2=200;
						
						final Bundle bundle=new Bundle();
						bundle.putParcelableArrayList("List", result);
						msg.setData(bundle);
					}
					Utility.println("catalog2:"+catalog);
				}
			});
			return msg;  
		} 
		@Override
		protected void onPostExecute(Message msg) {  
			//系统把doInBackgroud的处理结果传给result
			// 当前的异步任务是否已被调用cancel方法。
			if (isCancelled()) 
			{
				Utility.println(this.toString() + " had call cancel.");
				loading_msg_refresh.setText(getString(R.string.optionmenu_refresh));
				progress_refresh.setVisibility(View.GONE);
			}
			else
			{
				if (msg.arg2 == 200) 
				{
					ArrayList<Document> result=msg.getData().getParcelableArrayList("List");
					//if result.size<PAGE_SIZE disable getmore button 
					if(result.size()<PAGE_SIZE)haveMore=false;

					// With no list yet, the returned list itself becomes docList.
					if(docList==null)
					{
						docList=result;
					}
					else
					{
						// Page 1 comes from the first load or a refresh, so it replaces the rows;
						// later pages append. After a refresh, 40 old rows are cleared and the 15
						// new ones added.
						if(pageIndex==1)
						{
							docList.clear();
						}
						docList.addAll(result);
					}
					
					// The no-data toast appears only for an empty first page; an empty later page
					// just ends paging.
					if(result.size()<=0&&pageIndex==1)
					{
						Utility.showToast(Office.this,R.string.alert_nodata, 1);
					}
					bindListView();
				} 
				else 
				{
					// pageIndex is left unchanged on failure, so the next click on "more" or on
					// the header retries the same page.
					Utility.showToast(Office.this,getString(msg.arg1), 0); 
					btnGetMore.setText(R.string.footer_loadmore);
					btnGetMore.setEnabled(true);

					loading_msg_refresh.setText(getString(R.string.optionmenu_refresh));
					progress_refresh.setVisibility(View.GONE);
				} 
				//异步任务已经结束运行
				AsyncTaskPool.finishTask(this);
			}
		}  
		@Override
		protected void onCancelled() {
			super.onCancelled();//启动本异步任务的线程如果被关闭，则执行本方法。
			AsyncTaskPool.cancelTask(this);
		}
	} 
	
	/**
	 * Reads the catalog's documents for the ticket's user from the local database on a worker
	 * thread and binds them in onPostExecute.
	 */
	class AsyncTaskReadDocDb extends AsyncTask<String, Void, Void>  
	{  
		@Override  
		protected Void doInBackground(String... params) {
			//do in a new thread. 
			final DBDocument dbDoc=new DBDocument(Office.this);
			docList.clear();
			docList=dbDoc.getListByCid(catalog, Utility.getTicket(Office.this).UserId);
			// A blank Document is appended only when rows were found.
			if(docList.size()>0)docList.add(new Document());
			dbDoc.close();
			return null;  
		} 
		@Override
		protected void onPostExecute(Void result) {
			// 当前的异步任务是否已被调用cancel方法。
			if (isCancelled()) 
			{
				Utility.println(this.toString() + " had call cancel.");
			}
			else
			{
				bindListView();
				//异步任务已经结束运行
				AsyncTaskPool.finishTask(this);
			}
		}  
		
		@Override
		protected void onCancelled() {
			super.onCancelled();//启动本异步任务的线程如果被关闭，则执行本方法。
			AsyncTaskPool.cancelTask(this);
		}
	}	
	/**
	 * Builds the adapter on the first call. On later calls it notifies the adapter and then, for a
	 * non-empty list, rebuilds it over docList and sets it again. It also resets the header,
	 * restores the title, advances pageIndex and shows or removes the footer.
	 */
	private void bindListView()
	{
        if(adapter==null)
        {
	        adapter= new DocsAdapter(docList);
			list.setAdapter(adapter);
        }
        else
        {
        	adapter.notifyDataSetChanged();
	        {
	        	if(docList!=null&&docList.size()>0)
	        	{
			        adapter= new DocsAdapter(docList);
					list.setAdapter(adapter);
	        	}
	        }
        }
        
        loading_msg_refresh.setText(getString(R.string.optionmenu_refresh));
        progress_refresh.setVisibility(View.GONE);        
        
        OfficeTab.labTitle.setText("办文办事");
		// This is the only place pageIndex grows. A full page of 15 moves it from 1 to 2. A short
		// page turns haveMore off, so pageIndex stays and the footer is removed.
		if (haveMore)
		{
			btnGetMore.setText(R.string.footer_loadmore);
			btnGetMore.setEnabled(true);
            pageIndex=pageIndex+1;
			// a refresh brings back the footer that the last page took out
			if (list.getFooterViewsCount() == 0) list.addFooterView(listFooter, null, false);
			listFooter.setVisibility(View.VISIBLE);
		}
		else
		{
			list.removeFooterView(listFooter);
		}		
	}
	private void refresh()
	{
		// Resetting to page 1 makes onPostExecute clear the list instead of appending to it.
		// While a load runs, the refresh is ignored.
		if(taskDoc != null && taskDoc.getStatus().equals(AsyncTask.Status.RUNNING))
			return;
		pageIndex=1;
		haveMore=true;
		loadData();   
		// Scrolls to the first document just below the refresh header.
		list.setSelectionAfterHeaderView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// String resource ids double as item ids, matched in onOptionsItemSelected; the order
		// values 0, 3, 4 and 10 place home, refresh, setting and exit in that order.
		menu.add(Menu.NONE, R.string.optionmenu_setting, 4, R.string.optionmenu_setting).setIcon(R.drawable.setting_ico);
		menu.add(Menu.NONE, R.string.optionmenu_exit, 10, R.string.optionmenu_exit).setIcon(R.drawable.quit_ico);
		menu.add(Menu.NONE, R.string.optionmenu_home, 0, R.string.optionmenu_home).setIcon(R.drawable.index_ico);
		menu.add(Menu.NONE, R.string.optionmenu_refresh, 3, R.string.optionmenu_refresh).setIcon(R.drawable.refresh_ico);
		return super.onCreateOptionsMenu(menu);
	} 

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{ 
		// Returns true for every item, including ids not matched here.
		switch (item.getItemId()) 
		{
			case R.string.optionmenu_setting:
		        Intent intent = new Intent(this, Setting.class);   
		        intent.putExtra("act", "Office");   
		        startActivity(intent);
		        break;
			case R.string.optionmenu_exit:
				// Exit stops DaemonService and clears notifications before Utility.exitClient
				// runs.
				stopService(new Intent(Office.this, DaemonService.class));  
				Utility.cancelAllNotificationMessage(this);
				Utility.exitClient(this);
		        break;
			case R.string.optionmenu_home:
				MainTab.tabHost.setCurrentTabByTag("tabHome");
				MainTab.tabHome.setChecked(true);
				break;
			case R.string.optionmenu_refresh:
				refresh();
		        break;
		}
		return true; 
	} 	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{ 
	   // Back sends a HOME intent and consumes the key, so this activity is not finished and keeps
	   // its list.
	   if (keyCode == KeyEvent.KEYCODE_BACK) { 
		    //像HOME键一样将本应用程序转入后台运行 
			Intent MyIntent = new Intent(Intent.ACTION_MAIN); 
			MyIntent.addCategory(Intent.CATEGORY_HOME); 
			startActivity(MyIntent); 
			
			Utility.println("Office.onKeyDown.KEYCODE_BACK");
			return true; 
	   }else { 
			return super.onKeyDown(keyCode, event); 
	   }    
	} 

	@Override
	public void onClick(View v)
	{
		// Each tab button opens its subclass and finishes this one, unless catalog already holds
		// the number compared: 1 for btnTodo, 2 for btnDoing, 4 for btnToRead, 3 for btnFinish.
		switch(v.getId())
		{
			case R.id.btnTodo:
				if(catalog!=1)
				{
					Intent intent=new Intent(this, OfficeToDo.class);
					startActivity(intent);
					finish();
				}
				break;
			case R.id.btnDoing:
				if(catalog!=2)
				{
					Intent intent=new Intent(this, OfficeDoing.class);
					startActivity(intent);
					finish();
				}
				break;
			case R.id.btnToRead:
				if(catalog!=4)
				{
					Intent intent=new Intent(this, OfficeToRead.class);
					startActivity(intent);
					finish();
				}
				break;
			case R.id.btnFinish:
				if(catalog!=3)
				{
					Intent intent=new Intent(this, OfficeFinish.class);
					startActivity(intent);
					finish();
				}
				break;
			case R.id.btnBack:
			{
				//像HOME键一样将本应用程序转入后台运行
				Intent MyIntent = new Intent(Intent.ACTION_MAIN);
				MyIntent.addCategory(Intent.CATEGORY_HOME);
				startActivity(MyIntent);
				break;
			}
			case R.id.btnRefresh:
				refresh();
				break;
		}
	}

	/**
	 * Holds the list reference it is given rather than a copy, so changes to docList appear once
	 * notifyDataSetChanged is called.
	 */
	protected class DocsAdapter extends BaseAdapter 
	{
		BitmapDrawable iconDefault=null;
		BitmapDrawable iconGreen=null;
		BitmapDrawable iconYellow=null;
		BitmapDrawable iconRed=null;
    	private ArrayList<Document> list;
        private LayoutInflater inflater = getLayoutInflater();
        
        public DocsAdapter(ArrayList<Document> list) 
        {
            this.list = list;
            
            (iconDefault)=new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.icon_tag_default));
            (iconGreen)=new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.icon_tag_green));
            (iconYellow)=new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.icon_tag_yellow));
            (iconRed)=new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.icon_tag_red));
        } 
        public int getCount() 
        
        {
            // A null list, as passed in initView, counts as empty.
            return list == null ? 0 : list.size();
        } 
        public Object getItem(int position)     
        {         	 
        	// A position at or past the end gives null instead of throwing.
        	if(position < list.size())
        		return list.get(position);
        	else
        		return null;
        } 
        
        public long getItemId(int position)
        { 
            // The row position serves as its id.
            return position;
        } 
        
        public void reload(ArrayList<Document> list)
        {
            this.list = list;
        } 
        
        public void addItem(Document item)    
        {   
			this.list.add(item);
        } 
        
        public void removeItem(int position)
        {
			this.list.remove(position);
        } 
        
        public ArrayList<Document> getAllItem(){
            return list;
        }       

        public void clear()
        {
        	list.clear();
        }
   
        /**
         * Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when a
         * row is first inflated. Each call sets the title, the consign label, a "creator
         * yyyy-MM-dd" line and the colour tag.
         */
        public View getView(int position,View convertView,ViewGroup parent)
        {
        	Document item = list.get(position);
        	ViewHolder holder; 
            if(convertView == null){
                convertView = inflater.inflate(R.layout.office_listitem,null);
                
                holder = new ViewHolder();
                holder.labTitle = (TextView) convertView.findViewById(R.id.labTitle);
                holder.labIntro = (TextView) convertView.findViewById(R.id.labIntro);
                holder.imgTag = (ImageView)convertView.findViewById(R.id.imgTag);
                holder.labConSign = (TextView)convertView.findViewById(R.id.labConSign);
                
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            } 
            
            holder.labTitle.setText(item.Title);

           SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd");  
            // The label is hidden again in the other branch because a recycled row may still show
            // it from an earlier document.
            if(item.Catalog==DocumentCatalog.ConSign.getValue())
            {
                holder.labConSign.setText(Office.this.getString(R.string.office_consign));
                holder.labConSign.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.labConSign.setVisibility(View.GONE);            	
            }
            holder.labIntro.setText(item.CreatorName+"  "+sdf.format(item.CreateDate));
            
            // Whole days since creation: the millisecond difference divided by 86,400,000 and
            // truncated, so 10.5 days gives 10. The Finish catalog makes every tag green;
            // otherwise 15 or more days gives red, 7 to 14 yellow and fewer the default tag.
            long overday=(new Date().getTime()-item.CreateDate.getTime())/86400000L;
            
            //待办 已读 在办 已办
            if(catalog==DocumentCatalog.Finish.getValue()) {
            	//已办——绿色
                holder.imgTag.setBackgroundDrawable(iconGreen);
            }else if(overday>=15) {
            	//超过14天的——红色
            	holder.imgTag.setBackgroundDrawable(iconRed);
            }else if(overday>=7) {
                //7天及以上——黄色
            	holder.imgTag.setBackgroundDrawable(iconYellow);
            }else {
            	//正常——默认
            	holder.imgTag.setBackgroundDrawable(iconDefault);
            }
            
            return convertView;
        } 
        /**
         * Holds the four child views of one row so they are looked up only once.
         */
        private class ViewHolder{ 
           TextView labTitle;//文档标题标签     
           TextView labIntro;//文档申请人标签
           ImageView imgTag;//文档颜色标签
           TextView labConSign;// 是否合签
       } 	
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The adapter is refreshed before super.onResume; paging goes on where it was.
	 */
	@Override
	protected void onResume() {
		
		if(adapter!=null)
		{
			adapter.notifyDataSetChanged();
		}
		super.onResume();
		// Restores the office tab on the shared tab bar each time the screen returns.
		TabBar.bindTabBar(this, TabBar.TAB_OFFICE);
		
		Utility.println("进行了重载:"+String.valueOf(catalog));
      	if(adapter!=null)
		{
      		OfficeTab.labTitle.setText("办文办事");
		}
		
		Utility.println("进行了重载2:"+docList.size());
	}
}
