/*
 * Lets a signed-in user search people or firms by a keyword on a server and act on the results. A
 * search runs in one of two AsyncTask subclasses that send a RequestPacket through TransServer,
 * pack the parsed list into a Message, and on the UI thread swap it into a fresh adapter bound to
 * the matching ListView. The radio buttons pick which panel is visible and which search runs.
 * Tapping or long-pressing a person leads to calling, texting, mailing, viewing or exporting them
 * to local contacts. When SelectEmployee is passed, rows get checkboxes, and the options menu
 * hands the checked people back to ContactTab.
 */
package com.valmefen.gyoa.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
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
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.gyoa.entity.Contact;
import com.valmefen.gyoa.entity.Employee;
import com.valmefen.gyoa.entity.ErrorCode;
import com.valmefen.gyoa.entity.Firm;
import com.valmefen.gyoa.trans.RequestPacket;
import com.valmefen.gyoa.trans.ResponseHandler;
import com.valmefen.gyoa.trans.ServerException;
import com.valmefen.gyoa.trans.TransServer;

import java.util.ArrayList;

public class ContactsSearchPanel extends Activity implements OnClickListener {
	/**
	 * Firms from the last successful firm search; replaced whole on each result and shared with
	 * the OrganAdapter built from it.
	 */
	private ArrayList<Firm> organList = null;
	private OrganAdapter adapter;
	private static final int	PAGE_SIZE = 10;
	private int pageIndex=1;
	private ProgressBar progHeader;
	private boolean haveMore=true;
	private String FirmCode = "";
	private ContactsAdapter adapterContact;
	/**
	 * True when the caller asked for picking people; rows then show checkboxes, a tap toggles
	 * them, and the options menu offers returning the picks.
	 */
	private boolean selectEmployee=false;
	private String title=null;
	/**
	 * Comma-separated user ids of people to pre-check; it is also forwarded to OrganEmployeeList.
	 */
	private String defaultSelected=null;
	/** 联系人列表. */
	private ArrayList<Employee> contactList = null;
	
	private AutoCompleteTextView txtKeyWord=null;
	private Button btnSearch=null;
	private RadioButton radioPerson=null;
	private RadioButton radioOrgan=null;
	private ListView listResultPerson=null;
	private ListView listResultOrgan=null;
	private LinearLayout personPanel=null;
	private LinearLayout organPanel=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout is set and views are wired only when the ticket check passes, so no view
		// field is assigned otherwise.
		if (Utility.authTicket(this)) {
			setContentView(R.layout.contactssearchpanel);
			getParameters();
			initView();
		}
	}

	private void getParameters(){
		// Reads the caller's extras; absent string extras stay null and SelectEmployee defaults to
		// false.
		Intent intent=getIntent();
		FirmCode=intent.getStringExtra("firmcode");
		selectEmployee=intent.getBooleanExtra("SelectEmployee", false);
		defaultSelected = intent.getStringExtra("DefaultSelected");
		title=intent.getStringExtra("Title");
	}
	
	private void initView() {
		txtKeyWord=(AutoCompleteTextView)findViewById(R.id.txtKeyWord);
		btnSearch=(Button)findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		radioOrgan=(RadioButton)findViewById(R.id.radioOrgan);
		radioOrgan.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Only the newly checked button acts, so the unchecked partner's callback in the
				// same group does not undo the switch.
				if(isChecked)
				{
					organPanel.setVisibility(View.VISIBLE);
					personPanel.setVisibility(View.GONE);
				}
			}
		});
		radioPerson=(RadioButton)findViewById(R.id.radioPerson);
		radioPerson.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked)
				{
					organPanel.setVisibility(View.GONE);
					personPanel.setVisibility(View.VISIBLE);
				}
			}
		});
		listResultPerson=(ListView)findViewById(R.id.listResultPerson);
		listResultPerson.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View itemView,
					int position, long _id) {
				// ListView positions count header views, so they are subtracted to get the adapter
				// index.
				final Employee empl = (Employee)adapterContact.getItem(position-listResultPerson.getHeaderViewsCount());
				if(selectEmployee)
				{
					CheckBox chkId =(CheckBox)itemView.findViewById(R.id.chkId);
					// Toggling the box fires ContactsAdapter.onCheckedChanged, which stores the
					// new state on the Employee.
					chkId.toggle();
				}
				else
				{
					// 1: 手机, 2: 办公电话, 3: 住宅电话
					switch (Utility.getClickContactAction(ContactsSearchPanel.this))
					{
						case 1:
							if (empl.MobilePhone.length()>0)
								startActivity(new Intent(Intent.ACTION_CALL , Uri.parse("tel:"+empl.MobilePhone)));
							else 
								showEmployMenu(empl);
						break;
						case 2:
							if (empl.OfficePhone.length()>0)
								startActivity(new Intent(Intent.ACTION_CALL , Uri.parse("tel:"+empl.OfficePhone)));
							else 
								showEmployMenu(empl);
						break;
						case 3:
							if (empl.HomePhone.length()>0)
								startActivity(new Intent(Intent.ACTION_CALL , Uri.parse("tel:"+empl.HomePhone)));
							else 
								showEmployMenu(empl);
						break;
						default:
							showEmployMenu(empl);
						break;
					}
				}
			}

			private void showEmployMenu(final Employee empl) {
				// Options are added only for filled fields, so the list length varies; for
				// example, a person with only a mobile number gets call, SMS, view and export,
				// which is four entries.
				ArrayList<String> optionList=new ArrayList<String>();
				if (empl.MobilePhone.length()>0)
					optionList.add(getString(R.string.contacts_menu_tel)+empl.MobilePhone);
				if (empl.OfficePhone.length()>0)
					optionList.add(getString(R.string.contacts_menu_teloffice)+empl.OfficePhone);
				if (empl.HomePhone.length()>0)
					optionList.add(getString(R.string.contacts_menu_telhome)+empl.HomePhone);
				if (empl.MobilePhone.length()>0)
					optionList.add(getString(R.string.contacts_menu_sms));
				if (empl.Email.length()>0)
					optionList.add(getString(R.string.contactdetail_email)+empl.Email);
				optionList.add(getString(R.string.contacts_menu_view));
				optionList.add(getString(R.string.contacts_menu_export));
				String[] temp=new String[optionList.size()];
				final String[] options=optionList.toArray(temp);
				new AlertDialog.Builder(ContactsSearchPanel.this)
				.setCancelable(true)
				.setTitle(empl.RealName)
				.setItems(options,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							// Because the options vary per person, `which` cannot be mapped to a
							// fixed action; the chosen label is matched instead by its prefix,
							// tried in the order of this chain.
							if(options[which].startsWith(getString(R.string.contacts_menu_tel)))
							{
								startActivity(new Intent(Intent.ACTION_CALL , Uri.parse("tel:"+empl.MobilePhone)));
							}
							else if(options[which].startsWith(getString(R.string.contacts_menu_sms)))
							{
								startActivity(new Intent(Intent.ACTION_SENDTO , Uri.parse("smsto:"+empl.MobilePhone)));
							}
							else if(options[which].startsWith(getString(R.string.contacts_menu_teloffice)))
							{
								startActivity(new Intent(Intent.ACTION_CALL , Uri.parse("tel:"+empl.OfficePhone)));
							}
							else if(options[which].startsWith(getString(R.string.contacts_menu_telhome)))
							{
								startActivity(new Intent(Intent.ACTION_CALL , Uri.parse("tel:"+empl.HomePhone)));
							}
							else if(options[which].startsWith(getString(R.string.contactdetail_email)))
							{
								startActivity(new Intent(Intent.ACTION_SENDTO , Uri.parse("mailto:" + empl.Email)));
							}
							else if(options[which].startsWith(getString(R.string.contacts_menu_view)))
							{
								Intent intent = new Intent(ContactsSearchPanel.this , ContactDetail.class);
								intent.putExtra("Id", empl.UserId);
								startActivity(intent);
							}
							else if (options[which].startsWith(getString(R.string.contacts_menu_export)))
							{
								export(empl);
							}
						}
					})
				.setNegativeButton(getString(R.string.btn_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).create().show();
			}
		});
		listResultPerson.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
											int position, long id) {
				// Saves the adapter index for the context menu callbacks, which do not get the
				// position; returning false leaves the event unconsumed so the context menu still
				// opens.
				listResultPerson.setTag(position-listResultPerson.getHeaderViewsCount());
				return false;
			}
		});
		listResultPerson.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenuInfo menuInfo) 
			{
				{
					// The index comes from the long-click listener, which runs before this menu is
					// built.
					int position = (Integer)listResultPerson.getTag();
					Utility.println("listResultPerson.getTag():"+position);
					Employee empl = (Employee)adapterContact.getItem(position);
					menu.setHeaderTitle(empl.RealName);
					if(empl.MobilePhone.length()>0)
					{
						// Item ids are string resource ids, which onContextItemSelected switches
						// on; the order argument sets display order, so office (1) sits between
						// call (0) and SMS (2).
						menu.add(0, R.string.contacts_menu_tel, 0, getString(R.string.contacts_menu_tel)+empl.MobilePhone);
						menu.add(0, R.string.contacts_menu_sms, 2, R.string.contacts_menu_sms);
					}
					if(empl.OfficePhone.length()>0)
					{
						menu.add(0, R.string.contacts_menu_teloffice, 1, getString(R.string.contacts_menu_teloffice)+empl.OfficePhone);
					}
					if(empl.Email.length()>0)
					{
						menu.add(0, R.string.contacts_menu_email, 3, R.string.contacts_menu_email);
					}
					menu.add(0, R.string.contacts_menu_view, 4, R.string.contacts_menu_view);
					menu.add(0, R.string.contacts_menu_export, 5, R.string.contacts_menu_export);
				}
			}
		});
		
		listResultOrgan=(ListView)findViewById(R.id.listResultOrgan);
		listResultOrgan.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long _id) {
				// Opens the firm's employee list, passing on the pick mode and pre-selection so
				// picking can continue there.
				Firm item = (Firm)adapter.getItem(position-listResultOrgan.getHeaderViewsCount());
				Intent intent=new Intent(ContactsSearchPanel.this,OrganEmployeeList.class);
				intent.putExtra("organId",item.Qydm);
				intent.putExtra("SelectEmployee", selectEmployee);
				intent.putExtra("Title", getString(R.string.office_detail_selectempl));
				intent.putExtra("DefaultSelected", defaultSelected);
				startActivity(intent);
			}
		});
		
		personPanel=(LinearLayout)findViewById(R.id.personPanel);
		organPanel=(LinearLayout)findViewById(R.id.organPanel);
		progHeader=(ProgressBar)findViewById(R.id.progHeader);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The return action is offered only in pick mode; it is the only item handled by
		// onOptionsItemSelected.
		if(selectEmployee)
			menu.add(0,R.string.contacts_btnreturn,0,R.string.contacts_btnreturn).setIcon(android.R.drawable.ic_menu_manage);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
			case R.string.contacts_btnreturn:
				returnEmploys();
			break;
		}
		return true;
	}
	
	private void loadData() {
		// A non-empty keyword shows the wait dialog first; the search task's bind step or error
		// path closes it again.
		if(txtKeyWord.getText().equals("")==false && txtKeyWord.getText().length()>0)
		{
			Utility.showWaitDialog(this, R.string.contacts_panel_loading, true);
			if(radioOrgan.isChecked()==true)
			{
				loadOrganData();
			}
			else
			{
				loadPersonData();
			}
		}
		else
		{
			Utility.showToast(this,getString(R.string.contacts_searchall_keyword_empty),Toast.LENGTH_LONG);
		}
	}
	
	private void returnEmploys() 
	{
		// Gathers the people checked in the current result list; with no search done yet the list
		// stays empty.
		ArrayList<Employee> empls = new ArrayList<Employee>();
		if(contactList!=null)
		{
			for (Employee empl : contactList)
			{
				if(empl.IsChecked)
				{
					empls.add(empl);
				}
			}
		}
		Utility.println(empls.size()+"__");
		// The picks are handed over through a static field on ContactTab, then that tab, looked up
		// by name in Utility.activityList, is told to take them; if the tab is not registered,
		// nothing is returned.
		ContactTab.contractList = empls;
		TabActivity tab = (TabActivity)Utility.activityList.get("ContactTab");
		if(tab!=null)
			ContactTab.returnEmploys(tab);
	}
	
	/**
	 * Acts on the person whose row was long-pressed; the long click keeps its index in the list's
	 * tag.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The index was stored in the tag by the long-click listener.
		Employee empl = (Employee) adapterContact.getItem((Integer) listResultPerson.getTag());
		switch (item.getItemId()) {
		case R.string.contacts_menu_tel:
			startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + empl.MobilePhone)));
			break;
		case R.string.contacts_menu_teloffice:
			startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + empl.OfficePhone)));
			break;
		case R.string.contacts_menu_sms:
			startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + empl.MobilePhone)));
			break;
		case R.string.contacts_menu_email:
			startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + empl.Email)));
			break;
		case R.string.contacts_menu_view:
			Intent intent = new Intent(this, ContactDetail.class);
			intent.putExtra("Id", empl.UserId);
			startActivity(intent);
			break;
		case R.string.contacts_menu_export:
			export(empl);
			break;
		}
		return true;
	}

	private void export(final Employee empl) 
	{
		final LocalContacts cm=LocalContacts.getInstance(this);
		// An existing local contact is found by the person's real name; a positive id means a
		// match.
		int peopleId = cm.getContactId(empl.RealName);
		Utility.println("peopleId:"+peopleId);
		final Contact contact = new Contact();
		contact.Name = empl.RealName;
		contact.PeopleId = peopleId;
		contact.Mobile = empl.MobilePhone;
		contact.HomePhone = empl.HomePhone;
		contact.OfficePhone = empl.OfficePhone;
		contact.Fax = empl.Fax;
		contact.Email = empl.Email;
		// Overwriting a matched contact needs the user's consent; a new one is added at once
		// without asking.
		if(peopleId > 0)
		{
			new AlertDialog.Builder(this)
			.setCancelable(true)
			.setTitle(R.string.alert_title)
			.setMessage(Utility.format(getString(R.string.contacts_cover_confirm), empl.RealName))
			.setPositiveButton(getString(R.string.btn_ok),new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog,int whichButton) 
				{
					cm.updateContact(contact, false);
					Utility.showToast(ContactsSearchPanel.this, R.string.contacts_save_success, Toast.LENGTH_SHORT);
					dialog.dismiss();
				}
			})
			.setNegativeButton(getString(R.string.btn_cancel),new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog,int whichButton) 
				{
					dialog.dismiss();
				}
			}).create().show();
		}
		else
		{
			cm.addContact(contact);
			Utility.showToast(this, R.string.contacts_save_success, Toast.LENGTH_SHORT);
		}
		
	}
	
	private void loadPersonData() {
		// Shows the person panel even when the search is skipped as busy.
		personPanel.setVisibility(View.VISIBLE);
		organPanel.setVisibility(View.GONE);
		// Only one person search runs at a time; while one is running, a new request is logged and
		// dropped.
		if (taskGetEmpls != null
				&& taskGetEmpls.getStatus()
						.equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskGetEmpls is busy");
		}
		else
		{
			RequestPacket request = new RequestPacket();
			request.serviceNameSpace = Utility.getServiceNameSpace(this);
			request.servicePath="/UserInterFace.asmx";
			request.action="SearchEmployee";
			request.addArgument("authCode" , Utility.getTicket(this).AuthCode);
			request.addArgument("keyword" , txtKeyWord.getText());
			// The pool registers the task; when it returns null, the search is not started.
			taskGetEmpls = (AsyncTaskGetEmpls)AsyncTaskPool.addTask(new AsyncTaskGetEmpls());
			if(taskGetEmpls!=null)
				taskGetEmpls.execute(request);
		}
	}

	private void loadOrganData() {
		// Unlike the person search, the panels switch only when a new firm search actually starts.
		if (taskOrgan != null
				&& taskOrgan.getStatus()
						.equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskForm is busy");
		}
		else
		{
			personPanel.setVisibility(View.GONE);
			organPanel.setVisibility(View.VISIBLE);

			RequestPacket request = new RequestPacket();
			request.serviceNameSpace = Utility.getServiceNameSpace(this);
			request.servicePath="/UserInterFace.asmx";
			request.action="SearchFirm";
			request.addArgument("authCode" , Utility.getTicket(this).AuthCode);
			request.addArgument("keyword" , txtKeyWord.getText());
			taskOrgan = (AsyncTaskOrgan)AsyncTaskPool.addTask(new AsyncTaskOrgan());
			if(taskOrgan!=null)
				taskOrgan.execute(request);
		}
	}

	private void bindListView()
	{
		// onPostExecute has just assigned a new adapter, so after a search the notify branch runs
		// and setAdapter then attaches that new adapter.
		if(adapter==null)
			adapter=new OrganAdapter(organList);
		else
			adapter.notifyDataSetChanged();
		// Closes the wait dialog that loadData opened.
		Utility.cancelWaitDialog();
		this.listResultOrgan.setAdapter(adapter);
	}
	
	private void bindPersonListView()
	{
		if(adapterContact==null)
			adapterContact=new ContactsAdapter(contactList);
		else
			adapterContact.notifyDataSetChanged();
		Utility.cancelWaitDialog();
		this.listResultPerson.setAdapter(adapterContact);
	}
	
	private void refresh()
	{
		// Resets the paging fields before running the same search again with the current keyword.
		pageIndex=1;
		haveMore=true;
		loadData();
	}
	/**
	 * The running or last person search; the busy check in loadPersonData and onDestroy both read
	 * it.
	 */
	AsyncTaskGetEmpls taskGetEmpls=null;
	// * 按关键字查询员工
	class AsyncTaskGetEmpls extends AsyncTask<RequestPacket, Void, Message> {
		@Override
		protected Message doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			// The handler callbacks fill this message: arg2 is 200 on success, with the list in
			// its data bundle; otherwise arg1 holds a string resource id for the error toast.
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(ContactsSearchPanel.this));
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object clsType, RequestPacket request,
						Exception obj) {
					System.out.println(request.action + " onError");
					// Only an exact ServerException class counts as a server error; any other
					// exception, subclasses included, is reported as a network error.
					if(obj.getClass().equals(ServerException.class))
						msg.arg1 = R.string.alert_ServerErr;
					else
						msg.arg1 = R.string.alert_NetWorkErr;
				}

				@Override
				public void onReceive(Object clsType, RequestPacket request,
						String responseJSON) {
					// Responses of two characters or fewer, such as an empty JSON array "[]", are
					// not parsed; they go to ErrorCode for a message id.
					if (responseJSON.length() > 2) {
						final ArrayList<Employee> result = Employee
								.parseArray(responseJSON);

						for(Employee empl : result)
						{
							//标识索引 以,开头
							empl.Index="," + Utility.getPinYinIndex(empl.RealName)  + empl.MobilePhone;
						}
						
						msg.arg2 = 200;
						Bundle data = new Bundle();
						data.putParcelableArrayList("List", result);
						msg.setData(data);
					} else {
						msg.arg1 = ErrorCode.getError(responseJSON);
					}
				}
			});
			return msg;
		}

		protected void onPostExecute(Message msg) {
			// A cancelled task shows nothing and skips finishTask, since onCancelled already told
			// the pool.
			if(isCancelled())
			{
				Utility.println(toString()+" had call cancel.");
				return;
			}
			if (msg.arg2 == 200) {
				contactList = msg.getData().getParcelableArrayList("List");
				Utility.println(contactList.size()+"__");
				// the people found come checked where DefaultSelected names their whole id
				if(selectEmployee && defaultSelected!=null)
					for(Employee empl : contactList)
						empl.IsChecked=("," + defaultSelected).indexOf("," + empl.UserId + ",")>=0;
				adapterContact = new ContactsAdapter(contactList);
				bindPersonListView();
			}
			else 
			{
				Utility.cancelWaitDialog();
				Utility.showToast(ContactsSearchPanel.this, getString(msg.arg1), Toast.LENGTH_SHORT);
			}
			AsyncTaskPool.finishTask(this);
		}

		protected void onCancelled() 
		{
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}
	/**
	 * The running or last firm search, read by the busy check in loadOrganData and by onDestroy.
	 */
	AsyncTaskOrgan taskOrgan=null;
	// * 查询单位信息
	class AsyncTaskOrgan extends AsyncTask<RequestPacket, Void, Message> {
		@Override
		protected Message doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(ContactsSearchPanel.this));
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object clsType, RequestPacket request,
						Exception obj) {
					System.out.println(request.action + " onError");
					if(obj.getClass().equals(ServerException.class))
						msg.arg1 = R.string.alert_ServerErr;
					else
						msg.arg1 = R.string.alert_NetWorkErr;
				}

				@Override
				public void onReceive(Object clsType, RequestPacket request,
						String responseJSON) {
					// Uses the same two-character rule as the person search; for example, "[]"
					// yields an error id rather than an empty list.
					if (responseJSON.length() > 2) {
						final ArrayList<Firm> result = Firm
								.parseArray(responseJSON);

						msg.arg2 = 200;
						Bundle data = new Bundle();
						data.putParcelableArrayList("List", result);
						msg.setData(data);

						Utility.println("result:"+result.size());
					} else {
						msg.arg1 = ErrorCode.getError(responseJSON);
					}
				}
			});
			return msg;
		}

		protected void onPostExecute(Message msg) {
			if(isCancelled())
			{
				Utility.println(toString()+" had call cancel.");
				return;
			}
			// Any status other than 200 in arg2 takes the error path, which shows the toast whose
			// id is in arg1.
			if (msg.arg2 == 200) {
				organList = msg.getData().getParcelableArrayList("List");
				adapter = new OrganAdapter(organList);
				Utility.println("fieldList:" + organList.size());
				bindListView();
			}
			else 
			{
				Utility.cancelWaitDialog();
				Utility.showToast(ContactsSearchPanel.this, getString(msg.arg1), Toast.LENGTH_SHORT);
			}
			AsyncTaskPool.finishTask(this);
		}

		protected void onCancelled() 
		{
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}

	/**
	 * Binds Firm rows to organ_listitem views, reusing recycled rows through a ViewHolder stored
	 * in each view's tag.
	 */
	protected class OrganAdapter extends BaseAdapter
	{
		/** list列表. */
		private ArrayList<Firm> list;
		private LayoutInflater inflater = getLayoutInflater();
		/**
		 * 方法说明：单位列表构造函数
		 * 
		 * @param list
		 *            list列表
		 */
		public OrganAdapter(ArrayList<Firm> list) {
			this.list = list;
		}

		/**
		 * 方法说明：得到当前列表总个数
		 * 
		 * @return 返回当前总记录的个数
		 */
		@Override
		public int getCount() {
			// A null list counts as empty, but getItem, addItem and the other methods read the
			// list without a null check.
			return null == this.list ? 0 : this.list.size();
		}

		/**
		 * 方法说明：获得指定对象
		 * 
		 * @param position
		 *            对象的索引位置
		 * @return 单位对象
		 */
		@Override
		public Object getItem(int position) 
		{
			// Returns null for an index past the end instead of throwing.
			return position < this.list.size() ? this.list.get(position)
					: null;
		}

		/**
		 * 方法说明：获得指定对象的id
		 * 
		 * @param position
		 *            对象的索引位置
		 * @return 对象的索引位置
		 */
		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		/**
		 * 方法说明：替换对象数组
		 * 
		 * @param list
		 *            需要进行的替换的数组
		 */
		public void reload(ArrayList<Firm> list) 
		{
			this.list = list;
		}

		/**
		 * 方法说明：添加一个新的对象
		 * 
		 * @param item
		 *            单位对象
		 */
		public void addItem(Firm item) 
		{
			this.list.add(item);
		}

		/**
		 * 方法说明：删除对象
		 * 
		 * @param position
		 *            需要删除对象的索引位置
		 */
		public void removeItem(int position) 
		{
			this.list.remove(position);
		}

		/**
		 * 方法说明：获得全部对象
		 * 
		 * @return 单位对象列表
		 */
		public ArrayList<Firm> getAllItem() 
		{
			return list;
		}

		/**
		 * 方法说明：清除对象数组
		 * 
		 */
		public void clear() 
		{
			list.clear();
		}

		/**
		 * 方法说明：填充listview
		 * 
		 * @param position
		 *            当前对象的索引位置
		 * @param view
		 *            是否有缓存
		 * @param parent
		 *            所属的容器
		 * @return 生成listview的item
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) 
		{
			final Firm item=list.get(position);
			ViewHolder holder;

			// Inflates and looks up child views only for a new row; a recycled row gets its holder
			// back from the tag.
			if (null == view) 
			{
				view = inflater.inflate(R.layout.organ_listitem, null);
				holder = new ViewHolder();
				holder.labFirmName = (TextView) view.findViewById(R.id.labFirmName);
				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) view.getTag();
			}
			
			holder.labFirmName.setText(item.FirmName);
			
			return view;
		}
		
		/*子控件视图包装类*/
		private class ViewHolder { 
			TextView labFirmName; 
		} 
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bReturn = false;
		// Back ends this screen directly; all other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			bReturn = true;
		} else {
			bReturn = super.onKeyDown(keyCode, event);
		}
		return bReturn;
	}
	@Override
	public void onClick(View view) {
		// Dispatches by view id; of these buttons, only btnSearch gets this listener in initView.
		switch(view.getId())
		{
		case R.id.btnSearch:
			loadData();
		break;
		case R.id.btnBack:
			this.finish();
		break;
		case R.id.btnRefresh:
			refresh();
		break;
		}
	}
	

	protected void onDestroy() 
	{
		// A running firm or employee search is cancelled through the pool, and its onPostExecute
		// then returns early.
		if (taskOrgan != null
				&& taskOrgan.getStatus()
						.equals(AsyncTask.Status.RUNNING)) {
			AsyncTaskPool.cancelTask(taskOrgan);
		}
		if (taskGetEmpls != null
				&& taskGetEmpls.getStatus()
						.equals(AsyncTask.Status.RUNNING)) {
			AsyncTaskPool.cancelTask(taskGetEmpls);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Binds Employee rows and listens both for the detail button on each row and for checkbox
	 * changes, so that check state is kept on each Employee rather than on recycled views.
	 */
	protected class ContactsAdapter extends BaseAdapter implements OnClickListener,OnCheckedChangeListener
	{
		/** list列表. */
		private ArrayList<Employee> list;
		private LayoutInflater inflater = getLayoutInflater();
		/**
		 * Decoded once per adapter and shared by every row's detail button.
		 */
		BitmapDrawable iconDetail = null;
		/**
		 * 方法说明：员工列表构造函数
		 * 
		 * @param list
		 *            员工列表
		 */
		public ContactsAdapter(ArrayList<Employee> list) {
			this.list = list;
			// A new adapter is built for each search result, so the icon is decoded again each
			// time.
			iconDetail = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.icon_detail));
		}

		/**
		 * 方法说明：得到当前列表总个数
		 * 
		 * @return 返回当前总记录的个数
		 */
		@Override
		public int getCount() {
			return null == this.list ? 0 : this.list.size();
		}

		/**
		 * 方法说明：获得指定对象
		 * 
		 * @param position
		 *            对象的索引位置
		 * @return 员工对象
		 */
		@Override
		public Object getItem(int position) {
			return position < this.list.size() ? this.list.get(position)
					: null;
		}

		/**
		 * 方法说明：获得指定对象的id
		 * 
		 * @param position
		 *            对象的索引位置
		 * @return 员工的id
		 */
		@Override
		public long getItemId(int position) {
			// Unlike OrganAdapter, the id is the employee's _id rather than the position.
			return this.list.get(position)._id;
		}

		/**
		 * 方法说明：替换对象数组
		 * 
		 * @param list
		 *            需要进行的替换的数组
		 */
		public void reload(ArrayList<Employee> list) {
			this.list = list;
		}

		/**
		 * 方法说明：添加一个新的对象
		 * 
		 * @param object
		 *            员工对象
		 */
		public void addItem(Employee object) {
			this.list.add(object);
		}

		/**
		 * 方法说明：删除对象
		 * 
		 * @param position
		 *            需要删除对象的索引位置
		 */
		public void removeItem(int position) {
			this.list.remove(position);
		}

		/**
		 * 方法说明：获得全部对象
		 * 
		 * @return 员工对象列表
		 */
		public ArrayList<Employee> getAllItem() {
			return list;
		}

		/**
		 * 方法说明：清除对象数组
		 * 
		 */
		public void clear() {
			this.list.clear();
		}

		/**
		 * 方法说明：填充listview
		 * 
		 * @param position
		 *            当前对象的索引位置
		 * @param view
		 *            是否有缓存
		 * @param parent
		 *            所属的容器
		 * @return 生成listview的item
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) 
		{
			final Employee item=list.get(position);
			ViewHolder holder;

			if (null == view) 
			{
				view = inflater.inflate(R.layout.contacts_listitem, null);
				holder = new ViewHolder();
				holder.chkId = (CheckBox) view.findViewById(R.id.chkId);
				holder.labName = (TextView) view.findViewById(R.id.labName);
				holder.labNumber = (TextView) view.findViewById(R.id.labNumber);
				holder.labDept = (TextView) view.findViewById(R.id.labDept);
				holder.btnView = (Button) view.findViewById(R.id.btnView);
				holder.labOrganName = (TextView) view.findViewById(R.id.labOrganName);
				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) view.getTag();
			}
			
			holder.labName.setText(item.RealName);
			holder.labDept.setText(item.DeptName);
			// Joins the non-empty numbers with four-space gaps; for example, mobile "111", no
			// office number and home "222" give "111    222(住)    ".
			StringBuilder numberText = new StringBuilder();
			if(item.MobilePhone.length()>0)
				numberText.append(item.MobilePhone+"    ");
			if(item.OfficePhone.length()>0)
				numberText.append(item.OfficePhone+"(办)    ");
			if(item.HomePhone.length()>0)
				numberText.append(item.HomePhone+"(住)    ");
			holder.labNumber.setText(numberText.toString());
			
			// onClick reads this tag back as a String to open the detail screen.
			holder.btnView.setTag(item.UserId);
			holder.btnView.setBackgroundDrawable(iconDetail);
			holder.btnView.setOnClickListener(ContactsAdapter.this);
            
			holder.labOrganName.setVisibility(View.VISIBLE);
			holder.labOrganName.setText(item.OrganName);
            
			if(selectEmployee)
			{
				holder.chkId.setVisibility(View.VISIBLE);
				// The tag and listener are set before setChecked, so the callback fired by
				// setChecked on a recycled row writes the row's own stored value back to the right
				// Employee.
				holder.chkId.setTag(position);
				holder.chkId.setOnCheckedChangeListener(ContactsAdapter.this);
				holder.chkId.setChecked(list.get(position).IsChecked);
			}
			else
				holder.chkId.setVisibility(View.GONE);
			
			return view;
		}

		//点击单个联系人查看details
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ContactsSearchPanel.this , ContactDetail.class);
			intent.putExtra("Id", (String)v.getTag());
			startActivity(intent);
		}

		@Override
		public void onCheckedChanged(CompoundButton checkbox, boolean checked) 
		{
			// The row index comes from the tag set in getView.
			final int position = (Integer)checkbox.getTag(); 
			if(selectEmployee && checked && list.get(position).IsChecked==false)
			{
				Utility.println("clear keyword");
			}
			// Storing the state on the Employee keeps it when rows are recycled, and lets
			// returnEmploys find the picks.
			list.get(position).IsChecked=checked;
		}
		
		/*子控件视图包装类*/
		private class ViewHolder { 
			TextView labName; 
			CheckBox chkId;
			TextView labDept;
			TextView labNumber;
			Button btnView;
			TextView labOrganName;
		} 
	}
}
