/*
 * Runs a document-exchange search against a remote web service and shows the results as a list,
 * with a menu dialog for running a new search. onCreate checks the ticket, reads catalog, keyword
 * and date bounds from the launching Intent, builds the views and then calls requestData.
 * requestData packs these fields into a SearchDocEx request and runs it on AsyncTaskDocex through
 * AsyncTaskPool. That task fills a Message in the background, and onPostExecute parses it into
 * DocEx items and swaps in a new adapter. The search dialog overwrites keyword and dates and calls
 * requestData again, and each row is drawn by bindListItem, whose style depends on catalog.
 */
package com.valmefen.gyoa.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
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

/** 搜索公文交换
 */
public class DocexSearch extends Activity implements View.OnClickListener {
	private TextView labTitle = null;
	private Button btnBack = null;
	private Button btnRefresh = null;
	private ListView list;
	private DocExAdapter adapter;
	
	/**
	 * Any value other than 1 takes the sent-style path: bindListItem2 rows and the second dialog
	 * title.
	 */
	private int catalog = 1;//我的收文:1,我的发文:2
	/**
	 * keyword, beginDate and endDate stay null when the Intent lacks them, and requestData sends
	 * an empty string for null.
	 */
	private String keyword = null;
	private String beginDate = null;
	private String endDate = null;
	
	/**
	 * Kept so requestData can refuse to start a second search while one is running, and so
	 * onDestroy can cancel it.
	 */
	private AsyncTaskDocex taskSearchDocex = null;
	/**
	 * Cached on first bind, so the icon chosen depends on catalog at that moment; catalog is set
	 * only in getParameters, so it stays the same for the life of the activity.
	 */
	private BitmapDrawable iconDefault = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// If the ticket check fails, no layout is set and no request is made.
		if(Utility.authTicket(this)){
			setContentView(R.layout.docex_search_result);
			getParameters();
			initView();
			requestData();
		}
	}

	private void getParameters(){
		Intent intent = getIntent();
		this.catalog = intent.getIntExtra("Catalog", 1);
		this.keyword = intent.getStringExtra("Keyword");
		this.beginDate = intent.getStringExtra("BeginDate");
		this.endDate = intent.getStringExtra("EndDate");
	}
	
	private void initView(){
		labTitle = (TextView)findViewById(R.id.labTitle);
		// Shows a placeholder count until onPostExecute replaces it with the real result count.
		labTitle.setText(Utility.format(getString(R.string.docexch_search_result), "..."));
		
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);
		btnRefresh = (Button)findViewById(R.id.btnRefresh);
		btnRefresh.setVisibility(View.GONE);
		
		list = (ListView)findViewById(R.id.ListView01);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DocEx doc = (DocEx)adapter.getItem(position);
				
				Intent intent = new Intent(DocexSearch.this, DocExDetail.class);
				intent.putExtra("Id", doc.DocExId);
				intent.putExtra("Title", doc.Title);
				// The Catalog extra comes from DocExchTab's static field, not from this activity's
				// catalog.
				intent.putExtra("Catalog", DocExchTab.catalog);
				startActivity(intent);
			}
		});
	}
	
	private void requestData(){
		// A search already running makes this call a no-op, so repeated taps cannot stack
		// requests.
		if(taskSearchDocex != null && taskSearchDocex.getStatus().equals(AsyncTask.Status.RUNNING)){
			Utility.println("taskSearchDocex is busy");
		}else{
			Utility.showWaitDialog(this, R.string.alert_wait, false);

			RequestPacket request = new RequestPacket();
			request.serviceNameSpace = Utility.getServiceNameSpace(this);
			request.servicePath = "/DocExInterFace.asmx";
			request.action = "SearchDocEx";
			request.addArgument("authCode", Utility.getTicket(this).AuthCode);
			request.addArgument("type", this.catalog);
			request.addArgument("keyword", this.keyword == null ? "" : this.keyword);
			// Dates are held as yyyy/MM/dd strings (the form setDatePicker stores) and sent as
			// yyyy-MM-dd by swapping the separator.
			request.addArgument("beginDate", this.beginDate == null ? "" : this.beginDate.replace("/", "-"));
			request.addArgument("endDate", this.endDate == null ? "" : this.endDate.replace("/", "-"));
			request.addArgument("userId", "");
			// The pool may return null, in which case nothing runs and the wait dialog is closed
			// here so it does not stay up.
			taskSearchDocex = (AsyncTaskDocex) AsyncTaskPool.addTask(new AsyncTaskDocex());
			if(taskSearchDocex != null){
				taskSearchDocex.execute(request);
			} else
				Utility.cancelWaitDialog();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.string.docexch_option_search, 0, R.string.docexch_option_search);	
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.string.docexch_option_search:
			// A fresh dialog view is inflated each time, so both date buttons reset to today
			// instead of keeping the last search's dates.
			View dialogView = getLayoutInflater().inflate(R.layout.docex_search, null);
	        final EditText txtKeyword = (EditText)dialogView.findViewById(R.id.txtKeyword);
	        final Button btnBeginDate = (Button)dialogView.findViewById(R.id.btnBeginDate);
	        final Button btnEndDate = (Button)dialogView.findViewById(R.id.btnEndDate);
	        setDatePicker(btnBeginDate);
	        setDatePicker(btnEndDate);
	        txtKeyword.clearFocus();
	        
			new AlertDialog.Builder(this)
			.setTitle(catalog == 1 ? R.string.docexch_search_frommyfile : R.string.docexch_search_fromsended)
			.setView(dialogView)
			.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					// Dates are read from the button tags, not their text, because the text also
					// carries the weekday prefix.
					beginDate = btnBeginDate.getTag().toString();
					endDate = btnEndDate.getTag().toString();
					keyword = txtKeyword.getText().toString();
					requestData();
				}
			})
			.setNeutralButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).create().show();
			break;
		}
		return true;
	}
	
	private void setDatePicker(final Button btnBeginDate){
		// The same pattern is used for the visible text and the tag, and the tag is parsed back
		// with new Date(String) when the picker opens.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		btnBeginDate.setText(new StringBuilder().append(Utility.getWeekOfDate(new Date())).append(",").append(dateFormat.format(new Date())));
		btnBeginDate.setTag(dateFormat.format(new Date()));
        btnBeginDate.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		Calendar c = Calendar.getInstance(Locale.CHINA);
	        	c.setTime(new Date(btnBeginDate.getTag().toString()));
	        	int mYear = c.get(Calendar.YEAR);
	        	int mMonth = c.get(Calendar.MONTH);
	        	int mDay = c.get(Calendar.DAY_OF_MONTH);
        		
                new DatePickerDialog(DocexSearch.this,
                        new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker view, int year, int month, int day) {
								// DatePicker months are zero-based, so month + 1 is needed. For
								// example, month index 0 with day 5 gives a y/1/5 string, which
								// dateFormat pads to y/01/05.
								Date newDate = new Date(Utility.format("{0}/{1}/{2}", year, (month + 1), day));
								btnBeginDate.setTag(dateFormat.format(newDate));
								btnBeginDate.setText(new StringBuilder().append(Utility.getWeekOfDate(newDate)).append(",").append(btnBeginDate.getTag()));
							}
                        }, mYear, mMonth, mDay
                ).show();
            }
        });
	}
	
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btnBack:
				finish();
				break;
			case R.id.btnRefresh:
				requestData();
				break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Only a running task is cancelled, so its onPostExecute does not touch views of a
		// destroyed activity.
		if(taskSearchDocex != null && taskSearchDocex.getStatus().equals(AsyncTask.Status.RUNNING))
			AsyncTaskPool.cancelTask(taskSearchDocex);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Receive lists (catalog 1) show sender and date; any other catalog shows date, recipients and
	 * total.
	 */
	protected void bindListItem(DocEx item, ViewHolder holder){
		if(this.catalog == 1){
			bindListItem1(item, holder);
		}else{
			bindListItem2(item, holder);
		}
	}
	
	protected void bindListItem1(DocEx item, ViewHolder holder){
		// The bitmap is decoded once and the same drawable is shared by every row.
		if(iconDefault == null){
	        iconDefault = new BitmapDrawable(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_myfile));
		}
		
		holder.labTitle.setText(item.Title);
		holder.imgTag.setBackgroundDrawable(iconDefault);
		// Items whose IsReceive is false are shown in red.
		if(item.IsReceive)
			holder.labTitle.setTextColor(getResources().getColor(R.color.font_black));
		else
			holder.labTitle.setTextColor(getResources().getColor(R.color.font_red));
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		holder.labIntro.setText(Utility.format(getString(R.string.docexch_myfile_intro), item.CreatorName, dateFormat.format(item.CreateDate)));
	}
	
	protected void bindListItem2(DocEx item, ViewHolder holder){
		if(iconDefault == null){
			iconDefault = new BitmapDrawable(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_sended));
		}
		
		holder.labTitle.setText(item.Title);
		holder.imgTag.setBackgroundDrawable(iconDefault);
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		holder.labIntro.setText(Utility.format(getString(R.string.docexch_sended_intro), dateFormat.format(item.CreateDate), item.Recipients, item.Total));
	}
	
	/**
	 * Carries one request to the server and turns the outcome into a Message. arg2 of 200 marks
	 * success with the raw response in the data bundle; otherwise arg1 holds a string resource id
	 * for the toast.
	 */
	class AsyncTaskDocex extends AsyncTask<RequestPacket, Void, Message> {
		@Override
		protected Message doInBackground(RequestPacket... arg) {
			RequestPacket request = arg[0];
			// The handler callbacks write into this Message, and doInBackground returns it once
			// server.request returns.
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(DocexSearch.this));
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object source, RequestPacket request,
						Exception e) {
					System.out.println(request.action +" onError");
					// The class must match exactly, so a subclass of ServerException is reported
					// as a network error.
					if(e.getClass().equals(ServerException.class)){
						msg.arg1 = R.string.alert_ServerErr;
					}
					else{
						msg.arg1 = R.string.alert_NetWorkErr;
					}
				}
				@Override
				public void onReceive(Object source, RequestPacket request,
						String response) {
					// A response of two characters or fewer is treated as an error code and mapped
					// through ErrorCode.getError; anything longer is taken as result data.
					if(response.length() <= 2){
						msg.arg1 = ErrorCode.getError(response);
					}else{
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
		protected void onPostExecute(Message msg) {
			// A cancelled task returns early, skipping both the wait-dialog dismissal and
			// finishTask below.
			if(isCancelled()){
				Utility.println(this.toString() + " had call cancel.");
				return;
			}
			
			if(msg.arg2 == 200){
				ArrayList<DocEx> docsList = DocEx.parseArray(msg.getData().getString("Response"));
				// Each result gets a new adapter. The item click listener reads this field, so it
				// always sees the latest list.
				adapter = new DocExAdapter(docsList);
				list.setAdapter(adapter);
				
				labTitle.setText(Utility.format(getString(R.string.docexch_search_result), adapter.getCount()));
				// An empty result still updates the title to zero and adds a longer toast.
				if(adapter.getCount() <= 0){
					Utility.showToast(DocexSearch.this, R.string.docexch_search_nofound, Toast.LENGTH_LONG);
				}
			}else{
				Utility.showToast(DocexSearch.this, msg.arg1, Toast.LENGTH_SHORT);
			}
			
			Utility.cancelWaitDialog();
			// Releases this task from the pool after the dialog is closed, on both the success and
			// error paths.
			AsyncTaskPool.finishTask(this);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Tells the pool this task is gone, so its entry is dropped when cancellation happens.
			AsyncTaskPool.cancelTask(this);
		}
	}
	
	protected class DocExAdapter extends BaseAdapter {
		 
        /**
         * Taken from the activity when the adapter is built and reused for every row inflation.
         */
        private LayoutInflater inflater = getLayoutInflater();
        private ArrayList<DocEx> list;
 
        public DocExAdapter(ArrayList<DocEx> list) {
                this.list = list;
        }

        @Override
        public int getCount() {
                // A null list counts as empty, so setting a null parse result just shows no rows.
                return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
                // A position past the end yields null rather than throwing.
                return position < list.size() ? list.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
                return position;
        }
        
        public void reload(ArrayList<DocEx> list) {
                this.list = list;
        }
        
        public void addItem(DocEx item) {
                this.list.add(item);
        }
        
        public void removeItem(int position) {
                this.list.remove(position);
        }
        
        public ArrayList<DocEx> getAllItem() {
                return list;
        }
        
        public void clear() {
                this.list.clear();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
                DocEx item = list.get(position);
                
                ViewHolder holder;
                // Row views are recycled: a new view is inflated and its holder stored only when
                // none is passed in. Otherwise the holder saved in the view's tag is reused.
                if (view == null) {
                        view = inflater.inflate(R.layout.docexch_listitem, null);
                        holder = new ViewHolder();
                        holder.labTitle = (TextView) view.findViewById(R.id.labTitle);
                        holder.labIntro = (TextView) view.findViewById(R.id.labIntro);
                        holder.imgTag = (ImageView) view.findViewById(R.id.imgTag);
                        view.setTag(holder);
                } else {
                        holder = (ViewHolder) view.getTag();
                }
                
                bindListItem(item, holder);
                
                return view;
        }
	}
	
	/**
	 * Holds a row's child views so that binding a recycled row skips the findViewById lookups.
	 */
	protected class ViewHolder {
        TextView labTitle;
        TextView labIntro;
        ImageView imgTag;
    }
}
