/*
 * Shows one workflow document identified by the "Id" extra and lets the current user act on it.
 * The screen has three tabs: form fields plus attachments, comments, and the flow's step list.
 * Loading is driven by bindData, which starts independent AsyncTask requests to the
 * DocFlowInterFace web service; each result is bound to its own panel in whatever order the
 * replies arrive. The GetDocumentInfo reply fills the shared doc field, and its ActionSet bits
 * decide which action buttons, menu entries and step edits are offered. User actions first ask the
 * server, confirm in a dialog, then send a second request; on success the screen reloads or
 * finishes. Selected employees come back through onActivityResult, keyed by request code.
 */
package com.valmefen.gyoa.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.gyoa.entity.Attachment;
import com.valmefen.gyoa.entity.Document;
import com.valmefen.gyoa.entity.DocumentCatalog;
import com.valmefen.gyoa.entity.Employee;
import com.valmefen.gyoa.entity.ErrorCode;
import com.valmefen.gyoa.entity.Field;
import com.valmefen.gyoa.entity.Step;
import com.valmefen.gyoa.entity.StringResult;
import com.valmefen.gyoa.sqlite.DBEmployee;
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
 * Activity that owns every view, dialog and background task of the detail screen. It also handles
 * its own button clicks through the single onClick switch.
 */
public class OfficeDetail extends Activity implements View.OnClickListener {
	
	/**
	 * Request codes passed to startActivityForResult when opening ContactTab. onActivityResult
	 * uses them to tell which pending dialog or action the returned employee list belongs to. The
	 * four values only need to be distinct from each other.
	 */
	private final static int REQUEST_SELECT_EMPLOYEE_NEXTSTEP = 101;
	private final static int REQUEST_SELECT_EMPLOYEE_NEWSTEP = 102;
	private final static int REQUEST_SELECT_EMPLOYEE_BINDSTEP = 103;
	private final static int REQUEST_SELECT_EMPLOYEE_CIRCULATE = 104;
	
	private TextView labTitle = null;
	private Button btnBack = null;
	private Button btnRefresh = null;
	private Button btnForm = null;
	private Button btnFlowPath = null;
	private Button btnPostil = null;
	private ProgressBar progForm = null;
	private ProgressBar progPostil = null;
	private ProgressBar progStep = null;
	
	private ScrollView svBody = null;
	private LinearLayout pnlForm = null;
	private LinearLayout pnlAttach = null;
	private LinearLayout pnlPostil = null;
	private LinearLayout pnlButtonBar = null;
	private LinearLayout pnlStep = null;
	private LinearLayout pnlPostilButtonBar = null;
	private TableLayout tabForm = null;
	private LinearLayoutForListView listPostil = null;
	private FullHeightListView listAttach = null;
	private ListView listStep = null;
	private EditText txtPostil = null;
	private Button btnWord = null;
	private Button btnSend = null;
	private Button btnDBack = null;
	private Button btnCancel = null;
	private Button btnDelete = null;
	private Button btnFinish = null;
	
	private AttachAdapter attachAdapter;
	private PostilAdapter postilAdapter;
	private StepAdapter stepAdapter;
	
	/**
	 * Selected tab: 0 shows the form and attachments, 1 the comments, 2 the flow steps. bindNavBar
	 * reads it, and bindPostilList and bindAttachList check it so a late reply does not reveal a
	 * panel that belongs to another tab.
	 */
	private int currNav = 0;
	/**
	 * Document id read from the intent. It is sent as docId in nearly every request, and onCreate
	 * relies on it being set before bindData starts the loads.
	 */
	private String id = null;
	/**
	 * Static, so it outlives this instance. When a later intent has no "Title" extra,
	 * getParameters keeps the title left over from the previous detail screen.
	 */
	private static String title = null;
	/**
	 * Holds the inflated view of the dialog that launched ContactTab (the next-step dialog or the
	 * new-step dialog). onActivityResult writes the chosen employee into that view, because the
	 * dialog is still on screen when the result returns.
	 */
	private View tmpView = null;
	/**
	 * Starts as an empty Document so that code reading doc.ActionSet or doc.StepId before
	 * GetDocumentInfo answers sees default values. AsyncTaskDoc replaces it with the parsed reply.
	 */
	private Document doc = new Document();
	/**
	 * Transactor id chosen in the next-step dialog, stored when OK is pressed. AsyncTaskSendNext
	 * compares it with the logged-in user to decide whether to remove the document from
	 * OfficeToDo.docList.
	 */
	private String nextSetpUser = null;
	/**
	 * Transactor of the step the document would return to, stored when the send-back dialog opens.
	 * AsyncTaskSendBack uses it the same way nextSetpUser is used for forward sends.
	 */
	private String preStepUser = null;
	/**
	 * Step whose members are being rebound. It is set from the step menu before ContactTab opens
	 * and cleared in onActivityResult once the bind request has started, so a stale result cannot
	 * rebind another step.
	 */
	private String bindStepId;
	private String firstStepUser = null;
	
	/**
	 * Static cache of preset comment phrases. Once it is filled, later taps on btnWord, even in
	 * new instances, show these phrases without asking the server again.
	 */
	private static CharSequence[] items;
	/**
	 * Static holders for the last parsed lists. The async tasks assign them before binding, so
	 * their contents follow the most recent reply of any instance.
	 */
	private static ArrayList<Attachment> attachList;
	private static ArrayList<Step> postilList;
	private static ArrayList<Field> fieldList;
	/**
	 * Step list from the last GetStepList reply. It is kept per instance, unlike the static lists
	 * above.
	 */
	private ArrayList<Step> stepList;
	
	private String act = null;
	
	private boolean iscancel = false;
	/**
	 * Catalog value from the intent. When it equals DocumentCatalog.ToRead, bindActionSet always
	 * shows the send button, and btnSend posts a read notice instead of moving the flow.
	 */
	private int Catalog=0;
	
	/**
	 * One field per kind of request. Each click handler checks the matching field for
	 * Status.RUNNING to ignore repeat taps while a request is in flight, and onDestroy uses the
	 * fields to cancel running work.
	 */
	AsyncTaskDownload taskDownload = null;
	AsyncTaskForm taskForm = null;
	AsyncTaskPostil taskPostil = null;
	AsyncTaskAttach taskAttach = null;
	AsyncTaskDoc taskDoc = null;
	AsyncTaskStep taskStep = null;
	AsyncTaskDelete taskDelete = null;
	AsyncTaskPresetWords taskPresetWords = null;
	AsyncTaskNextStep taskNextStep = null;
	AsyncTaskPrevStep taskPrevStep = null;
	AsyncTaskFinish taskFinish = null;
	AsyncTaskRead taskread=null;
	AsyncTaskCancel taskCancel = null;
	AsyncTaskSendNext taskSendNext = null;
	AsyncTaskSendBack taskSendBack = null;
	AsyncTaskNewStep taskNewStep = null;
	AsyncTaskDelStep taskDelStep = null;
	AsyncTaskOverleap taskOverleap = null;
	AsyncTaskBindMember taskBindMember = null;
	AsyncTaskCirculate taskCirculate = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Registers this activity with Utility before super.onCreate. That call order is kept as
    	// it stands.
    	Utility.addAct(this);
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, so it comes before the ticket
        // check that guards layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
    	// Views are inflated and data is loaded only when Utility.authTicket returns true.
    	// Otherwise the activity stays without a layout and none of the view fields are set.
    	if(Utility.authTicket(this)){
	        setContentView(R.layout.office_detail);
	        
	        getParameters();
	        initView();
	        bindData();
    	}
    	
    }
    
    /**
     * Reads Id, act, Title and Catalog from the intent. If Id is missing, it shows an alert whose
     * OK button finishes the activity. The alert does not stop onCreate: initView and bindData
     * still run right after this method returns. Finally it clears the notification tied to this
     * document id.
     */
    private void getParameters(){
    	Intent parms = getIntent();
    	id = parms.getStringExtra("Id");
    	act = parms.getStringExtra("act");
    	Utility.println("id:" + id);
    	Utility.println("TargetId:" + parms.getStringExtra("TargetId"));
    	// Reads the extra once for the null test and again for the value. When the extra is
    	// absent, the static title keeps its previous value.
    	title = parms.getStringExtra("Title") == null ? title : parms.getStringExtra("Title");
		Catalog=parms.getIntExtra("Catalog", 0);
    	if(id == null){
    		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
    		dlgBuilder.setTitle(getString(R.string.alert_title));
        	dlgBuilder.setMessage(getString(R.string.alert_ParameterErr));
        	dlgBuilder.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){	
					finish();
				}
			});
        	dlgBuilder.create().show();	
    	}
    	// Uses notification id 1 together with the document id, so opening the document clears the
    	// matching notification.
    	Utility.cancelNotificationMessage(this, 1, id);
    }
    
    /**
     * The back key finishes the activity through goBack. The event is still passed to
     * super.onKeyDown, so the default back handling runs as well. Other keys only go to super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			goBack();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
    
    private void goBack(){
    	finish();
    }
    
    /**
     * Binds every view from office_detail and registers this activity as the click listener for
     * the nav and action buttons. It also installs the item listeners for the attachment list and
     * the step list. It must run after setContentView and before bindData, because the bind
     * methods use these fields.
     */
    private void initView(){
    	labTitle = (TextView)findViewById(R.id.labTitle);
    	labTitle.setText(title);
    	btnBack = (Button) findViewById(R.id.btnBack);
    	btnBack.setVisibility(View.VISIBLE);
    	btnBack.setOnClickListener(this);
    	btnRefresh = (Button) findViewById(R.id.btnRefresh);
    	btnRefresh.setVisibility(View.VISIBLE);
    	btnRefresh.setOnClickListener(this);
    	btnForm = (Button)findViewById(R.id.btnForm);
    	btnForm.setOnClickListener(this);
    	btnFlowPath = (Button)findViewById(R.id.btnFlowPath);
    	btnFlowPath.setOnClickListener(this);
    	btnPostil = (Button)findViewById(R.id.btnPostil);
    	btnPostil.setOnClickListener(this);
    	svBody = (ScrollView)findViewById(R.id.svBody);
    	pnlPostil = (LinearLayout)findViewById(R.id.pnlPostil);
    	pnlAttach = (LinearLayout)findViewById(R.id.pnlAttach);
    	pnlForm = (LinearLayout)findViewById(R.id.pnlForm);
    	pnlStep = (LinearLayout)findViewById(R.id.pnlStep);
    	pnlButtonBar = (LinearLayout)findViewById(R.id.pnlButtonBar);
    	pnlPostilButtonBar = (LinearLayout)findViewById(R.id.pnlPostilButtonBar);
    	progForm = (ProgressBar)findViewById(R.id.progForm);
    	progPostil = (ProgressBar)findViewById(R.id.progPostil);
    	progStep = (ProgressBar)findViewById(R.id.progStep);
    	tabForm = (TableLayout)findViewById(R.id.tabForm);
    	listPostil = (LinearLayoutForListView)findViewById(R.id.listPostil);
    	listAttach = (FullHeightListView)findViewById(R.id.listAttach);
    	listStep = (ListView)findViewById(R.id.listStep);
    	// Tapping an attachment opens the download dialog for the Attachment at that position in
    	// attachAdapter.
    	listAttach.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View itemView, int position, long arg3) {
				Attachment item = (Attachment)attachAdapter.getItem(position);
				showDownDialog(item);
			}
    	});
    	// Step menu. A passed step only shows a toast. The current step, compared by StepId with
    	// doc.StepId, offers only "insert after". A later step offers insert and bind, plus
    	// overleap when the step just above it is not the current one, plus delete. For example,
    	// with step 2 current, tapping step 3 gives insert, bind and delete, while tapping step 4
    	// also gives overleap.
    	listStep.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View itemView, int position,
					long arg3) {
				final Step item = (Step)stepAdapter.getItem(position);
				if(item.Passed){
					Utility.showToast(OfficeDetail.this, R.string.office_flow_noaction, Toast.LENGTH_SHORT);
				}else if(item.StepId.equals(doc.StepId)){
					ArrayList<String> optionList = new ArrayList<String>();
					optionList.add(getString(R.string.office_flow_insert));
					String[] buffer = new String[optionList.size()];
					// The option array is built from a list so the dialog labels and the
					// comparison below come from the same strings. Choices are matched by label
					// text, not by index.
					final String[] options = optionList.toArray(buffer);
					new AlertDialog.Builder(OfficeDetail.this)
						.setCancelable(true)
						.setTitle(R.string.menu_title)
						.setItems(options, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if(options[which].equals(getString(R.string.office_flow_insert))){
									Log.i( ".....",">>item.StepNum="  + item.StepId);
									// Insert position is the tapped step's StepId plus one, so
									// tapping StepId "3" opens the new-step dialog for position 4.
									// Integer.parseInt throws here if StepId is not numeric text.
									createStep(Integer.parseInt(item.StepId) + 1, item.Title);
								}
							}
						})
                		.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton){
								dialog.dismiss();
							}
                		}).create().show();
				}else{
					// Reads the row above the tapped one. The overleap check below compares that
					// row's StepId with the current step.
					final Step item1 = (Step)stepAdapter.getItem(position-1) ;
					ArrayList<String> optionList = new ArrayList<String>();
					optionList.add(getString(R.string.office_flow_insert));
					optionList.add(getString(R.string.office_flow_bind));
					// Overleap is left out when the previous row is the current step. In that case
					// the tapped step is already the next one in order.
					if(!item1.StepId.equals(doc.StepId)){
						optionList.add(getString(R.string.office_flow_overleap));
					}
					optionList.add(getString(R.string.office_flow_delete));
					String[] buffer = new String[optionList.size()];
					final String[] options = optionList.toArray(buffer);
					new AlertDialog.Builder(OfficeDetail.this)
						.setCancelable(true)
						.setTitle(R.string.menu_title)
						.setItems(options, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if(options[which].equals(getString(R.string.office_flow_insert))){
									createStep(Integer.parseInt(item.StepId) + 1, item.Title);
								}else if(options[which].equals(getString(R.string.office_flow_bind))){
									// Remembered before ContactTab opens, because the selection
									// comes back later through onActivityResult under
									// REQUEST_SELECT_EMPLOYEE_BINDSTEP.
									bindStepId = item.StepId;
									Intent intent = new Intent(OfficeDetail.this, ContactTab.class);
									intent.putExtra("SelectEmployee", true);
									// Pre-selects the current transactors in the picker, with a
									// trailing comma added. For example, "u1,u2" is passed as
									// "u1,u2,". With no transactor, the extra is left out.
									if(item.Transactor.length() > 0)
										intent.putExtra("DefaultSelected", item.Transactor + ",");
									intent.putExtra("Title", getString(R.string.office_detail_selectempl));
		    						startActivityForResult(intent, REQUEST_SELECT_EMPLOYEE_BINDSTEP);
								}else if(options[which].equals(getString(R.string.office_flow_overleap))){
									overleapTo(item.StepId, item.Title);
								}else if(options[which].equals(getString(R.string.office_flow_delete))){
									deleteStep(item.StepId, item.Title);
								}
							}
						})
                		.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton){
								dialog.dismiss();
							}
                		}).create().show();
				}
			}
		});
    	// Drops any focus the comment box may hold when the screen opens.
    	txtPostil = (EditText)findViewById(R.id.txtPostil);
    	txtPostil.clearFocus();
    	btnWord = (Button)findViewById(R.id.btnWord);
    	btnWord.setOnClickListener(this);
    	btnSend = (Button)findViewById(R.id.btnSend);
    	btnSend.setOnClickListener(this);
    	btnDBack = (Button)findViewById(R.id.btnDBack);
    	btnDBack.setOnClickListener(this);
    	btnCancel = (Button)findViewById(R.id.btnCancel);
    	btnCancel.setOnClickListener(this);
    	
    	btnFinish = (Button)findViewById(R.id.btnFinish);
    	btnFinish.setOnClickListener(this);
    }
    
    /**
     * Shows the download dialog for one attachment, unless a download task is already running, in
     * which case the tap is ignored. The message combines the name, the formatted size and
     * Utility.APP_DIR. A preview button is added for some file types.
     */
    private void showDownDialog(final Attachment item){
    	if(taskDownload != null && taskDownload.getStatus().equals(Status.RUNNING)){
			Utility.println("taskNews is busy");
		}else{
	    	LayoutInflater inflater = getLayoutInflater();
			final View v = inflater.inflate(R.layout.down_view, null);
			final TextView labName = (TextView)v.findViewById(R.id.labName);
			
			final String url = item.Url;
			labName.setText(Utility.format(getString(R.string.docex_down_msg), item.Name, Utility.formatFileSize((int)item.Size), Utility.APP_DIR));
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setTitle(R.string.view_attach)
				.setView(v)
				.setNeutralButton(getString(R.string.btn_down), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton){
						// AsyncTaskPool.addTask may return null. In that case nothing runs, and
						// the dialog stays until the user closes it.
						taskDownload = (AsyncTaskDownload)AsyncTaskPool.addTask(new AsyncTaskDownload());
						if(taskDownload != null){
							taskDownload.execute(item);
							dialog.dismiss();
						}
					}
				});
			// Preview is offered only for names ending in .xls, .doc or .ppt, in any letter case.
			// "Report.DOC" qualifies, while "notes.docx" does not, because endsWith checks the
			// exact suffix.
			if(item.Name.toLowerCase().endsWith(".xls") || item.Name.toLowerCase().endsWith(".doc") || item.Name.toLowerCase().endsWith(".ppt")){
				builder.setPositiveButton(getString(R.string.btn_preview), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton){
						// Opens WebBrower with the attachment URL. It also passes this document's
						// id as "pid" and the fixed act value "DocExDetail".
						Intent intent = new Intent(OfficeDetail.this, WebBrower.class);
						intent.putExtra("Title", labName.getText());
						intent.putExtra("Url", url);
						intent.putExtra("act", "DocExDetail");
						intent.putExtra("pid", id);
						startActivity(intent);
						dialog.dismiss();
					}
				});
			}
			builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){
					dialog.dismiss();
				}
			}).create().show();
		}
    }
    
    /**
     * Starts the form, attachment, comment and document requests. Each request guards itself
     * against a duplicate in flight. Then bindNavBar lays out the current tab. Replies arrive in
     * any order and each bind method updates only its own panel. Any call before initView would
     * hit null view fields.
     */
    private void bindData(){  	
    	requestForm();
    	requestAttachList();
    	requestPostilList();
    	requestDocument();
    	bindNavBar();
    }
    
    /**
     * Resets the three nav buttons to their unselected backgrounds and hides every panel, then
     * re-shows only what currNav selects. Optional panels appear only when their adapter exists
     * and has items, so a tab switch never shows an empty section. It finishes by scrolling to the
     * top.
     */
    private void bindNavBar(){   	
    	btnForm.setBackgroundResource(R.drawable.btn_nav_left);
    	btnPostil.setBackgroundResource(R.drawable.btn_nav_center);
    	btnFlowPath.setBackgroundResource(R.drawable.btn_nav_right);
		pnlForm.setVisibility(View.GONE);
		pnlAttach.setVisibility(View.GONE);
	    pnlPostil.setVisibility(View.GONE);
	    pnlPostilButtonBar.setVisibility(View.GONE);
	    pnlStep.setVisibility(View.GONE);
    	pnlButtonBar.setVisibility(View.GONE);
    	// Tab 0 is the form tab. Attachments and comments are shown under it only when their lists
    	// are non-empty.
    	switch(currNav){
    		case 0:
    			btnForm.setBackgroundResource(R.drawable.btn_nav_left_1);
    			pnlForm.setVisibility(View.VISIBLE);
    			if(attachAdapter != null && attachAdapter.getCount() > 0)
    				pnlAttach.setVisibility(View.VISIBLE);
    			
    			if(postilAdapter != null && postilAdapter.getCount() > 0){
    				pnlPostil.setVisibility(View.VISIBLE);
    				pnlPostilButtonBar.setVisibility(View.VISIBLE);
    			}
    			
    			pnlButtonBar.setVisibility(View.VISIBLE);
    			break;
    		// Tab 1 makes the comment panel visible even when empty, and shows the comment button
    		// bar only if comments exist.
    		case 1:
    			btnPostil.setBackgroundResource(R.drawable.btn_nav_center_1);
    			pnlForm.setVisibility(View.GONE);
    			pnlAttach.setVisibility(View.GONE);
    			pnlPostil.setVisibility(View.VISIBLE);	
    			if(postilAdapter != null && postilAdapter.getCount() > 0){
    				pnlPostil.setVisibility(View.VISIBLE);
    				pnlPostilButtonBar.setVisibility(View.VISIBLE);
    			}
    			
    			pnlButtonBar.setVisibility(View.VISIBLE);
    			break;
    		// Tab 2 fetches the step list lazily. The request goes out only when stepAdapter is
    		// null, which holds on first entry and after refresh or a step edit clears it.
    		case 2:
    			btnFlowPath.setBackgroundResource(R.drawable.btn_nav_right_1);
    			pnlStep.setVisibility(View.VISIBLE);
    			if(stepAdapter == null)
    				requestStepList();
    			
    			pnlButtonBar.setVisibility(View.VISIBLE);
    			break;
    	}
    	svBody.scrollTo(0, 0);
    }
    
    /**
     * Asks GetForm for the document's fields. The table is cleared first so a refresh does not
     * append a second set of rows, and the spinner shows until bindForm hides it. A second call
     * while the task runs is ignored.
     */
    private void requestForm(){
		if(taskForm != null && taskForm.getStatus().equals(Status.RUNNING)){	
			Utility.println("taskForm is busy");
		}else{  			
    		progForm.setVisibility(View.VISIBLE);
    		tabForm.removeAllViews();
    		RequestPacket request = new RequestPacket();
    		request.serviceNameSpace = Utility.getServiceNameSpace(this);
    		request.servicePath = "/DocFlowInterFace.asmx";
    		request.action = "GetForm";
    		request.addArgument("authCode", Utility.getTicket(this).AuthCode);
    		request.addArgument("docId", id);
    		
    		// The request starts only when the pool hands back a task. If it returns null,
    		// progForm stays visible.
    		taskForm = (AsyncTaskForm)AsyncTaskPool.addTask(new AsyncTaskForm());
        	if(taskForm != null){
	    		taskForm.execute(request);   	
        	}
		}       	
    }
    
    /**
     * Static helper that reads the default display's metrics from the given WindowManager.
     */
    public static int getScreenWidth(WindowManager wm) {
         DisplayMetrics dm = new DisplayMetrics();  
         wm.getDefaultDisplay().getMetrics(dm);
         // 返回屏幕的宽度  
         return dm.widthPixels;  
    }
    
    /**
     * Turns each Field into a table row: an inflated name label with ":" appended and a plain
     * TextView holding the content. After each row comes a separator view. For n fields, tabForm
     * ends up with 2n children.
     */
    private void bindForm(ArrayList<Field> fieldList){
    	progForm.setVisibility(View.GONE);
		// Column 1 holds the field content. Making it shrinkable lets long values wrap instead of
		// pushing the row past the screen width.
		tabForm.setColumnShrinkable(1, true);
		LayoutInflater inflater = getLayoutInflater();
		TextView labName;
		TextView labContent;
		for(Field field : fieldList){
			TableRow tr = new TableRow(this);
			tr.setPadding(0, 5, 0, 5);
			labName = (TextView)inflater.inflate(R.layout.field_name, null);
			labName.setText(field.Name + ":");
			Utility.println(field.Content);
			labContent = new TextView(this);
			labContent.setText(field.Content);
	    	labContent.setTextSize(16);
			labContent.setTextColor(getResources().getColor(R.color.font_black1));
			tr.addView(labName);
			tr.addView(labContent);
			tr.setScrollbarFadingEnabled(true);
			tabForm.addView(tr);
			// 分隔线
			View lineView = new View(this);
			// Separator line: a view at least 1 pixel high, colored with table_line_tr.
			lineView.setMinimumHeight(1);
			lineView.setBackgroundColor(getResources().getColor(R.color.table_line_tr));
			lineView.setPadding(2, 2, 2, 2);
			tabForm.addView(lineView);
		}
		svBody.scrollTo(0, 0);
    }
    
    /**
     * Asks GetPostilList for the comment history. The panel and progPostil are shown at once.
     * progPostil is shared with the attachment and document requests, and only bindPostilList
     * hides it.
     */
    private void requestPostilList(){
    	if(taskPostil != null && taskPostil.getStatus().equals(Status.RUNNING)){	
			Utility.println("taskPostil is busy");
		}else{  			
    		pnlPostil.setVisibility(View.VISIBLE);
    		progPostil.setVisibility(View.VISIBLE);
    		RequestPacket request = new RequestPacket();
    		request.serviceNameSpace = Utility.getServiceNameSpace(this);
    		request.servicePath = "/DocFlowInterFace.asmx";
    		request.action = "GetPostilList";
    		request.addArgument("authCode", Utility.getTicket(this).AuthCode);
    		request.addArgument("docId", id);
    		
        	Log.d("","GetPostilRequest.id-----------------"+id);
    		
    		taskPostil = (AsyncTaskPostil)AsyncTaskPool.addTask(new AsyncTaskPostil());
        	if(taskPostil != null){
	    		taskPostil.execute(request);   	
	    		
        	}
		}
    }
    
    /**
     * Wraps the comment steps in a new PostilAdapter and hands it to the custom list. The panel
     * and its button bar are shown unless the step tab is open, which keeps the step tab
     * uncluttered.
     */
    private void bindPostilList(ArrayList<Step> postilList){
    	progPostil.setVisibility(View.GONE);
    	postilAdapter = new PostilAdapter(postilList);
    	if(postilAdapter != null){
    		postilAdapter.notifyDataSetChanged();
    		listPostil.setAdapter(postilAdapter);
    		svBody.scrollTo(0, 0);
    		if(this.currNav != 2){
	        	pnlPostil.setVisibility(View.VISIBLE);
	        	pnlPostilButtonBar.setVisibility(View.VISIBLE);
    		}
    	}
    }
    
    /**
     * Asks GetAttachList for the attachments. It shows the shared progPostil spinner, which this
     * path never hides itself.
     */
    private void requestAttachList(){
		if(taskAttach != null && taskAttach.getStatus().equals(Status.RUNNING)){	
			Utility.println("taskAttach is busy");
		}else{  			
    		progPostil.setVisibility(View.VISIBLE);
    		RequestPacket request = new RequestPacket();
    		request.serviceNameSpace = Utility.getServiceNameSpace(this);
    		request.servicePath = "/DocFlowInterFace.asmx";
    		request.action = "GetAttachList";
    		request.addArgument("authCode", Utility.getTicket(this).AuthCode);
    		request.addArgument("docId", id);
    		
    		taskAttach = (AsyncTaskAttach)AsyncTaskPool.addTask(new AsyncTaskAttach());
        	if(taskAttach != null){
	    		taskAttach.execute(request);   	
        	}
		}     	
    }
    
    /**
     * Installs a new AttachAdapter. The attachment panel becomes visible only on the form tab and
     * only when the list has items. The comment panel is re-shown if comments are already loaded.
     */
    private void bindAttachList(ArrayList<Attachment> attachList){
    	attachAdapter = new AttachAdapter(attachList);
        listAttach.setAdapter(attachAdapter);
        if(attachAdapter.getCount() > 0 && this.currNav == 0)
        	pnlAttach.setVisibility(View.VISIBLE);
        
        if(postilAdapter != null && postilAdapter.getCount() > 0){
        	pnlPostil.setVisibility(View.VISIBLE);
        	pnlPostilButtonBar.setVisibility(View.VISIBLE);
        }
        svBody.scrollTo(0, 0);
    }
    
    /**
     * Asks GetDocumentInfo for the document header, with autoSignin set to true. The flow tab
     * stays disabled until the reply arrives, because the step list and its menu compare against
     * doc.StepId and doc.ActionSet.
     */
    private void requestDocument(){
		if(taskDoc != null && taskDoc.getStatus().equals(Status.RUNNING)){	
			Utility.println("taskDoc is busy");
		}else{
			btnFlowPath.setEnabled(false);
    		progPostil.setVisibility(View.VISIBLE);
    		RequestPacket request = new RequestPacket();
    		request.serviceNameSpace = Utility.getServiceNameSpace(this);
    		request.servicePath = "/DocFlowInterFace.asmx";
    		request.action = "GetDocumentInfo";
    		request.addArgument("authCode", Utility.getTicket(this).AuthCode);
    		request.addArgument("docId", id);
    		request.addArgument("autoSignin", true);
    		
    		taskDoc = (AsyncTaskDoc)AsyncTaskPool.addTask(new AsyncTaskDoc());
    		if(taskDoc != null){
    			taskDoc.execute(request);
    		}
		}
    }
    
    /**
     * Maps ActionSet bits to the action buttons: 2 shows send, 8 shows send back, 4 shows cancel,
     * 64 shows finish. For example, 74 (64+8+2) shows send, send back and finish. When no button
     * is shown, the button bar, comment box and preset-word button are hidden. Otherwise all three
     * are shown.
     */
    private void bindActionSet(int actionSet){
    	Utility.println("actionSet:" + actionSet);
    	// All four buttons are hidden first, so a later call with fewer bits removes buttons that
    	// an earlier call showed.
    	btnSend.setVisibility(View.GONE);
    	btnDBack.setVisibility(View.GONE);
    	btnCancel.setVisibility(View.GONE);
    	btnFinish.setVisibility(View.GONE);
    	boolean hadButton = false;
    	// Send is also shown for documents opened with the ToRead catalog, whatever their bits
    	// are.
    	if((actionSet & 2) == 2||Catalog==DocumentCatalog.ToRead.getValue()){
    		
    		btnSend.setVisibility(View.VISIBLE);
    		hadButton = true;
    		/*********************************************************会签***************************************************************/
    		Utility.println("doc.Catalog:" + doc.Catalog);
    		// For consign documents, only the label and background of the send button change. The
    		// click handler is the same, and AsyncTaskNextStep branches on doc.Catalog.
    		if (doc.Catalog==DocumentCatalog.ConSign.getValue()) {
				btnSend.setText("提交会签");
				btnSend.setBackgroundResource(R.drawable.btn_common1);
			}
    		
    		// In ToRead mode, the send label is replaced and the comment box is prefilled with a
    		// fixed text, so the user can submit without typing.
    		if(Catalog==DocumentCatalog.ToRead.getValue()){    	
    			btnSend.setText("提交已阅");
    			txtPostil.setText("已阅");
    			btnSend.setBackgroundResource(R.drawable.btn_common1);
    		}
    		
    	}
    	
    	// A bit is set when a bitwise AND with it gives the bit back. For example, 10 & 8 == 8, so
    	// actionSet 10 shows send back as well as send.
    	if((actionSet & 8) == 8){
    		btnDBack.setVisibility(View.VISIBLE);
    		hadButton = true;
    	}
    	if((actionSet & 4) == 4){
    		btnCancel.setVisibility(View.VISIBLE);
    		hadButton = true;
    	}
    	if((actionSet & 64) == 64){
    		btnFinish.setVisibility(View.VISIBLE);
    		hadButton = true;
    	}
    	
    	if(hadButton){ 
    		pnlButtonBar.setVisibility(View.VISIBLE);
    		txtPostil.setVisibility(View.VISIBLE);
    		btnWord.setVisibility(View.VISIBLE);
    	}
    	else{
    		pnlButtonBar.setVisibility(View.GONE);
    		txtPostil.setVisibility(View.GONE);
    		btnWord.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Asks GetStepList for the flow steps while progStep is visible. A call while a step request
     * runs is ignored.
     */
    private void requestStepList(){
    	if(taskStep != null && taskStep.getStatus().equals(Status.RUNNING)){	
			Utility.println("taskStep is busy");
		}else{	
			progStep.setVisibility(View.VISIBLE);
			RequestPacket request = new RequestPacket();
			request.serviceNameSpace = Utility.getServiceNameSpace(this);
			request.servicePath = "/DocFlowInterFace.asmx";
			request.action = "GetStepList";
			request.addArgument("authCode", Utility.getTicket(this).AuthCode);
			request.addArgument("docId", id);
			
			taskStep = (AsyncTaskStep)AsyncTaskPool.addTask(new AsyncTaskStep());
        	if(taskStep != null){
	    		taskStep.execute(request);    		
        	}
		}
    }
    
    /**
     * Installs a new StepAdapter over the returned steps and logs each StepId. The null check
     * guards only the logging loop.
     */
    private void bindStepList(ArrayList<Step> stepList){
    	progStep.setVisibility(View.GONE);
    	stepAdapter = new StepAdapter(stepList);
    	listStep.setAdapter(stepAdapter);
    	if(stepList != null){
    		for(Step step : stepList){
    			Utility.println("stepId=" + step.StepId);
    		}
    	}
    }
    
    /**
     * Builds the options menu from the doc.ActionSet present at the time: bit 32 adds circulate
     * and bit 16 adds delete. The string resource ids double as item ids, which
     * onOptionsItemSelected switches on. The order values 0 and 2 place circulate before delete.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	Utility.println("&32=" + (doc.ActionSet & 32));
    	if((doc.ActionSet & 32)==32){
	    	menu.add(0, R.string.office_detail_option_circulate, 0, R.string.office_detail_option_circulate);
    	}
    	
    	if((doc.ActionSet & 16)==16){
	    	menu.add(0, R.string.office_detail_option_delete, 2, R.string.office_detail_option_delete);
    	}
    	return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Delete asks for a reason in a dialog and sends Delete with that reason. An empty reason only
     * shows a toast. Circulate opens ContactTab for selection, and the request is sent from
     * onActivityResult. Every item returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	switch(item.getItemId()){
    		case R.string.office_detail_option_delete:
    			final EditText txtReason = new EditText(this);
    			txtReason.setHint(R.string.office_detail_delete_reason);
    			txtReason.setLines(2);
    			new AlertDialog.Builder(this)
    				.setTitle(getString(R.string.office_detail_delete_title))
    				.setView(txtReason)
    				.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton){
							// When a delete is already running, the tap only logs and no second
							// request is built.
							if(taskDelete != null && taskDelete.getStatus().equals(Status.RUNNING)){
    							Utility.println("taskDelete is busy");
    						}else{
    							dialog.dismiss();
    							String reason = txtReason.getText().toString();
    							// The dialog is dismissed before the reason is checked. With an
    							// empty reason, the user has to reopen the menu to try again.
    							if(reason.length() <= 0){
    								Utility.showToast(OfficeDetail.this, R.string.office_detail_delete_reason_empty, Toast.LENGTH_SHORT);
    							}else{
    								Utility.showWaitDialog(OfficeDetail.this, R.string.alert_wait, false);
    								RequestPacket request = new RequestPacket();
    					    		request.serviceNameSpace = Utility.getServiceNameSpace(OfficeDetail.this);
    					    		request.servicePath = "/DocFlowInterFace.asmx";
    					    		request.action = "Delete";
    					    		request.addArgument("authCode", Utility.getTicket(OfficeDetail.this).AuthCode);
    					    		request.addArgument("docId", id);
    					    		request.addArgument("reason", reason);
    					    		// If the pool gives no task, the wait dialog opened just above
    					    		// is closed again so the screen does not stay blocked.
    					    		taskDelete = (AsyncTaskDelete)AsyncTaskPool.addTask(new AsyncTaskDelete());
    					    		if(taskDelete != null)
    					    			taskDelete.execute(request);
    					    		else
    					    			Utility.cancelWaitDialog();
    							}
    						}
						}
                	}).setNeutralButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton){
							dialog.dismiss();
						}
                	}).create().show();
    			break;
    		case R.string.office_detail_option_circulate:
    			Intent intent = new Intent(OfficeDetail.this, ContactTab.class);
				intent.putExtra("SelectEmployee", true);
				intent.putExtra("Title", getString(R.string.office_detail_selectempl));
				startActivityForResult(intent, REQUEST_SELECT_EMPLOYEE_CIRCULATE);
    			break;
    	}
    	return true;
    }
	
	/**
	 * Dispatches clicks for every button registered in initView. Nav buttons set currNav and
	 * redraw. Send, send back and finish all need a non-empty comment before they contact the
	 * server. Cancel sends at once, without confirming.
	 */
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.btnBack:
				goBack();
				break;
			case R.id.btnRefresh:
				refresh();
				break;
			case R.id.btnForm:
				this.currNav = 0;
				bindNavBar();
				break;
			case R.id.btnPostil:
				this.currNav = 1;
				bindNavBar();
				break;
			case R.id.btnFlowPath:
				this.currNav = 2;
				bindNavBar();
				break;
			case R.id.btnWord:
				// Preset words come from the static items cache when present. Otherwise
				// GetPresetWords is requested with type 0 behind a wait dialog, and
				// AsyncTaskPresetWords fills the cache.
				if(taskPresetWords != null && taskPresetWords.getStatus().equals(Status.RUNNING)){	
					Utility.println("taskPresetWords is busy");
				}else{	
					if(items != null){
						showPresetWords(items);
					}else{
						Utility.showWaitDialog(OfficeDetail.this, R.string.alert_wait, false);
						RequestPacket request = new RequestPacket();
			    		request.serviceNameSpace = Utility.getServiceNameSpace(OfficeDetail.this);
			    		request.servicePath = "/DocFlowInterFace.asmx";
			    		request.action = "GetPresetWords";
			    		request.addArgument("authCode", Utility.getTicket(OfficeDetail.this).AuthCode);
			    		request.addArgument("type", 0);
			    		taskPresetWords = (AsyncTaskPresetWords)AsyncTaskPool.addTask(new AsyncTaskPresetWords());
			    		if(taskPresetWords != null)
			    			taskPresetWords.execute(request);
			    		else
			    			Utility.cancelWaitDialog();
					}
				}
				break;
			case R.id.btnDBack:
				// Send back first requires a comment, then asks GetPrevStep for the target step.
				// The actual SendBack request is sent from showPrevStep after the user confirms.
				if(taskPrevStep != null && taskPrevStep.getStatus().equals(Status.RUNNING)){	
					Utility.println("taskPrevStep is busy");
				}else{	
					if(txtPostil.getText().length() <= 0){
						Utility.showToast(this, getString(R.string.office_detail_txtpostil), Toast.LENGTH_LONG);
					}else{
						Utility.showWaitDialog(this, R.string.alert_wait, false);
						RequestPacket request = new RequestPacket();
			    		request.serviceNameSpace = Utility.getServiceNameSpace(this);
			    		request.servicePath = "/DocFlowInterFace.asmx";
			    		request.action = "GetPrevStep";
			    		request.addArgument("authCode", Utility.getTicket(this).AuthCode);
			    		request.addArgument("docId", id);
			    		taskPrevStep = (AsyncTaskPrevStep)AsyncTaskPool.addTask(new AsyncTaskPrevStep());
			    		if(taskPrevStep != null)
			    			taskPrevStep.execute(request);
			    		else
			    			Utility.cancelWaitDialog();
					}
				}
				break;
			case R.id.btnSend:
				if(taskNextStep != null && taskNextStep.getStatus().equals(Status.RUNNING)){	
					Utility.println("taskNextStep is busy");
				}else{	
					// An empty comment blocks sending with a long toast, and no request is made.
					if(txtPostil.getText().length() <= 0){
						Utility.showToast(this, getString(R.string.office_detail_txtpostil), Toast.LENGTH_LONG);
					}else{
						Utility.showWaitDialog(this, R.string.alert_wait, false);
						// ToRead documents post signDocReadNotice with the user id and comment,
						// identifying the user by UserId rather than authCode. Other documents ask
						// GetNextStep, and AsyncTaskNextStep continues from there.
						if (Catalog==DocumentCatalog.ToRead.getValue()){
							RequestPacket request = new RequestPacket();
				    		request.serviceNameSpace = Utility.getServiceNameSpace(this);
				    		request.servicePath = "/DocFlowInterFace.asmx";
				    		request.action = "signDocReadNotice";
				    		request.addArgument("userid", Utility.getTicket(this).UserId);
				    		request.addArgument("docId", id);
				    		request.addArgument("strPostilInfo", txtPostil.getText().toString());
				    		taskread = (AsyncTaskRead )AsyncTaskPool.addTask(new AsyncTaskRead());
				    		if(taskread != null)
				    			taskread.execute(request);
				    		else
				    			Utility.cancelWaitDialog();
						}
						else{
							RequestPacket request = new RequestPacket();
				    		request.serviceNameSpace = Utility.getServiceNameSpace(this);
				    		request.servicePath = "/DocFlowInterFace.asmx";
				    		request.action = "GetNextStep";
				    		request.addArgument("authCode", Utility.getTicket(this).AuthCode);
				    		request.addArgument("docId", id);
				    		taskNextStep = (AsyncTaskNextStep)AsyncTaskPool.addTask(new AsyncTaskNextStep());
				    		if(taskNextStep != null)
				    			taskNextStep.execute(request);
				    		else
				    			Utility.cancelWaitDialog();
						}
					}
				}
				break;
			// Finish checks for a comment, asks for confirmation, and then sends Finish with the
			// comment text as "postil".
			case R.id.btnFinish:
				if(txtPostil.getText().length() <= 0){
					Utility.showToast(this, getString(R.string.office_detail_txtpostil), Toast.LENGTH_LONG);
				}else{
					new AlertDialog.Builder(this)
					.setCancelable(true)
					.setTitle(R.string.alert_title)
					.setMessage(R.string.office_detail_finish_ask)
					.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton){
							if(taskFinish != null && taskFinish.getStatus().equals(Status.RUNNING)){
								Utility.println("taskFinish is busy");
							}else{
								dialog.dismiss();
								Utility.showWaitDialog(OfficeDetail.this, R.string.alert_wait, false);
								RequestPacket request = new RequestPacket();
					    		request.serviceNameSpace = Utility.getServiceNameSpace(OfficeDetail.this);
					    		request.servicePath = "/DocFlowInterFace.asmx";
					    		request.action = "Finish";
					    		request.addArgument("authCode", Utility.getTicket(OfficeDetail.this).AuthCode);
					    		request.addArgument("docId", id);
					    		request.addArgument("postil", txtPostil.getText().toString());
					    		taskFinish = (AsyncTaskFinish)AsyncTaskPool.addTask(new AsyncTaskFinish());
					    		if(taskFinish != null)
					    			taskFinish.execute(request);
					    		else
					    			Utility.cancelWaitDialog();
							}
						}	
					}).setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton){
							dialog.dismiss();
						}
					}).create().show();
				}
				break;
			// Cancel needs neither a comment nor a confirmation. On success, AsyncTaskCancel
			// reloads the whole screen.
			case R.id.btnCancel:
				if(taskCancel != null && taskCancel.getStatus().equals(Status.RUNNING)){	
					Utility.println("taskCancel is busy");
				}else{	
					Utility.showWaitDialog(this, R.string.alert_wait, false);
					RequestPacket request = new RequestPacket();
		    		request.serviceNameSpace = Utility.getServiceNameSpace(this);
		    		request.servicePath = "/DocFlowInterFace.asmx";
		    		request.action = "Cancel";
		    		request.addArgument("authCode", Utility.getTicket(this).AuthCode);
		    		request.addArgument("docId", id);
		    		taskCancel = (AsyncTaskCancel)AsyncTaskPool.addTask(new AsyncTaskCancel());
		    		if(taskCancel != null)
		    			taskCancel.execute(request);
		    		else
		    			Utility.cancelWaitDialog();
				}
				break;
		}
	}
	
	/**
	 * Drops the three list adapters, then reloads everything through bindData. The step adapter
	 * ends up null, so bindNavBar requests the step list again when the flow tab is open.
	 */
	private void refresh(){   	
    	if(stepAdapter != null){
    		stepAdapter.clear();
    		stepAdapter.notifyDataSetChanged();
    		stepAdapter = null;
    	}
    	// PostilAdapter.clear does not notify, so the custom list is cleared directly through
    	// listPostil.Clear.
    	if(postilAdapter != null){
    		postilAdapter.clear();
    		postilAdapter = null;
    		listPostil.Clear();
    	}
    	if(attachAdapter != null){
    		attachAdapter.clear();
    		attachAdapter.notifyDataSetChanged();
    		attachAdapter = null;
    	}
    	bindData();
    }
	
	/**
	 * Consign path: sends SendNext with empty stepId and transactor, so no step dialog is shown.
	 * No wait dialog is opened here. nextSetpUser stays untouched, which is why AsyncTaskSendNext
	 * falls back to its consign branch when it is null.
	 */
	private void sendConSign(){
    	if(taskSendNext != null && taskSendNext.getStatus().equals(Status.RUNNING)){	
			Utility.println("taskSendNext is busy");
		}else{
    		RequestPacket request = new RequestPacket();
    		request.serviceNameSpace = Utility.getServiceNameSpace(this);
    		request.servicePath = "/DocFlowInterFace.asmx";
    		request.action = "SendNext";
    		request.addArgument("authCode", Utility.getTicket(this).AuthCode);
    		request.addArgument("docId", id);
    		request.addArgument("stepId", "");
    		request.addArgument("transactor", "");
    		request.addArgument("postil", txtPostil.getText().toString());
    		
    		taskSendNext = (AsyncTaskSendNext)AsyncTaskPool.addTask(new AsyncTaskSendNext());
            if(taskSendNext != null){
        		taskSendNext.execute(request);   	
            }
		}      	
    }
	
	/**
	 * Builds the send dialog for the next step from the GetNextStep reply. Its layout holds hidden
	 * labels for the step id and the chosen transactor id, and OK reads both labels back. What the
	 * transactor area shows depends on how many ids step.Transactor contains.
	 */
	private void showNextStep(Step step){
		LayoutInflater inflater = getLayoutInflater();
		final View v = inflater.inflate(R.layout.next_step, null);
		final TextView labName = (TextView)v.findViewById(R.id.labName);
		final TextView labTransactor = (TextView)v.findViewById(R.id.labTransactor);
		final TextView labTransactorId = (TextView)v.findViewById(R.id.labTransactorId);
		final TextView labStepId = (TextView)v.findViewById(R.id.labStepId);
		final Button btnBind = (Button)v.findViewById(R.id.btnBind);
		final Spinner ddlTransactor = (Spinner)v.findViewById(R.id.ddlTransactor);
		final CheckBox chkSMS = (CheckBox)v.findViewById(R.id.chkSMS);
		labStepId.setText(step.StepId);
		labName.setText(getString(R.string.office_send_stepname) + step.Title);
		// No transactor yet: only the bind button is shown. It stores this dialog's view in
		// tmpView and opens ContactTab. onActivityResult then fills the labels and hides the
		// button.
		if(step.Transactor.length() <= 0){
			btnBind.setVisibility(View.VISIBLE);
			btnBind.setOnClickListener(new android.view.View.OnClickListener(){
				public void onClick(View button) {
					tmpView = v;
					Intent intent = new Intent(OfficeDetail.this, ContactTab.class);
					intent.putExtra("SelectEmployee", true);
					intent.putExtra("Title", getString(R.string.office_detail_selectempl));
					startActivityForResult(intent, REQUEST_SELECT_EMPLOYEE_NEXTSTEP);
				}
			});
		}else if(step.Transactor.indexOf(",") < 0){
			labTransactor.setText(getString(R.string.office_send_transactor) + step.TransactorName);
			labTransactorId.setText(step.Transactor);
		}else{
			// Several ids: the spinner lists the names from TransactorName split on commas. The
			// names are assumed to line up with the ids by position. For example, with ids "u1,u2"
			// and names "Ann,Bob", picking position 1 stores "u2".
			final String[] emplIds = step.Transactor.split(","); 
			SpinnerAdapter spinnerAdapter = new SpinnerAdapter(step.TransactorName);
			ddlTransactor.setVisibility(View.VISIBLE);
			ddlTransactor.setAdapter(spinnerAdapter);
			// Pre-fills the first id, so OK works even when the listener has not fired yet.
			labTransactorId.setText(emplIds[0]);
			ddlTransactor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> arg0, View arg1,int position, long arg3) {
					Utility.println(emplIds[position]);
					labTransactorId.setText(emplIds[position]);
				}
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}	
			});
		}
		// OK sends SendNext with the step id, the chosen transactor and the comment. The dialog is
		// dismissed only when the task actually starts.
		new AlertDialog.Builder(this)
			.setCancelable(true)
			.setTitle(R.string.office_send_title)
			.setView(v)
			.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){
					if(taskSendNext != null && taskSendNext.getStatus().equals(Status.RUNNING)){
						Utility.println("taskSendNext is busy");
					}else{
						Utility.showWaitDialog(OfficeDetail.this, R.string.alert_wait, false);
						RequestPacket request = new RequestPacket();
			    		request.serviceNameSpace = Utility.getServiceNameSpace(OfficeDetail.this);
			    		request.servicePath = "/DocFlowInterFace.asmx";
			    		request.action = "SendNext";
			    		request.addArgument("authCode", Utility.getTicket(OfficeDetail.this).AuthCode);
			    		request.addArgument("docId", id);
			    		request.addArgument("stepId", labStepId.getText().toString());
			    		request.addArgument("transactor", labTransactorId.getText().toString());
			    		request.addArgument("postil", txtPostil.getText().toString());
			    		// Remembered for AsyncTaskSendNext, which removes the document from the
			    		// to-do list only when the next transactor is someone else.
			    		nextSetpUser = labTransactorId.getText().toString();
			    		// SMS number lookup: first the CheckBox tag, which onActivityResult sets
			    		// after a ContactTab pick, then the local DBEmployee record for the chosen
			    		// id. If neither yields a number, no "mobile" argument is sent and no SMS
			    		// follows.
			    		if(chkSMS.isChecked()){
							String mobile = (String)chkSMS.getTag();
							if(mobile == null){
								DBEmployee db = new DBEmployee(OfficeDetail.this);
								Employee empl = db.getEmployee(labTransactorId.getText().toString());
								
								if(empl != null)
									 mobile = empl.MobilePhone;
							}
							if(mobile != null)
								request.addArgument("mobile", mobile);
						}
			    		
			    		taskSendNext = (AsyncTaskSendNext)AsyncTaskPool.addTask(new AsyncTaskSendNext());
			            if(taskSendNext != null){
			        		taskSendNext.execute(request);   	
			        		dialog.dismiss();
			            } else
			            	Utility.cancelWaitDialog();
					}
				}
			}).setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int whichButton){
					dialog.dismiss();
				}
			}).create().show();
	}
	
	/**
	 * Builds the send-back dialog from the GetPrevStep reply, reusing the next_step layout. It
	 * also shows the chkSendStart box and always displays the single returned transactor. OK sends
	 * SendBack with the comment, plus optional toFirst and mobile arguments.
	 */
	private void showPrevStep(Step step){
		LayoutInflater inflater = getLayoutInflater();
		final View v = inflater.inflate(R.layout.next_step, null);
		final TextView labName = (TextView)v.findViewById(R.id.labName);
		final TextView labTransactor = (TextView)v.findViewById(R.id.labTransactor);
		final TextView labTransactorId = (TextView)v.findViewById(R.id.labTransactorId);
		final TextView labStepId = (TextView)v.findViewById(R.id.labStepId);
		final CheckBox chkSMS = (CheckBox)v.findViewById(R.id.chkSMS);
		// The same layout as the next-step dialog, with chkSendStart made visible. Only this
		// dialog uses that box.
		final CheckBox chkSendStart = (CheckBox)v.findViewById(R.id.chkSendStart);
		chkSendStart.setVisibility(View.VISIBLE);
		labStepId.setText(step.StepId);
		labName.setText(getString(R.string.office_back_stepname) + step.Title);
		labName.setSingleLine();
		labTransactor.setText(getString(R.string.office_send_transactor) + step.TransactorName);
		labTransactorId.setText(step.Transactor);
		// Stored as soon as the dialog opens, before the user confirms. AsyncTaskSendBack reads it
		// afterwards.
		preStepUser = step.Transactor;
		new AlertDialog.Builder(this)
			.setCancelable(true)
			.setTitle(R.string.office_back_title)
			.setView(v)
			.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){
					if(taskSendBack != null && taskSendBack.getStatus().equals(Status.RUNNING)){
						Utility.println("taskSendBack is busy");
					}else{
						Utility.showWaitDialog(OfficeDetail.this, R.string.alert_wait, false);
						RequestPacket request = new RequestPacket();
			    		request.serviceNameSpace = Utility.getServiceNameSpace(OfficeDetail.this);
			    		request.servicePath = "/DocFlowInterFace.asmx";
			    		request.action = "SendBack";
			    		request.addArgument("authCode", Utility.getTicket(OfficeDetail.this).AuthCode);
			    		request.addArgument("docId", id);
			    		request.addArgument("postil", txtPostil.getText().toString());
			    		// "toFirst" is sent only when the box is checked. Otherwise the argument
			    		// is left out.
			    		if(chkSendStart.isChecked()){
			    			request.addArgument("toFirst", "true");
			    		}
			    		if(chkSMS.isChecked()){
							String mobile = (String)chkSMS.getTag();
							if(mobile == null){
								DBEmployee db = new DBEmployee(OfficeDetail.this);
								Employee empl = db.getEmployee(labTransactorId.getText().toString());
								
								if(empl != null)
									 mobile = empl.MobilePhone;
							}
							if(mobile != null)
								request.addArgument("mobile", mobile);
						}
			    		
			    		taskSendBack = (AsyncTaskSendBack)AsyncTaskPool.addTask(new AsyncTaskSendBack());
			            if(taskSendBack != null){
			        		taskSendBack.execute(request);   	
			        		dialog.dismiss();
			            } else
			            	Utility.cancelWaitDialog();
					}
				}
			}).setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int whichButton){
					dialog.dismiss();
				}
			}).create().show();
	}
	
	/**
	 * Single-choice list with no preselection (checked item -1). Picking an entry replaces the
	 * whole comment text with that phrase and closes the dialog.
	 */
	private void showPresetWords(final CharSequence[] items){
		new AlertDialog.Builder(this)
			.setCancelable(true)
			.setTitle(R.string.office_detail_fromword_title)
			.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,final int which){
					txtPostil.setText(items[which]);
					dialog.dismiss();
				}
			})
			.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int whichButton){
					dialog.dismiss();
				}
			}).create().show();
	}
	
	/**
	 * Short form for the step-menu insert: no preset name and autoSend false, so the dialog title
	 * goes through the office_flow_new_title format.
	 */
	private void createStep(int stepNum, String title){
		createStep(stepNum, title, null, false);
	}
	
	/**
	 * Dialog for inserting a step at stepNum, which is kept in a hidden label and sent as both
	 * "position" and step.StepNum. Both the name and the transactor text must be non-empty before
	 * InsertStep is sent. With autoSend true, the given title is used as is, instead of being
	 * formatted.
	 */
	private void createStep(int stepNum, String title, String stepName, boolean autoSend){
		LayoutInflater inflater = getLayoutInflater();
		final View v = inflater.inflate(R.layout.new_step, null);
		final EditText txtName = (EditText)v.findViewById(R.id.txtName);
		final EditText txtTransactor = (EditText)v.findViewById(R.id.txtTransactor);
		final TextView labTransactorId = (TextView)v.findViewById(R.id.labTransactorId);
		final TextView labStepId = (TextView)v.findViewById(R.id.labStepId);
		Button btnBind = (Button)v.findViewById(R.id.btnBind);
		Button btnClear = (Button)v.findViewById(R.id.btnClear);
		labStepId.setText(String.valueOf(stepNum));
		if(stepName != null){
			txtName.setText(stepName);
		}
		String dialogTitle;
		if(autoSend)
			dialogTitle = title;
		else
			dialogTitle = Utility.format(getString(R.string.office_flow_new_title), title);
		new AlertDialog.Builder(this)
			.setCancelable(true)
			.setTitle(dialogTitle)
			.setView(v)
			.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){
					// Both checks run, so with both fields empty the user sees two toasts in a
					// row.
					boolean checkData = true;
					if(txtName.getText().length() <= 0){
						Toast.makeText(OfficeDetail.this, R.string.office_flow_new_name_empty, Toast.LENGTH_SHORT).show();
						checkData = false;
					}
					if(txtTransactor.getText().length() <= 0){
						Toast.makeText(OfficeDetail.this, R.string.office_flow_new_transactor_empty, Toast.LENGTH_SHORT).show();
						checkData = false;
					}
					if(checkData){
						if(taskNewStep != null && taskNewStep.getStatus().equals(Status.RUNNING)){
							Utility.println("taskNewStep is busy");
							return;
						}else{
							Utility.showWaitDialog(OfficeDetail.this, R.string.alert_wait, false);
							RequestPacket request = new RequestPacket();
				    		request.serviceNameSpace = Utility.getServiceNameSpace(OfficeDetail.this);
				    		request.servicePath = "/DocFlowInterFace.asmx";
				    		request.action = "InsertStep";
				    		request.addArgument("authCode", Utility.getTicket(OfficeDetail.this).AuthCode);
				    		request.addArgument("docId", id);
				    		// The hidden label holds the number set above. For example, inserting
				    		// after step 3 gives "4", which becomes both the position argument and
				    		// StepNum 4.
				    		request.addArgument("position", labStepId.getText().toString());
				    		Step step = new Step();
				    		step.DocumentId = id;
				    		step.Title = txtName.getText().toString();
				    		step.Transactor = labTransactorId.getText().toString();
				    		step.TransactorName = txtTransactor.getText().toString();
				    		// The Step is sent as a request argument. Transactor holds the
				    		// comma-joined ids and TransactorName the matching names, both filled
				    		// by the ContactTab result.
				    		step.StepNum = Integer.parseInt(labStepId.getText().toString());
				    		request.addArgument("step", step);
				    		taskNewStep = (AsyncTaskNewStep)AsyncTaskPool.addTask(new AsyncTaskNewStep());
				    		if(taskNewStep != null){
				    			taskNewStep.execute(request);
				    		}else{
				    			Utility.cancelWaitDialog();
				    			return;
				    		}
						}
					}
					dialog.dismiss();
				}
			}).setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int whichButton){
					dialog.dismiss();
				}
			}).create().show();
		// The bind and clear buttons are wired after show(). They live in the inflated view v, so
		// the order does not matter. Bind stores v in tmpView so onActivityResult can fill this
		// dialog's fields.
		btnBind.setOnClickListener(new android.view.View.OnClickListener(){
			public void onClick(View arg0) {
				tmpView = v;
				Intent intent = new Intent(OfficeDetail.this, ContactTab.class);
				intent.putExtra("SelectEmployee", true);
				if(labTransactorId.getText().length() > 0){
					intent.putExtra("DefaultSelected", labTransactorId.getText() + ",");
				}
				intent.putExtra("Title", getString(R.string.office_detail_selectempl));
				startActivityForResult(intent, REQUEST_SELECT_EMPLOYEE_NEWSTEP);
			}
		});
		// Clears both the visible names and the hidden ids, so they cannot drift apart.
		btnClear.setOnClickListener(new android.view.View.OnClickListener(){
			public void onClick(View arg0) {
				labTransactorId.setText("");
				txtTransactor.setText("");
			}
		});
	}
	
	/**
	 * Asks for confirmation, then sends DeleteStep for the given step id. On success,
	 * AsyncTaskDelStep reloads only the step list.
	 */
	private void deleteStep(final String stepId, String stepName){
		new AlertDialog.Builder(this)
			.setCancelable(true)
			.setTitle(R.string.alert_title)
			.setMessage(Utility.format(getString(R.string.office_flow_del_ask), stepName))
			.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){	
					if(taskDelStep != null && taskDelStep.getStatus().equals(Status.RUNNING)){
						Utility.println("taskDelStep is busy");
					}else{
						Utility.showWaitDialog(OfficeDetail.this, R.string.alert_wait, false);
						RequestPacket request = new RequestPacket();
			    		request.serviceNameSpace = Utility.getServiceNameSpace(OfficeDetail.this);
			    		request.servicePath = "/DocFlowInterFace.asmx";
			    		request.action = "DeleteStep";
			    		request.addArgument("authCode", Utility.getTicket(OfficeDetail.this).AuthCode);
			    		request.addArgument("docId", id);
			    		request.addArgument("stepId", stepId);
			    		taskDelStep = (AsyncTaskDelStep)AsyncTaskPool.addTask(new AsyncTaskDelStep());
			    		if(taskDelStep != null){
			    			taskDelStep.execute(request);
			    			dialog.dismiss();
			    		} else
			    			Utility.cancelWaitDialog();
					}
				}	
			}).setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int whichButton){
					dialog.dismiss();
				}
			}).create().show();
	}
	
	/**
	 * Asks for confirmation, then sends OverleapTo with the given step id. On success,
	 * AsyncTaskOverleap reloads the whole screen.
	 */
	private void overleapTo(final String stepId, String stepName){
		new AlertDialog.Builder(this)
			.setCancelable(true)
			.setTitle(R.string.alert_title)
			.setMessage(Utility.format(getString(R.string.office_flow_overleap_ask), stepName))
			.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){	
					if(taskOverleap != null && taskOverleap.getStatus().equals(Status.RUNNING)){
						Utility.println("taskOverleap is busy");
					}else{
						dialog.dismiss();
						Utility.showWaitDialog(OfficeDetail.this, R.string.alert_wait, false);
						RequestPacket request = new RequestPacket();
			    		request.serviceNameSpace = Utility.getServiceNameSpace(OfficeDetail.this);
			    		request.servicePath = "/DocFlowInterFace.asmx";
			    		request.action = "OverleapTo";
			    		request.addArgument("authCode", Utility.getTicket(OfficeDetail.this).AuthCode);
			    		request.addArgument("docId", id);
			    		request.addArgument("stepId", stepId);
			    		taskOverleap = (AsyncTaskOverleap)AsyncTaskPool.addTask(new AsyncTaskOverleap());
			    		if(taskOverleap != null){
			    			taskOverleap.execute(request);
			    		} else
			    			Utility.cancelWaitDialog();
					}
				}
			}).setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int whichButton){
					dialog.dismiss();
				}
			}).create().show();
	}
	
	/**
	 * Handles the employee lists returned by ContactTab. Each case checks RESULT_OK first, so
	 * parms is read only then. The request code decides whether the list fills a dialog held in
	 * tmpView, binds members to bindStepId, or starts a circulation.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent parms){
		switch(requestCode){
			// Next-step selection uses only the first employee. It hides the bind button, shows
			// the name, stores the id and keeps the mobile number in the SMS box's tag for the OK
			// handler.
			case REQUEST_SELECT_EMPLOYEE_NEXTSTEP:
				if (resultCode == RESULT_OK && tmpView != null){
					TextView labTransactor = (TextView)tmpView.findViewById(R.id.labTransactor);
					TextView labTransactorId = (TextView)tmpView.findViewById(R.id.labTransactorId);
					CheckBox chkSMS = (CheckBox)tmpView.findViewById(R.id.chkSMS);
					Button btnBind = (Button)tmpView.findViewById(R.id.btnBind);
					btnBind.setVisibility(View.GONE);
					ArrayList<Employee> empls = parms.getExtras().getParcelableArrayList("Employees");
					if(empls.size() > 0){
						labTransactor.setText(getString(R.string.office_send_transactor) + empls.get(0).RealName);
						labTransactorId.setText(empls.get(0).UserId);
						chkSMS.setTag(empls.get(0).MobilePhone);
					}
				}
				break;
			// New-step selection keeps every employee. For example, Ann (u1) and Bob (u2) give
			// names "Ann,Bob" and ids "u1,u2". An empty list sets both to "".
			case REQUEST_SELECT_EMPLOYEE_NEWSTEP:
				if (resultCode == RESULT_OK && tmpView != null){
					EditText txtTransactor = (EditText)tmpView.findViewById(R.id.txtTransactor);
					TextView labTransactorId = (TextView)tmpView.findViewById(R.id.labTransactorId);
					ArrayList<Employee> empls = parms.getExtras().getParcelableArrayList("Employees");
					StringBuilder names = new StringBuilder();
					StringBuilder ids = new StringBuilder();
					for(int i=0; i<empls.size(); i++){
						names.append(empls.get(i).RealName);
						ids.append(empls.get(i).UserId);
						// The comma goes only between entries, never after the last one.
						if(i < empls.size() - 1){
							names.append(",");
							ids.append(",");
						}
					}
					txtTransactor.setText(names.toString());
					labTransactorId.setText(ids.toString());
				}
				break;
			// Member binding needs a pending bindStepId. The chosen ids are joined through
			// StringResult.toString and sent as emplIds.
			case REQUEST_SELECT_EMPLOYEE_BINDSTEP:
				if(resultCode == RESULT_OK && bindStepId != null){
					if(taskBindMember != null && taskBindMember.getStatus().equals(Status.RUNNING)){
						Utility.println("taskBindMember is busy");
					}else{
						ArrayList<Employee> empls = parms.getExtras().getParcelableArrayList("Employees");
						if(empls.size() > 0){
							String[] ids = new String[empls.size()];
							for(int i=0; i<empls.size(); i++){
								ids[i] = empls.get(i).UserId;
							}
							Utility.showWaitDialog(this, R.string.alert_wait, false);
							RequestPacket request = new RequestPacket();
				    		request.serviceNameSpace = Utility.getServiceNameSpace(this);
				    		request.servicePath = "/DocFlowInterFace.asmx";
				    		request.action = "BindMember";
				    		request.addArgument("authCode", Utility.getTicket(this).AuthCode);
				    		request.addArgument("docId", id);
				    		request.addArgument("stepId", bindStepId);
				    		request.addArgument("emplIds", StringResult.toString(ids));
				    		taskBindMember = (AsyncTaskBindMember)AsyncTaskPool.addTask(new AsyncTaskBindMember());
				    		if(taskBindMember != null){
				    			taskBindMember.execute(request);
				    		}else{
				    			Utility.cancelWaitDialog();
				    			// When the pool gives no task, this break leaves bindStepId set.
				    			// In every other path, including an empty selection, it is cleared
				    			// below.
				    			break;
				    		}
						}
						bindStepId = null;
					}
				}
				break;
				
			// Circulation first confirms the selected count and names, for example 3 and
			// "Ann,Bob,Cy". Circulate is sent only after OK.
			case REQUEST_SELECT_EMPLOYEE_CIRCULATE:
				if(resultCode == RESULT_OK){
					if(taskCirculate != null && taskCirculate.getStatus().equals(Status.RUNNING)){
						Utility.println("taskCirculate is busy");
					}else{
						ArrayList<Employee> empls = parms.getExtras().getParcelableArrayList("Employees");
						if(empls.size() > 0){
							final String[] ids = new String[empls.size()];
							StringBuilder names = new StringBuilder();
							for(int i=0; i<empls.size(); i++){
								ids[i] = empls.get(i).UserId;
								names.append(empls.get(i).RealName);
								if(i < empls.size() - 1)
									names.append(",");
							}
							new AlertDialog.Builder(this)
							.setTitle(getString(R.string.alert_title))
							.setMessage(Utility.format(getString(R.string.office_detail_circulate_confirm), ids.length, names.toString()))
							.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton){
									dialog.dismiss();
									Utility.showWaitDialog(OfficeDetail.this, R.string.alert_wait, false);
									RequestPacket request = new RequestPacket();
						    		request.serviceNameSpace = Utility.getServiceNameSpace(OfficeDetail.this);
						    		request.servicePath = "/DocFlowInterFace.asmx";
						    		request.action = "Circulate";
						    		request.addArgument("authCode", Utility.getTicket(OfficeDetail.this).AuthCode);
						    		request.addArgument("docId", id);
						    		request.addArgument("emplIds", StringResult.toString(ids));
						    		taskCirculate = (AsyncTaskCirculate)AsyncTaskPool.addTask(new AsyncTaskCirculate());
						    		if(taskCirculate != null){
						    			taskCirculate.execute(request);
						    		} else
						    			Utility.cancelWaitDialog();
								}
							}).setNeutralButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int whichButton){
									dialog.dismiss();
								}
							}).create().show();
						}
					} 
				}
				break;
		}
	}
	
	/**
	 * Cancels each listed task that is still running, through AsyncTaskPool, before the activity
	 * is torn down. A reply arriving afterwards then takes the isCancelled path instead of
	 * touching views.
	 */
	@Override
	protected void onDestroy() {
		if(taskForm != null && taskForm.getStatus().equals(Status.RUNNING))
			AsyncTaskPool.cancelTask(taskForm);
		if(taskAttach != null && taskAttach.getStatus().equals(Status.RUNNING))
			AsyncTaskPool.cancelTask(taskAttach);
		if(taskPostil != null && taskPostil.getStatus().equals(Status.RUNNING))
			AsyncTaskPool.cancelTask(taskPostil);
		if(taskDoc != null && taskDoc.getStatus().equals(Status.RUNNING))
			AsyncTaskPool.cancelTask(taskDoc);
		if(taskStep != null && taskStep.getStatus().equals(Status.RUNNING))
			AsyncTaskPool.cancelTask(taskStep);
		if(taskPresetWords != null && taskPresetWords.getStatus().equals(Status.RUNNING))
			AsyncTaskPool.cancelTask(taskPresetWords);
		if(taskNextStep != null && taskNextStep.getStatus().equals(Status.RUNNING))
			AsyncTaskPool.cancelTask(taskNextStep);
		if(taskPrevStep != null && taskPrevStep.getStatus().equals(Status.RUNNING))
			AsyncTaskPool.cancelTask(taskPrevStep);
		if(taskSendNext != null && taskSendNext.getStatus().equals(Status.RUNNING))
			AsyncTaskPool.cancelTask(taskSendNext);
		if(taskDelStep != null && taskDelStep.getStatus().equals(Status.RUNNING))
			AsyncTaskPool.cancelTask(taskDelStep);
		if(taskOverleap != null && taskOverleap.getStatus().equals(Status.RUNNING))
			AsyncTaskPool.cancelTask(taskOverleap);
		if(taskNewStep != null && taskNewStep.getStatus().equals(Status.RUNNING))
			AsyncTaskPool.cancelTask(taskNewStep);
		if(taskBindMember != null && taskBindMember.getStatus().equals(Status.RUNNING))
			AsyncTaskPool.cancelTask(taskBindMember);
		if(taskSendBack != null && taskSendBack.getStatus().equals(Status.RUNNING))
			AsyncTaskPool.cancelTask(taskSendBack);
		if(taskCirculate != null && taskCirculate.getStatus().equals(Status.RUNNING))
			AsyncTaskPool.cancelTask(taskCirculate);
		if(taskDelete != null && taskDelete.getStatus().equals(Status.RUNNING))
			AsyncTaskPool.cancelTask(taskDelete);
		if(taskCancel != null && taskCancel.getStatus().equals(Status.RUNNING))
			AsyncTaskPool.cancelTask(taskCancel);
		if(taskFinish != null && taskFinish.getStatus().equals(Status.RUNNING))
			AsyncTaskPool.cancelTask(taskFinish);
		super.onDestroy();
	}
	
	@Override
    protected void onResume() {
    	super.onResume();
    }
	
	/**
	 * Loads the attachment list. Like the other request tasks, its background step fills a
	 * Message: arg1 holds an error string resource id, arg2 is set to 200 on success, and the
	 * Bundle carries the parsed payload.
	 */
	class AsyncTaskAttach extends AsyncTask<RequestPacket, Void, Message> {
		/**
		 * Sends the packet through TransServer and returns the Message after request returns. The
		 * ResponseHandler callbacks write their results into msg, which onPostExecute then reads.
		 */
		protected Message doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(OfficeDetail.this));
			server.request(request, new ResponseHandler() {
				// Only an exception whose exact class is ServerException maps to the server error
				// text, because the test is getClass().equals and not instanceof. Every other
				// exception, subclasses included, maps to the network error text.
				public void onError(Object sender, RequestPacket request, Exception exception) {
					System.out.println(request.action + " onError");
					if(exception.getClass().equals(ServerException.class))
						msg.arg1 = R.string.alert_ServerErr;
					else
						msg.arg1 = R.string.alert_NetWorkErr;
				}
				public void onReceive(Object sender, RequestPacket request, String result) {
					// Replies of two characters or less are treated as error codes and turned into
					// a message id by ErrorCode.getError. Longer replies are parsed as data.
					if(result.length() <= 2){
						msg.arg1 = ErrorCode.getError(result);
					}else{
						ArrayList<Attachment> arry = Attachment.parseArray(result);
						msg.arg2 = 200;
						Bundle data = new Bundle();
						data.putParcelableArrayList("List", arry);
						msg.setData(data);
					}
				}	
			});
			return msg;
		}
		/**
		 * Skips a cancelled task. Otherwise it binds the list on success or shows the error toast,
		 * then releases the task from the pool.
		 */
		protected void onPostExecute(Message msg) {
			if(isCancelled()){
				Utility.println(this.toString() + " had call cancel.");
				return;
			}
			if(msg.arg2 == 200){
				attachList = msg.getData().getParcelableArrayList("List");
				bindAttachList(attachList);
			}else{
				Utility.showToast(OfficeDetail.this, getString(msg.arg1), Toast.LENGTH_SHORT);
			}
			// Releasing the task in the pool happens on both the success and the failure path.
			AsyncTaskPool.finishTask(this);
		}
		/**
		 * When cancelled, the task is removed from the pool here, because onPostExecute returns
		 * early.
		 */
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}
	
	/**
	 * Sends BindMember. The reply goes through StringResult.parse and must read "true" for
	 * success. On success, the step adapter is dropped and only the step list is fetched again.
	 */
	class AsyncTaskBindMember extends AsyncTask<RequestPacket, Void, Message> {
		protected Message doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(OfficeDetail.this));
			server.request(request, new ResponseHandler() {
				public void onError(Object sender, RequestPacket request, Exception exception) {
					System.out.println(request.action + " onError");
					if(exception.getClass().equals(ServerException.class))
						msg.arg1 = R.string.alert_ServerErr;
					else
						msg.arg1 = R.string.alert_NetWorkErr;
				}
				public void onReceive(Object sender, RequestPacket request, String result) {
					if(result.length() <= 2){
						msg.arg1 = ErrorCode.getError(result);
					}else{
						// Boolean.parseBoolean returns true only for "true", ignoring case. Any
						// other text counts as failure and shows office_flow_bind_fail.
						result = StringResult.parse(result);
						boolean isSuccess = Boolean.parseBoolean(result);
						if(isSuccess)
							msg.arg2 = 200;
						else
							msg.arg1 = R.string.office_flow_bind_fail;
					}
				}	
			});
			return msg;
		}
		protected void onPostExecute(Message msg) {
			if(isCancelled()){
				Utility.println(this.toString() + " had call cancel.");
				return;
			}
			if(msg.arg2 == 200){
				Utility.showToast(OfficeDetail.this, R.string.office_flow_bind_success, Toast.LENGTH_SHORT);
				stepAdapter.clear();
				stepAdapter = null;
				requestStepList();
			}else{
				Utility.showToast(OfficeDetail.this, getString(msg.arg1), Toast.LENGTH_LONG);
			}
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}
	
	/**
	 * Sends Cancel and checks the reply the same true/false way. On success, the whole screen
	 * reloads through refresh, because the document's state changed.
	 */
	class AsyncTaskCancel extends AsyncTask<RequestPacket, Void, Message> {
		protected Message doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(OfficeDetail.this));
			server.request(request, new ResponseHandler() {
				public void onError(Object sender, RequestPacket request, Exception exception) {
					System.out.println(request.action + " onError");
					if(exception.getClass().equals(ServerException.class))
						msg.arg1 = R.string.alert_ServerErr;
					else
						msg.arg1 = R.string.alert_NetWorkErr;
				}
				public void onReceive(Object sender, RequestPacket request, String result) {
					if(result.length() <= 2){
						msg.arg1 = ErrorCode.getError(result);
					}else{
						result = StringResult.parse(result);
						boolean isSuccess = Boolean.parseBoolean(result);
						if(isSuccess)
							msg.arg2 = 200;
						else
							msg.arg1 = R.string.office_detail_cancel_fail;
					}
				}	
			});
			return msg;
		}
		protected void onPostExecute(Message msg) {
			if(isCancelled()){
				Utility.println(this.toString() + " had call cancel.");
				return;
			}
			if(msg.arg2 == 200){
				Utility.showToast(OfficeDetail.this, R.string.office_detail_cancel_success, Toast.LENGTH_SHORT);
				refresh();
			}else{
				Utility.showToast(OfficeDetail.this, getString(msg.arg1), Toast.LENGTH_LONG);
			}
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}
	
	/**
	 * Sends Circulate. Success and failure only produce a toast, and the screen is not reloaded.
	 */
	class AsyncTaskCirculate extends AsyncTask<RequestPacket, Void, Message> {
		protected Message doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(OfficeDetail.this));
			server.request(request, new ResponseHandler() {
				public void onError(Object sender, RequestPacket request, Exception exception) {
					System.out.println(request.action + " onError");
					if(exception.getClass().equals(ServerException.class))
						msg.arg1 = R.string.alert_ServerErr;
					else
						msg.arg1 = R.string.alert_NetWorkErr;
				}
				public void onReceive(Object sender, RequestPacket request, String result) {
					if(result.length() <= 2){
						msg.arg1 = ErrorCode.getError(result);
					}else{
						result = StringResult.parse(result);
						boolean isSuccess = Boolean.parseBoolean(result);
						if(isSuccess)
							msg.arg2 = 200;
						else
							msg.arg1 = R.string.office_send_fail;
					}
				}	
			});
			return msg;
		}
		protected void onPostExecute(Message msg) {
			if(isCancelled()){
				Utility.println(this.toString() + " had call cancel.");
				return;
			}
			if(msg.arg2 == 200){
				Utility.showToast(OfficeDetail.this, R.string.office_send_success, Toast.LENGTH_SHORT);
			}else{
				Utility.showToast(OfficeDetail.this, getString(msg.arg1), Toast.LENGTH_LONG);
			}
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}
	
	/**
	 * Sends DeleteStep. On success, the step adapter is cleared and set to null, and
	 * requestStepList reloads just the flow tab.
	 */
	class AsyncTaskDelStep extends AsyncTask<RequestPacket, Void, Message> {
		protected Message doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(OfficeDetail.this));
			server.request(request, new ResponseHandler() {
				public void onError(Object sender, RequestPacket request, Exception exception) {
					System.out.println(request.action + " onError");
					if(exception.getClass().equals(ServerException.class))
						msg.arg1 = R.string.alert_ServerErr;
					else
						msg.arg1 = R.string.alert_NetWorkErr;
				}
				public void onReceive(Object sender, RequestPacket request, String result) {
					if(result.length() <= 2){
						msg.arg1 = ErrorCode.getError(result);
					}else{
						result = StringResult.parse(result);
						boolean isSuccess = Boolean.parseBoolean(result);
						if(isSuccess)
							msg.arg2 = 200;
						else
							msg.arg1 = R.string.office_flow_del_fail;
					}
				}	
			});
			return msg;
		}
		protected void onPostExecute(Message msg) {
			if(isCancelled()){
				Utility.println(this.toString() + " had call cancel.");
				return;
			}
			if(msg.arg2 == 200){
				Utility.showToast(OfficeDetail.this, R.string.office_flow_del_success, Toast.LENGTH_SHORT);
				stepAdapter.clear();
				stepAdapter = null;
				requestStepList();
			}else{
				Utility.showToast(OfficeDetail.this, getString(msg.arg1), Toast.LENGTH_LONG);
			}
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}
	
	/**
	 * Sends Delete for the whole document. The outcome is reported by toast, and the activity
	 * stays open either way.
	 */
	class AsyncTaskDelete extends AsyncTask<RequestPacket, Void, Message> {
		protected Message doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(OfficeDetail.this));
			server.request(request, new ResponseHandler() {
				public void onError(Object sender, RequestPacket request, Exception exception) {
					System.out.println(request.action + " onError");
					if(exception.getClass().equals(ServerException.class))
						msg.arg1 = R.string.alert_ServerErr;
					else
						msg.arg1 = R.string.alert_NetWorkErr;
				}
				public void onReceive(Object sender, RequestPacket request, String result) {
					if(result.length() <= 2){
						msg.arg1 = ErrorCode.getError(result);
					}else{
						result = StringResult.parse(result);
						boolean isSuccess = Boolean.parseBoolean(result);
						if(isSuccess)
							msg.arg2 = 200;
						else
							msg.arg1 = R.string.office_detail_delete_fail;
					}
				}	
			});
			return msg;
		}
		protected void onPostExecute(Message msg) {
			if(isCancelled()){
				Utility.println(this.toString() + " had call cancel.");
				return;
			}
			if(msg.arg2 == 200){
				Utility.showToast(OfficeDetail.this, R.string.office_detail_delete_success, Toast.LENGTH_SHORT);
			}else{
				Utility.showToast(OfficeDetail.this, getString(msg.arg1), Toast.LENGTH_LONG);
			}
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}
	
	/**
	 * Loads the document header. On success, doc, the action buttons, the title and the flow tab
	 * all update from the same reply.
	 */
	class AsyncTaskDoc extends AsyncTask<RequestPacket, Void, Message> {
		protected Message doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(OfficeDetail.this));
			server.request(request, new ResponseHandler() {
				public void onError(Object sender, RequestPacket request, Exception exception) {
					System.out.println(request.action + " onError");
					if(exception.getClass().equals(ServerException.class))
						msg.arg1 = R.string.alert_ServerErr;
					else
						msg.arg1 = R.string.alert_NetWorkErr;
				}
				public void onReceive(Object sender, RequestPacket request, String result) {
					if(result.length() <= 2){
						msg.arg1 = ErrorCode.getError(result);
					}else{
						Document doc = Document.parse(result);
						msg.arg2 = 200;
						Bundle data = new Bundle();
						data.putParcelable("Doc", doc);
						msg.setData(data);
					}
				}	
			});
			return msg;
		}
		protected void onPostExecute(Message msg) {
			if(isCancelled()){
				Utility.println(this.toString() + " had call cancel.");
				return;
			}
			if(msg.arg2 == 200){
				// Replacing doc here changes what the step adapter, the step menu and the options
				// menu read from then on.
				doc = (Document)msg.getData().getParcelable("Doc");
				bindActionSet(doc.ActionSet);
				Utility.println("currStepId:" + doc.StepId);
				// The title becomes the flow name in brackets before the document title. For
				// example, FlowName "Leave" and Title "Trip" give "[Leave]Trip".
				labTitle.setText("[" + doc.FlowName + "]" + doc.Title);
				btnFlowPath.setEnabled(true);
			}else{
				Utility.showToast(OfficeDetail.this, getString(msg.arg1), Toast.LENGTH_SHORT);
				// On failure, every bit is treated as clear. Only the ToRead send button can still
				// appear.
				bindActionSet(0);
			}
			AsyncTaskPool.finishTask(this);
		}
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}
	
	/**
	 * Downloads one attachment into Utility.APP_DIR. Unlike the other tasks, it sets arg2 to 200
	 * every time and reports the downloader's return code in arg1.
	 */
	class AsyncTaskDownload extends AsyncTask<Attachment, Void, Message> {
		protected Message doInBackground(Attachment... args) {
			Attachment attach = args[0];
			File file = new File(Utility.APP_DIR); //新建一个存放目录
			if (!file.exists()) //如果目录不存在
				file.mkdir(); //创建目录
			// Closes any wait dialog from Utility before the download starts.
			Utility.cancelWaitDialog();
			HttpDownloader downloader = new HttpDownloader();
			Message msg = new Message();
			msg.arg2 = 200;
			try {
				// Appends "&isdown=1" to the stored URL and passes "gyoa/" as the folder, with the
				// attachment name used for both name arguments. An IOException is turned into arg1
				// = -1.
				int result = downloader.downLoadfile(OfficeDetail.this, attach.Url + "&isdown=1", "gyoa/", attach.Name.toString(), attach.Name.toString());
				msg.arg1 = result;
			} catch (IOException e) {
				e.printStackTrace();
				msg.arg1 = -1;
			}
			return msg;
		}
		protected void onPostExecute(Message msg) {
			if(isCancelled()){
				Utility.println(this.toString() + " had call cancel.");
				return;
			}
			int result = msg.arg1;
			// Result 0 shows docex_down_ok followed by the folder path, 1 shows docex_down_aready,
			// and any other value, -1 included, shows docex_down_error.
			if (result == 0) {
				Utility.showToast(OfficeDetail.this, getString(R.string.docex_down_ok) + Utility.APP_DIR, Toast.LENGTH_LONG);
			} else if (result == 1) {
				Utility.showToast(OfficeDetail.this, R.string.docex_down_aready, Toast.LENGTH_LONG);
			} else { 
				Utility.showToast(OfficeDetail.this, R.string.docex_down_error, Toast.LENGTH_LONG);
			} 
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}
       
	/**
	 * Sends Finish with the comment text. On success, refresh reloads the screen so the buttons
	 * reflect the new state.
	 */
	class AsyncTaskFinish extends AsyncTask<RequestPacket, Void, Message> {
		protected Message doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(OfficeDetail.this));
			server.request(request, new ResponseHandler() {
				public void onError(Object sender, RequestPacket request, Exception exception) {
					System.out.println(request.action + " onError");
					if(exception.getClass().equals(ServerException.class))
						msg.arg1 = R.string.alert_ServerErr;
					else
						msg.arg1 = R.string.alert_NetWorkErr;
				}
				public void onReceive(Object sender, RequestPacket request, String result) {
					if(result.length() <= 2){
						msg.arg1 = ErrorCode.getError(result);
					}else{
						result = StringResult.parse(result);
						boolean isSuccess = Boolean.parseBoolean(result);
						if(isSuccess)
							msg.arg2 = 200;
						else
							msg.arg1 = R.string.office_detail_finish_fail;
					}
				}	
			});
			return msg;
		}
		protected void onPostExecute(Message msg) {
			if(isCancelled()){
				Utility.println(this.toString() + " had call cancel.");
				return;
			}
			if(msg.arg2 == 200){
				Utility.showToast(OfficeDetail.this, R.string.office_detail_finish_success, Toast.LENGTH_SHORT);
				refresh();
			}else{
				Utility.showToast(OfficeDetail.this, getString(msg.arg1), Toast.LENGTH_LONG);
			}
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}
	
	/**
	 * Loads the form fields. They are parsed with Field.parseArray, stored in the static fieldList
	 * and bound into the table.
	 */
	class AsyncTaskForm extends AsyncTask<RequestPacket, Void, Message> {
		protected Message doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(OfficeDetail.this));
			server.request(request, new ResponseHandler() {
				public void onError(Object sender, RequestPacket request, Exception exception) {
					System.out.println(request.action + " onError");
					if(exception.getClass().equals(ServerException.class))
						msg.arg1 = R.string.alert_ServerErr;
					else
						msg.arg1 = R.string.alert_NetWorkErr;
				}
				public void onReceive(Object sender, RequestPacket request, String result) {
					if(result.length() <= 2){
						msg.arg1 = ErrorCode.getError(result);
					}else{
						ArrayList<Field> arry = Field.parseArray(result);
						msg.arg2 = 200;
						Bundle data = new Bundle();
						data.putParcelableArrayList("List", arry);
						msg.setData(data);
					}
				}	
			});
			return msg;
		}
		protected void onPostExecute(Message msg) {
			if(isCancelled()){
				Utility.println(this.toString() + " had call cancel.");
				return;
			}
			if(msg.arg2 == 200){
				fieldList = msg.getData().getParcelableArrayList("List");
				bindForm(fieldList);
			}else{
				Utility.showToast(OfficeDetail.this, getString(msg.arg1), Toast.LENGTH_SHORT);
			}
			AsyncTaskPool.finishTask(this);
		}
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}
	
	/**
	 * Sends InsertStep. On success, the step adapter is cleared and dropped and then refresh
	 * reloads everything. Because the adapter is already null, refresh's own step cleanup is
	 * skipped.
	 */
	class AsyncTaskNewStep extends AsyncTask<RequestPacket, Void, Message> {
		protected Message doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(OfficeDetail.this));
			server.request(request, new ResponseHandler() {
				public void onError(Object sender, RequestPacket request, Exception exception) {
					System.out.println(request.action + " onError");
					if(exception.getClass().equals(ServerException.class))
						msg.arg1 = R.string.alert_ServerErr;
					else
						msg.arg1 = R.string.alert_NetWorkErr;
				}
				public void onReceive(Object sender, RequestPacket request, String result) {
					if(result.length() <= 2){
						msg.arg1 = ErrorCode.getError(result);
					}else{
						result = StringResult.parse(result);
						boolean isSuccess = Boolean.parseBoolean(result);
						if(isSuccess)
							msg.arg2 = 200;
						else
							msg.arg1 = R.string.office_flow_new_fail;
					}
				}	
			});
			return msg;
		}
		protected void onPostExecute(Message msg) {
			if(isCancelled()){
				Utility.println(this.toString() + " had call cancel.");
				return;
			}
			if(msg.arg2 == 200){
				Utility.showToast(OfficeDetail.this, R.string.office_flow_new_success, Toast.LENGTH_SHORT);
				stepAdapter.clear();
				stepAdapter = null;
				refresh();
			}else{
				Utility.showToast(OfficeDetail.this, getString(msg.arg1), Toast.LENGTH_LONG);
			}
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}
	
	/**
	 * Fetches the next step. Consign documents skip the dialog and send straight away through
	 * sendConSign. Others open showNextStep with the parsed Step.
	 */
	class AsyncTaskNextStep extends AsyncTask<RequestPacket, Void, Message> {
		protected Message doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(OfficeDetail.this));
			server.request(request, new ResponseHandler() {
				public void onError(Object sender, RequestPacket request, Exception exception) {
					System.out.println(request.action + " onError");
					if(exception.getClass().equals(ServerException.class))
						msg.arg1 = R.string.alert_ServerErr;
					else
						msg.arg1 = R.string.alert_NetWorkErr;
				}
				public void onReceive(Object sender, RequestPacket request, String result) {
					if(result.length() <= 2){
						msg.arg1 = ErrorCode.getError(result);
					}else{
						Step nextStep = Step.parse(result);
						msg.arg2 = 200;
						Bundle data = new Bundle();
						data.putParcelable("Step", nextStep);
						msg.setData(data);
					}
				}	
			});
			return msg;
		}
		protected void onPostExecute(Message msg) {
			if(isCancelled()){
				Utility.println(this.toString() + " had call cancel.");
				return;
			}
			if(msg.arg2 == 200){
				Utility.println("officeDetail:"+doc.Catalog+"_"+Catalog);
				// The wait dialog is closed right after this branch, so for consign it closes
				// while the SendNext request is still running.
				if (doc.Catalog==DocumentCatalog.ConSign.getValue()) {
					sendConSign();
				}else{
					Step nextStep = (Step)msg.getData().getParcelable("Step");
					showNextStep(nextStep);
				}
				
			}else{
				Utility.showToast(OfficeDetail.this, getString(msg.arg1), Toast.LENGTH_SHORT);
			}
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}
	
	/**
	 * Sends OverleapTo. On success, the step adapter is dropped and the whole screen reloads.
	 */
	class AsyncTaskOverleap extends AsyncTask<RequestPacket, Void, Message> {
		protected Message doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(OfficeDetail.this));
			server.request(request, new ResponseHandler() {
				public void onError(Object sender, RequestPacket request, Exception exception) {
					System.out.println(request.action + " onError");
					if(exception.getClass().equals(ServerException.class))
						msg.arg1 = R.string.alert_ServerErr;
					else
						msg.arg1 = R.string.alert_NetWorkErr;
				}
				public void onReceive(Object sender, RequestPacket request, String result) {
					if(result.length() <= 2){
						msg.arg1 = ErrorCode.getError(result);
					}else{
						result = StringResult.parse(result);
						boolean isSuccess = Boolean.parseBoolean(result);
						if(isSuccess)
							msg.arg2 = 200;
						else
							msg.arg1 = R.string.office_flow_overleap_fail;
					}
				}	
			});
			return msg;
		}
		protected void onPostExecute(Message msg) {
			if(isCancelled()){
				Utility.println(this.toString() + " had call cancel.");
				return;
			}
			if(msg.arg2 == 200){
				Utility.showToast(OfficeDetail.this, R.string.office_flow_overleap_success, Toast.LENGTH_SHORT);
				stepAdapter.clear();
				stepAdapter = null;
				refresh();
			}else{
				Utility.showToast(OfficeDetail.this, getString(msg.arg1), Toast.LENGTH_LONG);
			}
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}
	
	/**
	 * Loads the comment history. The replies are parsed as Step objects, stored in the static
	 * postilList and bound to the comment list.
	 */
	class AsyncTaskPostil extends AsyncTask<RequestPacket, Void, Message> {
		protected Message doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(OfficeDetail.this));
			server.request(request, new ResponseHandler() {
				public void onError(Object sender, RequestPacket request, Exception exception) {
					System.out.println(request.action + " onError");
					if(exception.getClass().equals(ServerException.class))
						msg.arg1 = R.string.alert_ServerErr;
					else
						msg.arg1 = R.string.alert_NetWorkErr;
				}
				public void onReceive(Object sender, RequestPacket request, String result) {
					if(result.length() <= 2){
						msg.arg1 = ErrorCode.getError(result);
					}else{
						ArrayList<Step> arry = Step.parseArray(result);
						msg.arg2 = 200;
						Bundle data = new Bundle();
						data.putParcelableArrayList("List", arry);
						msg.setData(data);
					}
				}	
			});
			return msg;
		}
		protected void onPostExecute(Message msg) {
			if(isCancelled()){
				Utility.println(this.toString() + " had call cancel.");
				return;
			}
			if(msg.arg2 == 200){
				if(postilList != null)
					Log.d("postilList1",String.valueOf(postilList.size()));
				// Replaces the static list from the Bundle. The size logs before and after show
				// the old and the new count.
				postilList = msg.getData().getParcelableArrayList("List");
				Log.d("postilList2",String.valueOf(postilList.size()));
				bindPostilList(postilList);
			}else{
				Utility.showToast(OfficeDetail.this, getString(msg.arg1), Toast.LENGTH_SHORT);
			}
			AsyncTaskPool.finishTask(this);
		}
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}
	
	/**
	 * Loads preset comment phrases. A null parse result still sets arg2 to 200 but leaves the
	 * Bundle empty, which onPostExecute reports as "no words".
	 */
	class AsyncTaskPresetWords extends AsyncTask<RequestPacket, Void, Message> {
		protected Message doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(OfficeDetail.this));
			server.request(request, new ResponseHandler() {
				public void onError(Object sender, RequestPacket request, Exception exception) {
					System.out.println(request.action + " onError");
					if(exception.getClass().equals(ServerException.class))
						msg.arg1 = R.string.alert_ServerErr;
					else
						msg.arg1 = R.string.alert_NetWorkErr;
				}
				public void onReceive(Object sender, RequestPacket request, String result) {
					if(result.length() <= 2){
						msg.arg1 = ErrorCode.getError(result);
					}else{
						String[] presetWords = StringResult.parseArray(result);
						msg.arg2 = 200;
						// The Bundle is set only when there are phrases. Message.getData creates
						// an empty Bundle when none was set, so getStringArray later returns null
						// instead of throwing.
						if(presetWords != null){
							Bundle data = new Bundle();
							data.putStringArray("List", presetWords);
							msg.setData(data);
						}
					}
				}	
			});
			return msg;
		}
		protected void onPostExecute(Message msg) {
			if(isCancelled()){
				Utility.println(this.toString() + " had call cancel.");
				return;
			}
			if(msg.arg2 == 200){
				// On success with phrases, the server's array is shown at once, saved through
				// Utility.setLastPresetWords, and the static cache is refilled from
				// Utility.getPresetWords.
				String[] presetWords = msg.getData().getStringArray("List");
				if(presetWords != null){
					showPresetWords(presetWords);
					Utility.setLastPresetWords(OfficeDetail.this, presetWords);
					items = Utility.getPresetWords(OfficeDetail.this);
				}
				else
					Utility.showToast(OfficeDetail.this, R.string.office_detail_noword, Toast.LENGTH_LONG);
			}else{
				Utility.showToast(OfficeDetail.this, getString(msg.arg1), Toast.LENGTH_SHORT);
			}
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}
	
	/**
	 * Fetches the step a send back would return to and opens showPrevStep with it. The SendBack
	 * request itself is sent from that dialog.
	 */
	class AsyncTaskPrevStep extends AsyncTask<RequestPacket, Void, Message> {
		protected Message doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(OfficeDetail.this));
			server.request(request, new ResponseHandler() {
				public void onError(Object sender, RequestPacket request, Exception exception) {
					System.out.println(request.action + " onError");
					if(exception.getClass().equals(ServerException.class))
						msg.arg1 = R.string.alert_ServerErr;
					else
						msg.arg1 = R.string.alert_NetWorkErr;
				}
				public void onReceive(Object sender, RequestPacket request, String result) {
					if(result.length() <= 2){
						msg.arg1 = ErrorCode.getError(result);
					}else{
						Step nextStep = Step.parse(result);
						msg.arg2 = 200;
						Bundle data = new Bundle();
						data.putParcelable("Step", nextStep);
						msg.setData(data);
					}
				}	
			});
			return msg;
		}
		protected void onPostExecute(Message msg) {
			if(isCancelled()){
				Utility.println(this.toString() + " had call cancel.");
				return;
			}
			if(msg.arg2 == 200){
				Step prevStep = (Step)msg.getData().getParcelable("Step");
				showPrevStep(prevStep);
			}else{
				Utility.showToast(OfficeDetail.this, getString(msg.arg1), Toast.LENGTH_SHORT);
			}
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}
	
	/**
	 * Posts the read notice for ToRead documents. Success counts as a "true" reply. On success,
	 * the document is removed from the shared OfficeToRead list and the screen closes.
	 */
	class AsyncTaskRead extends AsyncTask<RequestPacket, Void, Message> {
		protected Message doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(OfficeDetail.this));
			server.request(request, new ResponseHandler() {
				public void onError(Object sender, RequestPacket request, Exception exception) {
					System.out.println(request.action + " onError");
					if(exception.getClass().equals(ServerException.class))
						msg.arg1 = R.string.alert_ServerErr;
					else
						msg.arg1 = R.string.alert_NetWorkErr;
				}
				public void onReceive(Object sender, RequestPacket request, String result) {
					if(result.length() <= 2){
						msg.arg1 = ErrorCode.getError(result);
					}else{
						result = StringResult.parse(result);
						boolean isSuccess = Boolean.parseBoolean(result);
						if(isSuccess)
							msg.arg2 = 200;
						else
							msg.arg1 = R.string.office_detail_finish_fail;
					}
				}	
			});
			return msg;
		}
		protected void onPostExecute(Message msg) {
			if(isCancelled()){
				Utility.println(this.toString() + " had call cancel.");
				return;
			}
			if(msg.arg2 == 200){
				Utility.showToast(OfficeDetail.this, R.string.office_detail_read_success, Toast.LENGTH_SHORT);
				// Scans from the end and removes only the first entry whose DocumentId matches
				// doc, then stops.
				if(OfficeToRead.docList!=null&&OfficeToRead.docList.size()>0){
		    		for(int i=OfficeToRead.docList.size()-1;i>=0;i--){
		    			Document tmpDoc = OfficeToRead.docList.get(i);
		    			if(doc.DocumentId.equals(tmpDoc.DocumentId)){
		    				OfficeToRead.docList.remove(i);
		    				break;
		    			}
		    		}
		    	}
				goBack();
			}else{
				Utility.showToast(OfficeDetail.this, getString(msg.arg1), Toast.LENGTH_LONG);
			}
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}
	
	/**
	 * Sends SendBack. On success it may text the returned-to transactor, closes the screen, and
	 * prunes OfficeToDo.docList.
	 */
	class AsyncTaskSendBack extends AsyncTask<RequestPacket, Void, Message> {
		protected Message doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(OfficeDetail.this));
			server.request(request, new ResponseHandler() {
				public void onError(Object sender, RequestPacket request, Exception exception) {
					System.out.println(request.action + " onError");
					if(exception.getClass().equals(ServerException.class))
						msg.arg1 = R.string.alert_ServerErr;
					else
						msg.arg1 = R.string.alert_NetWorkErr;
				}
				public void onReceive(Object sender, RequestPacket request, String result) {
					if(result.length() <= 2){
						msg.arg1 = ErrorCode.getError(result);
					}else{
						result = StringResult.parse(result);
						boolean isSuccess = Boolean.parseBoolean(result);
						if(isSuccess){
							msg.arg2 = 200;
							Bundle data = new Bundle();
							// The mobile number travels from the request through the Bundle to
							// onPostExecute, where the SMS is sent on the main thread.
							if(request.getArgument("mobile") != null)
								data.putString("Mobile", (String)request.getArgument("mobile"));
							msg.setData(data);
						}else
							msg.arg1 = R.string.office_send_fail;
					}
				}	
			});
			return msg;
		}
		protected void onPostExecute(Message msg) {
			if(isCancelled()){
				Utility.println(this.toString() + " had call cancel.");
				return;
			}
			if(msg.arg2 == 200){
				Utility.showToast(OfficeDetail.this, R.string.office_send_success, Toast.LENGTH_SHORT);
				String mobile = msg.getData().getString("Mobile");
				if(mobile != null)
					Utility.sendSMS(OfficeDetail.this, mobile, Utility.format(getString(R.string.office_send_smsmsg), labTitle.getText().toString()));
				// finish() only schedules closing, so the list pruning below still runs.
				OfficeDetail.this.finish();
				if(OfficeToDo.docList!=null&&OfficeToDo.docList.size()>0){
		    		for(int i=OfficeToDo.docList.size()-1;i>=0;i--){
		    			Document tmpDoc = OfficeToDo.docList.get(i);
		    			// The document leaves the to-do list only when the step's transactor is
		    			// not the logged-in user. If it is returned to the same user, it stays
		    			// listed, because the user still holds it.
		    			if (preStepUser != null) {
		    				if(!preStepUser.equals(Utility.getTicket(OfficeDetail.this).UserId)&&doc.DocumentId.equals(tmpDoc.DocumentId)){
		    					Utility.println("delete docList="+doc.DocumentId);
			    				OfficeToDo.docList.remove(i);
			    				break;
			    			}
						}
		    		}
		    	}
				
			}else{
				Utility.showToast(OfficeDetail.this, getString(msg.arg1), Toast.LENGTH_LONG);
			}
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}
	
	/**
	 * Sends SendNext, for both the normal dialog path and the consign path. On success, it sends
	 * the optional SMS, prunes the to-do list and closes the screen.
	 */
	class AsyncTaskSendNext extends AsyncTask<RequestPacket, Void, Message> {
		protected Message doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(OfficeDetail.this));
			server.request(request, new ResponseHandler() {
				public void onError(Object sender, RequestPacket request, Exception exception) {
					System.out.println(request.action + " onError");
					if(exception.getClass().equals(ServerException.class))
						msg.arg1 = R.string.alert_ServerErr;
					else
						msg.arg1 = R.string.alert_NetWorkErr;
				}
				public void onReceive(Object sender, RequestPacket request, String result) {
					if(result.length() <= 2){
						msg.arg1 = ErrorCode.getError(result);
					}else{
						result = StringResult.parse(result);
						boolean isSuccess = Boolean.parseBoolean(result);
						if(isSuccess){
							msg.arg2 = 200;
							Bundle data = new Bundle();
							if(request.getArgument("mobile") != null)
								data.putString("Mobile", (String)request.getArgument("mobile"));
							msg.setData(data);
						}else
							msg.arg1 = R.string.office_send_fail;
					}
				}	
			});
			return msg;
		}
		protected void onPostExecute(Message msg) {
			if(isCancelled()){
				Utility.println(this.toString() + " had call cancel.");
				return;
			}
			if(msg.arg2 == 200){
				// The SMS text is office_send_smsmsg formatted with the title shown on screen,
				// which is "[FlowName]Title" once the document has loaded.
				String mobile = msg.getData().getString("Mobile");
				if(mobile != null)
					Utility.sendSMS(OfficeDetail.this, mobile, Utility.format(getString(R.string.office_send_smsmsg), labTitle.getText().toString()));
				Utility.showToast(OfficeDetail.this, R.string.office_send_success, Toast.LENGTH_SHORT);
				Utility.cancelWaitDialog();
				if(OfficeToDo.docList!=null&&OfficeToDo.docList.size()>0){
					for(int i=OfficeToDo.docList.size()-1;i>=0;i--){
						Document tmpDoc = OfficeToDo.docList.get(i);
						
						// If a next transactor was chosen, the document is removed only when that
						// person is not the current user. Consign sends leave nextSetpUser null
						// and fall to the second rule, which removes the matching document
						// unconditionally.
						if (nextSetpUser!=null){
							if(!nextSetpUser.equals(Utility.getTicket(OfficeDetail.this).UserId)&&doc.DocumentId.equals(tmpDoc.DocumentId)){
								Log.d("delete docList=", doc.DocumentId);
								OfficeToDo.docList.remove(i);
								break;
							}
						}else if (doc.Catalog==DocumentCatalog.ConSign.getValue()) {
							if(doc.DocumentId.equals(tmpDoc.DocumentId)){
								OfficeToDo.docList.remove(i);
								Log.d("delete docList=", doc.DocumentId);
								break;
							}
						}
					}
				}
				// Closes the screen after a successful send. On failure, the screen stays open so
				// the user can retry.
				OfficeDetail.this.finish();
			}else{
				Utility.showToast(OfficeDetail.this, getString(msg.arg1), Toast.LENGTH_LONG);
			}
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}
	
	/**
	 * Loads the flow steps, stores them in stepList and binds them through bindStepList, which
	 * also hides progStep.
	 */
	class AsyncTaskStep extends AsyncTask<RequestPacket, Void, Message> {
		protected Message doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(OfficeDetail.this));
			server.request(request, new ResponseHandler() {
				public void onError(Object sender, RequestPacket request, Exception exception) {
					System.out.println(request.action + " onError");
					if(exception.getClass().equals(ServerException.class))
						msg.arg1 = R.string.alert_ServerErr;
					else
						msg.arg1 = R.string.alert_NetWorkErr;
				}
				public void onReceive(Object sender, RequestPacket request, String result) {
					if(result.length() <= 2){
						msg.arg1 = ErrorCode.getError(result);
					}else{
						ArrayList<Step> arry = Step.parseArray(result);
						msg.arg2 = 200;
						Bundle data = new Bundle();
						data.putParcelableArrayList("List", arry);
						msg.setData(data);
					}
				}	
			});
			return msg;
		}
		protected void onPostExecute(Message msg) {
			if(isCancelled()){
				Utility.println(this.toString() + " had call cancel.");
				return;
			}
			if(msg.arg2 == 200){
				stepList = msg.getData().getParcelableArrayList("List");
				bindStepList(stepList);
			}else{
				Utility.showToast(OfficeDetail.this, getString(msg.arg1), Toast.LENGTH_SHORT);
			}
			AsyncTaskPool.finishTask(this);
		}
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}
	
	/**
	 * Adapter for the comment history. Its rows are read-only because isEnabled always returns
	 * false. It holds the caller's list directly, not a copy.
	 */
	protected class PostilAdapter extends BaseAdapter {
		private LayoutInflater inflater = getLayoutInflater();
		
		private ArrayList<Step> list;
		
		public PostilAdapter(ArrayList<Step> list){
			this.list = list;
		}
		
		public int getCount() {
			return list == null ? 0 : list.size();
		}
		
		public Object getItem(int position) {
			// Positions past the end give null instead of an exception. getView indexes the list
			// directly.
			return position < list.size() ? list.get(position) : null;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public void reload(ArrayList<Step> list){
			this.list = list;
		}
		
		public void addItem(Step item){
			list.add(item);
		}
		
		public void removeItem(int position){
			list.remove(position);
		}
		
		public ArrayList<Step> getAllItem(){
			return list;
		}
		
		/**
		 * Empties the shared list without notifying observers. refresh clears the visible list
		 * itself through listPostil.Clear.
		 */
		public void clear() {
			list.clear();
		}
		
		/**
		 * Returning false for every row makes the comment rows unclickable.
		 */
		public boolean isEnabled(int position) {
			return false;
		}
		
		/**
		 * Reuses recycled rows through a ViewHolder stored in the view's tag. Each row shows the
		 * transactor's name, the time formatted "MM-dd HH:mm", the elapsed time, the comment text
		 * and the step number.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			Step item = list.get(position);
			ViewHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.postil_listitem, null);
				holder = new ViewHolder();
				holder.labTitle = (TextView) view.findViewById(R.id.labTitle);
				holder.labDate = (TextView) view.findViewById(R.id.labDate);
				holder.labTime = (TextView) view.findViewById(R.id.labTime);
				holder.labIntro = (TextView) view.findViewById(R.id.labIntro);
				holder.labNum = (TextView) view.findViewById(R.id.labNum);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.labTitle.setText(item.TransactorName);
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
			holder.labDate.setText(sdf.format(item.TransactorTime));
			// ElapsedTime is multiplied by 60 before formatting, so a stored 5 is passed as 300.
			holder.labTime.setText("耗时" + Utility.formatElapsedTime(item.ElapsedTime * 60));
			holder.labIntro.setText(item.Postil);
			holder.labNum.setText(String.valueOf(item.StepNum));
			return view;
		}

		private class ViewHolder {
			TextView labTitle;
			TextView labDate;
			TextView labTime;
			TextView labIntro;
			TextView labNum;
			ImageView imgTag;
		}
	}
	
	/**
	 * Adapter for the flow tab. It colors each step by state, passed, current or pending, and lets
	 * rows be tapped only when the document allows step edits.
	 */
	protected class StepAdapter extends BaseAdapter {
		private LayoutInflater inflater = getLayoutInflater();
		
		private ArrayList<Step> list;
		
		public StepAdapter(ArrayList<Step> list){
			this.list = list;
		}
		
		public int getCount() {
			return list == null ? 0 : list.size();
		}
		
		public Object getItem(int position) {
			return position < list.size() ? list.get(position) : null;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public void reload(ArrayList<Step> list){
			this.list = list;
		}
		
		public void addItem(Step item){
			list.add(item);
		}
		
		public void removeItem(int position){
			list.remove(position);
		}
		
		public ArrayList<Step> getAllItem(){
			return list;
		}
		
		public void clear() {
			list.clear();
			// the list still shows this adapter until a new one is set
			notifyDataSetChanged();
		}
		
		/**
		 * Rows are enabled only when bit 256 of doc.ActionSet is set. For example, 258 (256+2)
		 * enables them, while 2 disables every row. The step menu in initView therefore only opens
		 * for such documents.
		 */
		public boolean isEnabled(int position) {
			return (doc.ActionSet & 256) == 256 ? true : false;
		}
		
		public View getView(int position, View view, ViewGroup parent) {
			Step item = list.get(position);
			ViewHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.step_listitem, null);
				holder = new ViewHolder();
				holder.labName = (TextView) view.findViewById(R.id.labName);
				holder.labNum = (TextView) view.findViewById(R.id.labNum);
				holder.labIntro = (TextView) view.findViewById(R.id.labIntro);
				holder.pnlItem = (LinearLayout) view.findViewById(R.id.pnlItem);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.labName.setText(item.Title);
			holder.labNum.setText(item.StepId);
			StringBuilder intro = new StringBuilder();
			SimpleDateFormat df= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// A passed step shows who actually handled it and when. The current step, matched by
			// StepId, shows the assigned names and the sign-in time, or the nosignin text.
			if(item.Passed){
				holder.pnlItem.setBackgroundResource(R.drawable.bg_step_pass);
				intro.append(item.RealTransactorName);
				intro.append("  " + df.format(item.TransactorTime));
			}else if(item.StepId.equals(doc.StepId)){
				holder.pnlItem.setBackgroundResource(R.drawable.bg_step_curr);
				intro.append(item.TransactorName);
				if(item.Signin){
					intro.append("  " + df.format(item.SigninTime));
				}else{
					intro.append(" " + getString(R.string.office_detail_nosignin));
				}
			}else{
				// A pending step shows its assigned names, or the nobind text when none are set
				// yet.
				holder.pnlItem.setBackgroundResource(R.drawable.bg_step_none);
				if(item.TransactorName.length() <= 0)
					intro.append(getString(R.string.office_detail_nobind));
				else
					intro.append(item.TransactorName);
			}
			holder.labIntro.setText(intro.toString());
			return view;
		}

		private class ViewHolder {
			TextView labName;
			TextView labIntro;
			TextView labNum;
			LinearLayout pnlItem;
		}
	}
	
	/**
	 * Adapter for the attachment list. Each row shows the file name and the size formatted through
	 * Utility.formatFileSize after a cast to int.
	 */
	protected class AttachAdapter extends BaseAdapter {
		private LayoutInflater inflater = getLayoutInflater();
		
		private ArrayList<Attachment> list;
		
		public AttachAdapter(ArrayList<Attachment> list){
			this.list = list;
		}
		
		public int getCount() {
			return list == null ? 0 : list.size();
		}
		
		public Object getItem(int position) {
			return position < list.size() ? list.get(position) : null;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public void reload(ArrayList<Attachment> list){
			this.list = list;
		}
		
		public void addItem(Attachment item){
			list.add(item);
		}
		
		public void removeItem(int position){
			list.remove(position);
		}
		
		public ArrayList<Attachment> getAllItem(){
			return list;
		}
		
		public void clear() {
			list.clear();
			// the list still shows this adapter until a new one is set
			notifyDataSetChanged();
		}
		
		/**
		 * Reuses recycled rows through the ViewHolder tag. Only the two text fields change per
		 * row.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			Attachment item = list.get(position);
			ViewHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.attach_listitem, null);
				holder = new ViewHolder();
				holder.labName = (TextView) view.findViewById(R.id.labName);
				holder.labSize = (TextView) view.findViewById(R.id.labSize);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.labName.setText(item.Name);
			holder.labSize.setText(Utility.formatFileSize((int)item.Size));
			return view;
		}

		private class ViewHolder {
			TextView labName;
			TextView labSize;
		}
	}
	
	/**
	 * Spinner adapter built from a comma-separated name string. Row i shows the i-th name, so the
	 * next-step dialog can map the chosen position to the id at the same index.
	 */
	class SpinnerAdapter extends BaseAdapter{
		private String lists;
        private String[] hobbyStrIds;
        private LayoutInflater inflater = getLayoutInflater();
        
        /**
         * Splitting on commas fixes the row count. For example, "Ann,Bob" gives two rows.
         */
        public SpinnerAdapter(String lists){
        	this.lists = lists;
        	hobbyStrIds = lists.split(",");
        }
        
        public int getCount() {
            return hobbyStrIds.length;
        }

        /**
         * The spinner's selection listener works by position only, so no item object or id is
         * returned.
         */
        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return 0;
        } 

        /**
         * Builds a new horizontal LinearLayout with one TextView for each call, without reusing
         * the passed-in view.
         */
        public View getView(int i, View view, ViewGroup viewgroup) {
            LinearLayout linearLayout = new LinearLayout(OfficeDetail.this);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setBackgroundColor(getResources().getColor(R.color.bgcolor));
            TextView textView = new TextView(OfficeDetail.this);
            textView.setText(hobbyStrIds[i]);
            textView.setTextSize(24);
            textView.setTextColor(getResources().getColor(R.color.bg_item));
            linearLayout.addView(textView);
            return linearLayout;
        }
	}
	
}
