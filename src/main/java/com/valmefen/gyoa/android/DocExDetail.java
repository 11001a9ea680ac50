/*
 * Shows one exchanged document in detail and lets the user download or preview its attachments,
 * mark it received, reply to it and resend it to chosen employees. Each server call is built as a
 * RequestPacket, run on an AsyncTask that is registered with AsyncTaskPool, and reported back
 * through a Message whose arg2 is 200 on success and whose arg1 carries a string resource id or
 * error code. A loaded document is parsed into the static doc field and then drawn by bindData,
 * which fills the header labels and the three lists. Every task field is checked for RUNNING
 * before a new task of the same kind starts, and onDestroy cancels any that are still running.
 */
package com.valmefen.gyoa.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.gyoa.entity.Attachment;
import com.valmefen.gyoa.entity.DocEx;
import com.valmefen.gyoa.entity.DocReceive;
import com.valmefen.gyoa.entity.DocResponse;
import com.valmefen.gyoa.entity.Employee;
import com.valmefen.gyoa.entity.ErrorCode;
import com.valmefen.gyoa.entity.StringResult;
import com.valmefen.gyoa.trans.HttpDownloader;
import com.valmefen.gyoa.trans.RequestPacket;
import com.valmefen.gyoa.trans.ResponseHandler;
import com.valmefen.gyoa.trans.ServerException;
import com.valmefen.gyoa.trans.TransServer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Handles the back and refresh header buttons through onClick; attachment rows, the options menu
 * and the employee picker result each have their own handlers further down.
 */
public class DocExDetail extends Activity implements View.OnClickListener {
	/**
	 * Request code passed to startActivityForResult for the employee picker; onActivityResult only
	 * acts on results that carry this code.
	 */
	private static final int REQUEST_SELECT_EMPLOYEE = 101;
	
	private TextView labTitle=null;
	private Button btnBack=null;
	private Button btnRefresh=null;
	private ProgressBar progForm=null;
	private ScrollView svBody=null;
	private TableLayout tabForm;
	private TextView labDocTitle=null;
	private TextView labCreator=null;
	private TextView labCreateDate=null;
	private TextView labContent=null;
	private FullHeightListView listReceive=null;
	private FullHeightListView listAttach=null;
	private FullHeightListView listResponse=null;
	private ReceiveAdapter receiveAdapter=null;
	private AttachAdapter attachAdapter=null;	
	private ResponseAdapter responseAdapter=null;
	
	private LinearLayout pnlForm=null;
	private LinearLayout pnlAttach=null;
	private LinearLayout pnlContent=null;
	private LinearLayout pnlReceiveStatus=null;
	private LinearLayout pnlResponses=null;
	
	private String id=null;
	private String title=null;
	/**
	 * Static, so the last parsed document outlives this activity instance and is shared with any
	 * later instance; requestData falls back to it when no usable id is passed in.
	 */
	private static DocEx doc=null;
	
	/**
	 * One field per kind of background task. Each is checked for RUNNING before a new task of that
	 * kind starts, and onDestroy cancels any that are still running.
	 */
	AsyncTaskDownload taskDownload=null;
	private AsyncTaskDocex taskDocex=null;
	AsyncTaskSetReceive taskSetReceive=null;
	AsyncTaskReply taskReply=null;
	AsyncTaskReSend taskReSend=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {    
		super.onCreate(savedInstanceState);
    	
    	// When the ticket check fails, onCreate returns before setContentView, so none of the
    	// views or requests below are set up.
    	if( !Utility.authTicket(this) ) return;
        
		setContentView(R.layout.docex_detail);
        // Must run before initView, which writes this.title into the header label.
        getParameters();		    
		initView();
        requestData();
	}
    
	private void getParameters() {
		Intent it=getIntent();
		this.id=it.getStringExtra("Id");
		Utility.println("id:"+this.id);
		this.title=it.getStringExtra("Title");
		// The alert and the notification cancel are skipped only when id equals Utility.NULL_STR.
		// A null id passes this test, shows the parameter error dialog whose OK button finishes
		// the activity, and still reaches the notification cancel.
		if(!Utility.NULL_STR.equals(this.id)){
			if(id==null){
				AlertDialog.Builder dlgBuilder=new AlertDialog.Builder(this);
	    		dlgBuilder.setTitle(getString(R.string.alert_title));
	    		dlgBuilder.setMessage(getString(R.string.alert_ParameterErr));
	    		dlgBuilder.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {						
						finish();
					}    			
	    		});
	    	    dlgBuilder.create().show();
			} 

			// Clears the notification tied to this document id, using 2 as the first argument.
			Utility.cancelNotificationMessage(this, 2, this.id);

		}
	}

	private void initView() {
		labTitle=(TextView)findViewById(R.id.labTitle);
		labTitle.setText(this.title);
		btnBack=(Button)findViewById(R.id.btnBack);
		btnBack.setVisibility(Button.VISIBLE);
		btnBack.setOnClickListener(this);
		btnRefresh=(Button)findViewById(R.id.btnRefresh);		
		btnRefresh.setVisibility(Button.VISIBLE);
		btnRefresh.setOnClickListener(this);
		
		svBody=(ScrollView)findViewById(R.id.svBody);		
		labDocTitle=(TextView)findViewById(R.id.labDocTitle);
		labCreator=(TextView)findViewById(R.id.labCreator);
		labCreateDate=(TextView)findViewById(R.id.labCreateDate);
		labContent=(TextView)findViewById(R.id.labContent);
		pnlContent=(LinearLayout)findViewById(R.id.pnlContent);
		pnlAttach=(LinearLayout)findViewById(R.id.pnlAttach);
		pnlForm=(LinearLayout)findViewById(R.id.pnlForm);
		pnlReceiveStatus=(LinearLayout)findViewById(R.id.pnlReceiveStatus);
		pnlResponses=(LinearLayout)findViewById(R.id.pnlResponses);
		progForm=(ProgressBar)findViewById(R.id.progForm);
		tabForm=(TableLayout)findViewById(R.id.tabForm);		
		listReceive=(FullHeightListView)findViewById(R.id.listReceive);
		listAttach = (FullHeightListView) findViewById(R.id.listAttach);
		listResponse = (FullHeightListView) findViewById(R.id.listResponse);
		// Tapping an attachment row looks the item up by position in attachAdapter and opens the
		// download and preview dialog for it.
		listAttach.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> arg0, View itemView, int position,
					long arg3) {				
				Attachment item=(Attachment)attachAdapter.getItem(position );
				showDownDialog(item);
			}
		});
	}

	private void showDownDialog(final Attachment item) {
		// Only one download runs at a time; while one is RUNNING a second tap does nothing except
		// log.
		if(taskDownload!=null && taskDownload.getStatus().equals(AsyncTask.Status.RUNNING)){
			Utility.println("taskNews is busy");
			return;
		}
				
		LayoutInflater factory=getLayoutInflater();
		View v = factory.inflate(R.layout.down_view, null);
		final TextView labName=(TextView)v.findViewById(R.id.labName);
		final String Url_=item.Url;
		// The dialog text is built from the docex_down_msg template, filled with the file name,
		// the size formatted by Utility.formatFileSize and the Utility.APP_DIR folder.
		labName.setText( Utility.format(getString(R.string.docex_down_msg), item.Name,Utility.formatFileSize((int)item.Size),Utility.APP_DIR) );
		AlertDialog.Builder builder=new AlertDialog.Builder(this)
			.setCancelable(true)
			.setTitle(R.string.view_attach)
			.setView(v)
			.setNeutralButton(getString(R.string.btn_down), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int whichButton) {
					// The task is executed and the dialog dismissed only when
					// AsyncTaskPool.addTask returns a task; on null the dialog stays open.
					taskDownload=(AsyncTaskDownload)AsyncTaskPool.addTask(new AsyncTaskDownload());
					
					if(taskDownload!=null){
						taskDownload.execute(new Attachment[]{item});
						dialog.dismiss();
					}
				}					  
			});
		// The preview button is offered only for names ending in .xls, .doc or .ppt in any letter
		// case, so "Plan.DOC" gets it while "plan.docx" does not, because it ends in "docx".
		if(item.Name.toLowerCase().endsWith(".xls") 
				|| item.Name.toLowerCase().endsWith(".doc") 
				|| item.Name.toLowerCase().endsWith(".ppt")){
			builder=builder.setPositiveButton(getString(R.string.btn_preview), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int whichButton) {				
					// Preview opens WebBrower with the label text as title, the attachment URL,
					// and this activity's name and document id as extras.
					Intent it=new Intent(DocExDetail.this, WebBrower.class);
					it.putExtra("Title", labName.getText());
					it.putExtra("Url", Url_);
					it.putExtra("act","DocExDetail");
					it.putExtra("pid",DocExDetail.this.id);
					startActivity(it);
					dialog.dismiss();
				}
			});
		}

		builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton) {
				dialog.dismiss();
			}});
		builder.create().show();
	}

	private void requestData() {
		// While a load is RUNNING, a refresh returns here before the form is hidden, and the
		// running task binds the result when it finishes.
		if(taskDocex!=null && taskDocex.getStatus().equals(AsyncTask.Status.RUNNING)){
			Utility.println("taskDocex is busy");
			return;
		}
		tabForm.setVisibility(View.GONE);
		progForm.setVisibility(View.VISIBLE);
		// With a real id the document is fetched again. Otherwise the static doc from an earlier
		// load, if there is one, is bound directly.
		if(id!=null && !id.equals(Utility.NULL_STR)){
			// Builds a GetDocEx call to /DocExInterFace.asmx that carries the ticket's auth code
			// and the document id as eid.
			RequestPacket request=new RequestPacket();
			request.serviceNameSpace=Utility.getServiceNameSpace(this);
			request.servicePath="/DocExInterFace.asmx";
			request.action="GetDocEx";
			request.addArgument("authCode", Utility.getTicket(this).AuthCode);
			request.addArgument("eid", this.id);
		 			
			taskDocex=(AsyncTaskDocex)AsyncTaskPool.addTask(new AsyncTaskDocex());
			if(taskDocex!=null){
				taskDocex.execute(new RequestPacket[]{request});
			}
		} else if(doc!=null) {
			bindData(doc);			
		}
	}

    /**
     * Loads one document in the background. doInBackground only fills the Message; parsing and
     * binding happen in onPostExecute on the UI thread.
     */
    class AsyncTaskDocex extends AsyncTask<RequestPacket, Void, Message> { 
        protected Message doInBackground(RequestPacket... args) {
        	RequestPacket request=args[0];
        	final Message msg=new Message();        	
			TransServer server = new TransServer(Utility.getHttpServerHost(DocExDetail.this));			
			
			server.request(request, new ResponseHandler() {
				public void onError(Object source, RequestPacket request, Exception e) {
					System.out.println(request.action + " onError");
					// The class is compared exactly, so only a plain ServerException maps to
					// alert_ServerErr; any other exception, subclasses included, gets
					// alert_NetWorkErr.
					if(e.getClass().equals(ServerException.class))
						msg.arg1=R.string.alert_ServerErr;
					else
						msg.arg1=R.string.alert_NetWorkErr;
				}
				public void onReceive(Object source, RequestPacket request, String response) {
					// A body of at most two characters is read as an error code and turned into a
					// message by ErrorCode.getError; anything longer is treated as document data.
					if(response.length()<=2)
						msg.arg1=ErrorCode.getError(response);
					else{
						// arg2 starts at 0, so 200 appears only on this path. The raw body travels
						// to the UI thread in the Bundle under "Response".
						msg.arg2=200;
						Bundle data=new Bundle();
						data.putString("Response", response);		        
				        msg.setData(data);
					}
				}
			});
			return msg;
        }

        protected void onPostExecute(Message msg) {
        	// On success the body is parsed into the shared static doc and drawn; otherwise arg1
        	// is shown as a string resource in a short toast. Either way the task is then reported
        	// finished to AsyncTaskPool.
        	if (isCancelled()) {
        		Utility.println(toString() + " had call cancel.");
				return;
			}if(msg.arg2==200){
				Log.i("","getDocHandler.xml="+msg.getData().getString("Response"));
				// Overwrites the static doc, so a later open without a usable id shows this
				// document.
				doc=DocEx.parse(msg.getData().getString("Response"));
				bindData(doc);
			} else {
        		Utility.showToast(DocExDetail.this, getString(msg.arg1), Toast.LENGTH_SHORT);
        	}
			AsyncTaskPool.finishTask(this);
        }

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
    }

    /**
     * Swaps the progress bar for the form, then shows or hides each panel to match the document.
     * Attachment, receive and response lists get fresh adapters, so a refresh replaces the old
     * rows entirely.
     */
    private void bindData(DocEx doc){
    	progForm.setVisibility(View.GONE);
    	tabForm.setVisibility(View.VISIBLE);
    			
		labTitle.setText(doc.Title);		
		labDocTitle.setText(doc.Title);
		labCreator.setText(doc.CreatorName);
		
		SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm");
		labCreateDate.setText(dateFormat.format(doc.CreateDate));
		// An empty Content hides the content panel; Content is used directly, so it must not be
		// null here.
		if(doc.Content.length()>0){
			pnlContent.setVisibility(View.VISIBLE);
			Log.i("","..docex.content="+doc.Content);
			// Html.fromHtml followed by toString keeps only the plain text, so links and
			// formatting in the HTML body are not shown.
			Spanned spanned=Html.fromHtml(doc.Content);
			labContent.setText(spanned.toString());
		} else 
			pnlContent.setVisibility(View.GONE);
		
		// Only a null list hides the panel; an empty list shows the panel with no rows, because
		// getCount returns 0.
		if(doc.Attachments==null)
			pnlAttach.setVisibility(View.GONE);
		else {
			pnlAttach.setVisibility(View.VISIBLE);
			attachAdapter=new AttachAdapter(doc.Attachments);
			listAttach.setAdapter(attachAdapter);
		}
		
		if(doc.ReceiveStatus==null)
			pnlReceiveStatus.setVisibility(View.GONE);
		else{
			pnlReceiveStatus.setVisibility(View.VISIBLE);
			receiveAdapter=new ReceiveAdapter(doc.ReceiveStatus);
			listReceive.setAdapter(receiveAdapter);
		}
		bindResponse(doc);
		
		// Scrolls back to the top so a refreshed document is not shown at the previous scroll
		// position.
		svBody.scrollTo(0, 0);
		
		// The receive-status call is made only when the intent's Catalog extra is 1 and the
		// document is not yet marked received; with no Catalog extra the default -1 skips it.
		if(getIntent().getIntExtra("Catalog", -1)==1)
			if(!doc.IsReceive)
				requestReceiveStatus(doc.DocExId);
	}

	/**
	 * Shows the response list only when Responses is non-null, just as bindData does for
	 * attachments.
	 */
	private void bindResponse(DocEx doc) {
		if(doc.Responses==null){
			pnlResponses.setVisibility(View.GONE);
		} else {
			pnlResponses.setVisibility(View.VISIBLE);
			responseAdapter=new ResponseAdapter(doc.Responses);
			listResponse.setAdapter(responseAdapter);
		}
	}

	/**
	 * Sends SetReceiveStatus for the given document id. While an earlier call is RUNNING this
	 * returns without sending.
	 */
	private void requestReceiveStatus(String docexId) {
		if(taskSetReceive!=null && taskSetReceive.getStatus().equals(AsyncTask.Status.RUNNING)){
			Utility.println("taskSetReceive is busy");
			return;
		}

		RequestPacket request=new RequestPacket();
		request.serviceNameSpace=Utility.getServiceNameSpace(this);
		request.servicePath="/DocExInterFace.asmx";
		request.action="SetReceiveStatus";
		request.addArgument("authCode", Utility.getTicket(this).AuthCode);
		request.addArgument("eid", docexId);
			 			
		taskSetReceive=(AsyncTaskSetReceive)AsyncTaskPool.addTask(new AsyncTaskSetReceive());
		if(taskSetReceive!=null){
			taskSetReceive.execute(new RequestPacket[]{request});
		}
	}
    
	/**
	 * Marks the document received on the server. Its Message is filled the same way as in the
	 * other tasks, but onPostExecute shows nothing and only reports the task finished.
	 */
	class AsyncTaskSetReceive extends AsyncTask<RequestPacket, Void, Message> { 
        protected Message doInBackground(RequestPacket... args) {
        	RequestPacket request=args[0];
        	final Message msg=new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(DocExDetail.this));			
			
			server.request(request, new ResponseHandler() {
				public void onError(Object source, RequestPacket request, Exception e) {
					System.out.println(request.action + " onError");
					if(e.getClass().equals(ServerException.class))
						msg.arg1=R.string.alert_ServerErr;
					else
						msg.arg1=R.string.alert_NetWorkErr;
				}
				public void onReceive(Object source, RequestPacket request, String response) {
					if(response.length()<=2)
						msg.arg1=ErrorCode.getError(response);
					else{
						msg.arg2=200;
					}
				}
			});
			return msg;
        }

        protected void onPostExecute(Message msg) {
        	if (isCancelled()) {
        		Utility.println(toString() + " had call cancel.");
				return;
			}
			AsyncTaskPool.finishTask(this);
        }

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
    }
    
	/**
	 * Backs the attachment list with the given ArrayList by reference; reload, addItem, removeItem
	 * and clear act on that same list without notifying the view.
	 */
	protected class AttachAdapter extends BaseAdapter {     
	    private ArrayList<Attachment> list;
	    private  LayoutInflater inflater = DocExDetail.this.getLayoutInflater();     	    
	    
	    public AttachAdapter (ArrayList<Attachment> list) {            
	          this.list = list;
	    }
			 	    
	    @Override
	    public int getCount() {
	          // A null list counts as zero rows, so an adapter built from null draws nothing.
	          return this.list == null ? 0 : this.list.size();
	    }
	
	    @Override
	    public Object getItem(int position) {
	          // Returns null for a position at or past the end instead of throwing.
	          return position < this.list.size() ? this.list.get(position)
	                      : null;
	    }
	
	    @Override
	    public long getItemId(int position) {
	          return position;
	    }
	    
	    public void reload(ArrayList<Attachment> list) {
	          this.list = list;
	    }
	    
	    public void addItem(Attachment item){                  
	    	this.list.add(item);
	    }     
	    public void removeItem(int position){
	          this.list.remove(position);
	    }
	    
	    public ArrayList<Attachment> getAllItem(){
	    	return this.list;
	    }
	    
	    public void clear(){            
	          this.list.clear();
	    }

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final Attachment item=this.list.get(position);					
			ViewHolder holder;

			// A new row view is inflated only when none is offered for reuse; its ViewHolder is
			// stored in the tag so recycled rows skip findViewById.
			if(view==null)	{
                view=inflater.inflate(R.layout.attach_listitem, null);
                holder=new ViewHolder();
                holder.labName=(TextView)view.findViewById(R.id.labName);
                holder.labSize=(TextView)view.findViewById(R.id.labSize);
                view.setTag(holder);
            }
            else {
                holder=(ViewHolder)view.getTag();
            }
					
			holder.labName.setText(item.Name);
			holder.labSize.setText(Utility.formatFileSize((int)item.Size));
			
			return view;
		}
		
		private class ViewHolder{
            TextView labName;
            TextView labSize;
		}
	}
	
    /**
     * Downloads one attachment and reports a result code through arg1: 0 shows docex_down_ok
     * followed by APP_DIR, 1 shows docex_down_aready, and any other value, including the -1 used
     * for a rejected name or an IOException, shows docex_down_error.
     */
    class AsyncTaskDownload extends AsyncTask<Attachment, Void, Message> { 
        protected Message doInBackground(Attachment... args) {
        	Attachment attachment=args[0];
        	// create the download folder if needed
        	File file=new File(Utility.APP_DIR);
        	// Only the last folder level is created, since mkdir does not create missing parent
        	// directories.
        	if(!file.exists())
        		file.mkdir();

            Utility.cancelWaitDialog();           	
        	HttpDownloader downloader=new HttpDownloader();
        	int result=-1;
        	final Message msg=new Message();
        	msg.arg2=200;			
			// getName keeps only the last path part, so "a/b/report.doc" becomes "report.doc". An
			// empty result, "." or ".." returns -1 without any download.
			String fileName=new File(attachment.Name.toString()).getName();
			if(fileName.length()==0 || fileName.equals(".") || fileName.equals("..")){
				msg.arg1=result;
				return msg;
			}
			try{
				// The flag "&isdown=1" is appended to the attachment URL; the clean name is passed
				// as both the last two arguments and "gyoa/" as the folder argument.
				result=downloader.downLoadfile(DocExDetail.this, attachment.Url+"&isdown=1","gyoa/",fileName,fileName);				
				msg.arg1=result;
			}catch(IOException e){
				e.printStackTrace();
				msg.arg1=result;
			}
			return msg;
        }

        protected void onPostExecute(Message msg) {
        	if (isCancelled()) {
        		Utility.println(toString() + " had call cancel.");
				return;
			} else {
				int result=msg.arg1;
				if(result==0)
					Utility.showToast(DocExDetail.this, getString(R.string.docex_down_ok)+Utility.APP_DIR, Toast.LENGTH_LONG);
				else if(result==1)
					Utility.showToast(DocExDetail.this, R.string.docex_down_aready, Toast.LENGTH_LONG);
				else 
					Utility.showToast(DocExDetail.this, R.string.docex_down_error, Toast.LENGTH_LONG);
			}
			// The wait dialog is closed and the pool told the task finished on every non-cancelled
			// path, whatever the result.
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
	 * Lists recipients and whether each has received the document; isEnabled returning false makes
	 * every row unclickable.
	 */
	protected class ReceiveAdapter extends BaseAdapter {     
	    private ArrayList<DocReceive> list;
	    private  LayoutInflater inflater = DocExDetail.this.getLayoutInflater(); 

	    public ReceiveAdapter (ArrayList<DocReceive> list) {            
	          this.list = list;
	    }
	    
		@Override
		public boolean isEnabled(int position){
		    return false;
		}
		 	    
	    @Override
	    public int getCount() {
	          return this.list == null ? 0 : this.list.size();
	    }
	
	    @Override
	    public Object getItem(int position) {
	          return position < this.list.size() ? this.list.get(position)
	                      : null;
	    }
	
	    @Override
	    public long getItemId(int position) {
	          return position;
	    }
	    
	    public void reload(ArrayList<DocReceive> list) {
	          this.list = list;
	    }
	    
	    public void addItem(DocReceive item){                  
	    	this.list.add(item);
	    }     
	    public void removeItem(int position){
	          this.list.remove(position);
	    }
	    
	    public ArrayList<DocReceive> getAllItem(){
	    	return this.list;
	    }
	    
	    public void clear(){            
	          this.list.clear();
	    }

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final DocReceive item=this.list.get(position);					
			ViewHolder holder;

			if(view==null)	{
                view=inflater.inflate(R.layout.receive_listitem, null);
                holder=new ViewHolder();
                holder.labName=(TextView)view.findViewById(R.id.labName);
                holder.labDate=(TextView)view.findViewById(R.id.labDate);
                holder.imgOk=(ImageView)view.findViewById(R.id.imgOk);
                view.setTag(holder);
            }
            else{                
                holder=(ViewHolder)view.getTag();
            }
					
			holder.labName.setText(item.RecipientName);
			// A received item shows the check image and its ReceiveDate as "yyyy-MM-dd HH:mm";
			// otherwise the image is hidden and the not-received text is shown. Both branches set
			// both views, so recycled rows never keep a previous state.
			if(item.IsReceive){
				holder.imgOk.setVisibility(View.VISIBLE);
				SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm");
				holder.labDate.setText(dateFormat.format(item.ReceiveDate));
			} else {
				holder.imgOk.setVisibility(View.GONE);
				holder.labDate.setText(R.string.docex_detail_notreceive);
			}
			
			return view;
		}
		
		private class ViewHolder{
            TextView labName;
            TextView labDate;
            ImageView imgOk;
		}
	}
		
	/**
	 * Lists replies with sender, date and message text; like ReceiveAdapter its rows are disabled
	 * so taps do nothing.
	 */
	protected class ResponseAdapter extends BaseAdapter {     
	    private ArrayList<DocResponse> list;
	    private  LayoutInflater inflater = DocExDetail.this.getLayoutInflater(); 

	    public ResponseAdapter (ArrayList<DocResponse> list) {            
	          this.list = list;
	    }
	    
		@Override
		public boolean isEnabled(int position){
		    return false;
		}
		 	    
	    @Override
	    public int getCount() {
	          return this.list == null ? 0 : this.list.size();
	    }
	
	    @Override
	    public Object getItem(int position) {
	          return position < this.list.size() ? this.list.get(position)
	                      : null;
	    }
	
	    @Override
	    public long getItemId(int position) {
	          return position;
	    }
	    
	    public void reload(ArrayList<DocResponse> list) {
	          this.list = list;
	    }
	    
	    public void addItem(DocResponse item){                  
	    	this.list.add(item);
	    }     
	    public void removeItem(int position){
	          this.list.remove(position);
	    }
	    
	    public ArrayList<DocResponse> getAllItem(){
	    	return this.list;
	    }
	    
	    public void clear(){            
	          this.list.clear();
	    }

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final DocResponse item=this.list.get(position);					
			ViewHolder holder;

			if(view==null)	{
                view=inflater.inflate(R.layout.response_listitem, null);
                holder=new ViewHolder();
                holder.labName=(TextView)view.findViewById(R.id.labName);
                holder.labDate=(TextView)view.findViewById(R.id.labDate);
                holder.labMsg=(TextView)view.findViewById(R.id.labMsg);                
                view.setTag(holder);
            }
            else{                
                holder=(ViewHolder)view.getTag();
            }
					
			holder.labName.setText(item.RecipientName);
			SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm");
			holder.labDate.setText(dateFormat.format(item.CreateDate));
			// Multi-line mode is set so long replies wrap instead of being cut to one line.
			holder.labMsg.setSingleLine(false);
			holder.labMsg.setText(item.Message);
			return view;
		}
		
		private class ViewHolder{
            TextView labName;
            TextView labDate;
            TextView labMsg;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // Back finishes the activity through goBack, and the super call still runs afterwards for
        // every key.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
            	Utility.println("DocexDetail.onKeyDown.KEYCODE_BACK");
                goBack();
            }  break;
        }  
        return super.onKeyDown(keyCode, event);  
    }
    
    private void goBack() {
		this.finish();
	}    
    
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.btnBack:
			goBack();
			break;
		case R.id.btnRefresh:
			refresh();
			break;
		}
	}

	/**
	 * Hides the four panels before reloading; bindData shows them again according to the new data.
	 */
	private void refresh() {
		pnlContent.setVisibility(View.GONE);
		pnlAttach.setVisibility(View.GONE);
		pnlReceiveStatus.setVisibility(View.GONE);
		pnlResponses.setVisibility(View.GONE);
		requestData();
	}
	
	/**
	 * Menu item ids reuse string resource ids, which also serve as titles. Both group ids are 0,
	 * and onOptionsItemSelected tells items apart only by these ids.
	 */
	private static final int MENU_RESEND1 = R.string.docex_detail_option_resend1;
	private static final int MENU_RESEND1_ID = 0;
	private static final int MENU_RESEND2 = R.string.docex_detail_option_resend2;
	private static final int MENU_RESEND2_ID = 0;
	private static final int MENU_RESPONSE = R.string.docex_detail_option_response;
	public boolean onCreateOptionsMenu(Menu menu) {	
		// With Catalog equal to 1 the menu offers resend and reply; any other value, or no extra,
		// offers only the second resend entry.
		if(getIntent().getIntExtra("Catalog", -1)==1){
			menu.add(MENU_RESEND1_ID, MENU_RESEND1, 0, MENU_RESEND1);
			menu.add(MENU_RESEND1_ID, MENU_RESPONSE, 1, MENU_RESPONSE);
		} else {
			menu.add(MENU_RESEND2_ID, MENU_RESEND2, 0, MENU_RESEND2);
		}
		return super.onCreateOptionsMenu(menu);
	}
    
	public boolean onOptionsItemSelected(MenuItem item) {
        // Both resend entries open ContactTab in employee-selection mode; the chosen employees
        // come back through onActivityResult.
        switch(item.getItemId()) {
        case MENU_RESEND1: {
    		Intent it=new Intent(this,ContactTab.class);
    		it.putExtra("SelectEmployee", true);
    		it.putExtra("Title", getString(R.string.office_detail_selectempl));
    		startActivityForResult(it, REQUEST_SELECT_EMPLOYEE);
        } break;
        case MENU_RESEND2: {
    		Intent it=new Intent(this,ContactTab.class);
    		it.putExtra("SelectEmployee", true);
    		it.putExtra("Title", getString(R.string.office_detail_selectempl));
    		startActivityForResult(it, REQUEST_SELECT_EMPLOYEE);
        } break;
        case MENU_RESPONSE: {
        	// While a reply is RUNNING the menu choice is ignored and no dialog opens.
        	if(taskReply!=null && taskReply.getStatus().equals(AsyncTask.Status.RUNNING)){
    			Utility.println("taskReply is busy");
    			break;
    		}
        	
        	final EditText txtMsg=new EditText(this);
        	txtMsg.setHint(R.string.docex_detail_response_msg);
        	txtMsg.setLines(2);
        	AlertDialog.Builder builder=new AlertDialog.Builder(this)
			.setTitle(getString(R.string.docex_detail_option_response))
			.setView(txtMsg)
			.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
					String msg=txtMsg.getText().toString();
					// An empty reply shows a toast and sends nothing; the dialog has already been
					// dismissed either way.
					if(msg.length()<=0){
						Utility.showToast(DocExDetail.this, R.string.docex_detail_response_msg_empty, Toast.LENGTH_SHORT);
					} else {
						Utility.showWaitDialog(DocExDetail.this, R.string.alert_wait, false);
						
						RequestPacket request=new RequestPacket();
						request.serviceNameSpace=Utility.getServiceNameSpace(DocExDetail.this);
						request.servicePath="/DocExInterFace.asmx";
						request.action="Response";
						request.addArgument("authCode", Utility.getTicket(DocExDetail.this).AuthCode);
						// When id equals NULL_STR and a document is loaded, the loaded document's
						// DocExId is sent; in every other case the intent id is sent as it is.
						request.addArgument("eid", Utility.NULL_STR.equals(id) && doc != null ? doc.DocExId : id);
						request.addArgument("msg", msg);
						taskReply=(AsyncTaskReply)AsyncTaskPool.addTask(new AsyncTaskReply());
						if(taskReply!=null){
							taskReply.execute(new RequestPacket[]{request});
						} else
							Utility.cancelWaitDialog();
					}
				}
			});
        	builder.setNeutralButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			});
        	builder.create().show();
        } break;
        }
        return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		Utility.println("requestCode:"+requestCode+"  resultCode:"+resultCode);
		switch(requestCode) {
		case REQUEST_SELECT_EMPLOYEE:
			if(resultCode == RESULT_OK){
				if(taskReSend!=null && taskReSend.getStatus().equals(AsyncTask.Status.RUNNING)){
					Utility.println("taskReSend is busy");
					break;
				}
				
				// The picker returns Employee objects under "Employees"; their UserId values are
				// copied in order into an array for the request.
				ArrayList<Employee> empls=data.getExtras().getParcelableArrayList("Employees");
				// An empty selection sends nothing and shows no wait dialog.
				if(empls.size()>0){					
					String[] ids=new String[empls.size()];
					for(int i=0;i<empls.size();i++){
						ids[i]=empls.get(i).UserId;
					}
					Utility.showWaitDialog(this, R.string.alert_wait, false);
					RequestPacket request=new RequestPacket();				
					request.serviceNameSpace=Utility.getServiceNameSpace(this);
					request.servicePath="/DocExInterFace.asmx";
					request.action="ReSend";
					request.addArgument("authCode", Utility.getTicket(this).AuthCode);
					// Picks the document id by the same rule as the reply request, then passes the
					// employee ids joined by StringResult.toString as emplIds.
					request.addArgument("docExId", Utility.NULL_STR.equals(id) && doc != null ? doc.DocExId : id);
					request.addArgument("emplIds", StringResult.toString(ids));
				 	
					taskReSend=(AsyncTaskReSend)AsyncTaskPool.addTask(new AsyncTaskReSend());
					if(taskReSend!=null){
						taskReSend.execute(new RequestPacket[]{request});
					} else
						Utility.cancelWaitDialog();
				}
			}
			break;
		default:
			break;
		}
	}
  
    /**
     * Resends the document to the chosen employees. A body longer than two characters is parsed by
     * StringResult.parse and counts as success only when it reads as boolean true.
     */
    class AsyncTaskReSend extends AsyncTask<RequestPacket, Void, Message> { 
        protected Message doInBackground(RequestPacket... args) {
        	RequestPacket request=args[0];
        	final Message msg=new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(DocExDetail.this));			
			
			server.request(request, new ResponseHandler() {
				public void onError(Object source, RequestPacket request, Exception e) {
					System.out.println(request.action + " onError");
					if(e.getClass().equals(ServerException.class))
						msg.arg1=R.string.alert_ServerErr;
					else
						msg.arg1=R.string.alert_NetWorkErr;
				}
				public void onReceive(Object source, RequestPacket request, String response) {					
					if(response.length()<=2)
						msg.arg1=ErrorCode.getError(response);
					else{
						String result=StringResult.parse(response);
						// Boolean.parseBoolean is true only for "true" in any case, so any other
						// parsed text, or null, takes the resend_fail branch.
						if(Boolean.parseBoolean(result)){
							msg.arg2=200;
							msg.arg1=R.string.docex_detail_resend_success;
						} else {
							msg.arg1=R.string.docex_detail_resend_fail;
						}
					}
			    }
			});
			return msg;
        }

        protected void onPostExecute(Message msg) {
        	if (isCancelled()) {
        		Utility.println(toString() + " had call cancel.");
				return;
			}else { 
				// Success uses a short toast; failures, including network and server errors, stay
				// on screen longer with a long toast.
				if(msg.arg2==200)
					Utility.showToast(DocExDetail.this, msg.arg1, Toast.LENGTH_SHORT);
				else
					Utility.showToast(DocExDetail.this, msg.arg1, Toast.LENGTH_LONG);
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
     * Posts a reply message. It judges the body like AsyncTaskReSend and differs only in the
     * success and failure strings it picks.
     */
    class AsyncTaskReply extends AsyncTask<RequestPacket, Void, Message> { 
        protected Message doInBackground(RequestPacket... args) {
        	RequestPacket request=args[0];
        	final Message msg=new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(DocExDetail.this));			
			
			server.request(request, new ResponseHandler() {
				public void onError(Object source, RequestPacket request, Exception e) {
					System.out.println(request.action + " onError");
					if(e.getClass().equals(ServerException.class))
						msg.arg1=R.string.alert_ServerErr;
					else
						msg.arg1=R.string.alert_NetWorkErr;
				}
				public void onReceive(Object source, RequestPacket request, String response) {					
					if(response.length()<=2)
						msg.arg1=ErrorCode.getError(response);
					else{
						String result=StringResult.parse(response);
						// Only a parsed result that reads as boolean true gives arg2 200 and
						// response_success; every other text gives response_fail.
						if(Boolean.parseBoolean(result)){
							msg.arg2=200;
							msg.arg1=R.string.docex_detail_response_success;
						} else {
							msg.arg1=R.string.docex_detail_response_fail;
						}
					}
			    }
			});
			return msg;
        }

        protected void onPostExecute(Message msg) {
        	if (isCancelled()) {
        		Utility.println(toString() + " had call cancel.");
				return;
			}else { 
				if(msg.arg2==200)
					Utility.showToast(DocExDetail.this, msg.arg1, Toast.LENGTH_SHORT);
				else
					Utility.showToast(DocExDetail.this, msg.arg1, Toast.LENGTH_LONG);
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

    @Override
	protected void onResume(){
    	super.onResume();
    }
    
	/**
	 * Cancels, through AsyncTaskPool, each of the five tasks that is still RUNNING, so none of
	 * them reaches onPostExecute after the activity is gone.
	 */
	@Override
	protected void onDestroy(){		
		if(taskDocex!=null && taskDocex.getStatus().equals(AsyncTask.Status.RUNNING)){
			AsyncTaskPool.cancelTask(taskDocex);
		}
		if(taskSetReceive!=null && taskSetReceive.getStatus().equals(AsyncTask.Status.RUNNING)){
			AsyncTaskPool.cancelTask(taskSetReceive);
		}
		if(taskReSend!=null && taskReSend.getStatus().equals(AsyncTask.Status.RUNNING)){
			AsyncTaskPool.cancelTask(taskReSend);
		}
		if(taskDownload!=null && taskDownload.getStatus().equals(AsyncTask.Status.RUNNING) ){
			AsyncTaskPool.cancelTask(taskDownload);
		}
		if(taskReply!=null && taskReply.getStatus().equals(AsyncTask.Status.RUNNING)){
			AsyncTaskPool.cancelTask(taskReply);
		}
		super.onDestroy();
	}
}
