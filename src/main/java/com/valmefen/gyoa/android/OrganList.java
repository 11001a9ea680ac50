/*
 * Shows a two-level tree of firms. The top-level firms, fetched with parent code "001", form the
 * groups. Expanding a group that has sub-firms fetches its children and appends them to one shared
 * child list, where they are matched to groups by code prefix. Both fetches run as AsyncTasks
 * registered with AsyncTaskPool; their results update listGroups, listChildren, currGroupPos and
 * expandGroupPos, and BindList then rebuilds the adapter. Firms without sub-firms open
 * OrganEmployeeList, children with sub-firms open OrganChildList, and each is passed the selection
 * extras read from the launching intent.
 */
package com.valmefen.gyoa.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valmefen.gyoa.entity.ErrorCode;
import com.valmefen.gyoa.entity.Firm;
import com.valmefen.gyoa.trans.RequestPacket;
import com.valmefen.gyoa.trans.ResponseHandler;
import com.valmefen.gyoa.trans.ServerException;
import com.valmefen.gyoa.trans.TransServer;

import java.util.ArrayList;

public class OrganList extends Activity {
	private ExpandableListView elistview;
	private ExpandableListAdapter adapter;
	/**
	 * Top-level firms shown as groups; each successful top-level fetch replaces the whole list.
	 */
	private ArrayList<com.valmefen.gyoa.entity.Firm> listGroups;
	/**
	 * Children of every group expanded so far, appended in arrival order; null until the first
	 * child request. A firm belongs to a group when its FirmCode minus its last three characters
	 * equals the group's FirmCode.
	 */
	private ArrayList<com.valmefen.gyoa.entity.Firm> listChildren;
	/**
	 * Indexed by group position; a non-null entry, the position written as text, marks a group
	 * whose children were requested. It is sized in BindList, so it stays null until the groups
	 * have loaded.
	 */
	private String[] expandGroupPos;
	/**
	 * Group whose children were last requested, or -1; BindList re-expands it and scrolls to it
	 * after each rebind.
	 */
	private int currGroupPos = -1;
	private boolean selectEmployee = false;
	private String title = null;
	private String defaultSelected = null;
	
	/**
	 * Kept so that a fetch that is still running can be detected and a new one skipped, and so
	 * that onDestroy can cancel the group fetch.
	 */
	AsyncTaskOrgan taskOrgan = null;
	AsyncTaskOrganChild taskOrganChild = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// When the ticket check fails, nothing below runs, so no layout, listeners or data are set
		// up.
		if (Utility.authTicket(OrganList.this)) {
			setContentView(R.layout.organlist);
			getParameters();
			initView();			
			loadData();
		}
	}
	private void initView() {
		elistview = (ExpandableListView) findViewById(R.id.listOrganList);
		elistview.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener(){
		public void onGroupExpand(int groupPosition) {
			Utility.println("open:" + String.valueOf(groupPosition));
			com.valmefen.gyoa.entity.Firm firm = listGroups.get(groupPosition);
			// A group without sub-firms never shows children: expanding it opens the employee list
			// for the firm's Qydm instead.
			if (firm.HasSubFirm == 0) {
				Intent intent = new Intent(OrganList.this, OrganEmployeeList.class);
				intent.putExtra("organId", firm.Qydm);
				intent.putExtra("SelectEmployee", selectEmployee);
				intent.putExtra("Title", getString(R.string.office_detail_selectempl));
				intent.putExtra("DefaultSelected",defaultSelected);
				startActivity(intent);
			}
			else {
				// Skips the group that is already current, so the expandGroup(currGroupPos) call
				// in BindList does not request the same children again once they arrive.
				if (currGroupPos != groupPosition) {
					currGroupPos = groupPosition;
					String groupPos;
					int cpos;
					boolean isOpened = false;
					// Scans every mark, so a group requested earlier is not fetched twice; e.g.
					// expand group 1, then group 2, then group 1 again: the scan finds "1" and
					// sends no request.
					for (String item : expandGroupPos){
						if (item != null) {
							groupPos = item;
							cpos = Integer.valueOf(groupPos);
							if (cpos == currGroupPos) {
								isOpened =true;
								break;
							}
						}
					}
					if (!isOpened) {
						// Marked before the request is sent. If the request fails or is skipped,
						// the mark is taken back, so a later expand asks again.
						expandGroupPos[groupPosition] = String.valueOf(groupPosition);
						requestOrganChild(listGroups.get(groupPosition).FirmCode);
					}
				}
			}
		}});
		elistview.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener(){
			public void onGroupCollapse(int groupPosition) {
				Utility.println("close:" + String.valueOf(groupPosition));
			}});
		
		elistview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Finds the child with the same prefix rule the adapter uses. A child with
				// sub-firms drills into OrganChildList by FirmCode, and one without opens
				// OrganEmployeeList by Qydm. Returning false leaves the click to the list's
				// default handling.
				com.valmefen.gyoa.entity.Firm f = GetChild(groupPosition, childPosition);
				if (f != null && f.HasSubFirm == 1) {
					Intent intent = new Intent(OrganList.this, OrganChildList.class);
					intent.putExtra("firmcode", f.FirmCode);
					intent.putExtra("SelectEmployee", selectEmployee);
					intent.putExtra("Title", getString(R.string.office_detail_selectempl));
					intent.putExtra("DefaultSelected",defaultSelected);
					startActivity(intent);
				}
				else if (f != null && f.HasSubFirm == 0) {
					Intent intent = new Intent(OrganList.this, OrganEmployeeList.class);
					intent.putExtra("organId", f.Qydm);
					intent.putExtra("SelectEmployee", selectEmployee);
					intent.putExtra("Title", getString(R.string.office_detail_selectempl));
					intent.putExtra("DefaultSelected",defaultSelected);
					startActivity(intent);
				}
				return false;
			}});
	}
	private void loadData() {
		//刷新一级部门
		requestOrgan();
	}
	/**
	 * Builds a new adapter over the current lists after every successful fetch. Arrays.copyOf
	 * grows expandGroupPos to the group count, keeping earlier marks and padding with null; e.g. 3
	 * marks and 5 groups give 5 entries, the last two null.
	 */
	private void BindList() {
		Utility.println("listGroups.size():" + listGroups.size());
		if (expandGroupPos == null) {
			expandGroupPos = new String[listGroups.size()];
		} else if (expandGroupPos.length < listGroups.size()) {
			expandGroupPos = java.util.Arrays.copyOf(expandGroupPos, listGroups.size());
		}
		adapter = new OrganExpandableListAdapter(OrganList.this,listGroups, listChildren);
		elistview.setAdapter(adapter);
		Utility.println("currGroupPos:" + currGroupPos);
		// Reopens the group whose children were just requested, because the new adapter starts
		// with its groups collapsed.
		if (currGroupPos > -1) {
			elistview.expandGroup(currGroupPos);
		}
		elistview.setSelection(currGroupPos);
	}
	
	/**
	 * SelectEmployee defaults to false and the string extras are null when absent; SelectEmployee
	 * and DefaultSelected are forwarded to every screen opened from here.
	 */
	private void getParameters() {
		Intent from = getIntent();
		selectEmployee = from.getBooleanExtra("SelectEmployee",false);
		defaultSelected = from.getStringExtra("DefaultSelected");
		title = from.getStringExtra("Title");
	}
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    // The string resource id doubles as the menu item id, and onOptionsItemSelected matches on it;
    // 6 is the item's order.
    menu.add(0, R.string.optionmenu_refresh, 6, R.string.optionmenu_refresh).setIcon(R.drawable.refresh_ico);
    return super.onCreateOptionsMenu(menu);
    }
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    switch(item.getItemId()){
	case R.string.optionmenu_refresh:
        refresh();
	break;
    }
    // Reports every item as handled, including ones that fall through the switch.
    return true ;
    }
 
    private void refresh(){
    loadData();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
	// Back finishes the activity and consumes the key; other keys get the default handling.
	if(keyCode == KeyEvent.KEYCODE_BACK){			
            this.finish();
            result= true;
        }else{
            result= super.onKeyDown(keyCode, event);
        }
        return result;
    }
    /**
     * Back closes the screen and refresh reloads the top-level groups; any other view id is
     * ignored.
     */
    public void onClick(View view) {
        switch(view.getId()){
	case R.id.btnBack:
	finish();
        break;
	case R.id.btnRefresh:
        refresh();
	break;
        }
    }
    protected void onDestroy(){
    // Cancels the group fetch through the pool, but only while it is still running.
    if( taskOrgan!=null && taskOrgan.getStatus().equals(AsyncTask.Status.RUNNING) ){
	AsyncTaskPool.cancelTask(taskOrgan);
    }	
	super.onDestroy();
    }
    protected void onResume(){
	super.onResume();
    }
    private void AddLoadingInChild() {
    	Utility.showWaitDialog(OrganList.this , R.string.alert_waitForDownload, true );
    }
    private void RemoveLoadingInChild() {
    	Utility.cancelWaitDialog();
    }
    
    /**
     * A call while a group fetch is running only logs and sends nothing. Otherwise a wait dialog
     * is shown and GetFirm is called with parent code "001"; the task's onPostExecute closes the
     * dialog.
     */
    private void requestOrgan(){
    	if( taskOrgan!=null && taskOrgan.getStatus().equals(AsyncTask.Status.RUNNING)){
    		Utility.println("taskForm is busy");
    	}
    	else{
    		Utility.showWaitDialog(OrganList.this , R.string.alert_waitForDownload, true );
	    	
	        RequestPacket request = new RequestPacket();
	        request.serviceNameSpace = Utility.getServiceNameSpace(OrganList.this); 
	        request.servicePath = "/UserInterFace.asmx"; 
	        request.action ="GetFirm";
	        request.addArgument("authCode", Utility.getTicket(OrganList.this).AuthCode);
	        request.addArgument("pcode", "001");
	        
	        // The task runs only when addTask hands back a non-null task.
	        taskOrgan = (AsyncTaskOrgan)AsyncTaskPool.addTask( new AsyncTaskOrgan() );
	        if(taskOrgan!=null) {
	        	taskOrgan.execute(request);
	        }	        
    	}
    }
   //获取child
	private com.valmefen.gyoa.entity.Firm GetChild(int groupPosition, int childPosition) {
		com.valmefen.gyoa.entity.Firm groupFirm = listGroups.get(groupPosition);
		ArrayList<com.valmefen.gyoa.entity.Firm> tmpChild = new ArrayList<com.valmefen.gyoa.entity.Firm>();
		for(com.valmefen.gyoa.entity.Firm f : listChildren){
			if (groupFirm.FirmCode.equals(f.FirmCode.substring(0,f.FirmCode.length() -3))) {
				tmpChild.add(f);
			}
		}
		return tmpChild.get(childPosition);
	}
	private void requestOrganChild(String pcode){
    	// Only one child request at a time. An expand during a running request fetches nothing,
    	// and its group loses the mark that it was requested.
    	if( taskOrganChild!=null && taskOrganChild.getStatus().equals(AsyncTask.Status.RUNNING)){
    		Utility.println("taskForm is busy");
    		// Drops the mark just set for the refused group and points currGroupPos back at the
    		// group being fetched, so the BindList that follows that fetch re-expands the right
    		// group.
    		expandGroupPos[currGroupPos] = null;
    		currGroupPos = taskOrganChild.groupPos;
    	}
    	else{
    		
    		// The child list is created on first use so the results can be appended to it.
    		if (listChildren != null) {
    			AddLoadingInChild();
    		}
    		else {
    			listChildren = new ArrayList<com.valmefen.gyoa.entity.Firm>();
    			AddLoadingInChild();
    		}
	        RequestPacket request = new RequestPacket();
	        request.serviceNameSpace = Utility.getServiceNameSpace(OrganList.this); 
	        request.servicePath = "/UserInterFace.asmx"; 
	        request.action ="GetFirm";
	        request.addArgument("authCode", Utility.getTicket(OrganList.this).AuthCode);
	        // The group's own FirmCode is sent as the parent code, so the results are that group's
	        // direct children.
	        request.addArgument("pcode", pcode);	        
	        // The new task copies currGroupPos into groupPos when it is constructed, which is why
	        // the expand listener sets currGroupPos before calling this method.
	        taskOrganChild = (AsyncTaskOrganChild)AsyncTaskPool.addTask( new AsyncTaskOrganChild() );
	        if(taskOrganChild!=null) {
	        	taskOrganChild.execute(request);
	        }	        
    	}
    }
    /**
     * Fetches the top-level firms off the main thread and replaces listGroups on success.
     */
    class AsyncTaskOrgan extends AsyncTask<RequestPacket, Void, Message> {
		protected Message doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			// The Message carries the outcome: arg2 is 200 only when a list was parsed; otherwise
			// arg1 holds the string resource id that is shown as a toast.
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(OrganList.this));
			server.request(request, new ResponseHandler() {
				public void onReceive(Object source, RequestPacket request,
						String response) {
					// A response of two characters or fewer is read as an error code and mapped
					// through ErrorCode.getError; anything longer is parsed as a Firm array.
					if (response.length() <= 2) {
						msg.arg1 = ErrorCode.getError(response);
					} else {
						ArrayList<com.valmefen.gyoa.entity.Firm> result = com.valmefen.gyoa.entity.Firm.parseArray(response);
						msg.arg2 = 200;
						//保存为Bundle传递
						Bundle data = new Bundle();
						data.putParcelableArrayList("List", result);
						msg.setData(data);
					}
				}
				public void onError(Object source, RequestPacket request,
						Exception e) {
					System.out.println(request.action + " onError");
					// An exception of exactly the class ServerException gives the server error
					// text; any other exception, including a subclass of it, gives the network
					// error text.
					if (e.getClass().equals(ServerException.class)) {
						msg.arg1 = R.string.alert_ServerErr;
					} else {
						msg.arg1 =  R.string.alert_NetWorkErr;
					}
				}
			});
			return msg;
		}
 
		protected void onPostExecute(Message	 msg) {
			if(isCancelled()) {
				Utility.println(toString() + " had call cancel.");
			}
			else {			
				if(msg.arg2 == 200) {
					listGroups = msg.getData().getParcelableArrayList("List");
					BindList();
				} else {
					Utility.showToast(OrganList.this, getString(msg.arg1), 0);
				}
				// The dialog is closed on both success and failure before the task is released
				// from the pool.
				Utility.cancelWaitDialog();
				AsyncTaskPool.finishTask(this);
			}
		}
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}
    /**
     * Fetches one group's children. On success it appends them and rebinds; on failure it clears
     * that group's mark and resets currGroupPos, so expanding the group again retries the fetch.
     */
    class AsyncTaskOrganChild extends AsyncTask<RequestPacket, Void, Message> {
		// the group whose children are asked for
		final int groupPos = currGroupPos;
		protected Message doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(OrganList.this));
			server.request(request, new ResponseHandler() {
				public void onReceive(Object source, RequestPacket request,
						String response) {
					if (response.length() <= 2) {
						msg.arg1 = ErrorCode.getError(response);
					} else {
						ArrayList<com.valmefen.gyoa.entity.Firm> result = com.valmefen.gyoa.entity.Firm.parseArray(response);
						msg.arg2 = 200;
						//保存为Bundle传递
						Bundle data = new Bundle();
						data.putParcelableArrayList("List", result);
						msg.setData(data);
					}
				}
				public void onError(Object source, RequestPacket request,
						Exception e) {
					System.out.println(request.action + " onError");
					if (e.getClass().equals(ServerException.class)) {
						msg.arg1 = R.string.alert_ServerErr;
					} else {
						msg.arg1 =  R.string.alert_NetWorkErr;
					}
				}
			});
			return msg;
		}
 
		protected void onPostExecute(Message	 msg) {
			if(isCancelled()) {
				Utility.println(toString() + " had call cancel.");
			}
			else {			
				// Appends rather than replaces, which keeps the children of earlier groups, since
				// all groups share one list filtered by code prefix.
				if(msg.arg2 == 200) {
					ArrayList<com.valmefen.gyoa.entity.Firm> list = msg.getData().getParcelableArrayList("List");
					if (listChildren == null){
						listChildren = list;
					}
					else {
						for(com.valmefen.gyoa.entity.Firm f : list){
							listChildren.add(f);
						}
					}
					RemoveLoadingInChild();
					BindList();
				} else {
					Utility.showToast(OrganList.this, getString(msg.arg1), 0);
					RemoveLoadingInChild();
					expandGroupPos[groupPos] = null;
					currGroupPos = -1;
				}
				AsyncTaskPool.finishTask(this);
			}
		}
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}
    /**
     * Serves groups straight from listGroups. It derives each group's children by scanning the
     * whole listChildren with the three-character prefix rule, so every child lookup or count
     * makes one pass over all loaded children.
     */
    public class OrganExpandableListAdapter extends BaseExpandableListAdapter{
		private LayoutInflater inflater = getLayoutInflater();
		
        /**
         * These refer to the list objects BindList passes in and hide the activity's fields of the
         * same names.
         */
        public ArrayList<com.valmefen.gyoa.entity.Firm> listGroups = null;
        public ArrayList<com.valmefen.gyoa.entity.Firm> listChildren = null;
        private Context context;

        public OrganExpandableListAdapter(Context context, ArrayList<com.valmefen.gyoa.entity.Firm> listGroups, ArrayList<com.valmefen.gyoa.entity.Firm> listChildren) {
            this.listGroups = listGroups;
            this.listChildren = listChildren;
            this.context = context;
        }

        /**
         * Returns null before any children are loaded; otherwise returns the childPosition-th
         * match for the group.
         */
        public com.valmefen.gyoa.entity.Firm getChild(int groupPosition, int childPosition) {
        	if (listChildren != null) {
	        	com.valmefen.gyoa.entity.Firm groupFirm = listGroups.get(groupPosition);
				ArrayList<com.valmefen.gyoa.entity.Firm> tmpChild = new ArrayList<com.valmefen.gyoa.entity.Firm>();
				for(com.valmefen.gyoa.entity.Firm f : listChildren){
					if (groupFirm.FirmCode.equals(f.FirmCode.substring(0,f.FirmCode.length() -3))) {
						tmpChild.add(f);
					}
				}
				return tmpChild.get(childPosition);
        	}
        	else {
        		return null;
        	}
        }
        /**
         * Child and group ids are simply their positions.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Zero until the first child request creates listChildren; after that, the number of
         * prefix matches for this group.
         */
        public int getChildrenCount(int groupPosition) {
        	int i = 0;
        	if (listChildren != null) {
	        	com.valmefen.gyoa.entity.Firm groupFirm = listGroups.get(groupPosition);
				ArrayList<com.valmefen.gyoa.entity.Firm> tmpChild = new ArrayList<com.valmefen.gyoa.entity.Firm>();
				for(com.valmefen.gyoa.entity.Firm f : listChildren){
					if (groupFirm.FirmCode.equals(f.FirmCode.substring(0,f.FirmCode.length() -3))) {
						tmpChild.add(f);
					}
				}
	            return tmpChild.size();
        	}
        	else {
        		return i;
        	}
        }
        public TextView getGenericView() {
            // Layout parameters for the ExpandableListView
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, 50);
            TextView textView = new TextView(OrganList.this);
            textView.setLayoutParams(lp);
            // Centre the text vertically
            textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            // Set the text starting position
            textView.setPadding(50, 0, 0, 0);
            return textView;
        }
        /**
         * Holds a row's views in its tag, so a recycled row skips findViewById; group rows leave
         * proBarLoading null.
         */
        class ExpandableListHolder {
    		TextView txtOrganName;
    		ProgressBar proBarLoading;
    	}
        /**
         * Any exception while filling the row is swallowed, and the view is returned as it is.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        	try{
        	ExpandableListHolder holder;
        	if (view == null)
			{
				view = inflater.inflate(R.layout.organ_list_child, null);
				holder = new ExpandableListHolder();
				try{
				view.setTag(holder);
				holder.txtOrganName = (TextView) view.findViewById(R.id.Childtitle);
				holder.proBarLoading = (ProgressBar) view.findViewById(R.id.progress_refresh);
				// A newly inflated row starts with its spinner hidden.
				holder.proBarLoading.setVisibility(View.GONE);
				}
				catch(Exception e){
					return view;
				}
			}
			else
				holder = (ExpandableListHolder)view.getTag();
        	com.valmefen.gyoa.entity.Firm f = getChild(groupPosition,childPosition);
			if (holder != null && f!= null){
				// A FirmCode containing "***" marks a placeholder row that shows a spinner. Other
				// rows hide it, also on a recycled view.
				holder.proBarLoading.setVisibility(f.FirmCode.indexOf("***") >= 0 ? View.VISIBLE : View.GONE);
				holder.txtOrganName.setText(f.FirmName);
			}
		}
		catch(Exception e){
			
		}  	
        	return view;
        }
        public com.valmefen.gyoa.entity.Firm getGroup(int groupPosition) {
            return listGroups.get(groupPosition);
        }

        public int getGroupCount() {
            return listGroups.size();
        }
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Follows the same pattern as getChildView, using the group layout and no spinner.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        	try{
	        	ExpandableListHolder holder;
	        	if (view == null)
				{
					view = inflater.inflate(R.layout.organ_list_group, null);
					holder = new ExpandableListHolder();
					try{
					view.setTag(holder);
					holder.txtOrganName = (TextView) view.findViewById(R.id.Grouptitle);
					}
					catch(Exception e){
						return view;
					}
				}
				else
					holder = (ExpandableListHolder)view.getTag();
	        	com.valmefen.gyoa.entity.Firm f = getGroup(groupPosition);
				if (holder != null && f!= null){
					holder.txtOrganName.setText(f.FirmName);
				}
			}
			catch(Exception e){
				
			}   	
        	return view;
        }

        /**
         * Every child is selectable, so a child click reaches onChildClick.
         */
        public boolean isChildSelectable(int groupPosition, int childPosition) {
           return true;
        }
        public boolean hasStableIds() {
            return true;
        }
    }
}
