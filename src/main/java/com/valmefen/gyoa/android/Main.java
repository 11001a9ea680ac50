/*
 * Drives the home screen: once the ticket check passes, it binds a daemon service, fills five
 * summary buttons with counts and shows three short lists (news, to-do documents and the user's
 * own files), each with PAGE_SIZE rows plus a trailing 'load more' row. Each list comes either
 * from its local SQLite table, through a read task registered in AsyncTaskPool, or from a web
 * service through an AsyncTask. That task's doInBackground turns the reply into a Message, and its
 * onPostExecute binds the result. The isRefresh flag picks cache or server and is shared by all
 * three lists, so one list reaching the server sends the later ones in the same pass there too.
 * Lists fetched from the server are saved back to the tables in the bind methods, and counts go to
 * shared preferences. The cached lists and counts are static, so they outlive the activity until
 * clearData nulls them.
 */
package com.valmefen.gyoa.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.gyoa.entity.DocEx;
import com.valmefen.gyoa.entity.Document;
import com.valmefen.gyoa.entity.ErrorCode;
import com.valmefen.gyoa.entity.News;
import com.valmefen.gyoa.entity.StringResult;
import com.valmefen.gyoa.sqlite.DBDocEx;
import com.valmefen.gyoa.sqlite.DBDocument;
import com.valmefen.gyoa.sqlite.DBNews;
import com.valmefen.gyoa.trans.RequestPacket;
import com.valmefen.gyoa.trans.ResponseHandler;
import com.valmefen.gyoa.trans.ServerException;
import com.valmefen.gyoa.trans.TransServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Every button click goes through this class's onClick; list rows get their own anonymous
 * listeners in initView.
 */
public class Main extends Activity implements View.OnClickListener{
	
	/**
	 * Page size sent to the server and, plus one, the row limit for local reads; the footer row is
	 * added on top, so a full server page shows four rows.
	 */
	private static final int PAGE_SIZE = 3;
	
	private TextView labTitle = null;
	private Button btnBack = null;
	private Button btnRefresh = null;
	private TextView labName = null;
	private TextView labDept = null;
	private TextView labOrgan = null;
	private Button btnTodo;
	private Button btnDoing;
	private Button btnToRead;
	private Button btnNews;
	private Button btnMyFile;
	private Button btnLogout;
	private ScrollView svBody = null;
	private ProgressBar progTodo;
	private ProgressBar progNews;
	private ProgressBar progMyFile;
	private FullHeightListView listTodo;
	private FullHeightListView listNews;
	private FullHeightListView listMyFile;
		
	/**
	 * Five comma-separated counts from GetSummarize, read by setSummerize as index 0 to-do, 1
	 * doing, 2 to-read, 3 news, 4 my files; static, so they persist while the process lives.
	 */
	private static String[] counts = null;
	// 缓存的列表数据
	private static ArrayList<News> newsList = null;
	/**
	 * Like newsList, these are assigned both by the server tasks on the UI thread and by the local
	 * read tasks on a background thread, and once filled each ends with an empty footer entry.
	 */
	private static ArrayList<Document> docsList = null;
	private static ArrayList<DocEx> myfileList = null;
	// 当前的列表数据
	private NewsAdapter newsAdapter;
	private DocAdapter docAdapter;
	private DocExAdapter docExAdapter;
	/**
	 * False means read from the local cache (preferences for counts, tables for lists); true means
	 * ask the server and then save. Set by requestData on a first run, by both refresh actions, by
	 * each list request when it reaches the network, and by a read task that finds its table
	 * empty.
	 */
	private boolean isRefresh = false;
	/**
	 * Shows list dates as month and day only, with the Chinese month and day characters; shared by
	 * all three adapters.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("M月d日");
	
	/**
	 * Kept so each request method can refuse to start a second copy while one is RUNNING, and so
	 * onDestroy can cancel the server tasks.
	 */
	AsyncTaskSummarize taskSummarize = null;
	AsyncTaskNews taskNews = null;
	AsyncTaskTodo taskTodo = null;
	AsyncTaskMyFile taskMyFile = null;
	AsyncTaskPresetWords taskPresetWords = null;
	AsyncTaskReadNewsDb taskNewsReadDB = null;
	AsyncTaskReadDocDb taskDocReadDB = null;
	AsyncTaskReadDocexDb taskDocExReadDB = null;
	
	/**
	 * Set when the bind made in onCreate connects, cleared when the service disconnects.
	 */
	private IDaemonService daemonService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
  		@Override
    	public void onServiceConnected(ComponentName name, IBinder service) {
    		// The direct cast works only if the service hands back an object implementing
    		// IDaemonService, as a same-process binder would; otherwise it throws
    		// ClassCastException.
    		daemonService = (IDaemonService) service;
    	}

    	
		@Override
		public void onServiceDisconnected(ComponentName name) {
    		daemonService = null;
		}
	};
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, because Android rejects window features requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // The broadcast goes out on every creation, before the ticket check, so it is sent even
        // when the check fails.
        sendBroadcast(new Intent("gyoa.intent.action.BOOT_UP_ACTION"));
        // Without a valid ticket no layout is set, no service is bound and no data is requested.
        if(Utility.authTicket(this))
        {
	      Intent daemonIntent = new Intent("com.valmefen.gyoa.android.DaemonService");
    	  // BIND_AUTO_CREATE creates the service if it is not running; the service is addressed by
    	  // its action string.
    	  bindService(daemonIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    	  
          // initView has to follow setContentView because it looks up views in this layout, and
          // requestData has to follow initView because it writes to those views.
          setContentView(R.layout.main);
    	  initView();
          requestData();

          // A positive IgnoreUpdate in the default preferences is reset to 0 on each creation;
          // zero or negative values are left as they are.
          SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
          if (settings.getInt("IgnoreUpdate", 0) > 0)
          {
	          SharedPreferences.Editor editor = settings.edit();
	          editor.putInt("IgnoreUpdate", 0);
	          editor.commit();
          }
        }
    }
  

    /**
     * Looks up every view, wires the click listeners, shows the week plan button only for listed
     * organisations, sets the three row listeners and fills the user's name, department and
     * organisation from the ticket.
     */
    private void initView()
	{
    	labTitle = (TextView)findViewById(R.id.labTitle);
		btnBack = (Button)findViewById(R.id.btnBack);
		// The back button is hidden here but still wired to onClick; refresh is shown.
		btnBack.setVisibility(View.INVISIBLE);
		btnBack.setOnClickListener(this);
		btnRefresh = (Button)findViewById(R.id.btnRefresh);
		btnRefresh.setVisibility(View.VISIBLE);
		btnRefresh.setOnClickListener(this);
		labName = (TextView)findViewById(R.id.labName);
		labDept = (TextView)findViewById(R.id.labDept);
		labOrgan = (TextView)findViewById(R.id.labOrgan);
		btnTodo = (Button) findViewById(R.id.btnTodo);
		btnTodo.setOnClickListener(this);
        btnDoing = (Button) findViewById(R.id.btnDoing);
		btnDoing.setOnClickListener(this);
        btnToRead = (Button) findViewById(R.id.btnToRead);
        btnToRead.setOnClickListener(this);
        btnNews = (Button) findViewById(R.id.btnNews);
        btnNews.setOnClickListener(this);
        btnMyFile = (Button) findViewById(R.id.btnMyFile);
        btnMyFile.setOnClickListener(this);
        btnLogout = (Button) findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(this);
		svBody = (ScrollView)findViewById(R.id.svBody);
		progTodo = (ProgressBar)findViewById(R.id.progTodo);
		progNews = (ProgressBar)findViewById(R.id.progNews);
		progMyFile = (ProgressBar)findViewById(R.id.progMyFile);
		listNews = (FullHeightListView)findViewById(R.id.listNews);
		listTodo = (FullHeightListView)findViewById(R.id.listTodo);
		listMyFile = (FullHeightListView)findViewById(R.id.listMyFile);
		
		btnLogout.setVisibility(View.GONE);
		// Ids are joined with commas and wrapped in one at each end, and the organ id is wrapped
		// the same way, so indexOf matches only a whole entry: ',GY-00011,' is found, while
		// GY-0001 becomes ',GY-0001,' and is not, even though it is a prefix of an entry.
		String detps = ","+"GY-00094"+",GY-00011"+",GY-00269"+
					",GY-00038"+",GY-00082"+",GY-00492"+",GY-00210"+",GY-00371"+",GY-00037"+",GY-00236"+",GY-00732"+",GY-00196"+",GY-00304"+",GY-00312"+",";
		String deptid = ","+Utility.getTicket(this).OrganId +",";
		if (detps.indexOf(deptid)>-1){
			btnLogout.setVisibility(View.VISIBLE);
		}

	
		listNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// An empty NewsId marks the footer row; clicking it switches the tab host to the
				// news tab instead of opening a page.
				News item = (News)newsAdapter.getItem(position);
				if (item.NewsId.length() <= 0)
				{
					MainTab.tabHost.setCurrentTabByTag("tabNews");
					MainTab.tabNews.setChecked(true);
				}
				else
				{
					// The page opens in WebBrower with the item's id, title and URL, and act set
					// to Main.
					Intent intent = new Intent(Main.this, WebBrower.class);
					intent.putExtra("Id", item.NewsId);
					intent.putExtra("Title", item.Title);
					intent.putExtra("act", "Main");
					intent.putExtra("Url", item.Url);
			    	Main.this.startActivity(intent);					
				}
			}
		});
		listTodo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				Document item = (Document)docAdapter.getItem(position);
				// The footer row has an empty DocumentId; clicking it opens the office tab on its
				// to-do list, as btnTodo does.
				if (item.DocumentId.length() <= 0)
				{
					MainTab.tabHost.setCurrentTabByTag("tabOffice");
					MainTab.tabOffice.setChecked(true);
					OfficeTab.bindTabBar(Main.this, OfficeTab.TAB_TODO);
				}
				else
				{
					// The title passed on carries the flow name in brackets, matching how
					// DocAdapter draws the row.
					Intent intent = new Intent(Main.this, OfficeDetail.class);
					System.out.println("clickdocItem:"+item.DocumentId);
					intent.putExtra("Id", item.DocumentId);
					intent.putExtra("Title", "["+item.FlowName+"] "+item.Title);
					intent.putExtra("Catalog", item.Catalog);
			        Main.this.startActivity(intent);
				}
			}
		});
		listMyFile.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				DocEx item = (DocEx)docExAdapter.getItem(position);
				// An empty DocExId marks the footer row; clicking it switches to the file tab.
				if (item.DocExId.length() <= 0)
				{
					MainTab.tabHost.setCurrentTabByTag("tabFile");
					MainTab.tabFile.setChecked(true);
				}
				else
				{
					Intent intent = new Intent(Main.this, DocExDetail.class);
					intent.putExtra("Id", item.DocExId);
					intent.putExtra("Title", item.Title);
					// Catalog is the literal 1 for every row of this list.
					intent.putExtra("Catalog", 1);
					Main.this.startActivity(intent);
				}
			}
		});

		// The ticket is fetched once per label, and each label shows one field of it.
		labName.setText(Utility.getTicket(this).RealName);
		labDept.setText(Utility.getTicket(this).DeptName);
		labOrgan.setText(Utility.getTicket(this).OrganName);

		// Marks the home tab in the bottom bar; onResume does this again each time the screen
		// comes back.
		TabBar.bindTabBar(this, TabBar.TAB_HOME);
	}
	
	/**
	 * Starts all five loads. While main.isnewuser is not yet 'false' (a first run, or after
	 * clearData wrote 'true'), it marks the run as seen and forces isRefresh, so everything comes
	 * from the server.
	 */
	private void requestData()
	{
		SharedPreferences settings = getSharedPreferences("com.gyoa", 0);
        String isnewuser = settings.getString("main.isnewuser", "");
        if (!"false".equals(isnewuser))
        {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("main.isnewuser", "false");
			editor.commit();
			this.isRefresh = true;
        }
		// Order matters: requestNews may set isRefresh to true, which then sends requestTodo and
		// requestMyFile to the server as well. requestSummarize only reads the flag.
		this.requestSummarize();
		this.requestNews();
		this.requestTodo();
		this.requestMyFile();
		this.loadPresetWords();
	}

  	/**
  	 * With isRefresh false and counts stored under main.counts, the buttons are filled from that
  	 * string and no request is sent; the default 'counts' means nothing is stored. Otherwise the
  	 * buttons show '..' until GetSummarize answers.
  	 */
  	protected void requestSummarize(){
		
		// A new AsyncTask is made on each call because an instance can execute only once; a
		// RUNNING one is left alone and this call only logs.
		if (taskSummarize == null ||(! taskSummarize.getStatus().equals(AsyncTask.Status.RUNNING))){

			if (this.isRefresh == false)
			{
				SharedPreferences settings = getSharedPreferences("com.gyoa", 0);
		        String countstr = settings.getString("main.counts", "counts");
		        if (!"counts".equals(countstr))
		        {
		        	// setSummerize reads indexes 0 to 4, so the stored string is expected to hold
		        	// five parts, e.g. '3,0,12,5,1' fills the buttons with 3, 0, 12, 5 and 1.
		        	counts = countstr.split(",");
		        	setSummerize();
		            return;
		        }
			}

			btnTodo.setText(Utility.format(this.getString(R.string.main_btntodo), ".."));
	        btnDoing.setText(Utility.format(this.getString(R.string.main_btndoing), ".."));
	        btnToRead.setText(Utility.format(this.getString(R.string.main_btntoread), ".."));
	        btnNews.setText(Utility.format(this.getString(R.string.main_btnnews), ".."));
	        btnMyFile.setText(Utility.format(this.getString(R.string.main_btnmyfile), ".."));		
			RequestPacket request = new RequestPacket();
	        request.serviceNameSpace = Utility.getServiceNameSpace(this);
			request.servicePath = "/DocExInterFace.asmx";
			request.action = "GetSummarize";
			request.addArgument("authCode", Utility.getTicket(this).AuthCode);
			
			taskSummarize = new AsyncTaskSummarize();
			taskSummarize.execute(request);
	      }else	{
	    	  Utility.println("taskSummarize is busy");
	      }
	}

	/**
	 * Calls the server in doInBackground and reports through a Message instead of throwing: arg1
	 * carries the string resource to show on failure, and arg2 is 200 on success with the reply
	 * under 'Response'.
	 */
	class AsyncTaskSummarize extends AsyncTask<RequestPacket, Void, Message> {
		
		@Override
		protected Message doInBackground(RequestPacket... params) {
			
			final RequestPacket request = params[0];
			// A fresh Message used only as a result holder, so arg1 and arg2 both start at 0.
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(Main.this));
			// msg is returned as soon as request returns, so only what onError or onReceive have
			// set by then reaches onPostExecute.
			server.request(request, new ResponseHandler(){
				@Override
				public void onError(Object source, RequestPacket request, Exception e) {
					System.out.println(request.action+" onError");
					// Only the exact ServerException class maps to the server message; any other
					// exception type, a subclass included, counts as a network error.
					if(e.getClass().equals(ServerException.class))
					{
						msg.arg1 = R.string.alert_ServerErr;						
					}
					else
					{
						msg.arg1 = R.string.alert_NetWorkErr;						
					}
				}
	
				@Override
				public void onReceive(Object source, RequestPacket request, String response) {
					// Replies of two characters or fewer are taken as error codes and mapped to a
					// message resource by ErrorCode; anything longer is data.
					if (response.length() <= 2)
					{
						msg.arg1 = ErrorCode.getError(response);
					}
					else
					{
						msg.arg2 = 200;
						Bundle data = new Bundle();
						data.putString("Response", StringResult.parse(response));
						msg.setData(data);
					}
				}		
			});
			return msg;
		}

		@Override
		protected void onPostExecute(Message result) {
			// arg2 is still 0 unless onReceive took its success branch, so this is the success
			// test.
			if (result.arg2 == 200)
			{
				String countstr = result.getData().getString("Response");
				counts = countstr.split(",");
				setSummerize();
		        // Storing the fresh string lets the next start without a refresh show these counts
		        // without a request.
		        SharedPreferences settings = getSharedPreferences("com.gyoa", 0);
			    SharedPreferences.Editor editor = settings.edit();
			    editor.putString("main.counts", countstr);
			    editor.commit();
			}
			else
			{
				Utility.showToast(Main.this, Main.this.getString(result.arg1), Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Shows the spinner, then either starts a local read and returns (cache mode), or asks
	 * GetNewsList for page 1 of PAGE_SIZE items with notReaded false.
	 */
	protected void requestNews() {
		if (taskNews == null ||(! taskNews.getStatus().equals(AsyncTask.Status.RUNNING))){
	    	this.progNews.setVisibility(View.VISIBLE);
	    	this.listNews.setVisibility(View.GONE);
			
	    	if (this.isRefresh == false)
	    	{
	    		// When addTask returns null, no local read starts and the method goes on to the
	    		// server request below.
	    		taskNewsReadDB = (AsyncTaskReadNewsDb)AsyncTaskPool.addTask(new AsyncTaskReadNewsDb());
		    	if (taskNewsReadDB == null ||(! taskNewsReadDB.getStatus().equals(AsyncTask.Status.RUNNING))){
			    	if (taskNewsReadDB != null)
		    		{
		    			// The read task binds the list itself or, if the table is empty, calls
		    			// back here with isRefresh set, so returning here is enough.
		    			taskNewsReadDB.execute("");
		            	return;
		    		}
		    	}else{
		    		Utility.println("taskReadDB is busy");
		    	}
	    	}
	    	
	    	// Setting the flag here makes bindNews save the server list to the table, and sends
	    	// any later request in this pass to the server.
	    	this.isRefresh = true;
	    	Utility.println("taskNews is isRefresh");
	    	RequestPacket request = new RequestPacket();
	        request.serviceNameSpace = Utility.getServiceNameSpace(this);
			request.servicePath = "/UserInterFace.asmx";
			request.action = "GetNewsList";
			request.addArgument("authCode", Utility.getTicket(this).AuthCode);
			request.addArgument("notReaded", false);
			request.addArgument("pageIndex", 1);
			request.addArgument("pageSize", PAGE_SIZE);
			
			taskNews = new AsyncTaskNews();
			taskNews.execute(request);

		}else {
	    	Utility.println("taskNews is busy");
		}
			
	}

	/**
	 * A new adapter replaces the old one on each bind. A list that came from the server
	 * (isRefresh) is written to DBNews for the current user, footer row included, so later cache
	 * reads find it.
	 */
	protected void bindNews() {
		newsAdapter = new NewsAdapter(newsList);
		listNews.setAdapter(newsAdapter);
        // & binds tighter than &&, so this is (isRefresh & newsList != null) && size > 0; a null
        // list makes the first part false, and size() is then not called.
        if (this.isRefresh & newsList != null && newsList.size() > 0)
		{
			
			DBNews dbNews = new DBNews(this);
			dbNews.updateData(newsList, Utility.getTicket(this).UserId);
			dbNews.close();
		}
        
		this.progNews.setVisibility(View.GONE);
		this.listNews.setVisibility(View.VISIBLE);
	}

	class AsyncTaskNews extends AsyncTask<RequestPacket, Void, Message> {
		
		@Override
		protected Message doInBackground(RequestPacket... params) {
			
			final RequestPacket request = params[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(Main.this));
			server.request(request, new ResponseHandler(){
				@Override
				public void onError(Object source, RequestPacket request, Exception e) {
					System.out.println(request.action+" onError");
					if(e.getClass().equals(ServerException.class))
					{
						msg.arg1 = R.string.alert_ServerErr;						
					}
					else
					{
						msg.arg1 = R.string.alert_NetWorkErr;						
					}
				}
	
				@Override
				public void onReceive(Object source, RequestPacket request, String response) {
					if (response.length() <= 2)
					{
						msg.arg1 = ErrorCode.getError(response);
					}
					else
					{
						// Parsing into News objects happens on the background thread, and the list
						// travels to the UI thread as parcelables in the Bundle.
						ArrayList<News> result = News.parseArray(response);
						msg.arg2 = 200;
						Bundle data = new Bundle();
						data.putParcelableArrayList("List", result);
						msg.setData(data);
					}
				}		
			});
			return msg;
		}

		@Override
		protected void onPostExecute(Message result) {
			if (result.arg2 == 200)
			{
				// The server list replaces the static cache, and an empty News is appended as the
				// footer, even when the server sent no items, so a successful load shows at least
				// the 'load more' row.
				newsList = result.getData().getParcelableArrayList("List");
				newsList.add(new News());
				bindNews();
			}
			else
			{
				Utility.showToast(Main.this, Main.this.getString(result.arg1), Toast.LENGTH_SHORT);
			}
			// These run on success and failure alike, so a failed request still hides the spinner;
			// the body then scrolls back to the top.
			progNews.setVisibility(View.GONE);
			listNews.setVisibility(View.VISIBLE);
			svBody.scrollTo(0, 0);
		}
	}
	
	/**
	 * Asks GetPresetWords with type 0 only when Utility.getPresetWords returns null; once words
	 * are stored and returned there, no request is sent.
	 */
	private void loadPresetWords()
	{
		CharSequence[] presetWords = Utility.getPresetWords(this);
		if (presetWords == null)
		{
			RequestPacket request = new RequestPacket();
	        request.serviceNameSpace = Utility.getServiceNameSpace(this);
			request.servicePath = "/DocFlowInterFace.asmx";
			request.action = "GetPresetWords";
	        request.addArgument("authCode", Utility.getTicket(this).AuthCode);
	        request.addArgument("type", 0);
	        
	        taskPresetWords = new AsyncTaskPresetWords();
	        taskPresetWords.execute(request);
		}
	}
	
	/**
	 * Same call pattern as AsyncTaskSummarize, but the raw reply is kept and parsed into an array
	 * only in onPostExecute.
	 */
	class AsyncTaskPresetWords extends AsyncTask<RequestPacket, Void, Message> 
	{
		@Override
		protected Message doInBackground(RequestPacket... params) {
			final RequestPacket request = params[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(Main.this));
			server.request(request, new ResponseHandler(){
				@Override
				public void onError(Object source, RequestPacket request, Exception e) {
					System.out.println(request.action+" onError");
					if(e.getClass().equals(ServerException.class))
					{
						msg.arg1 = R.string.alert_ServerErr;						
					}
					else
					{
						msg.arg1 = R.string.alert_NetWorkErr;						
					}
				}
	
				@Override
				public void onReceive(Object source, RequestPacket request, String response) {
					if (response.length() <= 2)
					{
						msg.arg1 = ErrorCode.getError(response);
					}
					else
					{
						msg.arg2 = 200;							
						Bundle data = new Bundle();
						data.putString("Response", response);
						msg.setData(data);
					}
				}		
			});
			return msg;
		}

		@Override
		protected void onPostExecute(Message result) {
			String[] words = StringResult.parseArray(result.getData().getString("Response"));
			// The parsed words are stored through Utility, and loadPresetWords reads them from
			// there the next time. A failed request parses to null and stores nothing.
			if (words != null)
				Utility.setLastPresetWords(Main.this, words);
		}
	}
	
	/**
	 * Sends a request whose reply parses to a boolean text: true shows the success message in a
	 * short toast, anything else shows the failure message in a long one, and errors show the
	 * network or server message. It then closes the wait dialog and reports to AsyncTaskPool.
	 */
	class AsyncTaskQuestion extends AsyncTask<RequestPacket, Void, Message> 
	{
		@Override
		protected Message doInBackground(RequestPacket... params) {
			final RequestPacket request = params[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(Main.this));
			server.request(request, new ResponseHandler(){
				@Override
				public void onError(Object source, RequestPacket request, Exception e) {
					System.out.println(request.action+" onError");
					if(e.getClass().equals(ServerException.class))
					{
						msg.arg1 = R.string.alert_ServerErr;						
					}
					else
					{
						msg.arg1 = R.string.alert_NetWorkErr;						
					}
				}
	
				@Override
				public void onReceive(Object source, RequestPacket request, String response) {
					if (response.length() <= 2)
					{
						msg.arg1 = ErrorCode.getError(response);
					}
					else
					{
						String result = StringResult.parse(response);
						// parseBoolean is true only for 'true' in any letter case; null or any
						// other text counts as failure.
						if (Boolean.parseBoolean(result))
						{
							msg.arg2 = 200;		
							msg.arg1 = R.string.setting_question_success;						
						}
						else
						{
							msg.arg1 = R.string.setting_question_fail;							
						}
					}
				}		
			});
			return msg;
		}

		@Override
		protected void onPostExecute(Message result) {
			// A cancelled task skips the toast and the dialog, leaving the pool entry to
			// onCancelled.
			if (this.isCancelled()){
				Utility.println(this.toString()+" had call cancel.");
				return;
			}

			if (result.arg2 == 200)
			{
				// arg1 is passed as the resource id itself, whereas the other tasks resolve it
				// with getString first.
				Utility.showToast(Main.this, result.arg1, Toast.LENGTH_SHORT);
			}
			else
			{
				Utility.showToast(Main.this, result.arg1, Toast.LENGTH_LONG);
			}

			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}
	
	/**
	 * Same cache-or-server flow as requestNews, for GetDocList type 1, page 1 of PAGE_SIZE, except
	 * that a busy local read makes it return at once instead of going on to the server.
	 */
	protected void requestTodo() {
		if (taskTodo == null ||(! taskTodo.getStatus().equals(AsyncTask.Status.RUNNING))){
	    	this.progTodo.setVisibility(View.VISIBLE);
	    	this.listTodo.setVisibility(View.GONE);

	    	if (this.isRefresh == false)
	    	{
	    		taskDocReadDB = (AsyncTaskReadDocDb)AsyncTaskPool.addTask(new AsyncTaskReadDocDb());
		    	if (taskDocReadDB == null ||(! taskDocReadDB.getStatus().equals(AsyncTask.Status.RUNNING))){
			    	if (taskDocReadDB != null)
		    		{
		    			taskDocReadDB.execute("");
		    			return;
		    		}
		    	}else{
		    		Utility.println("taskDocReadDB is busy");
		    		return;
		    	}
	    	}
	    	
	    	this.isRefresh = true;
	    	Utility.println("taskDocReadDB is isRefresh");
	    	RequestPacket request = new RequestPacket();
	        request.serviceNameSpace = Utility.getServiceNameSpace(this);
			request.servicePath = "/DocFlowInterFace.asmx";
			request.action = "GetDocList";
			request.addArgument("authCode", Utility.getTicket(this).AuthCode);
			request.addArgument("type", 1);
			request.addArgument("pageIndex", 1);
			request.addArgument("pageSize", PAGE_SIZE);
			
			taskTodo = new AsyncTaskTodo();
			taskTodo.execute(request);
			
		}else{
	    	Utility.println("taskTodo is busy");
		}
			
	}

	/**
	 * Same as bindNews for documents: a new adapter, then a DBDocument save of the server list
	 * with its footer row when isRefresh is set.
	 */
	protected void bindTodo() {
		docAdapter = new DocAdapter(docsList);
		listTodo.setAdapter(docAdapter);
        if (this.isRefresh & docsList != null && docsList.size() > 0)
		{
			
			DBDocument db = new DBDocument(this);
			db.updateData(docsList, Utility.getTicket(this).UserId);
			db.close();
		}

		this.progTodo.setVisibility(View.GONE);
		this.listTodo.setVisibility(View.VISIBLE);
	}

	class AsyncTaskTodo extends AsyncTask<RequestPacket, Void, Message> {
		
		@Override
		protected Message doInBackground(RequestPacket... params) {
			
			final RequestPacket request = params[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(Main.this));
			server.request(request, new ResponseHandler(){
				@Override
				public void onError(Object source, RequestPacket request, Exception e) {
					System.out.println(request.action+" onError");
					if(e.getClass().equals(ServerException.class))
					{
						msg.arg1 = R.string.alert_ServerErr;						
					}
					else
					{
						msg.arg1 = R.string.alert_NetWorkErr;						
					}
				}
	
				@Override
				public void onReceive(Object source, RequestPacket request, String response) {
					if (response.length() <= 2)
					{
						msg.arg1 = ErrorCode.getError(response);
					}
					else
					{
						// Documents are parsed here on the background thread and passed as
						// parcelables, as the news task does.
						ArrayList<Document> result = Document.parseArray(response);
						msg.arg2 = 200;
						Bundle data = new Bundle();
						data.putParcelableArrayList("List", result);
						msg.setData(data);
					}
				}		
			});
			return msg;
		}

		@Override
		protected void onPostExecute(Message result) {
			if (result.arg2 == 200)
			{
				docsList = result.getData().getParcelableArrayList("List");
				// An empty Document is appended as the footer row, as for news.
				docsList.add(new Document());
				bindTodo();
			}
			else
			{
				Utility.showToast(Main.this, Main.this.getString(result.arg1), Toast.LENGTH_SHORT);
			}
			progTodo.setVisibility(View.GONE);
			listTodo.setVisibility(View.VISIBLE);
			svBody.scrollTo(0, 0);
		}
	}

	/**
	 * Same flow as requestTodo, for GetMyDocExList with isReceive false, page 1 of PAGE_SIZE.
	 */
	protected void requestMyFile() {
		if (taskMyFile == null ||(! taskMyFile.getStatus().equals(AsyncTask.Status.RUNNING))){
	    	this.progMyFile.setVisibility(View.VISIBLE);
	    	this.listMyFile.setVisibility(View.GONE);

	    	if (this.isRefresh == false)
	    	{
	    		taskDocExReadDB = (AsyncTaskReadDocexDb)AsyncTaskPool.addTask(new AsyncTaskReadDocexDb());
		    	if (taskDocExReadDB == null ||(! taskDocExReadDB.getStatus().equals(AsyncTask.Status.RUNNING))){
			    	if (taskDocExReadDB != null)
		    		{
		    			taskDocExReadDB.execute("");
		    			return;
		    		}
		    	}else{
		    		Utility.println("taskDocExReadDB is busy");
		    		return;
		    	}
	    	}
	    	
	    	this.isRefresh = true;
	    	Utility.println("taskDocExReadDB is isRefresh");
	    	RequestPacket request = new RequestPacket();
	        request.serviceNameSpace = Utility.getServiceNameSpace(this);
			request.servicePath = "/DocExInterFace.asmx";
			request.action = "GetMyDocExList";
			request.addArgument("authCode", Utility.getTicket(this).AuthCode);
			request.addArgument("isReceive", false);
			request.addArgument("pageIndex", 1);
			request.addArgument("pageSize", PAGE_SIZE);
			
			taskMyFile = new AsyncTaskMyFile();
			taskMyFile.execute(request);
			
		}else{
	    	Utility.println("taskMyFile is busy");
		}
			
	}

	/**
	 * Unlike the news and to-do tasks, this one returns the raw reply, and DocEx.parseArray runs
	 * on the UI thread in onPostExecute.
	 */
	class AsyncTaskMyFile extends AsyncTask<RequestPacket, Void, Message> {
		
		@Override
		protected Message doInBackground(RequestPacket... params) {
			
			final RequestPacket request = params[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(Main.this));
			server.request(request, new ResponseHandler(){
				@Override
				public void onError(Object source, RequestPacket request, Exception e) {
					System.out.println(request.action+" onError");
					if(e.getClass().equals(ServerException.class))
					{
						msg.arg1 = R.string.alert_ServerErr;						
					}
					else
					{
						msg.arg1 = R.string.alert_NetWorkErr;						
					}
				}
	
				@Override
				public void onReceive(Object source, RequestPacket request, String response) {
					if (response.length() <= 2)
					{
						msg.arg1 = ErrorCode.getError(response);
					}
					else
					{
						msg.arg2 = 200;
						Bundle data = new Bundle();
						data.putString("Response", response);
						msg.setData(data);
					}
				}		
			});
			return msg;
		}

		@Override
		protected void onPostExecute(Message result) {
			if (result.arg2 == 200)
			{
				myfileList = DocEx.parseArray(result.getData().getString("Response"));
				myfileList.add(new DocEx());
				bindMyFile();
			}
			else
			{
				Utility.showToast(Main.this, Main.this.getString(result.arg1), Toast.LENGTH_SHORT);
			}
			progMyFile.setVisibility(View.GONE);
			listMyFile.setVisibility(View.VISIBLE);
			svBody.scrollTo(0, 0);
		}
	}
	
	/**
	 * Same as bindNews for DocEx rows: a new adapter, a log of the flag and list size, then a
	 * DBDocEx save when isRefresh is set.
	 */
	protected void bindMyFile() {
		docExAdapter = new DocExAdapter(myfileList);
		listMyFile.setAdapter(docExAdapter);
		Utility.println(String.valueOf(isRefresh)+":"+String.valueOf(myfileList.size())+"__");
        if (this.isRefresh & myfileList != null && myfileList.size() > 0)
		{
			
			DBDocEx db = new DBDocEx(this);
			db.updateData(myfileList, Utility.getTicket(this).UserId);
			db.close();
		}

		this.progMyFile.setVisibility(View.GONE);
		this.listMyFile.setVisibility(View.VISIBLE);
	}
	
	@Override
    public void onResume(){
        // Rebinds the home tab each time the screen comes back; any exception from it is caught
        // and logged, so resuming continues.
        super.onResume();
    	Log.d("xxxx", "TabBar.bindTabBar(Main.this, TabBar.TAB_HOME)");
        try {
            TabBar.bindTabBar(this, TabBar.TAB_HOME);
        }catch (Exception err){
        	Log.d("err", "TabBar.bindTabBar(Main.this, TabBar.TAB_HOME)"+err.getMessage());
        }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
        // Item ids reuse the string resource ids that onOptionsItemSelected switches on; orders 4,
        // 6, 10 and 10 place setting, then refresh, then change and exit in the order they were
        // added.
        menu.add(Menu.NONE, R.string.optionmenu_setting, 4, R.string.optionmenu_setting).setIcon(R.drawable.setting_ico);
        menu.add(Menu.NONE, R.string.optionmenu_change, 10, R.string.optionmenu_change).setIcon(R.drawable.change_ico);
        menu.add(Menu.NONE, R.string.optionmenu_exit, 10, R.string.optionmenu_exit).setIcon(R.drawable.quit_ico);
        menu.add(Menu.NONE, R.string.optionmenu_refresh, 6, R.string.optionmenu_refresh).setIcon(R.drawable.refresh_ico);
        return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
		// Refresh forces the server path: the flag is set, the static caches are cleared and every
		// load restarts.
		case R.string.optionmenu_refresh:
			this.isRefresh = true;
			clearData();
			this.requestData();
			break;
		case R.string.optionmenu_setting:
			Intent intent = new Intent(this, Setting.class);
			intent.putExtra("act", "Main");
			startActivity(intent);
			break;
		case R.string.optionmenu_change:
			// The static lists and counts are cleared before logout, so none of them stay in
			// memory for the next session.
			clearData();
			Utility.logout(this);
			break;
		case R.string.optionmenu_exit:
			// Exit stops the daemon service and clears notifications before Utility.exitClient
			// runs.
			this.stopService(new Intent(this, DaemonService.class));
			Utility.cancelAllNotificationMessage(this);
			Utility.exitClient(this);
			break;
		default:
			break;
		}
		return true;
	}
	
	/* 定义一个按键监听 */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	   // Back sends an ACTION_MAIN / CATEGORY_HOME intent instead of finishing, so this
    	   // activity and its data stay alive in the background; every other key gets the default
    	   // handling.
    	   boolean isdone = false;
    	   /* 某个键被按下 */
    	   if(keyCode == KeyEvent.KEYCODE_BACK)
    	   {
    	    /* 设置要切换到得活动  */
    	    Intent MyIntent = new Intent(Intent.ACTION_MAIN);
    	    MyIntent.addCategory(Intent.CATEGORY_HOME);
    	    startActivity(MyIntent);
    	    Utility.println("Main.onKeyDown.KEYCODE_BACK");
    	    isdone = true;
    	   }else{
    		   isdone = super.onKeyDown(keyCode, event);
    	   }
    	   return isdone;
    }
    
    /**
     * Fills each button's label template with one count, index 0 to 4 in button order; counts has
     * to hold at least five entries.
     */
    private void setSummerize(){
        btnTodo.setText(Utility.format(this.getString(R.string.main_btntodo), counts[0]));
        btnDoing.setText(Utility.format(this.getString(R.string.main_btndoing), counts[1]));
        btnToRead.setText(Utility.format(this.getString(R.string.main_btntoread), counts[2]));
        btnNews.setText(Utility.format(this.getString(R.string.main_btnnews), counts[3]));
        btnMyFile.setText(Utility.format(this.getString(R.string.main_btnmyfile), counts[4]));
    }
    
    /**
     * Nulls the static counts and lists and writes 'true' to main.isnewuser, so the following
     * requestData forces the server path again.
     */
    private void clearData()
	{
    	counts = null;
    	newsList = null;
    	docsList = null;
    	myfileList = null;
    	
        SharedPreferences settings = getSharedPreferences("com.gyoa", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("main.isnewuser", "true");
        editor.commit();
	}
	
	@Override
	public void onClick(View v) {
		// Count buttons switch the parent tab host to the matching tab, and the three office
		// buttons also pick the office sub-tab; btnLogout returns to the home tab and opens
		// WeekWorkPlanList.
		switch(v.getId())
		{
		case R.id.btnMyFile:
			MainTab.tabHost.setCurrentTabByTag("tabFile");
			MainTab.tabFile.setChecked(true);
			break;
		case R.id.btnTodo:
			MainTab.tabHost.setCurrentTabByTag("tabOffice");
			MainTab.tabOffice.setChecked(true);
			OfficeTab.bindTabBar(this, OfficeTab.TAB_TODO);
			break;
		case R.id.btnDoing:
			MainTab.tabHost.setCurrentTabByTag("tabOffice");
			MainTab.tabOffice.setChecked(true);
			OfficeTab.bindTabBar(this, OfficeTab.TAB_TODING);
			break;
		case R.id.btnToRead:
			MainTab.tabHost.setCurrentTabByTag("tabOffice");
			MainTab.tabOffice.setChecked(true);
			OfficeTab.bindTabBar(this, OfficeTab.TAB_TOREAD);
			break;
		case R.id.btnNews:
			MainTab.tabHost.setCurrentTabByTag("tabNews");
			MainTab.tabNews.setChecked(true);
			break;
		case R.id.btnLogout:
			MainTab.tabHost.setCurrentTabByTag("tabHome");
			MainTab.tabHome.setChecked(true);
			Intent intent = new Intent(this, WeekWorkPlanList.class);	
			startActivity(intent);
			break;
		case R.id.btnBack:
			// This exitClient call takes no context, unlike the one in the exit menu item.
			Utility.exitClient();
			break;
		case R.id.btnRefresh:
			this.isRefresh = true;
			clearData();
			this.requestData();
			break;
		default: break;
		}
	}
	
	public void logout() {
		Utility.logout(this);
	}

	@Override
	protected void onDestroy() {

		// Only the five server tasks are checked here. cancel(true) may interrupt their background
		// thread, and a cancelled AsyncTask gets onCancelled in place of onPostExecute.
		if (taskSummarize != null &&(taskSummarize.getStatus().equals(AsyncTask.Status.RUNNING))){
			taskSummarize.cancel(true);
	    }
		if (taskNews != null &&(taskNews.getStatus().equals(AsyncTask.Status.RUNNING))){
			taskNews.cancel(true);
	    }
		if (taskTodo != null &&(taskTodo.getStatus().equals(AsyncTask.Status.RUNNING))){
			taskTodo.cancel(true);
	    }
		if (taskMyFile != null &&(taskMyFile.getStatus().equals(AsyncTask.Status.RUNNING))){
			taskMyFile.cancel(true);
	    }
		if (taskPresetWords != null &&(taskPresetWords.getStatus().equals(AsyncTask.Status.RUNNING))){
			taskPresetWords.cancel(true);
	    }
		Utility.println("Cancel all running task in Main.class");
		super.onDestroy();
	}

	/**
	 * Styles a recycled row as either the footer or a normal item. Both branches set colour,
	 * gravity and date visibility because ListView reuses row views, so a view once used as a
	 * footer has to be reset; a normal row's title was already set by getView.
	 */
	private void showFooter(ViewHolder viewHolder, boolean isFooter)
	{
		if (isFooter)
		{
			viewHolder.labTitle.setText(R.string.footer_loadmore);
			viewHolder.labTitle.setTextColor(getResources().getColor(R.color.font_blue));
			viewHolder.labTitle.setGravity(Gravity.RIGHT);			
			viewHolder.labDate.setVisibility(View.GONE);
		}
		else
		{
			viewHolder.labTitle.setTextColor(getResources().getColor(R.color.font_black));
			viewHolder.labTitle.setGravity(Gravity.LEFT);			
			viewHolder.labDate.setVisibility(View.VISIBLE);			
		}
	}
	
	/**
	 * Holds the list by reference, so addItem, removeItem and clear change the static list the
	 * adapter was built from.
	 */
	protected class NewsAdapter extends BaseAdapter
	{
		private ArrayList<News> list;
		private LayoutInflater inflater = getLayoutInflater();
		public NewsAdapter(ArrayList<News> list) {
			/**
			 * 初始化适配器，将参数作为适配器的数据源
			 */
			this.list = list;
		}
		
		public int getCount() {
			/**
			 * 返回数据总数
			 */
			return list == null ? 0 : list.size();
		}

		public Object getItem(int position) {
			/**
			 * 返回索引为position的对象
			 */
			return position < list.size() ? list.get(position) : null;
		}

		public long getItemId(int position) {
			// The row position serves as the id.
			return position;
		}

		public void reload(ArrayList<News> _list)
		{
			// Only the reference is swapped; as with any BaseAdapter, the list view redraws only
			// after notifyDataSetChanged.
			this.list = _list;
		}
		
		public void addItem(News item)
		{
			this.list.add(item);
		}

		public void removeItem(int position)
		{
			this.list.remove(position);
		}
		
		public ArrayList<News> getAllItem()
		{
			return this.list;
		}
		public void clear()
		{
			this.list.clear();
		}
		
		/**
		 * A recycled convertView is reused, and the two labels are looked up once per new row and
		 * kept as its tag, so scrolling does not repeat findViewById.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			News item = list.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.main_listitem, null);
				holder = new ViewHolder();
				holder.labTitle = (TextView)convertView.findViewById(R.id.labTitle);
				holder.labDate = (TextView)convertView.findViewById(R.id.labDate);
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.labTitle.setText(item.Title);
			holder.labDate.setText(dateFormat.format(item.PublishDate));
			// An empty NewsId marks the footer row appended after loading.
			showFooter(holder, item.NewsId.length() <= 0);
			return convertView;
		}
	}
	
	/**
	 * Same as NewsAdapter for Document rows; the title shows the flow name in brackets, so
	 * FlowName 'A' and Title 'B' show as '[A] B'.
	 */
	protected class DocAdapter extends BaseAdapter
	{
		private ArrayList<Document> list;
		private LayoutInflater inflater = getLayoutInflater();
		public DocAdapter(ArrayList<Document> list) {
			/**
			 * 初始化适配器，将参数作为适配器的数据源
			 */
			this.list = list;
		}
		
		public int getCount() {
			/**
			 * 返回数据总数
			 */
			return list == null ? 0 : list.size();
		}

		public Object getItem(int position) {
			/**
			 * 返回索引为position的对象
			 */
			return position < list.size() ? list.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}
		
		public void reload(ArrayList<Document> _list)
		{
			this.list = _list;
		}
		
		public void addItem(Document item)
		{
			this.list.add(item);
		}

		public void removeItem(int position)
		{
			this.list.remove(position);
		}
		
		public ArrayList<Document> getAllItem()
		{
			return this.list;
		}
		public void clear()
		{
			this.list.clear();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			Document item = list.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.main_listitem, null); 
				holder = new ViewHolder();
				holder.labTitle = (TextView)convertView.findViewById(R.id.labTitle);
				holder.labDate = (TextView)convertView.findViewById(R.id.labDate);
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}

			holder.labTitle.setText("["+item.FlowName+"] "+item.Title);
			holder.labDate.setText(dateFormat.format(item.CreateDate));
			showFooter(holder, item.DocumentId.length() <= 0);
			return convertView;
		}
	}
	
	/**
	 * Same as NewsAdapter for DocEx rows, titled with the creator name in brackets.
	 */
	protected class DocExAdapter extends BaseAdapter
	{
		private ArrayList<DocEx> list;
		private LayoutInflater inflater = getLayoutInflater();
		public DocExAdapter(ArrayList<DocEx> list) {
			/**
			 * 初始化适配器，将参数作为适配器的数据源
			 */
			this.list = list;
		}
		
		public int getCount() {
			/**
			 * 返回数据总数
			 */
			return list == null ? 0 : list.size();
		}

		public Object getItem(int position) {
			/**
			 * 返回索引为position的对象
			 */
			return position < list.size() ? list.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}
		
		public void reload(ArrayList<DocEx> _list)
		{
			this.list = _list;
		}
		
		public void addItem(DocEx item)
		{
			this.list.add(item);
		}

		public void removeItem(int position)
		{
			this.list.remove(position);
		}
		
		public ArrayList<DocEx> getAllItem()
		{
			return this.list;
		}
		public void clear()
		{
			this.list.clear();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			DocEx item = list.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.main_listitem, null); 
				holder = new ViewHolder();
				holder.labTitle = (TextView)convertView.findViewById(R.id.labTitle);
				holder.labDate = (TextView)convertView.findViewById(R.id.labDate);
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}

			holder.labTitle.setText("["+item.CreatorName+"] "+item.Title);
			holder.labDate.setText(dateFormat.format(item.CreateDate));
			showFooter(holder, item.DocExId.length() <= 0);
			return convertView;
		}
	}
	
	/**
	 * Per-row holder for the two labels, stored as the row view's tag.
	 */
	private class ViewHolder
	{
		TextView labTitle;
		TextView labDate ;
	}
	
	/**
	 * Fills the static newsList from DBNews for the current user on a background thread, then on
	 * the UI thread either binds it or falls back to the server. The task is registered with
	 * AsyncTaskPool in requestNews and released by finishTask or cancelTask.
	 */
	class AsyncTaskReadNewsDb extends AsyncTask<String, Void, Void> {
		
		@Override
		protected Void doInBackground(String... params) {
			DBNews dbNews = new DBNews(Main.this);
			// PAGE_SIZE + 1 rows from the first: the stored footer row, which has no id, is dropped.
			newsList = dbNews.getList(Utility.getTicket(Main.this).UserId, 0, PAGE_SIZE+1);
			// An empty table gets no footer, so its size stays 0 and onPostExecute can tell it
			// apart.
			if (newsList.size() > 0)
			{
				newsList.add(new News());
			}
			dbNews.close();
			return null;
		}
		
		
		@Override
		protected void onPostExecute(Void result) {
			if (this.isCancelled()){
				Utility.println(this.toString()+" had call cancel.");
				return;
			}
			// The task is reported finished to AsyncTaskPool before the list is bound or fetched
			// again.
			AsyncTaskPool.finishTask(this);
			// An empty local table falls back to the server, on the UI thread. isRefresh is set
			// first, so requestNews skips the cache branch.
			if (newsList.size() == 0) {
				Main.this.isRefresh = true;
				Main.this.requestNews();
			} else {
				bindNews();
			}
		}


		@Override
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}
	
	/**
	 * Same as AsyncTaskReadNewsDb for DBDocument and docsList, falling back to requestTodo.
	 */
	class AsyncTaskReadDocDb extends AsyncTask<String, Void, Void> {
		
		@Override
		protected Void doInBackground(String... params) {
			DBDocument dbDoc = new DBDocument(Main.this);
			docsList = dbDoc.getList(Utility.getTicket(Main.this).UserId, 0, PAGE_SIZE+1);
			// No footer for an empty table, so the empty check in onPostExecute still sees 0.
			if (docsList.size() > 0)
			{
				docsList.add(new Document());
			}			
			dbDoc.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (this.isCancelled()){
				Utility.println(this.toString()+" had call cancel.");
				return;
			}

			AsyncTaskPool.finishTask(this);
			// An empty local table falls back to the server, on the UI thread. isRefresh is set
			// first, so requestTodo skips the cache branch.
			if (docsList.size() == 0) {
				Main.this.isRefresh = true;
				Main.this.requestTodo();
			} else {
				bindTodo();
			}
		}


		@Override
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}
	
	/**
	 * Same as AsyncTaskReadNewsDb for DBDocEx and myfileList, falling back to requestMyFile.
	 */
	class AsyncTaskReadDocexDb extends AsyncTask<String, Void, Void> {
		
		@Override
		protected Void doInBackground(String... params) {
			DBDocEx dbDocex = new DBDocEx(Main.this);
			myfileList = dbDocex.getList(Utility.getTicket(Main.this).UserId, 0, PAGE_SIZE+1);
			// No footer for an empty table, so onPostExecute can detect it by size 0.
			if (myfileList.size() > 0)
			{
				myfileList.add(new DocEx());
			}			
			dbDocex.close();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (this.isCancelled()){
				Utility.println(this.toString()+" had call cancel.");
				return;
			}

			AsyncTaskPool.finishTask(this);
			// An empty local table falls back to the server, on the UI thread. isRefresh is set
			// first, so requestMyFile skips the cache branch.
			if (myfileList.size() == 0) {
				Main.this.isRefresh = true;
				Main.this.requestMyFile();
			} else {
				bindMyFile();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}
	
	/**
	 * Fetches preset words as a Runnable, calling the server on whatever thread runs it. Errors
	 * are ignored, and every reply, error codes included, goes to StringResult.parseArray; only a
	 * non-null result is stored through Utility.
	 */
	class GetPresetWordsRequest implements Runnable
	{
		private RequestPacket request;
		public GetPresetWordsRequest(RequestPacket request)
		{
			this.request = request;
		}
		@Override
		public void run() {
			TransServer server = new TransServer(Utility.getHttpServerHost(Main.this));
			server.request(this.request, new ResponseHandler(){
				@Override
				public void onError(Object source, RequestPacket request, Exception e) {
				}

				@Override
				public void onReceive(Object source, RequestPacket request, String response) {
					String[] words = StringResult.parseArray(response);
					if (words != null)
						Utility.setLastPresetWords(Main.this, words);
				}
			});
		}
		
	}

}
