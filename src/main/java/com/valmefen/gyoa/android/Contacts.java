/*
 * Shows the organisation's employee directory as a list. It can be searched from an on-screen
 * phone keypad, grouped under A–Z headers and filtered by department, and used to call, message or
 * export a contact, or, when started with SelectEmployee, to pick employees for ContactTab.
 * onCreate downloads the list through AsyncTaskGetEmpls when no download time is stored, and
 * otherwise reads it from the local database through AsyncTaskReadDB; both fill the static
 * contactList that every filter reads. autoRefresh, filteDept and filteCharAZ each derive a view
 * of contactList and pass it to ContactsAdapter.reload, whose rows are the same Employee objects,
 * so checkbox state lands in contactList. The static contactList and depts outlive the activity,
 * and a later instance reuses them where bindListView and SelectDept find them non-null.
 */
package com.valmefen.gyoa.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.gyoa.entity.Contact;
import com.valmefen.gyoa.entity.Department;
import com.valmefen.gyoa.entity.Employee;
import com.valmefen.gyoa.entity.ErrorCode;
import com.valmefen.gyoa.sqlite.DBEmployee;
import com.valmefen.gyoa.trans.RequestPacket;
import com.valmefen.gyoa.trans.ResponseHandler;
import com.valmefen.gyoa.trans.ServerException;
import com.valmefen.gyoa.trans.TransServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class Contacts extends Activity implements OnClickListener {
	/**
	 * Shared by every instance of this activity and kept after it is destroyed; the download and
	 * database tasks replace it, and every filter, the check-clearing menu item and returnEmploys
	 * read it.
	 */
	private static ArrayList<Employee> contactList = null;
	private ContactsAdapter adapter;
	/**
	 * Filled by AsyncTaskReadDB with the database rows in read order before sorting, and reset to
	 * an empty list by bindListView; the download path does not refresh it.
	 */
	private static ArrayList<Employee> rawContactList = null;
	/**
	 * Letter classes for keypad digits 2 to 9, indexed by the digit's char code minus 50, so '2'
	 * (code 50) maps to [abc] and '9' to [wxyz]; autoRefresh joins them into a regex.
	 */
	private static final String[] KEYSSET = { "[abc]", "[def]", "[ghi]", "[jkl]", "[mno]", "[pqrs]", "[tuv]", "[wxyz]" };
	private LinearLayout pnlWait = null;
	private LinearLayout pnlKeyboard = null;
	private EditText txtInput = null;
	private Button btnCall = null;
	private Button btnReturn = null;
	private Button btnHide = null;
	private Button btnShow = null;
	private TextView labWaitMsg = null;
	/**
	 * Integer.MAX_VALUE means no failure is recorded; otherwise it holds the keyword length at
	 * which the number search found nothing, and longer keywords skip that search until backspace
	 * brings the text back to this length or below.
	 */
	private int validNumKeyLen = Integer.MAX_VALUE; // 无效拨号键键盘长度
	/**
	 * Same rule as validNumKeyLen, applied to the letter-class regex search.
	 */
	private int validCharKeyLen = Integer.MAX_VALUE; // 无效字母键盘长度
	/**
	 * When true, autoRefresh narrows the adapter's current rows instead of starting again from the
	 * department list; it is set after each search and cleared by backspace or by checking a new
	 * contact.
	 */
	private boolean findFromResult = false; // 上次查找结果是否有效
	/**
	 * null or "000" makes filteDept return every employee; the department buttons in
	 * showDetpDialog set it.
	 */
	private String deptId = null;
	private boolean selectEmployee = false;// 是否为选择联系人
	private String title = null;
	/**
	 * Comma-separated UserIds to pre-check in selection mode, read from the DefaultSelected extra.
	 */
	private String defaultSelected = null;

	/***********A-Z 选择器 **********/
	private LinearLayout pnlKeyboard_az;
	private Button btnShowAZ;// A~Z按钮
	private LinearLayout linearDialogAZ;
	private RemoveWindow mRemoveWindow = new RemoveWindow();
	Handler mHandler = new Handler();
	/**
	 * Whether mDialogText counts as shown; removeWindow only acts while this is set.
	 */
	private boolean mShowing;
	private boolean mReady = false;
	private TextView mDialogText;
	private String mPrevLetter = "";
	private Button btnCloseAZ;
	private WindowManager mWindowManager;

	// 部门过滤
	private LinearLayout linearDialogDept;
	private Button btnFilterDept;
	
	/**
	 * Hides mDialogText and clears mShowing, so a second call does nothing.
	 */
	private void removeWindow() {
		if (mShowing) {
			mShowing = false;
			mDialogText.setVisibility(View.INVISIBLE);
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Utility.addAct is called before the ticket check, so it runs even when authTicket fails
		// and no layout is set.
		Utility.addAct(this);
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Utility.authTicket(this)) {
			setContentView(R.layout.contacts);
			// 取参数
			getParameters();
			initView();
			initKeyboard();

			Utility.println("LastContactsTime:" + Utility.getLastContactsTime(this));
			// A stored download time of zero or less means the list was never downloaded, so it is
			// fetched from the server; otherwise the local database copy is used.
			if (Utility.getLastContactsTime(this) <= 0) {
				loadData();
			}
			else {
				// 绑定联系人列表
				bindListView();
			}
		}
	}

	/**
	 * 取参数
	 */
	private void getParameters() {
		// A missing Title extra falls back to the contacts_title string; SelectEmployee defaults
		// to false.
		Intent from = this.getIntent();
		this.selectEmployee = from.getBooleanExtra("SelectEmployee", false);
		this.defaultSelected = from.getStringExtra("DefaultSelected");
		this.title = from.getStringExtra("Title");
		if (title == null) {
			title = this.getString(R.string.contacts_title);
		}
	}

	private void initKeyboard() {
		txtInput = (EditText) findViewById(R.id.txtInput);
		btnCall = (Button) findViewById(R.id.btnCall);
		btnReturn = (Button) findViewById(R.id.btnReturn);
		btnHide = (Button) findViewById(R.id.btnHide);
		btnShow = (Button) findViewById(R.id.btnShow);
		pnlKeyboard = (LinearLayout) findViewById(R.id.pnlKeyboard);
		// The twelve keypad buttons carry tags KEY0 to KEY11. A five-character tag is KEY10 or
		// KEY11, which map to * and #; otherwise the fourth character is the digit, so KEY7
		// appends 7.
		for (int i = 0; i < 12; i++) {
			Button btnKey = (Button) pnlKeyboard.findViewWithTag("KEY" + i);
			btnKey.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String numkey = "";
					if (v.getTag().toString().length() >= 5) {
						if (v.getTag().toString().substring(3, 5).equals("10"))
							numkey = "*";
						else
							numkey = "#";
					}
					else
						numkey = v.getTag().toString().substring(3, 4);
					txtInput.setText(txtInput.getText() + numkey);
					autoRefresh();
				}
			});
		}
		// A到Z快速定位键盘
		pnlKeyboard_az = (LinearLayout) findViewById(R.id.pnlKeyboard_az);
		// Buttons FK1 to FK28 jump to the first row whose RealName equals the button text, which
		// is a letter header from filteCharAZ. Positions are counted in the adapter's current
		// list, and if no row matches, the list does not move.
		for (int i = 1; i < 29; i++) {
			Button btnKey = (Button) pnlKeyboard_az.findViewWithTag("FK" + i);
			btnKey.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Button button = (Button) v;
					int position = 0;
					ArrayList<Employee> source = adapter.getAllItem();
					for (Employee e : source) {
						if (e.RealName.equals(button.getText())) {
							list.setSelection(position);
							break;
						}
						position++;
					}
				}
			});
		}
		Button btnBackSpace = (Button) findViewById(R.id.btnBackSpace);
		btnBackSpace.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Backspace reopens a hidden keypad first.
				if (pnlKeyboard.getVisibility() == View.GONE) {
					showKeyboard(true);
				}
				CharSequence oldTxt = txtInput.getText();
				if (oldTxt.length() > 0) {
					txtInput.setText(oldTxt.subSequence(0, oldTxt.length() - 1));
				}
				// Once the keyword is back at or below a recorded failing length, that search is
				// allowed again.
				if (oldTxt.length() <= validNumKeyLen) {
					validNumKeyLen = Integer.MAX_VALUE;
				}
				if (oldTxt.length() <= validCharKeyLen) {
					validCharKeyLen = Integer.MAX_VALUE;
				}
				// If either search was re-enabled, the next search starts again from the
				// department list, because the rows now shown were narrowed while that search was
				// switched off.
				if (validCharKeyLen == Integer.MAX_VALUE || validNumKeyLen == Integer.MAX_VALUE) {
					findFromResult = false;
				}
				autoRefresh();
			}
		});
		btnCall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String mobile = txtInput.getText().toString();
				// An empty input places no call.
				if (mobile.length() > 0) {
					Uri uri = Uri.parse("tel:" + mobile);
					startActivity(new Intent(Intent.ACTION_CALL, uri));
				}
			}
		});
		btnReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				returnEmploys();
			}
		});
		btnHide.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showKeyboard(false);
			}
		});
		btnShow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showKeyboard(true);
			}
		});
		// In selection mode the return button replaces the dial button.
		if (selectEmployee) {
			btnReturn.setVisibility(View.VISIBLE);
			btnCall.setVisibility(View.GONE);
		}
		else {
			btnReturn.setVisibility(View.GONE);
			btnCall.setVisibility(View.VISIBLE);
		}
		// 关闭键盘
		if (!Utility.getDefaultKeyboard(this))
			showKeyboard(false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		// 部门列表
		linearDialogDept = (LinearLayout) findViewById(R.id.linearDialogDept);
		// A^Z 列表
		linearDialogAZ = (LinearLayout) findViewById(R.id.linearDialogAZ);
		linearDialogAZ.setVisibility(ListView.GONE);

		// The department panel starts hidden; showDetpDialog makes it visible.
		svDeptBody = (ScrollView) findViewById(R.id.svDeptBody);
		svDeptBody.setVisibility(ScrollView.GONE);
		// A^Z 列表
		btnShowAZ = (Button) findViewById(R.id.btnShowAZ);
		// Shows the whole list grouped under A–Z headers and opens the letter bar, replacing any
		// keyword or department filter on screen.
		btnShowAZ.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				adapter.reload(filteCharAZ());
				adapter.notifyDataSetChanged();
				linearDialogAZ.setVisibility(LinearLayout.VISIBLE);
			}
		});

		btnCloseAZ = (Button) findViewById(R.id.btnCloseAZ);
		btnCloseAZ.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				linearDialogAZ.setVisibility(LinearLayout.GONE);
			}
		});

		// 部门过滤
		btnFilterDept = (Button) findViewById(R.id.btnFilterDept);
		btnFilterDept.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 先根据部分排序
				sortList(adapter.getAllItem(), deptComp);
				SelectDept();
			}
		});
		pnlWait = (LinearLayout) findViewById(R.id.pnlWait);
		labWaitMsg = (TextView) findViewById(R.id.labWaitMsg);
		btnSelectDept = (Button) findViewById(R.id.btnSelectDept);
		btnSelectDept.setText(" " + getString(R.string.contacts_spinner_deptname));
		btnSelectDept.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				SelectDept();
			}
		});

		list = (ListView) findViewById(R.id.ListView01);
		// In selection mode a tap toggles the row's checkbox, which fires
		// ContactsAdapter.onCheckedChanged to store IsChecked; otherwise the click-action setting
		// decides what happens.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				final Employee empl = (Employee) adapter.getItem(position);
				if (selectEmployee) {
					CheckBox chkId = (CheckBox) itemView.findViewById(R.id.chkId);
					chkId.toggle();
				}
				else {
					// 按设置的点击动作拨号，号码为空时弹出选项
					switch (Utility.getClickContactAction(com.valmefen.gyoa.android.Contacts.this)) {
					case 1:
						if (empl.MobilePhone.length() > 0) {
							startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + empl.MobilePhone)));
							break;
						}
						showEmployMenu(empl);
						break;
					case 2:
						if (empl.OfficePhone.length() > 0) {
							startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + empl.OfficePhone)));
							break;
						}
						showEmployMenu(empl);
						break;
					case 3:
						if (empl.HomePhone.length() > 0) {
							startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + empl.HomePhone)));
							break;
						}
						showEmployMenu(empl);
						break;
					default:
						showEmployMenu(empl);
					}
				}
			}

			// 取可调用的电话号码列表，弹出选项供拨号
			private void showEmployMenu(final Employee empl) {
				// Only non-empty numbers and the email get an entry, so an option's index varies
				// from contact to contact; the click handler therefore finds the action by the
				// label prefix, not by index.
				ArrayList<String> optionList = new ArrayList<String>();
				if (empl.MobilePhone.length() > 0) {
					optionList.add(getString(R.string.contacts_menu_tel) + empl.MobilePhone);
				}
				if (empl.OfficePhone.length() > 0)
					optionList.add(getString(R.string.contacts_menu_teloffice) + empl.OfficePhone);
				if (empl.HomePhone.length() > 0)
					optionList.add(getString(R.string.contacts_menu_telhome) + empl.HomePhone);
				// The SMS entry depends on the mobile number, which is also the address used when
				// it is picked.
				if (empl.MobilePhone.length() > 0)
					optionList.add(getString(R.string.contacts_menu_sms));
				if (empl.Email.length() > 0)
					optionList.add(getString(R.string.contactdetail_email) + empl.Email);
				optionList.add(getString(R.string.contacts_menu_view));
				optionList.add(getString(R.string.contacts_menu_export));
				String[] temp = new String[optionList.size()];
				final String[] options = optionList.toArray(temp);
				AlertDialog dlg = new AlertDialog.Builder(Contacts.this).setCancelable(true).setTitle(empl.RealName).setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Dialing from this menu goes through ShowCallDialog, which can also
						// export the contact.
						if (options[which].startsWith(getString(R.string.contacts_menu_tel))) {
							ShowCallDialog(empl, empl.MobilePhone);
						}
						else if (options[which].startsWith(getString(R.string.contacts_menu_sms))) {
							startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + empl.MobilePhone)));
						}
						else if (options[which].startsWith(getString(R.string.contacts_menu_teloffice))) {
							ShowCallDialog(empl, empl.OfficePhone);
						}
						else if (options[which].startsWith(getString(R.string.contacts_menu_telhome))) {
							ShowCallDialog(empl, empl.HomePhone);
						}
						else if (options[which].startsWith(getString(R.string.contactdetail_email))) {
							startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + empl.Email)));
						}

						else if (options[which].startsWith(getString(R.string.contacts_menu_view))) {
							Intent intent = new Intent(Contacts.this, ContactDetail.class);
							intent.putExtra("Id", empl.UserId);
							startActivity(intent);
						}
						else if (options[which].startsWith(getString(R.string.contacts_menu_export))) {
							export(empl);
						}
					}
				}).setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create();
				dlg.show();
			}
		});
		// The long-press context menu is set up only when getClickContactAction returns more than
		// zero.
		if (Utility.getClickContactAction(this) > 0) {
			list.setOnItemLongClickListener(new OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// Stores the pressed position in the list's tag and returns false, so the long
					// press goes on to the context menu. The menu builder and
					// onContextItemSelected both read this tag.
					list.setTag(position);
					return false;
				}
			});
			list.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
					int position = (Integer) list.getTag();
					Employee empl = (Employee) adapter.getItem(position);
					menu.setHeaderTitle(empl.RealName);
					if (empl.MobilePhone.length() > 0) {
						// Item ids are the string resource ids that onContextItemSelected switches
						// on. The order values 0 to 5 fix the display order, so office (1) sits
						// between mobile (0) and SMS (2).
						menu.add(0, R.string.contacts_menu_tel, 0, getString(R.string.contacts_menu_tel) + empl.MobilePhone);
						menu.add(0, R.string.contacts_menu_sms, 2, R.string.contacts_menu_sms);
					}
					if (empl.OfficePhone.length() > 0)
						menu.add(0, R.string.contacts_menu_teloffice, 1, getString(R.string.contacts_menu_teloffice) + empl.OfficePhone);
					if (empl.Email.length() > 0)
						menu.add(0, R.string.contacts_menu_email, 3, R.string.contacts_menu_email);
					menu.add(0, R.string.contacts_menu_view, 4, R.string.contacts_menu_view);
					menu.add(0, R.string.contacts_menu_export, 5, R.string.contacts_menu_export);
				}
			});
		}
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any scroll-state change on a non-empty list hides an open keypad.
				if (pnlKeyboard != null && pnlKeyboard.getVisibility() == View.VISIBLE && list.getCount() > 0) {
					showKeyboard(false);
				}
			}

			protected void onPause() {
				removeWindow();
				mReady = false;
			}
		});

		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and starting invisible; removeWindow hides it again.
		mDialogText = (TextView) inflate.inflate(R.layout.contact_list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);

	}

	// 显示电话号码是否是本人拨打的电话对话框
	private void ShowCallDialog(final Employee empl, final String mobile) {
		// Yes exports the contact to the phone book and then dials; No only dials the given
		// number.
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(Contacts.this);
		dlgBuilder.setTitle(getString(R.string.alert_title));
		dlgBuilder.setMessage(getString(R.string.contacts_check_input));
		dlgBuilder.setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				export(empl);// 导出通讯录
				Uri uri = Uri.parse("tel:" + mobile);
				startActivity(new Intent(Intent.ACTION_CALL, uri));
			}
		});
		dlgBuilder.setNeutralButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				Uri uri = Uri.parse("tel:" + mobile);
				startActivity(new Intent(Intent.ACTION_CALL, uri));
			}
		});
		dlgBuilder.create().show();
	}

	/**
	 * Keeps the keypad and the two toggle buttons in step, so exactly one of btnShow and btnHide
	 * is visible.
	 */
	private void showKeyboard(boolean show) {
		if (show) {
			pnlKeyboard.setVisibility(View.VISIBLE);
			btnShow.setVisibility(View.GONE);
			btnHide.setVisibility(View.VISIBLE);
		}
		else {
			pnlKeyboard.setVisibility(View.GONE);
			btnShow.setVisibility(View.VISIBLE);
			btnHide.setVisibility(View.GONE);
		}
	}

	private void loadData() {
		// A download that is still running is not started a second time.
		if (taskGetEmpls != null && taskGetEmpls.getStatus().equals(Status.RUNNING)) {
			Utility.println("taskGetEmpls is busy");
		}
		else {
			Utility.showWaitDialog(this, R.string.alert_waitForDownload, true);
			// The request calls GetEmployeeList on /UserInterFace.asmx with the ticket's auth code
			// and organisation id.
			RequestPacket request = new RequestPacket();
			request.serviceNameSpace = Utility.getServiceNameSpace(this);
			request.servicePath = "/UserInterFace.asmx";
			request.action = "GetEmployeeList";
			request.addArgument("authCode", Utility.getTicket(this).AuthCode);
			request.addArgument("organId", Utility.getTicket(this).OrganId);
			// AsyncTaskPool.addTask can return null, and then nothing is executed.
			taskGetEmpls = (AsyncTaskGetEmpls) AsyncTaskPool.addTask(new AsyncTaskGetEmpls());
			if (taskGetEmpls != null) {
				taskGetEmpls.execute(request);
			}
		}
	}

	AsyncTaskGetEmpls taskGetEmpls = null;

	/**
	 * Downloads the employee list, rewrites the local table with it and returns a Message. arg2
	 * set to 200 means success, with the list under the "List" key; otherwise arg1 holds a string
	 * resource id for the error.
	 */
	class AsyncTaskGetEmpls extends AsyncTask<RequestPacket, Void, Message> {
		@Override
		protected Message doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(Contacts.this));
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object source, RequestPacket request, Exception e) {
					System.out.println(request.action + " onError");
					// A ServerException is reported as a server error, and any other exception as
					// a network error.
					if (e.getClass().equals(ServerException.class)) {
						msg.arg1 = R.string.alert_ServerErr;
					}
					else {
						msg.arg1 = R.string.alert_NetWorkErr;
					}
				}

				@Override
				public void onReceive(Object source, RequestPacket request, String response) {
					// Responses of two characters or fewer are error codes for ErrorCode.getError;
					// longer ones are parsed as the employee array.
					if (response.length() > 2) {
						ArrayList<Employee> result = Employee.parseArray(response);
						DBEmployee db = new DBEmployee(Contacts.this);
						// The table is cleared before the new rows are inserted, so afterwards it
						// holds only this download.
						db.clear(null);
						for (Employee empl : result) {
							// Index is a comma, the name's pinyin index and the mobile number; for
							// index "zs" and mobile "13800000000" it is ",zs13800000000".
							// autoRefresh searches it, and filterChar reads its second character.
							empl.Index = ","+Utility.getPinYinIndex(empl.RealName)+empl.MobilePhone;
							db.create(empl);
						}
						db.close();
						// Storing the time makes the next onCreate read the database instead of
						// downloading.
						Utility.setLastContactsTime(Contacts.this, (new Date()).getTime());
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
			// A cancelled task only logs here; onCancelled releases it from the pool.
			if (isCancelled()) {
				Utility.println(toString() + " had call cancel.");
			}
			else {
				if (msg.arg2 == 200) {
					// The downloaded list replaces the shared contactList and preselection is
					// applied. A new adapter then shows the list grouped by letter.
					contactList = msg.getData().getParcelableArrayList("List");
					defaultSelected();
					adapter = new ContactsAdapter(filteCharAZ());
					list.setAdapter(adapter);
				}
				else {
					Utility.showToast(Contacts.this, getString(msg.arg1), Toast.LENGTH_SHORT);
				}
				// The wait dialog is closed on both success and error.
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

	private void bindListView() {
		// With no shared list, this starts the database read and binds an adapter to a fresh empty
		// list, which AsyncTaskReadDB later reloads; with a list already present, it binds that
		// list at once in the current sort order.
		pnlWait.setVisibility(View.GONE);
		if (contactList == null) {
			if (taskReadDB != null && taskReadDB.getStatus().equals(Status.RUNNING)) {
				Utility.println("taskReadDB is busy");
				return;
			}
			contactList = new ArrayList<Employee>();
			rawContactList = new ArrayList<Employee>();
			pnlWait.setVisibility(View.VISIBLE);
			labWaitMsg.setText(R.string.alert_waitForRead);
			taskReadDB = (AsyncTaskReadDB) AsyncTaskPool.addTask(new AsyncTaskReadDB());
			if (taskReadDB == null)
				return;
			taskReadDB.execute(Utility.getTicket(this).OrganId);
		}
		defaultSelected();
		sortList(contactList, sortBy);
		adapter = new ContactsAdapter(contactList);
		list.setAdapter(adapter);
	}

	// 初始化排序
	private Comparator pyComp = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			Employee a = (Employee) o1;
			Employee b = (Employee) o2;
			return a.Index.compareTo(b.Index);
		}
	};
	
	// 按部门排序
	private Comparator deptComp = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			Employee a = (Employee) o1;
			Employee b = (Employee) o2;
			return a.DeptId.compareTo(b.DeptId);
		}
	};
	
	/**
	 * The comparator last applied by sortList; bindListView and AsyncTaskReadDB sort with it.
	 */
	private Comparator sortBy = pyComp;

	private void sortList(ArrayList<Employee> list, Comparator sortBy) {
		// A null comparator falls back to pyComp. Lists of zero or one item are not sorted but
		// still record the comparator, and a null list leaves sortBy unchanged.
		if (sortBy == null) {
			sortBy = pyComp;
		}
		if (list != null) {
			if (list.size() > 1) {
				Collections.sort(list, sortBy);
			}
			this.sortBy = sortBy;
		}
	}

	/**
	 * 默认选择预选值
	 */
	private void defaultSelected() {
		// In selection mode every IsChecked is rebuilt from DefaultSelected; outside selection
		// mode the checks are left as they are.
		if (selectEmployee) {
			for (Employee empl : contactList) {
				if (this.defaultSelected == null) {
					empl.IsChecked = false;
				}
				else if (("," + this.defaultSelected).indexOf("," + empl.UserId + ",") >= 0) {
					empl.IsChecked = true;
				}
				else {
					empl.IsChecked = false;
				}
			}
		}
	}

	AsyncTaskReadDB taskReadDB = null;

	/**
	 * Reads the organisation's employees from the local database on a background thread and
	 * replaces contactList, sorting and preselecting there so onPostExecute only rebinds.
	 */
	class AsyncTaskReadDB extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... args) {
			System.out.println("begin read contacts");
			String organId = args[0];
			DBEmployee db = new DBEmployee(Contacts.this);
			contactList = db.getList(organId);
			db.close();
			// rawContactList gets the same Employee objects in database order, before the sort
			// below.
			rawContactList = new ArrayList<Employee>();
			for (Employee e : contactList) {
				rawContactList.add(e);
			}
			sortList(contactList, sortBy);
			defaultSelected();
			System.out.println("read contacts:" + contactList.size());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isCancelled()) {
				Utility.println(toString() + " had call cancel.");
			}
			else {
				// Shows the list grouped by letter; an empty table triggers a server download.
				adapter.reload(filteCharAZ());
				adapter.notifyDataSetChanged();
				pnlWait.setVisibility(View.GONE);
				if (contactList != null && contactList.size() <= 0) {
					loadData();
				}
				AsyncTaskPool.finishTask(this);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}

	}

	private void autoRefresh() {
		// Filters rows as the keypad keyword changes, trying both a digit search in Index and a
		// search of each digit's letter group. A search that found nothing at some length is
		// skipped for longer keywords.
		String keyword = txtInput.getText().toString();
		Utility.println("keyword:" + keyword);
		// An empty keyword shows the selected department's rows without letter headers.
		if (keyword.length() <= 0) {
			adapter.reload(filteDept());
			adapter.notifyDataSetChanged();
		}
		else {
			// When both searches have already failed at an equal or shorter length, the rows are
			// left unchanged, since adding keys cannot make either search match.
			if (keyword.length() < validNumKeyLen || keyword.length() < validCharKeyLen) {
				StringBuilder regex = new StringBuilder();
				// Digits 2 to 9 add their letter class, while 0, 1, * and # add nothing. Keyword
				// "26" gives ".*[abc][mno].*", which matches any Index with a letter from abc
				// directly followed by one from mno. A keyword made only of 0s and 1s gives
				// ".*.*", which matches every Index.
				if (keyword.length() < validCharKeyLen) {
					regex.append(".*");
					char[] numchars = keyword.toCharArray();
					for (char c : numchars) {
						if (c >= '2' && c <= '9') {
							regex.append(KEYSSET[c - 50]);
						}
					}
					regex.append(".*");
				}
				ArrayList<Employee> result = new ArrayList<Employee>();
				boolean findByNum = false;
				boolean findByPY = false;
				ArrayList<Employee> source;
				// Narrows the rows shown after the previous key when allowed, and otherwise starts
				// again from the selected department.
				if (findFromResult) {
					source = adapter.getAllItem();
				}
				else {
					source = filteDept();
				}
				for (Employee empl : source) {
					boolean onebyNum = false;
					// The number search needs a comma directly followed by the keyword somewhere
					// in Index.
					if (empl.Index.indexOf("," + keyword) >= 0 && keyword.length() < validNumKeyLen) {
						result.add(empl);
						findByNum = true;
						onebyNum = true;
					}
					if (regex.length() > 0 && keyword.length() < validCharKeyLen && empl.Index.matches(regex.toString())) {
						// An employee found by both searches is added only once.
						if (!onebyNum)
							result.add(empl);
						findByPY = true;
					}
				}
				adapter.reload(result);
				adapter.notifyDataSetChanged();
				// Records the length at which each search first came up empty; the value can only
				// shrink until backspace resets it. With keyword "73" and no number match,
				// validNumKeyLen becomes 2, so "731" runs only the letter search.
				if (!findByNum && keyword.length() < validNumKeyLen) {
					validNumKeyLen = keyword.length();
				}
				if (!findByPY && keyword.length() < validCharKeyLen) {
					validCharKeyLen = keyword.length();
				}
				findFromResult = true;
			}
		}
	}

	/**
	 * 取部门员工
	 */
	private ArrayList<Employee> filteDept() {
		ArrayList<Employee> result;
		// A null deptId or "000", the all-departments entry added in AsyncTaskGetDepts, returns
		// the whole contactList. Any other id keeps the contactList entries with that exact DeptId,
		// so their checks are the ones handed back.
		if (deptId == null || deptId.equals("000")) {
			result = contactList;
		}
		else {
			result = new ArrayList<Employee>();
			for (Employee empl : contactList) {
				if (empl.DeptId.equals(deptId)) {
					result.add(empl);
				}
			}
		}
		return result;
	}

	/**
	 * 过滤索引
	 */
	private ArrayList<Employee> filteCharAZ() {
		// For each letter that has members, adds a header row followed by that letter's employees
		// in contactList order. Employees whose Index has no A–Z letter after the comma fall into
		// no group and are left out.
		String[] charaz = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
		ArrayList<Employee> result = new ArrayList<Employee>();
		for (String s : charaz) {
			ArrayList<Employee> epls = filterChar(s);
			if (epls.size() > 0) {
				Employee employee = new Employee();
				// _id -1 makes ContactsAdapter.isEnabled refuse clicks and makes getView draw a
				// separator. Index ",A,A" gives the header a letter key.
				employee._id = -1;
				employee.RealName = s;
				employee.Index = "," + s + "," + s;
				result.add(employee);
			}
			for (Employee e : epls) {
				Utility.println("item._id:" + e._id + "__" + e.RealName);
				result.add(e);
			}
		}
		Utility.println("result:" + result.size());
		return result;
	}

	/**
	 * 首个字母过滤
	 */
	private ArrayList<Employee> filterChar(String s) {
		// Compares the upper-cased second character of Index, the first one after its leading
		// comma, so ",zs..." falls under Z. substring(1, 2) needs each Index to be at least two
		// characters long.
		ArrayList<Employee> result = new ArrayList<Employee>();
		for (Employee empl : contactList) {
			if (empl.Index.substring(1, 2).toUpperCase().equals(s)) {
				result.add(empl);
			}
		}
		return result;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position comes from the list tag set on long press, and each case id is the string
		// resource id that was given to menu.add.
		int position = (Integer) list.getTag();
		Employee empl = (Employee) adapter.getItem(position);
		switch (item.getItemId()) {
		case R.string.contacts_menu_tel: {
			Uri uri = Uri.parse("tel:" + empl.MobilePhone);
			startActivity(new Intent(Intent.ACTION_CALL, uri));
			break;
		}
		case R.string.contacts_menu_teloffice: {
			Uri uri = Uri.parse("tel:" + empl.OfficePhone);
			startActivity(new Intent(Intent.ACTION_CALL, uri));
			break;
		}
		case R.string.contacts_menu_sms: {
			Uri uri = Uri.parse("smsto:" + empl.MobilePhone);
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);
			startActivity(it);
			break;
		}
		case R.string.contacts_menu_email: {
			Uri uri = Uri.parse("mailto:" + empl.Email);
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);
			startActivity(it);
			break;
		}
		case R.string.contacts_menu_view: {
			Intent intent = new Intent(this, ContactDetail.class);
			intent.putExtra("Id", empl.UserId);
			startActivity(intent);
			break;
		}
		case R.string.contacts_menu_export:
			export(empl);
			break;
		}
		return true;
	}

	// 导出到手机通讯录，已存在同名联系人时确认是否覆盖
	private void export(final Employee empl) {
		// getContactId looks up a phone contact by name. A positive id means one exists, and the
		// user must confirm before updateContact overwrites it; otherwise a new contact is added
		// straight away.
		final LocalContacts cm = LocalContacts.getInstance(this);
		int peopleId = cm.getContactId(empl.RealName);
		Utility.println("peopleId:" + peopleId);
		final Contact contact = new Contact();
		contact.Name = empl.RealName;
		contact.PeopleId = peopleId;
		contact.Mobile = empl.MobilePhone;
		contact.HomePhone = empl.HomePhone;
		contact.OfficePhone = empl.OfficePhone;
		contact.Fax = empl.Fax;
		contact.Email = empl.Email;
		if (peopleId > 0) {
			new AlertDialog.Builder(this).setCancelable(true).setTitle(R.string.alert_title)
					.setMessage(Utility.format(getString(R.string.contacts_cover_confirm), empl.RealName))
					.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							cm.updateContact(contact, false);
							Utility.showToast(Contacts.this, R.string.contacts_save_success, Toast.LENGTH_SHORT);
							dialog.dismiss();
						}
					}).setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).create().show();
		}
		else {
			cm.addContact(contact);
			Utility.showToast(this, R.string.contacts_save_success, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Adapter over a list reference it does not copy: reload swaps the reference, and the rows are
	 * the same Employee objects as in contactList, so IsChecked edits made here are seen by
	 * returnEmploys and the option menu. Rows with a negative _id are drawn as letter separators.
	 */
	protected class ContactsAdapter extends android.widget.BaseAdapter implements OnClickListener, CompoundButton.OnCheckedChangeListener {
		private LayoutInflater inflater = Contacts.this.getLayoutInflater();
		private ArrayList<Employee> list;
		BitmapDrawable iconDetail = null;

		public ContactsAdapter(ArrayList<Employee> list) {
			this.list = list;
			Resources res = Contacts.this.getResources();
			iconDetail = new BitmapDrawable(BitmapFactory.decodeResource(res, R.drawable.icon_detail));
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		// 字母分隔行不可点击
		@Override
		public boolean isEnabled(int position) {
			// Separator rows carry _id -1, so they do not respond to clicks.
			return getItemId(position) != -1;
		}

		public int getCount() {
			if (list == null) {
				return 0;
			}
			else {
				return list.size();
			}
		}

		public Object getItem(int position) {
			// Positions past the end give null instead of an exception.
			if (position < list.size())
				return list.get(position);
			else
				return null;
		}

		public long getItemId(int position) {
			return list.get(position)._id;
		}

		public void reload(ArrayList<Employee> list) {
			this.list = list;
		}

		public void addItem(Employee item) {
			list.add(item);
		}

		public void removeItem(int position) {
			list.remove(position);
		}

		public ArrayList<Employee> getAllItem() {
			return list;
		}

		public void clear() {
			list.clear();
		}

		public View getView(int position, View view, ViewGroup parent) {
			Employee item = list.get(position);
			// A new row view is inflated on every call, so the passed-in view is not reused and
			// the holder is only stored as a tag.
			view = this.inflater.inflate(R.layout.contacts_listitem, null);

			ViewHolder holder = new ViewHolder();
			holder.chkId = (CheckBox) view.findViewById(R.id.chkId);
			holder.labName = (TextView) view.findViewById(R.id.labName);
			holder.labNumber = (TextView) view.findViewById(R.id.labNumber);
			holder.labDept = (TextView) view.findViewById(R.id.labDept);
			holder.btnView = (Button) view.findViewById(R.id.btnView);
			holder.linearLayout = (LinearLayout) view.findViewById(R.id.linerLayOut);
			view.setTag(holder);
			// A negative _id marks a header from filteCharAZ, which shows just the letter on a
			// line background.
			if (item._id < 0) {
				holder.labName.setText(item.RealName);
				holder.chkId.setVisibility(View.GONE);
				holder.labNumber.setVisibility(View.GONE);
				holder.labDept.setVisibility(View.GONE);
				holder.btnView.setVisibility(View.GONE);
				holder.linearLayout.setBackgroundResource(R.drawable.line_01);
				holder.linearLayout.setPadding(15, 0, 0, 0);
			}
			else {
				holder.labName.setText(item.RealName);
				holder.labDept.setText(item.DeptName);
				StringBuilder numberText = new StringBuilder();
				// Only non-empty numbers are listed, each followed by spaces; office and home
				// numbers also carry their marker.
				if (item.MobilePhone.length() > 0) {
					numberText.append(item.MobilePhone + "    ");
				}
				if (item.OfficePhone.length() > 0) {
					numberText.append(item.OfficePhone + "(办)    ");
				}
				if (item.HomePhone.length() > 0) {
					numberText.append(item.HomePhone + "(住)    ");
				}

				holder.labNumber.setText(numberText.toString());
				// The detail button keeps the UserId as its tag for onClick.
				holder.btnView.setTag(item.UserId);
				holder.btnView.setBackgroundDrawable(iconDetail);
				holder.btnView.setOnClickListener(this);
				if (selectEmployee) {
					holder.chkId.setVisibility(View.VISIBLE);
					// The listener is attached before setChecked, so restoring the stored state
					// can call onCheckedChanged. Because the value then equals IsChecked, that
					// call does not clear the keyword.
					holder.chkId.setTag(position);
					holder.chkId.setOnCheckedChangeListener(this);
					holder.chkId.setChecked(list.get(position).IsChecked);
				}
				else {
					holder.chkId.setVisibility(View.GONE);
				}
			}
			 
			return view;
		}

		public void onClick(View view) {
			Intent intent = new Intent(Contacts.this, ContactDetail.class);
			intent.putExtra("Id", (String) view.getTag());
			startActivity(intent);
		}

		public void onCheckedChanged(CompoundButton checkbox, boolean checked) {
			int position = (Integer) checkbox.getTag();
			// Checking a contact that was not yet checked empties the keyword and makes the next
			// search start from the department list. Nothing here calls autoRefresh, so the rows
			// stay as they are until the next key press.
			if (selectEmployee && checked) {
				if (!list.get(position).IsChecked) {
					// 如果为选择联系人，选择之后就清除查询条件
					Utility.println("clear keyword");
					txtInput.setText("");
					findFromResult = false;
				}
			}
			// Writes the state into the shared Employee, for both checks and unchecks.
			list.get(position).IsChecked = checked;
		}

		private class ViewHolder {
			CheckBox chkId;
			TextView labName;
			TextView labDept;
			TextView labNumber;
			Button btnView;
			LinearLayout linearLayout;
		}
	}

	// 选择部门
	private ScrollView svDeptBody;
	private Button btnSelectDept;

	private ListView list;

	private void SelectDept() {
		// Fetches the departments once and caches them in the static depts; later calls show the
		// cached buttons straight away.
		if (depts == null) {
			if (taskGetDepts != null && taskGetDepts.getStatus().equals(Status.RUNNING)) {
				Utility.println("taskGetDepts is busy");
			}
			else {
				RequestPacket request = new RequestPacket();
				request.serviceNameSpace = Utility.getServiceNameSpace(this);
				request.servicePath = "/UserInterFace.asmx";
				request.action = "GetDepartmentList";
				request.addArgument("authCode", Utility.getTicket(this).AuthCode);
				request.addArgument("organId", Utility.getTicket(this).OrganId);
				taskGetDepts = (AsyncTaskGetDepts) AsyncTaskPool.addTask(new AsyncTaskGetDepts());
				if (taskGetDepts != null) {
					taskGetDepts.execute(request);
				}
			}
		}
		else {
			showDetpDialog(depts);
		}
	}

	private static ArrayList<Department> depts;

	AsyncTaskGetDepts taskGetDepts = null;

	/**
	 * Uses the same request and Message protocol as AsyncTaskGetEmpls, but for GetDepartmentList
	 * and without touching the database.
	 */
	class AsyncTaskGetDepts extends AsyncTask<RequestPacket, Void, Message> {
		@Override
		protected Message doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(Contacts.this));
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object source, RequestPacket request, Exception e) {
					System.out.println(request.action + " onError");
					if (e.getClass().equals(ServerException.class)) {
						msg.arg1 = R.string.alert_ServerErr;
					}
					else {
						msg.arg1 = R.string.alert_NetWorkErr;
					}
				}

				@Override
				public void onReceive(Object source, RequestPacket request, String response) {
					if (response.length() <= 2) {
						msg.arg1 = ErrorCode.getError(response);
					}
					else {
						msg.arg2 = 200;
						Bundle data = new Bundle();
						data.putParcelableArrayList("List", Department.parseArray(response));
						msg.setData(data);
					}

				}
			});
			return msg;
		}

		@Override
		protected void onPostExecute(Message msg) {
			if (isCancelled()) {
				Utility.println(toString() + " had call cancel.");
			}
			else {
				if (msg.arg2 == 200) {
					// Puts an all-departments entry with id "000" first, which filteDept treats
					// like no filter, followed by the server's departments in order.
					depts = new ArrayList<Department>();
					Department dep = new Department();
					dep.DeptId = "000";
					dep.DeptName = getString(R.string.contacts_spinner_deptname);
					depts.add(dep);
					ArrayList<Department> list = msg.getData().getParcelableArrayList("List");
					for (Department d : list) {
						depts.add(d);
					}
					showDetpDialog(depts);
				}
				else {
					Utility.showToast(Contacts.this, getString(msg.arg1), Toast.LENGTH_SHORT);
				}
				AsyncTaskPool.finishTask(this);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clear-checks is offered only in selection mode. The third argument of menu.add sets
		// display order, so home (0) comes first and exit (10) last.
		if (this.selectEmployee) {
			menu.add(0, R.string.optionmenu_clearcheck, 1, R.string.optionmenu_clearcheck).setIcon(android.R.drawable.ic_notification_clear_all);
		}
		menu.add(0, R.string.optionmenu_home, 0, R.string.optionmenu_home).setIcon(R.drawable.index_ico);
		menu.add(0, R.string.optionmenu_setting, 4, R.string.optionmenu_setting).setIcon(R.drawable.setting_ico);
		menu.add(0, R.string.optionmenu_exit, 10, R.string.optionmenu_exit).setIcon(R.drawable.quit_ico);
		menu.add(0, R.string.optionmenu_refresh, 6, R.string.optionmenu_refresh).setIcon(R.drawable.refresh_ico);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.optionmenu_clearcheck:
			// Clears the checks across the whole shared list, not only the rows on screen.
			for (Employee empl : contactList) {
				if (empl.IsChecked)
					empl.IsChecked = false;
			}
			adapter.notifyDataSetChanged();
			break;
		case R.string.optionmenu_setting:
			Intent intent = new Intent(this, Setting.class);
			intent.putExtra("act", "Contacts");
			startActivity(intent);
			break;
		case R.string.optionmenu_exit:
			stopService(new Intent(Contacts.this, DaemonService.class));
			Utility.cancelAllNotificationMessage(Contacts.this);
			Utility.exitClient(Contacts.this);
			break;
		case R.string.optionmenu_home:
			// Starts a fresh download, then opens MainTab and closes this screen.
			loadData();
			Intent intentII = new Intent(this, MainTab.class);
			startActivity(intentII);
			finish();
			break;
		case R.string.contacts_optionmenu_showall:
			deptId = null;
			btnCall.setTag(null);
			btnCall.setText("");
			txtInput.setText("");
			autoRefresh();
			break;
		case R.string.optionmenu_refresh:
			loadData();
			break;
		}
		return true;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnBack:
			// In selection mode the checked employees are handed over before the screen closes.
			if (selectEmployee)
				returnEmploys();
			finish();
			break;
		case R.id.btnRefresh:
			loadData();
			break;
		default:
			// Any other view routed here is cast to Button and only logged.
			Button btnKey = (Button) view;
			Utility.println(btnKey.getText() + "___");
			break;
		}
	}

	// 返回选择的联系人
	private void returnEmploys() {
		// Collects checked employees from the whole contactList, including rows hidden by a
		// filter, and stores them in ContactTab.contractList. When an activity is registered under
		// "ContactTab" in Utility.activityList, ContactTab.returnEmploys is called on it.
		ArrayList<Employee> empls = new ArrayList<Employee>();
		for (Employee empl : contactList) {
			if (empl.IsChecked)
				empls.add(empl);
		}
		ContactTab.contractList = empls;
		TabActivity tab = (TabActivity) Utility.activityList.get("ContactTab");
		if (tab != null) {
			com.valmefen.gyoa.android.ContactTab.returnEmploys(tab);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utility.println("onActivityResult:" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Only tasks still running are cancelled, each through AsyncTaskPool.
		if (taskReadDB != null && taskReadDB.getStatus().equals(Status.RUNNING))
			AsyncTaskPool.cancelTask(taskReadDB);
		if (taskGetEmpls != null && taskGetEmpls.getStatus().equals(Status.RUNNING))
			AsyncTaskPool.cancelTask(taskGetEmpls);
		if (taskGetDepts != null && taskGetDepts.getStatus().equals(Status.RUNNING))
			AsyncTaskPool.cancelTask(taskGetDepts);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mReady = true;
		// ContactEdit.updateEmpl holds the UserId of an employee edited elsewhere. The matching
		// entry is replaced by a fresh database read and the marker is cleared, so the update is
		// applied once.
		if (com.valmefen.gyoa.android.ContactEdit.updateEmpl != null && contactList != null) {
			for (int i = 0; i < contactList.size(); i++) {
				if (contactList.get(i).UserId.equals(com.valmefen.gyoa.android.ContactEdit.updateEmpl)) {
					DBEmployee db = new DBEmployee(this);
					contactList.set(i, db.getEmployee(com.valmefen.gyoa.android.ContactEdit.updateEmpl));
					db.close();
					adapter.notifyDataSetChanged();
					break;
				}
			}
			com.valmefen.gyoa.android.ContactEdit.updateEmpl = null;
		}
		// Every resume rebuilds the A–Z view, dropping any keyword or department filter that was
		// on screen.
		if(contactList !=null&&adapter!=null){
			adapter.reload(filteCharAZ());
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 用一组部门按钮代替下拉框来选择部门
	 */

	private void showDetpDialog(ArrayList<Department> depts) {
		// Rebuilds the department panel: one button per department, tagged with its Department,
		// plus a close button. Removing the old views first keeps repeated calls from stacking
		// buttons.
		CharSequence[] items = new CharSequence[depts.size()];
		linearDialogDept.removeAllViewsInLayout();
		for (int i = 0; i < depts.size(); i++) {
			items[i] = depts.get(i).DeptName;
			if (deptId != null && depts.get(i).DeptId.equals(deptId)) {
			}
			Button btn = new Button(this);
			btn.setText(items[i]);
			btn.setTag(depts.get(i));
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Department dp = (Department) v.getTag();
					deptId = dp.DeptId;
					String deptName = dp.DeptName;
					// Names longer than six characters are cut to six plus "...", so "ABCDEFGH"
					// shows as " ABCDEF...".
					if (deptName.length()>6) {
						deptName  = deptName.substring(0, 6)+"...";
					}
					btnSelectDept.setText(" " + deptName);
					Utility.println("detp:" + deptId);
					adapter.reload(filteDept());
					adapter.notifyDataSetChanged();
					svDeptBody.setVisibility(ScrollView.GONE);
				}
			});
			linearDialogDept.addView(btn);
		}
		Button btnClose = new Button(this);
		btnClose.setText("关闭");
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		btnClose.setLayoutParams(params);
		btnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing restores the A–Z view of the whole list, but deptId keeps its value, so
				// the next empty keyword shows that department again.
				svDeptBody.setVisibility(ScrollView.GONE);
				adapter.reload(filteCharAZ());
				adapter.notifyDataSetChanged();
			}
		});
		linearDialogDept.addView(btnClose);
		svDeptBody.setVisibility(ScrollView.VISIBLE);
	}

	/**
	 * Runnable form of removeWindow, held in mRemoveWindow.
	 */
	private final class RemoveWindow implements Runnable {
		public void run() {
			removeWindow();
		}
	}
}
