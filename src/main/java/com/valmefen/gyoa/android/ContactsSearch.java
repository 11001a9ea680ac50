/*
 * An Android screen that searches employees by a keyword on a server and lists the matches, with
 * actions to call, text, email, view or copy each one into local contacts. onCreate reads the
 * keyword, wires the list, and starts loadData. loadData runs AsyncTaskSearch in the background,
 * and onPostExecute passes the parsed employees to bindListView, which installs a new
 * ContactsAdapter. A tap on a row either calls a number straight away or opens an option dialog,
 * depending on Utility.getClickContactAction. A long press stores the row position on the
 * ListView's tag, and both the context menu and onContextItemSelected read that tag back. initView
 * must run before any search finishes, because bindListView writes to list and labTitle.
 */
package com.valmefen.gyoa.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.gyoa.entity.Contact;
import com.valmefen.gyoa.entity.Employee;
import com.valmefen.gyoa.entity.ErrorCode;
import com.valmefen.gyoa.trans.RequestPacket;
import com.valmefen.gyoa.trans.ResponseHandler;
import com.valmefen.gyoa.trans.ServerException;
import com.valmefen.gyoa.trans.TransServer;

import java.util.ArrayList;
import java.util.Date;

public class ContactsSearch extends Activity implements View.OnClickListener {
	private TextView labTitle = null;
	private Button btnBack = null;
	private Button btnRefresh = null;
	/**
	 * Set from the "Keyword" intent extra and replaced by the continue-search dialog; loadData
	 * reads it each time it builds a request.
	 */
	private String keyword = null;
	private ListView list;
	private ContactsAdapter adapter;
	/**
	 * The latest search task; loadData checks it so only one search runs at a time, and onDestroy
	 * cancels it if it is still running.
	 */
	AsyncTaskSearch taskSearch = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utility.addAct(this);
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this has to
		// stay above the layout call.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// If the ticket check fails, onCreate returns before any layout or view setup, and every
		// view field stays null.
		if (!Utility.authTicket(this)) {
			return;
		}

		this.setContentView(R.layout.contactssearch);
		this.getParameters();
		// A null keyword means getParameters has shown an alert whose button finishes the
		// activity, so view setup and the search are skipped.
		if (this.keyword != null) {
			this.initView();
			this.loadData();
		}
	}

	/**
	 * Reads the search keyword from the launching intent. When the extra is missing it leaves
	 * keyword null and shows an alert whose OK button closes this screen.
	 */
	private void getParameters() {
		Intent intent = getIntent();
		this.keyword = intent.getStringExtra("Keyword");
		if (this.keyword == null) {
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
			dlgBuilder.setTitle(getString(R.string.alert_title));
			dlgBuilder.setMessage(getString(R.string.alert_ParameterErr));
			dlgBuilder.setNeutralButton(getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							ContactsSearch.this.finish();
						}
					});
			AlertDialog alert = dlgBuilder.create();
			alert.show();
		}
	}

	private void initView() {
		this.labTitle = (TextView) this.findViewById(R.id.labTitle);
		// The title shows "..." in place of the count until bindListView replaces it with the
		// number of results.
		this.labTitle.setText(Utility.format(
				getString(R.string.contacts_search_result_title), "..."));

		this.btnBack = (Button) this.findViewById(R.id.btnBack);
		this.btnBack.setVisibility(View.VISIBLE);
		this.btnBack.setOnClickListener(this);

		this.list = (ListView) this.findViewById(R.id.ListView01);
		this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View itemView,
					int position, long arg3) {
				Employee empl = (Employee) adapter.getItem(position);
				// Setting 1 dials the mobile number, 2 the office number and 3 the home number. If
				// the chosen number is empty, or the setting is any other value such as 0, the
				// option dialog opens instead.
				switch (Utility.getClickContactAction(ContactsSearch.this)) {
				case 1:
					if (empl.MobilePhone.length()>0) {
						Intent it = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ empl.MobilePhone));
						startActivity(it);
					}
					else{
						showEmployMenu(empl);
					}
					break;
				case 2:
					if (empl.OfficePhone.length()>0) {
						Intent it = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ empl.OfficePhone));
						startActivity(it);
					}
					else{
						showEmployMenu(empl);
					}
					break;
				case 3:
					if (empl.HomePhone.length()>0) {
						Intent it = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ empl.HomePhone));
						startActivity(it);
					}
					else{
						showEmployMenu(empl);
					}
					break;
				default:
					showEmployMenu(empl);
					break;
				}				
			}
			
			// Builds the dialog entries only for the fields that are not empty, then always adds
			// view and export. Because the positions shift with the data, the click handler
			// matches each entry by its label prefix rather than by index. For example, an
			// employee with only an office phone and an email gets [office label+number, email
			// label+address, view, export], so which=0 is matched by the contacts_menu_teloffice
			// prefix.
			private void showEmployMenu(final Employee empl){
				ArrayList<String> optionList = new ArrayList<String>();
				if (empl.MobilePhone.length() > 0) {
					optionList.add(getString(R.string.contacts_menu_tel)+ empl.MobilePhone);
				}
				if (empl.OfficePhone.length() > 0) {
					optionList.add(getString(R.string.contacts_menu_teloffice)+ empl.OfficePhone);
				}
				if (empl.HomePhone.length() > 0) {
					optionList.add(getString(R.string.contacts_menu_telhome)+ empl.HomePhone);
				}
				if (empl.MobilePhone.length() > 0) {
					optionList.add(getString(R.string.contacts_menu_sms));
				}
				if (empl.Email.length() > 0) {
					optionList.add(getString(R.string.contactdetail_email)+ empl.Email);
				}
				optionList.add(getString(R.string.contacts_menu_view));
				optionList.add(getString(R.string.contacts_menu_export));
				String[] temp = new String[optionList.size()];
				temp = optionList.toArray(temp);
				final String[] options = temp;
				new AlertDialog.Builder(ContactsSearch.this).setCancelable(true).setTitle(empl.RealName)
						.setItems(options, new DialogInterface.OnClickListener() {
									@Override public void onClick(DialogInterface dialog,int which) {
										dialog.dismiss();
										Intent it = null;
										// The prefix checks run in this order, and the first one
										// that matches decides the action.
										if (options[which].startsWith(getString(R.string.contacts_menu_tel))) {
											it = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ empl.MobilePhone));
											startActivity(it);
										}
										else if (options[which].startsWith(getString(R.string.contacts_menu_sms))) {
											it = new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:" + empl.MobilePhone));
											startActivity(it);
										}
										else if (options[which].startsWith(getString(R.string.contacts_menu_teloffice))) {
											it = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + empl.OfficePhone));									
											startActivity(it);
										}
										else if (options[which].startsWith(getString(R.string.contacts_menu_telhome))) {
											it = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + empl.HomePhone));													
											startActivity(it);
										}
										else if (options[which].startsWith(getString(R.string.contactdetail_email))) {
											it = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + empl.Email));													
											startActivity(it);
										}
										else if (options[which].startsWith(getString(R.string.contacts_menu_view))) {
											it = new Intent(ContactsSearch.this,	ContactDetail.class);
											it.putExtra("Id", empl.UserId);
											startActivity(it);
										}
										else if (options[which].startsWith(getString(R.string.contacts_menu_export))) {
											export(empl);
										}
									}
								}).setNegativeButton(getString(R.string.btn_cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								}).create().show();
			}
			
		});

		// The long-press context menu is installed only when the setting is above zero. With 0 or
		// below, a plain tap already opens the option dialog through the default branch.
		if(Utility.getClickContactAction(this)>0){
			this.list.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View view,
						int position, long arg3) {
					// Returning false leaves the long press unconsumed, so the list goes on to
					// build its context menu; the position saved here is what that menu and
					// onContextItemSelected look up.
					ContactsSearch.this.list.setTag(position);
					return false;
				}
			});
	
			this.list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(android.view.ContextMenu menu,
						View v, ContextMenu.ContextMenuInfo menuInfo) {
					int position = (Integer) ContactsSearch.this.list.getTag();
					Employee empl = (Employee) adapter.getItem(position);
					menu.setHeaderTitle(empl.RealName);
					// Item ids are string resource ids, so onContextItemSelected can switch on
					// them. The order argument (0 to 5) fixes the display order whatever the add
					// order, and this menu has no home phone entry, unlike the tap dialog.
					if (empl.MobilePhone.length() > 0) {
						menu.add(0, R.string.contacts_menu_tel, 0,
								getString(R.string.contacts_menu_tel)+ empl.MobilePhone);
						menu.add(0, R.string.contacts_menu_sms, 2,
								R.string.contacts_menu_sms);
					}
					if (empl.OfficePhone.length() > 0) {
						menu.add(0, R.string.contacts_menu_teloffice, 1,
								getString(R.string.contacts_menu_teloffice)+ empl.OfficePhone);
					}
					if (empl.Email.length() > 0) {
						menu.add(0, R.string.contacts_menu_email, 3,
								R.string.contacts_menu_email);
					}
					menu.add(0, R.string.contacts_menu_view, 4,
							R.string.contacts_menu_view);
					menu.add(0, R.string.contacts_menu_export, 5,
							R.string.contacts_menu_export);
				}
	
			});
		}
	}

	/**
	 * While a search is RUNNING, this only logs. Otherwise it shows a wait dialog, builds a
	 * SearchEmployee request carrying the auth code and the current keyword, and hands a new task
	 * to AsyncTaskPool. A null return from the pool means nothing runs, so the wait dialog is
	 * closed here.
	 */
	private void loadData() {
		if (this.taskSearch != null&& taskSearch.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskNews is busy");
		}
		else{
			Utility.showWaitDialog(this, R.string.alert_wait, false);

			RequestPacket request = new RequestPacket();
			request.serviceNameSpace = Utility.getServiceNameSpace(this);
			request.servicePath = "/UserInterFace.asmx";
			request.action = "SearchEmployee";
			request.addArgument("authCode", Utility.getTicket(this).AuthCode);
			request.addArgument("keyword", this.keyword);

			this.taskSearch = (AsyncTaskSearch) AsyncTaskPool.addTask(new AsyncTaskSearch());
			if (this.taskSearch != null) {
				this.taskSearch.execute(request);
			} else
				Utility.cancelWaitDialog();
		}
	}
	
	/**
	 * Each search replaces the adapter rather than reloading the old one. The title is then
	 * formatted with the result count, so 12 matches puts 12 into contacts_search_result_title.
	 */
	private void bindListView(ArrayList<Employee> contactList){
		this.adapter = new ContactsAdapter(contactList);
		this.list.setAdapter(adapter);
		
		this.labTitle.setText(Utility.format(getString(R.string.contacts_search_result_title),adapter.getCount()));
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The position stored by the long-click listener identifies the employee the menu was
		// opened for.
		int position = (Integer) this.list.getTag();
		Employee empl = (Employee) this.adapter.getItem(position);
		switch (item.getItemId()) {
		case R.string.contacts_menu_tel:
			Uri uri = Uri.parse("tel:" + empl.MobilePhone);
			Intent it = new Intent(Intent.ACTION_CALL, uri);
			startActivity(it);
			break;
		case R.string.contacts_menu_teloffice:
			uri = Uri.parse("tel:" + empl.OfficePhone);
			it = new Intent(Intent.ACTION_CALL, uri);
			startActivity(it);
			break;
		case R.string.contacts_menu_sms:
			uri = Uri.parse("smsto:" + empl.MobilePhone);
			it = new Intent(Intent.ACTION_SENDTO, uri);
			startActivity(it);
			break;
		case R.string.contacts_menu_email:
			uri = Uri.parse("mailto:" + empl.Email);
			it = new Intent(Intent.ACTION_SENDTO, uri);
			startActivity(it);
			break;
		case R.string.contacts_menu_view:
			it = new Intent(this, ContactDetail.class);
			it.putExtra("Id", empl.UserId);
			startActivity(it);
			break;
		case R.string.contacts_menu_export:
				export(empl);			
			break;
		}
		return true;
	}
	
	/**
	 * Copies the employee's name, phones, fax and email into a Contact and looks for an existing
	 * local contact with the same name. A peopleId above zero means one was found, so the user
	 * must confirm before updateContact overwrites it. Otherwise addContact runs at once and the
	 * success toast appears.
	 */
	private void export(final Employee empl){
		final LocalContacts cm = LocalContacts.getInstance(this);
		final int peopleId = cm.getContactId(empl.RealName);
		Utility.println("peopleId:"+peopleId);
		final Contact contact = new Contact();
		contact.Name = empl.RealName;
		// Carrying the found id lets updateContact target the existing record; two employees with
		// the same name resolve to the same local contact.
		contact.PeopleId = peopleId;
		contact.Mobile = empl.MobilePhone;
		contact.HomePhone = empl.HomePhone;
		contact.OfficePhone = empl.OfficePhone;
		contact.Fax = empl.Fax;
		contact.Email = empl.Email;
		if (peopleId > 0) {
			 new AlertDialog.Builder(this).setCancelable(true)
			 .setTitle(R.string.alert_title)
			 .setMessage(Utility.format(getString(R.string.contacts_cover_confirm),empl.RealName))
			 .setPositiveButton(getString(R.string.btn_ok),
			 new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog,
			 int whichButton) {
				 cm.updateContact(contact, false);
				 Utility.showToast(ContactsSearch.this, R.string.contacts_save_success, Toast.LENGTH_SHORT);
				 dialog.dismiss();
			 }
			 }).setNegativeButton(getString(R.string.btn_cancel),
			 new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog,
			 int whichButton) {
			 dialog.dismiss();
			 }
			 }).create().show();
		} else {
			cm.addContact(contact);
			Utility.showToast(ContactsSearch.this, R.string.contacts_save_success, Toast.LENGTH_SHORT);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both items use order 2 and take their string resource ids as item ids, which
		// onOptionsItemSelected switches on.
		menu.add(0, R.string.contacts_optionmenu_search_continue, 2,
				R.string.contacts_optionmenu_search_continue);
		menu.add(0, R.string.contacts_optionmenu_search_return, 2,
				R.string.contacts_optionmenu_search_return);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		EditText txtKeyword = null;
		switch (item.getItemId()) {
		case R.string.contacts_optionmenu_search_return:
			this.finish();
			break;
		case R.string.contacts_optionmenu_search_continue:
			// The EditText is built here and captured as final, so the OK handler can read what
			// was typed after the dialog closes.
			txtKeyword = new EditText(this);
			txtKeyword.setHint(R.string.contacts_search_keyword);
			txtKeyword.setSingleLine();
			final EditText keywordInput = txtKeyword;
			new AlertDialog.Builder(this)
					.setTitle(this.getString(R.string.contacts_optionmenu_search))
					.setView(txtKeyword)
					.setPositiveButton(getString(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									// keyword is overwritten before the empty check, so an empty
									// entry leaves keyword as "" and shows a toast without
									// searching.
									ContactsSearch.this.keyword = keywordInput.getText().toString();
									if (ContactsSearch.this.keyword.length() <= 0) {
										Utility.showToast(ContactsSearch.this, R.string.contacts_search_keyword_empty, Toast.LENGTH_SHORT);
									} 
									else {
										ContactsSearch.this.loadData();
									}
								}
							}).setNeutralButton(getString(R.string.btn_cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create().show();
			break;
		}
		return true;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnBack:
			this.finish();
			break;
		case R.id.btnRefresh:
			this.loadData();
			break;
		 default:
		 break;
		}
	}

	/**
	 * Runs one server request off the UI thread and reports through a Message. On success, arg2 is
	 * set to 200 and the employee list goes in the data bundle under "List". On failure, arg1
	 * holds the string resource id of the error text. The Message is returned as soon as request
	 * returns, so only fields set by callbacks that ran before then reach onPostExecute.
	 */
	class AsyncTaskSearch extends AsyncTask<RequestPacket, Void, Message> {
		@Override
		protected Message doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(ContactsSearch.this));
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object source, RequestPacket request,Exception e) {
					System.out.println(request.action + " onError");
					// The exact class is compared, so a subclass of ServerException is reported as
					// a network error.
					if (e.getClass().equals(ServerException.class)) {
						msg.arg1 = R.string.alert_ServerErr;
					} else {
						msg.arg1 = R.string.alert_NetWorkErr;
					}
				}

				@Override
				public void onReceive(Object source, RequestPacket request,String response) {
					// Responses of two characters or fewer are not parsed as a list;
					// ErrorCode.getError turns them into the error resource id shown later.
					if (response.length() > 2) {
						ArrayList<Employee> result = Employee.parseArray(response);
						Utility.println("search result:"+result.size());
						for(Employee empl: result){
							// Each employee's Index is a comma, then the pinyin index of the name,
							// then the mobile number.
							empl.Index = ","+Utility.getPinYinIndex(empl.RealName) + empl.MobilePhone;
						}
						// The last-contacts time is stored only after a response that was parsed
						// as a list.
						Utility.setLastContactsTime(ContactsSearch.this, new Date().getTime());
						msg.arg2 = 200;
						Bundle data = new Bundle();
						data.putParcelableArrayList("List", result);
						msg.setData(data);
					} 
					else {
						msg.arg1 = ErrorCode.getError(response);
					}
				}
			});
			return msg;
		}

		@Override
		protected void onPostExecute(Message msg) {
			// A cancelled task shows nothing here; the pool is told about the cancellation in
			// onCancelled instead.
			if (this.isCancelled()) {
				Utility.println(this.toString()+ " had call cancel.");
			} 
			else {
				if (msg.arg2 == 200) {
					final ArrayList<Employee> result = msg.getData().getParcelableArrayList("List");
					bindListView(result);
				} else {
					// arg1 holds a string resource id, so getString turns it into the toast text.
					Utility.showToast(ContactsSearch.this,getString(msg.arg1), Toast.LENGTH_SHORT);
				}
				// The wait dialog is closed and the task released from the pool on both the
				// success and error paths.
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

	/**
	 * Adapts the employee list to rows. It keeps the caller's list reference, so addItem,
	 * removeItem and clear change that same list, and none of them notifies the ListView.
	 */
	protected class ContactsAdapter extends BaseAdapter implements
			View.OnClickListener, CompoundButton.OnCheckedChangeListener {
		BitmapDrawable iconDetail = null;
		private LayoutInflater inflater = ContactsSearch.this.getLayoutInflater();
		private ArrayList<Employee> list;

		public ContactsAdapter(ArrayList<Employee> list) {
			this.list = list;
			iconDetail = new BitmapDrawable(BitmapFactory.decodeResource(ContactsSearch.this.getResources(), R.drawable.icon_detail));
		}

		public int getCount() {
			// A null list counts as empty here.
			return this.list == null ? 0 : this.list.size();
		}

		public Object getItem(int position) {
			// A position past the end gives null instead of throwing.
			return position < this.list.size() ? this.list.get(position) : null;
		}

		public long getItemId(int position) {
			// Row ids come from each employee's _id field.
			return this.list.get(position)._id;
		}

		private class ViewHolder {
			CheckBox chkId;
			TextView labName;
			TextView labDept;
			TextView labNumber;
			Button btnView;
		}

		public void reload(ArrayList<Employee> list) {
			this.list = list;
		}

		public void addItem(Employee item) {
			this.list.add(item);
		}

		public void removeItem(int position) {
			this.list.remove(position);
		}

		public ArrayList<Employee> getAllItem() {
			return this.list;
		}

		public void clear() {
			this.list.clear();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Employee item = this.list.get(position);
			ViewHolder holder = null;
			// New rows are inflated once and their child views cached in a ViewHolder on the row's
			// tag; recycled rows reuse that holder instead of calling findViewById again.
			if (view == null) {
				view = this.inflater.inflate(R.layout.contacts_listitem, null);
				holder = new ViewHolder();

				holder.chkId = (CheckBox) view.findViewById(R.id.chkId);
				holder.labName = (TextView) view.findViewById(R.id.labName);
				holder.labNumber = (TextView) view.findViewById(R.id.labNumber);
				holder.labDept = (TextView) view.findViewById(R.id.labDept);
				holder.btnView = (Button) view.findViewById(R.id.btnView);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.labName.setText(item.RealName);
			holder.labDept.setText(item.DeptName);

			// Only numbers that are not empty are added, each followed by four spaces, with office
			// and home numbers marked by a suffix. For example, mobile "123", an empty office
			// phone and home "456" give "123    456(住)    ".
			StringBuilder numberText = new StringBuilder();
			if (item.MobilePhone.length() > 0)
				numberText.append(item.MobilePhone + "    ");
			if (item.OfficePhone.length() > 0)
				numberText.append(item.OfficePhone + "(办)    ");
			if (item.HomePhone.length() > 0)
				numberText.append(item.HomePhone + "(住)    ");

			holder.labNumber.setText(numberText.toString());

			// The button's tag holds the UserId, which onClick reads back as a String to open
			// ContactDetail.
			holder.btnView.setTag(item.UserId);
			holder.btnView.setBackgroundDrawable(iconDetail);
			holder.btnView.setOnClickListener(this);
			// The checkbox from the shared row layout is hidden in this list.
			holder.chkId.setVisibility(View.GONE);			
			return view;
		}

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(ContactsSearch.this, ContactDetail.class);
			intent.putExtra("Id", (String) view.getTag());
			startActivity(intent);
		}

		@Override
		public void onCheckedChanged(CompoundButton checkbox, boolean checked) {
			// Reads the row position from the checkbox's tag and records the checked state on that
			// employee's IsChecked field.
			int position = (Integer) checkbox.getTag();
			this.list.get(position).IsChecked = checked;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Only a task still RUNNING is cancelled through the pool before the activity is torn
		// down.
		if (this.taskSearch != null && this.taskSearch.getStatus().equals(AsyncTask.Status.RUNNING)) {
			AsyncTaskPool.cancelTask(this.taskSearch);
		}
		super.onDestroy();
	}
}
