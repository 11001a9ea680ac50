/*
 * Base activity for a paged document list. A subclass supplies the title label resource, the
 * request for each page and the row binding. This class loads pages through AsyncTaskDocex,
 * appends them to docList and shows them in a ListView that has a tap-to-refresh header and a
 * load-more footer. pageIndex, haveMore and docList are shared between the UI callbacks and
 * onPostExecute: each successful page advances pageIndex, and a page shorter than PAGE_SIZE stops
 * paging. Loads never overlap, because loadData and refresh return early while a task runs.
 */
package com.valmefen.gyoa.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.gyoa.entity.DocEx;
import com.valmefen.gyoa.entity.ErrorCode;
import com.valmefen.gyoa.trans.RequestPacket;
import com.valmefen.gyoa.trans.ResponseHandler;
import com.valmefen.gyoa.trans.ServerException;
import com.valmefen.gyoa.trans.TransServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * tabResId must name a string resource by the time initView runs, for example from an overridden
 * initVariable, because getString is called with it there.
 */
public abstract class DocExch extends Activity implements View.OnClickListener
{
	/**
	 * A page with fewer rows than this is taken as the last one: 15 rows keep paging going, 14
	 * turn haveMore false and remove the footer.
	 */
	protected static final int PAGE_SIZE = 15;
	
	private ListView list;
	
	private TextView loading_msg_refresh;
	private ProgressBar progress_refresh;
	private View refresh_header;
	
	private DocExAdapter adapter;
	/**
	 * Next page to request. It starts at 1, moves on only after a successful bind while haveMore
	 * holds, and is reset by refresh; page 1 also tells onPostExecute to clear docList first.
	 */
	private int pageIndex = 1;
	private Button btnGetMore = null;
	private View listFooter;
	/**
	 * Cleared when a page comes back short; only refresh sets it again.
	 */
	private boolean haveMore = true;
	
	protected int tabResId = 0;
	
	/**
	 * Once bindListView has built the adapter, this is the same list object the adapter reads, so
	 * adding here and calling notifyDataSetChanged updates the rows.
	 */
	protected ArrayList<DocEx> docList;
	
	protected AsyncTaskDocex taskDocex = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);        
        // The layout and first load happen only when Utility.authTicket returns true; otherwise
        // the activity has no content and no fields are set.
        if (Utility.authTicket(this))
        {
			setContentView(R.layout.docexch); 
			// initVariable runs first so docList exists, and a subclass override can prepare state
			// before initView and loadData use it.
			initVariable();
			initView();
			loadData();
			bindNavBar();
		}
    }
	
	protected void initVariable()
	{
		docList = new ArrayList<DocEx>();
	}
	
	private void initView()
	{	
		//标题
		DocExchTab.labTitle.setText(Utility.format(this.getString(R.string.docexch_title), this.getString(this.tabResId), 0));
		
    	//列表
		list = (ListView) findViewById(R.id.ListView01); 
		list.setOnItemClickListener(new ListView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView parent, View itemView, int position, long id)
			{	
				// Positions count the refresh header row, so they are shifted back: tapping
				// position 1 opens docList item 0.
				DocEx item = (DocEx)adapter.getItem(position - list.getHeaderViewsCount());
						
				Intent intent = new Intent(DocExch.this, DocExDetail.class);
				intent.putExtra("Id", item.DocExId);
				intent.putExtra("Title", item.Title);
				intent.putExtra("Catalog", DocExchTab.catalog); 
				intent.putExtra("act", "DocExch");
				startActivity(intent);
			} 
		});
		
		//列表脚
		listFooter = getLayoutInflater().inflate(R.layout.foot_more, null); 
		btnGetMore = (Button)listFooter.findViewById(R.id.btnGetMore);
		btnGetMore.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				loadData();
			}
		});
		// The footer is added before setAdapter, is not selectable, and stays hidden until the
		// first page binds.
		list.addFooterView(listFooter, null, false);
		
		TabBar.bindTabBar(this, TabBar.TAB_FILE);
		
		//列表头
		refresh_header = getLayoutInflater().inflate(R.layout.refresh_header, null);
		progress_refresh = (ProgressBar)refresh_header.findViewById(R.id.progress_refresh);
		loading_msg_refresh = (TextView)refresh_header.findViewById(R.id.loading_msg_refresh);
		// The header is added non-selectable; its own click listener below starts a refresh.
		list.addHeaderView(refresh_header, 0, false);
		refresh_header.setOnClickListener(new View.OnClickListener()
		{	
			public void onClick(View v) 
			{
				refresh();
			}
		});
		
		// This placeholder adapter holds a null list (count 0); the adapter field stays null until
		// bindListView builds the real one over docList.
		list.setAdapter(new DocExAdapter(null));
		listFooter.setVisibility(View.GONE); 
	}
	
	/**
     * 弹出模拟物理方式按下Back键返回Home页
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	boolean ret = false;
    	// Back does not finish the activity; it brings the home screen forward and reports the key
    	// as handled.
    	if (keyCode == KeyEvent.KEYCODE_BACK) 
    	{
    		Intent MyIntent = new Intent(Intent.ACTION_MAIN);
			MyIntent.addCategory(Intent.CATEGORY_HOME);
			startActivity(MyIntent);
			Utility.println("DocExch.onKeyDown.KEYCODE_BACK");
			ret = true;
        }
        else
        {
        	ret = super.onKeyDown(keyCode, event);
        }
        return ret;
	}
	
	private void bindNavBar()
	{
	}
	
	private void loadData()
	{
		// A second call while the task is RUNNING only logs, so loads never overlap.
		if(taskDocex != null && taskDocex.getStatus().equals(AsyncTask.Status.RUNNING))
		{
			Utility.println("taskDocex is busy");
		}
		else
		{
			loading_msg_refresh.setText(getString(R.string.alert_loading)); 
			progress_refresh.setVisibility(View.VISIBLE);
			
			// AsyncTaskPool may return null instead of the task; then nothing runs and the header
			// goes back to its refresh text.
			this.taskDocex = (AsyncTaskDocex)AsyncTaskPool.addTask(new AsyncTaskDocex());
			if (this.taskDocex != null)
			{
				this.taskDocex.execute(buildRequest(this.pageIndex));
				// The footer button stays disabled until onPostExecute ends the load, so it cannot
				// start another page meanwhile.
				btnGetMore.setText(R.string.alert_loading);
				btnGetMore.setEnabled(false);
			}
			else
			{
				loading_msg_refresh.setText(getString(R.string.optionmenu_refresh));
				progress_refresh.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Subclasses build the request for one page; pageIndex is passed as it stands when the load
	 * starts.
	 */
	protected abstract RequestPacket buildRequest(int pageIndex);
	
	private void bindListView()
	{
		// The first successful page creates the adapter over docList; later pages only notify,
		// since docList is the list the adapter holds.
		if (adapter == null)
		{
			adapter = new DocExAdapter(docList);
			list.setAdapter(adapter);
		}
		else
		{
			adapter.notifyDataSetChanged();
		}
		
		loading_msg_refresh.setText(this.getString(R.string.optionmenu_refresh)); 
		progress_refresh.setVisibility(View.GONE);
		
		// The count in the title is the number of rows loaded so far.
		DocExchTab.labTitle.setText(Utility.format(this.getString(R.string.docexch_title), this.getString(this.tabResId), adapter.getCount()));
		
		if(haveMore)
		{
			btnGetMore.setText(R.string.footer_loadmore);
			btnGetMore.setEnabled(true);
			// pageIndex moves on only while more pages exist, so after a short page it still names
			// the last page loaded.
			pageIndex++;
			// a refresh brings back the footer that the last page took out
			if (list.getFooterViewsCount() == 0) list.addFooterView(listFooter, null, false);
			listFooter.setVisibility(View.VISIBLE);
		}
		else
		{
			// With no more pages, the footer is taken off the list entirely rather than hidden.
			list.removeFooterView(listFooter);
		}
	}
	
	private void refresh()
	{	
		// Page 1 makes onPostExecute clear docList before adding rows, so a refresh replaces the
		// list instead of appending to it. While a load runs, the refresh is ignored.
		if(taskDocex != null && taskDocex.getStatus().equals(AsyncTask.Status.RUNNING))
			return;
		pageIndex = 1;
		haveMore = true;
		loadData();
		list.setSelectionAfterHeaderView();   //滚动到最上端
	}
	
	
	/**
	 * Runs one page request off the UI thread and turns the outcome into a Message: arg2 == 200
	 * marks success, with the raw text in the data bundle under Response; otherwise arg1 holds a
	 * string resource id for the toast.
	 */
	class AsyncTaskDocex extends AsyncTask<RequestPacket, Void, Message> 
	{
		protected Message doInBackground(RequestPacket... args) 
		{
			RequestPacket request = args[0];
			final Message msg = new Message();
			
			TransServer server = new TransServer(Utility.getHttpServerHost(DocExch.this));
			server.request(request, new ResponseHandler()
			{
				@Override
				public void onReceive(Object source, RequestPacket request, String response)
				{
					// A body of two characters or fewer is treated as an error code and mapped by
					// ErrorCode.getError; anything longer is kept as the page payload.
					if(response.length() <= 2)
					{
						msg.arg1 = ErrorCode.getError(response);  //错误提示
					}
					else
					{
						msg.arg2 = 200;
						Bundle data = new Bundle();
						data.putString("Response", response);
						msg.setData(data);
					}
					
				}
				
				@Override
				public void onError(Object source, RequestPacket request, Exception ex)
				{
					System.out.println(request.action+" onError");
					// The class is compared exactly, so only a plain ServerException counts as a
					// server error; subclasses and all other exceptions report a network error.
					if(ex.getClass().equals(ServerException.class))
					{
						msg.arg1 = R.string.alert_ServerErr;
					}
					else
					{
						msg.arg1 = R.string.alert_NetWorkErr;
					}
				}
			});
			
			// msg is returned as the handler left it; if no callback set arg2 to 200,
			// onPostExecute takes the failure branch.
			return msg;
		}

		protected void onPostExecute(Message msg) 
		{
			if(isCancelled())
			{
				loading_msg_refresh.setText(getString(R.string.optionmenu_refresh));
				progress_refresh.setVisibility(View.GONE);
				Utility.println(this.toString()+" had call cancel.");
    		}
    		else
    		{
				if(msg.arg2 == 200) //加载成功
				{
					ArrayList<DocEx> result = DocEx.parseArray(msg.getData().getString("Response"));
					// Example: a page of 15 rows leaves haveMore true, while 9 rows set it false
					// and bindListView then removes the footer.
					if(result.size() < PAGE_SIZE)
					{
						haveMore = false;
					}
					
					if (docList == null)
					{
						docList = result;
					}
					else
					{
						// pageIndex 1 means a first load or a refresh, so earlier rows are dropped
						// before the new page is added.
						if(pageIndex == 1)
						{
							docList.clear();
						}
						docList.addAll(result);
					}
					
					//绑定数据
					bindListView();
				}
				else
				{
					// On failure pageIndex is left unchanged, so the re-enabled button retries the
					// same page.
					Utility.showToast(DocExch.this, getString(msg.arg1), Toast.LENGTH_SHORT);
					btnGetMore.setText(R.string.footer_loadmore);
					btnGetMore.setEnabled(true);
					loading_msg_refresh.setText(getString(R.string.optionmenu_refresh));
					progress_refresh.setVisibility(View.GONE);
				}
				
				// The pool is told the task ended only on this non-cancelled path; cancellation
				// reports through onCancelled.
				AsyncTaskPool.finishTask(this);
			}
		}
		
		@Override
		protected void onCancelled()
    	{
    		super.onCancelled();
    		AsyncTaskPool.cancelTask(this);
    	}
	}
	
	/**
	 * Hook for subclasses to fill a row's views from item. getView calls it for every row, new or
	 * recycled, and here it does nothing.
	 */
	protected void bindListItem(DocEx item, ViewHolder holder)
	{
		
	}
	
	/**
	 * Caches a row's child views in the row's tag so that recycled rows skip findViewById.
	 */
	protected class ViewHolder
	{
		TextView labTitle;
		TextView labIntro;
		ImageView imgTag;
	}
	
	protected class DocExAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		
		private ArrayList<DocEx> list;
		
		public DocExAdapter(ArrayList<DocEx> list)
		{
			this.inflater = getLayoutInflater(); 
			this.list = list;
		}

		public int getCount()
		{
			// A null list, as in the placeholder adapter from initView, counts as empty.
			return this.list == null ? 0 : this.list.size();
		}

		public Object getItem(int position)
		{
			// Out-of-range positions give null instead of throwing.
			return (position>=0 && position<this.list.size()) ? this.list.get(position) : null;
		}

		public long getItemId(int position)
		{
			return position;
		}
		
		/**
		 * After reload the adapter no longer shares docList, so pages later added to docList would
		 * not show here.
		 */
		public void reload(ArrayList<DocEx> list)
		{
			this.list = list;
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

		public View getView(int position, View convertView, ViewGroup parent)
		{
			DocEx item = this.list.get(position);    
			ViewHolder holder;
			// A new row is inflated and its holder built once; a recycled row reuses the holder
			// stored in its tag.
			if(convertView == null)   
			{   
				convertView = this.inflater.inflate(R.layout.docexch_listitem, null); 
				holder = new ViewHolder();
				holder.labTitle = (TextView)convertView.findViewById(R.id.labTitle);   
				holder.labIntro = (TextView)convertView.findViewById(R.id.labIntro);   
				holder.imgTag = (ImageView)convertView.findViewById(R.id.imgTag);  
				convertView.setTag(holder);   
			}   
			else  
			{   
				holder = (ViewHolder)convertView.getTag();
			}
			
			bindListItem(item, holder);

			return convertView;
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Each item uses its string resource id as its item id, which onOptionsItemSelected
		// switches on; the third argument orders them as home, refresh, setting, search, exit.
		menu.add(Menu.NONE, R.string.docexch_option_search, 6, R.string.docexch_option_search)
		.setIcon(R.drawable.search_ico);
		
		menu.add(Menu.NONE, R.string.optionmenu_setting, 4, R.string.optionmenu_setting)
		.setIcon(R.drawable.setting_ico);
		
		menu.add(Menu.NONE, R.string.optionmenu_exit, 10, R.string.optionmenu_exit)
		.setIcon(R.drawable.quit_ico);
		
		menu.add(Menu.NONE, R.string.optionmenu_home, 0, R.string.optionmenu_home)
		.setIcon(R.drawable.index_ico);
		menu.add(Menu.NONE, R.string.optionmenu_refresh, 3, R.string.optionmenu_refresh)
		.setIcon(R.drawable.refresh_ico);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		case R.string.optionmenu_setting:
			Intent intent = new Intent(DocExch.this, Setting.class);
			intent.putExtra("act", "DocExch");
			startActivity(intent);
			break;
		case R.string.optionmenu_refresh:
			refresh();
			break;
		case R.string.optionmenu_exit:
			stopService(new Intent(this,DaemonService.class));
			Utility.cancelAllNotificationMessage(this);
			Utility.exitClient(this);
			break;
		case R.string.optionmenu_home:
			MainTab.tabHost.setCurrentTabByTag("tabHome");
			MainTab.tabHome.setChecked(true);
			break;
		case R.string.docexch_option_search:
			View v = getLayoutInflater().inflate(R.layout.docex_search, null);
			final EditText txtKeyword = (EditText)v.findViewById(R.id.txtKeyword); 
			final Button btnBeginDate = (Button)v.findViewById(R.id.btnBeginDate);
			final Button btnEndDate = (Button)v.findViewById(R.id.btnEndDate);
			// The search range defaults to six months back through today; each button's tag keeps
			// its date as yyyy/MM/dd, and the tag is what the dialog sends.
			setDatePicker(btnBeginDate, -6);
			setDatePicker(btnEndDate, 0);
			
			txtKeyword.clearFocus();  //删除相关的默认焦点
			
			// Built on getParent, the activity hosting this one, with a title chosen by whether
			// catalog is 1.
			new AlertDialog.Builder(getParent())
			.setTitle(DocExchTab.catalog == 1 ? 
					R.string.docexch_search_frommyfile : R.string.docexch_search_fromsended)
			.setView(v)
			.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					dialog.dismiss();
					
					String beginDate = btnBeginDate.getTag().toString();
					String endDate = btnEndDate.getTag().toString();
					String keyword = txtKeyword.getText().toString();   //关键字
					
					Intent intent = new Intent(DocExch.this, DocexSearch.class);
					intent.putExtra("Catalog", DocExchTab.catalog);
					intent.putExtra("Keyword", keyword);
					intent.putExtra("BeginDate", beginDate);
					intent.putExtra("EndDate", endDate);
					startActivity(intent);
				}
			})
			.setNeutralButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					dialog.dismiss();
				}
			}).create().show();
			
			break;
		}

		return true;
	}
	
	/**
	 * Sets a date button to today shifted by monthadd months, shown as weekday plus date; a click
	 * opens a DatePickerDialog on the date kept in the tag.
	 */
	private void setDatePicker(final Button btnBeginDate, int monthadd)
	{
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		Calendar time = Calendar.getInstance();
		time.add(Calendar.MONTH, monthadd);
		Date date = time.getTime();
		btnBeginDate.setText(Utility.getWeekOfDate(date) + "," + dateFormat.format(date));
		btnBeginDate.setTag(dateFormat.format(date));			
		btnBeginDate.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				Calendar d = Calendar.getInstance(Locale.CHINA); 
				// The tag string is parsed back with the Date(String) constructor, so the picker
				// opens on the button's current date.
				d.setTime(new Date(btnBeginDate.getTag().toString())); 
				int year = d.get(Calendar.YEAR);
				int month = d.get(Calendar.MONTH);
				int day = d.get(Calendar.DAY_OF_MONTH);    	
				DatePickerDialog picker = new DatePickerDialog(getParent(), 
						new DatePickerDialog.OnDateSetListener()
				{   
					public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth)
					{   
						// DatePicker months are zero-based, so month+1 is needed before the string
						// is parsed as a calendar date; dateFormat then writes month and day with
						// two digits into the tag.
						Date date = new Date(Utility.format("{0}/{1}/{2}", year, month+1, dayOfMonth));
						btnBeginDate.setTag(dateFormat.format(date));
						btnBeginDate.setText(Utility.getWeekOfDate(date) + "," + btnBeginDate.getTag());
					}
				}, year, month, day);  
					
				picker.show();
			}
		});
	}
	
	public void onClick(View view)
	{
		switch (view.getId())
	    {
	    	case R.id.btnMyFile:
	    		// Switches to the other list only when catalog shows it is not already current,
	    		// and finishes this one.
	    		if (DocExchTab.catalog != 1)
				{
					Intent intent = new Intent(this, DocExMy.class);
					startActivity(intent);
					finish();
				}
	    		break;
	    	case R.id.btnSended:
	    		if (DocExchTab.catalog != 2)
				{
					Intent intent = new Intent(this, DocExSended.class);
					startActivity(intent);
					finish();
				}
	    		break;
	    	case R.id.btnBack:
	    		// Same as the Back key: the home screen is brought forward without finishing.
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
	protected void onDestroy()
	{	
		// Only a running load is cancelled; the pool handles it, and onCancelled reports back.
		if(this.taskDocex != null && this.taskDocex.getStatus().equals(AsyncTask.Status.RUNNING))
		{
			AsyncTaskPool.cancelTask(this.taskDocex);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{
		TabBar.bindTabBar(this, TabBar.TAB_FILE);
		
		//更新标题、列表总数
		if(adapter != null)
		{
			// adapter is null until the first successful page, so until then the title keeps the
			// zero count set in initView.
			DocExchTab.labTitle.setText(Utility.format(this.getString(R.string.docexch_title), this.getString(this.tabResId), adapter.getCount()));
		}
		
		super.onResume();
	}
}
