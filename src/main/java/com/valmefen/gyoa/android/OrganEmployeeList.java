/*
 * Shows an organisation's employees in a searchable list and lets the user dial, message, email,
 * view or export each one, or tick several and hand them back. loadData sends a GetEmployeeList
 * request through AsyncTaskGetEmpls; on success the parsed list replaces the static contactList
 * and bindListView sorts it and binds a ContactsAdapter. The keypad, department picker and A–Z
 * panel rebuild the adapter's list either from contactList or from the rows already shown, through
 * autoRefresh, filteDept and filteCharAZ. The search state in validNumKeyLen, validCharKeyLen and
 * findFromResult carries over from one key press to the next. In selection mode the IsChecked
 * flags are gathered by returnEmploys and passed to ContactTab.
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
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

/**
 * 部门人员列表
 * 
 */
public class OrganEmployeeList extends Activity implements View.OnClickListener {
	/**
	 * Static, so the list outlives this activity instance and is shared by every instance; it is
	 * replaced wholesale after each download or database read and is read by the adapter, the
	 * filters and returnEmploys.
	 */
	private static ArrayList<Employee> contactList = null;// 所有联系人列表
	private LinearLayout pnlWait = null;
	private LinearLayout pnlKeyboard = null;// 软键盘
	private EditText txtInput = null;// 录入框
	private Button btnCall = null;
	private Button btnReturn = null;
	private Button btnHide = null;
	private Button btnShow = null;
	private ListView list = null;
	private TextView labWaitMsg = null;
	/**
	 * Keyword length at which the digit search last found nothing; keywords at least this long
	 * skip the digit search, because if "," plus a keyword is absent from Index, no longer keyword
	 * can match. MAX_VALUE means no limit.
	 */
	private int validNumKeyLen = Integer.MAX_VALUE;// 数字输入键的有效按键位数
	/**
	 * Same limit for the letter-group search: if ".*[abc].*" fails, ".*[abc][def].*" must fail
	 * too.
	 */
	private int validCharKeyLen = Integer.MAX_VALUE;// 拼音输入键的有效按键位数
	private ContactsAdapter adapter;// 数据适配器
	/**
	 * Set after every search and cleared when backspace lifts a limit or a new row is ticked.
	 */
	private boolean findFromResult = false;// 是否从上次的查询结果中再次查询
	/**
	 * Null and the synthetic "000" entry both mean all departments in filteDept.
	 */
	private String deptId = null;// 当前部门编号
	private boolean selectEmployee = false;
	private String title = null;
	/**
	 * Comma-separated user ids ticked when the list is bound; see defaultSelected for the format.
	 */
	private String defaultSelected = null;
	private String organId = "";// 当前机构ID

	/**
	 * Held so that a second request is refused while one runs, and so that onDestroy can cancel
	 * it.
	 */
	AsyncTaskGetEmpls taskGetEmpls = null;
	AsyncTaskReadDB taskReadDB = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utility.addAct(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// When the ticket check fails nothing below runs, so no layout, views or data are set up.
		boolean isLogin = Utility.authTicket(this);
		if (isLogin) {
			setContentView(R.layout.organemployeelist);
			// Parameters come first because initKeyboard reads selectEmployee to choose its
			// buttons, and loadData needs organId and the views already found.
			getParameters();
			initView();
			initKeyboard();
			loadData();
		}
	}

	/**
	 * A missing Title falls back to a resource string; organId is sent with both server requests
	 * and stays null when the extra is absent.
	 */
	private void getParameters() {
		Intent from = this.getIntent();
		this.selectEmployee = from.getBooleanExtra("SelectEmployee", false);
		this.defaultSelected = from.getStringExtra("DefaultSelected");
		this.title = from.getStringExtra("Title");
		if (this.title == null) {
			this.title = this.getString(R.string.contacts_title);
		}
		// ==取机构ID
		organId = from.getStringExtra("organId");
	}

	private void initKeyboard() {
		txtInput = (EditText) findViewById(R.id.txtInput);
		btnCall = (Button) findViewById(R.id.btnCall);
		btnReturn = (Button) findViewById(R.id.btnReturn);
		btnHide = (Button) findViewById(R.id.btnHide);
		btnShow = (Button) findViewById(R.id.btnShow);
		pnlKeyboard = (LinearLayout) findViewById(R.id.pnlKeyboard);
		// 填充按键
		Button btn;
		// The twelve keys are tagged KEY0 to KEY11; five-character tags map "10" to "*" and any
		// other to "#", while shorter tags give their single digit, e.g. "KEY7" gives "7".
		for (int i = 0; i < 12; i++) {
			btn = (Button) pnlKeyboard.findViewWithTag("KEY" + i);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String numkey = null;
					String tmp;
					if (view.getTag().toString().length() >= 5) {
						tmp = view.getTag().toString().substring(3, 5);
						if (tmp.equals("10")) {
							// 星号键
							numkey = "*";
						} else {
							// 井号键
							numkey = "#";
						}
					} else {
						numkey = view.getTag().toString().substring(3, 4);
					}
					// Each key press appends to the input and reruns the search at once.
					txtInput.setText(txtInput.getText() + numkey);
					autoRefresh();
				}
			});
		}

		pnlKeyboard_az = (LinearLayout) findViewById(R.id.pnlKeyboard_az);
		// 填充字符按键
		for (int i = 1; i < 29; i++) {
			// Letter buttons FK1 to FK28 scroll to the first row whose RealName equals the button
			// text; in the A–Z list the header rows carry their letter as RealName, so a letter
			// jumps to its section, and no match leaves the position unchanged.
			btn = (Button) pnlKeyboard_az.findViewWithTag("FK" + i);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int position = 0;
					Button item = (Button) view;
					ArrayList<Employee> source = adapter.getAllItem();
					for (Employee contact : source) {
						if (contact.RealName.equals(item.getText())) {
							list.setSelection(position);
							break;
						}
						position++;
					}
				}
			});
		}

		Button btn1 = (Button) findViewById(R.id.btnBackSpace);
		btn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Backspace also brings back a hidden keypad.
				if (pnlKeyboard.getVisibility() == View.GONE) {
					showKeyboard(true);
				}
				CharSequence oldTxt = txtInput.getText();
				if (oldTxt.length() > 0) {
					txtInput.setText(oldTxt.subSequence(0, oldTxt.length() - 1));
				}
				// Example: with validNumKeyLen 3 and text "1234" the length 4 exceeds 3, so the
				// limit stays and "123" still skips the digit search; with text "123" the limit is
				// lifted and "12" is searched again.
				if (oldTxt.length() <= validNumKeyLen) {
					validNumKeyLen = Integer.MAX_VALUE;
				}
				if (oldTxt.length() <= validCharKeyLen) {
					validCharKeyLen = Integer.MAX_VALUE;
				}
				// Once either limit is lifted the current result may lack rows the shorter keyword
				// matches, so the next search restarts from the department list.
				if (validCharKeyLen == Integer.MAX_VALUE
						|| validNumKeyLen == Integer.MAX_VALUE) {
					findFromResult = false;
				}
				autoRefresh();
			}
		});

		btnCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dials whatever was typed on the keypad, "*" and "#" included; empty input does
				// nothing.
				String mobile = txtInput.getText().toString();
				if (mobile.length() > 0) {
					Uri uri = Uri.parse("tel:" + mobile);
					startActivity(new Intent(Intent.ACTION_CALL, uri));
				}
			}
		});

		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnEmploys();
			}
		});

		btnHide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showKeyboard(false);
			}
		});

		btnShow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showKeyboard(true);
			}
		});
		// Selection mode swaps the dial button for the button that returns the ticked employees.
		if (selectEmployee) {
			btnReturn.setVisibility(View.VISIBLE);
			btnCall.setVisibility(View.GONE);
		} else {
			btnReturn.setVisibility(View.GONE);
			btnCall.setVisibility(View.VISIBLE);
		}
		// A user setting decides whether the keypad starts visible.
		boolean showDefault = Utility.getDefaultKeyboard(this);
		if (!showDefault) {
			this.showKeyboard(false);// 不显示基础按键
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	private LinearLayout linearDialogDept;
	private LinearLayout linearDialogAZ;
	private Button btnSelectDept;
	private Button btnFilterDept;
	private Button btnShowAZ;
	private Button btnCloseAZ;
	private LinearLayout pnlKeyboard_az;
	private ScrollView svDeptBody;

	private void initView() {
		Log.d("initView", "Loaded initView:");

		this.linearDialogDept = (LinearLayout) findViewById(R.id.linearDialogDept);
		this.linearDialogAZ = (LinearLayout) findViewById(R.id.linearDialogAZ);
		this.linearDialogAZ.setVisibility(View.GONE);

		this.svDeptBody = (ScrollView) findViewById(R.id.svDeptBody);
		this.svDeptBody.setVisibility(View.GONE);

		this.btnShowAZ = (Button) this.findViewById(R.id.btnShowAZ);
		btnShowAZ.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Shows the full contactList grouped by letter, ignoring department and keyword,
				// before opening the letter panel.
				adapter.reload(filteCharAZ());
				adapter.notifyDataSetChanged();
				linearDialogAZ.setVisibility(View.VISIBLE);
			}
		});

		this.btnCloseAZ = (Button) this.findViewById(R.id.btnCloseAZ);
		this.btnCloseAZ.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				linearDialogAZ.setVisibility(View.GONE);
			}
		});

		this.btnFilterDept = (Button) this.findViewById(R.id.btnFilterDept);
		this.btnFilterDept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sorts the rows now shown by DeptId in place and makes deptComp the remembered
				// order for later sortList calls, then fetches the departments.
				sortList(adapter.getAllItem(), deptComp);// 排序为按部门
				SelectDept();
			}
		});

		pnlWait = (LinearLayout) findViewById(R.id.pnlWait);
		labWaitMsg = (TextView) findViewById(R.id.labWaitMsg);

		btnSelectDept = (Button) findViewById(R.id.btnSelectDept);
		btnSelectDept.setText(" " + this.getString(R.string.contacts_spinner_deptname));
		btnSelectDept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SelectDept();
			}
		});

		list = (ListView) findViewById(R.id.ListView01);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// In selection mode a tap toggles the row's check box, whose listener stores
				// IsChecked; otherwise the configured tap action (1 mobile, 2 office, 3 home)
				// dials that number when it is non-empty and falls back to the action menu.
				Employee empl = (Employee) adapter.getItem(position);
				if (selectEmployee) {
					CheckBox chkId = (CheckBox) itemView.findViewById(R.id.chkId);
					chkId.toggle();
				} else {

					switch (Utility.getClickContactAction(OrganEmployeeList.this)) {
					case 1:
						// 打手机
						if (empl.MobilePhone.length() > 0) {
							startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
									+ empl.MobilePhone)));
						} else {
							this.showEmployMenu(empl);
						}
						break;
					case 2:
						// 打办公电话
						if (empl.OfficePhone.length() > 0) {
							startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
									+ empl.OfficePhone)));
						} else {
							this.showEmployMenu(empl);
						}
						break;
					case 3:
						// 打家里电话
						if (empl.HomePhone.length() > 0) {
							startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
									+ empl.HomePhone)));
						} else {
							this.showEmployMenu(empl);
						}
						break;
					default:
						this.showEmployMenu(empl);
						break;
					}
				}
			}

			// Each option is a label plus a number, and entries appear only for non-empty fields,
			// so indexes vary; the click handler therefore dispatches by the label prefix of the
			// chosen text, testing in the order written below, first match wins.
			private void showEmployMenu(Employee empl) {
				ArrayList<String> optionList = new ArrayList<String>();
				if (empl.MobilePhone.length() > 0) {
					optionList.add(getString(R.string.contacts_menu_tel) + empl.MobilePhone);
				}
				if (empl.OfficePhone.length() > 0) {
					optionList.add(getString(R.string.contacts_menu_teloffice) + empl.OfficePhone);
				}
				if (empl.HomePhone.length() > 0) {
					optionList.add(getString(R.string.contacts_menu_telhome) + empl.HomePhone);
				}
				if (empl.MobilePhone.length() > 0) {
					optionList.add(getString(R.string.contacts_menu_sms));
				}
				if (empl.Email.length() > 0) {
					optionList.add(getString(R.string.contactdetail_email) + empl.Email);
				}
				optionList.add(getString(R.string.contacts_menu_view));
				optionList.add(getString(R.string.contacts_menu_export));
				String temp[] = new String[optionList.size()];
				final String options[] = optionList.toArray(temp);
				new AlertDialog.Builder(OrganEmployeeList.this)
						.setCancelable(true)
						.setTitle(empl.RealName)
						.setItems(options, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if (options[which].startsWith(getString(R.string.contacts_menu_tel))) {
									// 打手机
									ShowCallDialog(empl, empl.MobilePhone);
								} else if (options[which]
										.startsWith(getString(R.string.contacts_menu_sms))) {
									// 短信
									startActivity(new Intent(Intent.ACTION_SENDTO, Uri
											.parse("smsto:" + empl.MobilePhone)));
								} else if (options[which].startsWith(getString(R.string.contacts_menu_teloffice))) {
									// 打办公电话
									ShowCallDialog(empl, empl.OfficePhone);
								}

								else if (options[which].startsWith(getString(R.string.contacts_menu_telhome))) {
									// 打家里电话
									ShowCallDialog(empl, empl.HomePhone);
								} else if (options[which].startsWith(getString(R.string.contactdetail_email))) {
									// Email
									startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"
											+ empl.Email)));
								} else if (options[which].startsWith(getString(R.string.contacts_menu_view))) {
									// View Detail
									Intent intent = new Intent(OrganEmployeeList.this,
											ContactDetail.class);
									intent.putExtra("Id", empl.UserId);
									startActivity(intent);
								} else if (options[which]
										.startsWith(getString(R.string.contacts_menu_export))) {
									// 导出
									export(empl);
								}
							}
						}).setNegativeButton(getString(R.string.btn_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								}).create().show();
			}
		});

		// The long-press menu exists only when a tap action above zero is configured; the
		// long-click stores the row position in the list's tag and returns false so the context
		// menu is still built, and both menu callbacks read that tag back.
		if (Utility.getClickContactAction(this) > 0) {
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
						long id) {
					list.setTag(position);
					return false;
				}
			});
			list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) {
					int position = (Integer) list.getTag();
					Employee empl = (Employee) adapter.getItem(position);
					menu.setHeaderTitle(empl.RealName);
					if (empl.MobilePhone.length() > 0) {
						// Item ids are the string resource ids that onContextItemSelected switches
						// on; the order argument places mobile 0, office 1, SMS 2, email 3, view
						// 4, export 5.
						menu.add(0, R.string.contacts_menu_tel, 0,
								getString(R.string.contacts_menu_tel) + empl.MobilePhone);
						menu.add(0, R.string.contacts_menu_sms, 2, R.string.contacts_menu_sms);
					}
					if (empl.OfficePhone.length() > 0) {
						menu.add(0, R.string.contacts_menu_teloffice, 1,
								getString(R.string.contacts_menu_teloffice) + empl.OfficePhone);
					}
					if (empl.Email.length() > 0) {
						menu.add(0, R.string.contacts_menu_email, 3, R.string.contacts_menu_email);
					}
					menu.add(0, R.string.contacts_menu_view, 4, R.string.contacts_menu_view);
					menu.add(0, R.string.contacts_menu_export, 5, R.string.contacts_menu_export);
				}
			});
		}
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				// Any change of scroll state hides a visible keypad when the list has rows.
				if (pnlKeyboard != null && pnlKeyboard.getVisibility() == View.VISIBLE) {
					if (list.getCount() > 0) {
						showKeyboard(false);
					}
				}
			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

			}
		});

	}

	/**
	 * Asks whether to save the person to the phone's contacts first: yes runs export and then
	 * dials, no only dials; export's own overwrite dialog does not hold back the call.
	 */
	private void ShowCallDialog(final Employee empl, final String mobile) {
		final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setTitle(this.getString(R.string.alert_title));
		dlgBuilder.setMessage(this.getString(R.string.contacts_check_input));
		dlgBuilder.setPositiveButton(this.getString(R.string.btn_yes),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
						// 保存通讯录
						export(empl);

						Uri uri = Uri.parse("tel:" + mobile);
						startActivity(new Intent(Intent.ACTION_CALL, uri));
					}
				});
		dlgBuilder.setNeutralButton(this.getString(R.string.btn_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
						Uri uri = Uri.parse("tel:" + mobile);
						startActivity(new Intent(Intent.ACTION_CALL, uri));
					}
				});
		dlgBuilder.create().show();
	}

	/**
	 * Keeps the show and hide buttons opposite to the keypad's visibility.
	 */
	private void showKeyboard(boolean show) {
		if (show) {
			pnlKeyboard.setVisibility(View.VISIBLE);
			// 显示隐藏按钮
			this.btnShow.setVisibility(View.GONE);
			this.btnHide.setVisibility(View.VISIBLE);
		} else {
			pnlKeyboard.setVisibility(View.GONE);
			// 显示隐藏按钮
			this.btnShow.setVisibility(View.VISIBLE);
			this.btnHide.setVisibility(View.GONE);
		}
	}

	private void loadData() {
		// A download already running makes this a no-op; the wait dialog opened next is closed in
		// AsyncTaskGetEmpls.onPostExecute, and a null from AsyncTaskPool.addTask means the request
		// is not executed.
		if (taskGetEmpls != null && taskGetEmpls.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskGetEmpls is busy");
			return;
		}
		Utility.showWaitDialog(this, R.string.alert_waitForDownload, true);
		RequestPacket request = new RequestPacket();
		request.serviceNameSpace = Utility.getServiceNameSpace(this);
		request.servicePath = "/UserInterFace.asmx";
		request.action = "GetEmployeeList";
		request.addArgument("authCode", Utility.getTicket(this).AuthCode);
		request.addArgument("organId", this.organId);
		taskGetEmpls = (AsyncTaskGetEmpls) AsyncTaskPool.addTask(new AsyncTaskGetEmpls());
		if (taskGetEmpls != null) {
			taskGetEmpls.execute(request);
		}
	}

	/**
	 * With contactList set, it applies the default ticks, sorts with the remembered comparator and
	 * binds a new adapter over contactList itself. With it null, it installs an empty list, shows
	 * the wait panel and reads from the local database by the ticket's OrganId;
	 * AsyncTaskReadDB.onPostExecute later fills the adapter. It returns without binding if a read
	 * is already running or the pool refuses the task.
	 */
	private void bindListView() {
		pnlWait.setVisibility(View.GONE);
		if (contactList != null) {
			// do nothing
		} else {
			if (taskReadDB != null && taskReadDB.getStatus().equals(AsyncTask.Status.RUNNING)) {
				Utility.println("taskReadDB is busy");
				return;
			}
			contactList = new ArrayList<Employee>();
			pnlWait.setVisibility(View.VISIBLE);
			labWaitMsg.setText(R.string.alert_waitForRead);
			taskReadDB = (AsyncTaskReadDB) AsyncTaskPool.addTask(new AsyncTaskReadDB());
			if (taskReadDB == null) {
				return;
			}
			taskReadDB.execute(Utility.getTicket(this).OrganId);
		}
		defaultSelected();
		sortList(contactList, sortBy);
		adapter = new ContactsAdapter(contactList);
		list.setAdapter(adapter);
	}

	/**
	 * A null comparator means pinyin order; lists of zero or one item are left as they are, and
	 * the comparator is remembered in sortBy unless the list is null.
	 */
	private void sortList(ArrayList<Employee> list, Comparator sortBy) {
		if (sortBy == null) {
			sortBy = this.pyComp;
		}
		if (list == null) {
			return;
		}
		if (list.size() > 1) {
			Collections.sort(list, sortBy);
		}
		this.sortBy = sortBy;
	}

	/**
	 * Only selection mode changes ticks. Example: "u1,u2," becomes ",u1,u2," which contains
	 * ",u2,", so each id, the last included, must be followed by a comma to match; a null list
	 * unticks everyone.
	 */
	private void defaultSelected() {
		if (!selectEmployee) {
			return;
		}
		for (Employee empl : contactList) {
			if (this.defaultSelected == null) {
				empl.IsChecked = false;
				continue;
			}
			if (("," + this.defaultSelected).indexOf("," + empl.UserId + ",") >= 0) {
				empl.IsChecked = true;
			} else {
				empl.IsChecked = false;
			}
		}
	}

	/**
	 * Letter groups of the phone keys 2 to 9; index c - 50 maps '2' (char 50) to 0 and '9' to 7.
	 */
	private static final String[] KEYSSET = new String[] { "[abc]", "[def]",
			"[ghi]", "[jkl]", "[mno]", "[pqrs]", "[tuv]", "[wxyz]" };

	/**
	 * Empty input restores the department view. Otherwise the digit search needs the keyword right
	 * after a comma in Index, and the letter search builds a regex, e.g. "24" gives
	 * ".*[abc][ghi].*", a letter from abc directly followed by one from ghi; keys 0, 1, * and #
	 * add no class, so "1" alone gives ".*.*", which matches every row.
	 */
	private void autoRefresh() {
		String keyword = txtInput.getText().toString();
		Utility.println("keyword:" + keyword);
		if (keyword.length() <= 0) {
			adapter.reload(filteDept());
			adapter.notifyDataSetChanged();
			return;
		}
		// Runs only while at least one of the two searches can still succeed; otherwise the shown
		// rows stay until the user deletes keys.
		if (keyword.length() < validNumKeyLen || keyword.length() < validCharKeyLen) {
			StringBuilder keyof = new StringBuilder();
			if (keyword.length() < validCharKeyLen) {
				keyof.append(".*");
				char[] numchars = keyword.toCharArray();
				for (char c : numchars) {
					if (c >= '2' && c <= '9') {
						keyof.append(KEYSSET[c - 50]);
					}
				}
				keyof.append(".*");
			}
			ArrayList<Employee> result = new ArrayList<Employee>();
			boolean findByNum = false;
			boolean findByPY = false;
			boolean onebyNum;
			ArrayList<Employee> source;
			if (findFromResult) {// 必须为增量才能使用动态过滤
				source = adapter.getAllItem();
			} else {
				source = filteDept();
			}
			// A row found by both searches is added once, which onebyNum tracks.
			for (Employee empl : source) {
				onebyNum = false;
				// 处理数字
				if (empl.Index.indexOf("," + keyword) >= 0) {
					if (keyword.length() < validNumKeyLen) {
						result.add(empl);
						findByNum = true;
						onebyNum = true;
					}
				}
				// 处理拼音查找
				if (keyof.length() > 0) {
					if (keyword.length() < validCharKeyLen) {
						if (empl.Index.matches(keyof.toString())) {
							if (!onebyNum) {// 防止重复
								result.add(empl);
							}
							findByPY = true;
						}
					}
				}
			}
			adapter.reload(result);// 重设值
			adapter.notifyDataSetChanged();
			// A search that finds nothing records the current length as its new limit, e.g. "99"
			// with no digit match sets validNumKeyLen to 2, so "993" skips the digit search.
			if (!findByNum && keyword.length() < validNumKeyLen) {
				validNumKeyLen = keyword.length();
			}
			if (!findByPY && keyword.length() < validCharKeyLen) {
				validCharKeyLen = keyword.length();
			}
			// Later key presses narrow the rows just shown rather than the department list.
			findFromResult = true;
		} else {
			// 数字和拼音均无效，等待用户删除
		}
	}

	/*
	 * 根据部门筛选数据
	 */
	private ArrayList<Employee> filteDept() {
		// Null or "000" returns contactList itself, not a copy, so an adapter given this result
		// shares the downloaded list; any other id gives a new list of the same Employee objects.
		ArrayList<Employee> result;
		// 过滤部门
		if (deptId != null) {// 过滤部门处理
			if (deptId.equals("000")) {
				result = contactList;
			} else {
				result = new ArrayList<Employee>();
				for (Employee empl : contactList) {
					if (empl.DeptId.equals(deptId)) {
						result.add(empl);
					}
				}
			}
		} else {
			result = contactList;
		}
		return result;
	}

	/**
	 * Builds a new list: for each letter A to Z with at least one match, a header Employee with
	 * _id -1 and Index ",A,A" style, then the matches in contactList order; employees whose key
	 * does not start with a letter A to Z are left out.
	 */
	private ArrayList<Employee> filteCharAZ() {
		String[] charaz = new String[] { "A", "B", "C", "D", "E", "F", "G",
				"H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
				"T", "U", "V", "W", "X", "Y", "Z" };
		ArrayList<Employee> result = new ArrayList<Employee>();
		ArrayList<Employee> epls;
		for (String c : charaz) {
			epls = filterChar(c);
			if (epls.size() > 0) {
				// 添加标题
				Employee item = new Employee();
				item._id = -1;
				item.RealName = c;
				item.Index = "," + c + "," + c;
				result.add(item);
			}
			for (Employee e : epls) {
				Utility.println("item._id:" + e._id + "__" + e.RealName);
				result.add(e);
			}
		}
		// The logged number is the grouped size followed directly by the contactList size, with no
		// separator.
		Utility.println("result:" + result.size() + contactList.size());
		return result;
	}

	private ArrayList<Employee> filterChar(String c) {
		ArrayList<Employee> result = new ArrayList<Employee>();
		for (Employee empl : contactList) {
			// Compares the character after Index's first one, upper-cased, so "a" and "A" fall
			// under the same header.
			if (empl.Index.substring(1, 2).toUpperCase().equals(c)) {
				result.add(empl);
			}
		}
		return result;

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Position stored by the long-click listener before the menu opened.
		int position = (Integer) list.getTag();
		Employee empl = (Employee) adapter.getItem(position);
		Uri uri;
		Intent it;
		switch (item.getItemId()) {
		case R.string.contacts_menu_tel:
			uri = Uri.parse("tel:" + empl.MobilePhone);
			startActivity(new Intent(Intent.ACTION_CALL, uri));
			break;
		case R.string.contacts_menu_teloffice:
			uri = Uri.parse("tel:" + empl.OfficePhone);
			startActivity(new Intent(Intent.ACTION_CALL, uri));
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
			Intent intent = new Intent(this, ContactDetail.class);
			intent.putExtra("Id", empl.UserId);
			startActivity(intent);
			break;
		case R.string.contacts_menu_export:
			this.export(empl);
			break;
		}
		return true;
	}

	/**
	 * The phone contact is looked up by RealName, so people with the same name map to the same
	 * entry; a positive id asks before overwriting through updateContact, otherwise the contact is
	 * added at once.
	 */
	private void export(Employee empl) {
		LocalContacts cm = LocalContacts.getInstance(this);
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
			new AlertDialog.Builder(OrganEmployeeList.this)
					.setCancelable(true)
					.setTitle(R.string.alert_title)
					.setMessage(
							Utility.format(this.getString(R.string.contacts_cover_confirm),
									empl.RealName))
					.setPositiveButton(this.getString(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									cm.updateContact(contact, false);
									Utility.showToast(OrganEmployeeList.this,
											R.string.contacts_save_success,
											Toast.LENGTH_SHORT);
									dialog.dismiss();
								}
							})
					.setNegativeButton(this.getString(R.string.btn_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							}).create().show();
		} else {
			cm.addContact(contact);
			Utility.showToast(OrganEmployeeList.this, R.string.contacts_save_success,
					Toast.LENGTH_SHORT);
		}
	}

	AsyncTaskGetDepts taskGetDepts = null;// 部门获取任务

	/**
	 * Same request shape as loadData but without a wait dialog; the reply is shown by
	 * showDetpDialog.
	 */
	private void SelectDept() {
		if (taskGetDepts != null && taskGetDepts.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskGetDepts is busy");
			return;
		}
		RequestPacket request = new RequestPacket();
		request.serviceNameSpace = Utility.getServiceNameSpace(this);
		request.servicePath = "/UserInterFace.asmx";
		request.action = "GetDepartmentList";
		request.addArgument("authCode", Utility.getTicket(this).AuthCode);
		request.addArgument("organId", this.organId);
		taskGetDepts = (AsyncTaskGetDepts) AsyncTaskPool.addTask(new AsyncTaskGetDepts());
		if (taskGetDepts != null) {
			taskGetDepts.execute(request);
		}
	}

	/**
	 * Static and rebuilt on every successful department fetch, with the synthetic "000" entry
	 * first.
	 */
	private static ArrayList<Department> depts;// 当前部门列表

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clear-ticks appears only in selection mode; the order arguments place home 0, clear 1,
		// setting 4, refresh 6, exit 10.
		if (selectEmployee) {
			menu.add(0, R.string.optionmenu_clearcheck, 1, R.string.optionmenu_clearcheck)
					.setIcon(android.R.drawable.ic_notification_clear_all);
		}
		menu.add(0, R.string.optionmenu_home, 0, R.string.optionmenu_home).setIcon(
				R.drawable.index_ico);
		menu.add(0, R.string.optionmenu_setting, 4, R.string.optionmenu_setting).setIcon(
				R.drawable.setting_ico);
		menu.add(0, R.string.optionmenu_exit, 10, R.string.optionmenu_exit).setIcon(
				R.drawable.quit_ico);
		menu.add(0, R.string.optionmenu_refresh, 6, R.string.optionmenu_refresh).setIcon(
				R.drawable.refresh_ico);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		Intent intentII;
		switch (item.getItemId()) {
		case R.string.optionmenu_clearcheck:
			// Clears ticks across all of contactList, not only the rows shown.
			for (Employee empl : contactList) {
				if (empl.IsChecked) {
					empl.IsChecked = false;
				}
			}
			adapter.notifyDataSetChanged();
			break;
		case R.string.optionmenu_setting:
			intent = new Intent(this, Setting.class);
			intent.putExtra("act", "Contacts");
			startActivity(intent);
			break;
		case R.string.optionmenu_exit:
			// 关闭通知
			stopService(new Intent(this, DaemonService.class));
			Utility.cancelAllNotificationMessage(this);
			Utility.exitClient(this);
			break;
		case R.string.optionmenu_home:
			// Starts a new download and then finishes; onDestroy cancels the task if it is still
			// running.
			this.loadData();
			intentII = new Intent(this, MainTab.class);
			startActivity(intentII);
			finish();
			break;
		case R.string.contacts_optionmenu_showall:
			// With deptId null and empty input, autoRefresh shows all of contactList.
			deptId = null;// 取消最后一次部门选择
			btnCall.setTag(null);
			btnCall.setText("");
			txtInput.setText("");
			autoRefresh();
			break;
		case R.string.optionmenu_refresh:
			this.loadData();
			break;
		case R.string.contacts_optionmenu_filtedept:
			// Same request as SelectDept.
			if (taskGetDepts != null && taskGetDepts.getStatus().equals(AsyncTask.Status.RUNNING)) {
				Utility.println("taskGetDepts is busy");
				return true;
			}
			RequestPacket request = new RequestPacket();
			request.serviceNameSpace = Utility.getServiceNameSpace(this);
			request.servicePath = "/UserInterFace.asmx";
			request.action = "GetDepartmentList";
			request.addArgument("authCode", Utility.getTicket(this).AuthCode);
			request.addArgument("organId", this.organId);
			taskGetDepts = (AsyncTaskGetDepts) AsyncTaskPool.addTask(new AsyncTaskGetDepts());
			if (taskGetDepts != null) {
				taskGetDepts.execute(request);
			}
			break;
		}
		return true;
	}

	/**
	 * Index holds the pinyin key followed by the mobile, so this orders by key and then number;
	 * the raw casts mean the list must hold only Employee objects.
	 */
	private Comparator pyComp = new Comparator() {
		@Override
		public int compare(Object obj0, Object obj1) {
			Employee em0 = (Employee) obj0;
			Employee em1 = (Employee) obj1;
			return em0.Index.compareTo(em1.Index);
		}
	};
	private Comparator deptComp = new Comparator() {
		@Override
		public int compare(Object obj0, Object obj1) {
			Employee em0 = (Employee) obj0;
			Employee em1 = (Employee) obj1;
			return em0.DeptId.compareTo(em1.DeptId);
		}
	};
	/**
	 * Field initialisers run in order, so pyComp exists here and sortBy starts non-null.
	 */
	private Comparator sortBy = pyComp;

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnBack:
			// In selection mode returnEmploys hands the ticks back before the activity closes.
			if (selectEmployee) {
				this.returnEmploys();
			}
			this.finish();
			break;
		case R.id.btnRefresh:
			this.loadData();
			break;
		}
	}

	/**
	 * Ticks come from the whole contactList; the method stores them in ContactTab.contractList,
	 * closes the activity registered as "OrganChildList" and calls ContactTab.returnEmploys on the
	 * registered tab activity when each exists.
	 */
	private void returnEmploys() {
		ArrayList<Employee> empls = new ArrayList<Employee>();
		for (Employee empl : contactList) {
			if (empl.IsChecked) {
				empls.add(empl);
			}
		}
		this.finish();
		ContactTab.contractList = empls;
		Activity organList = (Activity) Utility.activityList.get("OrganChildList");
		if (organList != null) {
			organList.finish();
		}
		TabActivity act = (TabActivity) Utility.activityList.get("ContactTab");
		if (act != null) {
			ContactTab.returnEmploys(act);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utility.println("onActivityResult:" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Each task's onPostExecute checks isCancelled and returns, so cancelled results do not
		// touch this activity's views.
		if (taskReadDB != null && taskReadDB.getStatus().equals(AsyncTask.Status.RUNNING)) {
			AsyncTaskPool.cancelTask(taskReadDB);
		}
		if (taskGetEmpls != null && taskGetEmpls.getStatus().equals(AsyncTask.Status.RUNNING)) {
			AsyncTaskPool.cancelTask(taskGetEmpls);
		}
		if (taskGetDepts != null && taskGetDepts.getStatus().equals(AsyncTask.Status.RUNNING)) {
			AsyncTaskPool.cancelTask(taskGetDepts);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// ContactEdit.updateEmpl holds the user id of an employee edited elsewhere; the matching
		// row is reloaded from the database, and the flag is cleared even when no row matches.
		if (ContactEdit.updateEmpl != null && contactList != null) {
			for (int i = 0; i < contactList.size(); i++) {
				if (contactList.get(i).UserId.equals(ContactEdit.updateEmpl)) {
					// 更新
					DBEmployee db = new DBEmployee(this);
					contactList.set(i, db.getEmployee(ContactEdit.updateEmpl));
					db.close();
					adapter.notifyDataSetChanged();
					break;
				}
			}
			ContactEdit.updateEmpl = null;// 重设更新状态
		}
		// Every resume replaces whatever filter was shown with the grouped A–Z list.
		if (contactList != null && adapter != null) {
			adapter.reload(this.filteCharAZ());
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reads, sorts and ticks the list off the main thread, assigning the static contactList there;
	 * the adapter is refreshed only in onPostExecute.
	 */
	class AsyncTaskReadDB extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			System.out.println("begin read contacts");
			String organId = params[0];
			DBEmployee db = new DBEmployee(OrganEmployeeList.this);
			contactList = db.getList(organId);
			db.close();
			sortList(contactList, sortBy);
			defaultSelected();
			System.out.println("read contacts:" + contactList.size());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// 判断该线程是否是已经被取消的线程
			if (isCancelled()) {
				// A cancelled task skips finishTask here; onCancelled reports it to the pool
				// instead.
				Utility.println(this.toString() + " had call cancel.");
				return;
			}
			adapter.reload(contactList);
			adapter.notifyDataSetChanged();
			pnlWait.setVisibility(View.GONE);
			AsyncTaskPool.finishTask(this);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}

	/**
	 * 获取所有部门信息
	 */
	class AsyncTaskGetDepts extends AsyncTask<RequestPacket, Void, Message> {

		@Override
		protected Message doInBackground(RequestPacket... params) {
			final RequestPacket request = params[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(OrganEmployeeList.this));
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object source, RequestPacket request, Exception ex) {
					System.out.println(request.action + " onError");
					// Exact class comparison, so a subclass of ServerException is reported as a
					// network error.
					if (ex.getClass().equals(ServerException.class)) {
						msg.arg1 = R.string.alert_ServerErr;
					} else {
						msg.arg1 = R.string.alert_NetWorkErr;
					}
				}

				@Override
				public void onReceive(Object source, RequestPacket request, String result) {
					// Replies of two characters or fewer are error codes, mapped to a message id
					// by ErrorCode.getError.
					if (result.length() > 2) {
						msg.arg2 = 200;
						Bundle data = new Bundle();
						data.putParcelableArrayList("List", Department.parseArray(result));
						msg.setData(data);
					} else {
						msg.arg1 = ErrorCode.getError(result);
					}
				}
			});
			return msg;
		}

		@Override
		protected void onPostExecute(Message msg) {
			// 判断该线程是否是已经被取消的线程
			if (isCancelled()) {
				Utility.println(this.toString() + " had call cancel.");
				return;
			}
			if (msg.arg2 == 200) {
				// The synthetic "000" entry, labelled with the all-departments string, is placed
				// first; filteDept treats it as no filter.
				depts = new ArrayList<Department>();
				Department dep = new Department();
				dep.DeptId = "000";
				dep.DeptName = OrganEmployeeList.this
						.getString(R.string.contacts_spinner_deptname);
				depts.add(dep);
				ArrayList<Department> list = msg.getData().getParcelableArrayList("List");
				for (Department d : list) {
					depts.add(d);
				}
				OrganEmployeeList.this.showDetpDialog(depts);
			} else {
				Utility.showToast(OrganEmployeeList.this, OrganEmployeeList.this.getString(msg.arg1),
						Toast.LENGTH_SHORT);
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
	 * 获取机构所有员工信息
	 */
	class AsyncTaskGetEmpls extends AsyncTask<RequestPacket, Void, Message> {

		@Override
		protected Message doInBackground(RequestPacket... params) {
			final RequestPacket request = params[0];
			final Message msg = new Message();
			TransServer server = new TransServer(Utility.getHttpServerHost(OrganEmployeeList.this));
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object source, RequestPacket request, Exception ex) {
					System.out.println(request.action + " onError");
					if (ex.getClass().equals(ServerException.class)) {
						msg.arg1 = R.string.alert_ServerErr;
					} else {
						msg.arg1 = R.string.alert_NetWorkErr;
					}
				}

				@Override
				public void onReceive(Object source, RequestPacket request, String result) {
					if (result.length() > 2) {
						// Each Index is a comma, the pinyin key of the name and the mobile; e.g. a
						// key "zs" and mobile "13800001111" give ",zs13800001111", and the leading
						// comma anchors the digit search.
						ArrayList<Employee> result1 = Employee.parseArray(result);
						for (Employee empl : result1) {
							empl.Index = "," + Utility.getPinYinIndex(empl.RealName) + empl.MobilePhone;
						}
						// Sorted off the main thread with the remembered comparator, so
						// bindListView's sort finds it already ordered unless the order changed
						// meanwhile.
						sortList(result1, sortBy);
						msg.arg2 = 200;
						Bundle data = new Bundle();
						data.putParcelableArrayList("List", result1);
						msg.setData(data);
					} else {
						msg.arg1 = ErrorCode.getError(result);
					}
				}
			});
			return msg;
		}

		@Override
		protected void onPostExecute(Message msg) {
			// 判断该线程是否是已经被取消的线程
			if (isCancelled()) {
				Utility.println(this.toString() + " had call cancel.");
				return;
			}
			if (msg.arg2 == 200) {
				// A fresh download replaces the shared list, with the default selection applied.
				contactList = msg.getData().getParcelableArrayList("List");
				bindListView();
			} else {
				Utility.showToast(OrganEmployeeList.this, OrganEmployeeList.this.getString(msg.arg1),
						Toast.LENGTH_SHORT);
			}
			// Closes the wait dialog opened by loadData on success and on failure alike.
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}

	/*
	 * 显示部门列表
	 */
	private void showDetpDialog(ArrayList<Department> depts) {
		// Rebuilds the buttons on every call; removeAllViewsInLayout drops the previous set, and
		// each button carries its Department as tag.
		CharSequence[] items = new CharSequence[depts.size()];
		linearDialogDept.removeAllViewsInLayout();
		for (int i = 0; i < depts.size(); i++) {
			items[i] = depts.get(i).DeptName;
			if (deptId != null && depts.get(i).DeptId.equals(deptId)) {
			}
			Button btn = new Button(this);
			btn.setText(items[i]);
			btn.setTag(depts.get(i));
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Department dp = (Department) v.getTag();
					deptId = dp.DeptId;
					String deptName = dp.DeptName;
					// Longer names are cut to six characters, e.g. an eight-character name shows
					// its first six followed by "...".
					if (deptName.length() > 6) {
						deptName = deptName.substring(0, 6) + "...";
					}
					btnSelectDept.setText(" " + deptName);
					Utility.println("detp:" + deptId);
					// Shows the department's rows without reapplying the keyword; deptId then
					// limits later keypad searches until changed.
					adapter.reload(filteDept());
					adapter.notifyDataSetChanged();
					svDeptBody.setVisibility(View.GONE);
					return;
				}
			});
			linearDialogDept.addView(btn);
		}
		Button btnClose = new Button(this);
		btnClose.setText("关闭");
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		btnClose.setLayoutParams(params);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing returns to the grouped list, but deptId keeps its value, so keypad
				// searches still filter by department.
				svDeptBody.setVisibility(View.GONE);
				adapter.reload(filteCharAZ());
				adapter.notifyDataSetChanged();
			}
		});
		linearDialogDept.addView(btnClose);

		svDeptBody.setVisibility(View.VISIBLE);
	}

	/**
	 * Holds a reference to whichever list reload gave it, often contactList itself or a filter
	 * result, so addItem, removeItem and clear change that list directly; rows with _id below zero
	 * are section headers.
	 */
	protected class ContactsAdapter extends BaseAdapter implements View.OnClickListener,
			CompoundButton.OnCheckedChangeListener {
		private ArrayList<Employee> list;
		private LayoutInflater inflater = getLayoutInflater();
		BitmapDrawable iconDetail = null;

		public ContactsAdapter(ArrayList<Employee> contacts) {
			this.list = contacts;
			iconDetail = new BitmapDrawable(BitmapFactory.decodeResource(OrganEmployeeList.this
					.getResources(), R.drawable.icon_detail));
		}

		@Override
		public int getCount() {
			return (list == null) ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions past the end yield null instead of throwing.
			return (position < list.size()) ? list.get(position) : null;
		}

		@Override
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

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Employee item = list.get(position);
			View row = inflater.inflate(R.layout.contacts_listitem, null);
			ViewHolder holder = new ViewHolder();
			holder.chkId = (CheckBox) row.findViewById(R.id.chkId);
			holder.labName = (TextView) row.findViewById(R.id.labName);
			holder.labNumber = (TextView) row.findViewById(R.id.labNumber);
			holder.labDept = (TextView) row.findViewById(R.id.labDept);
			holder.btnView = (Button) row.findViewById(R.id.btnView);
			holder.linearLayout = (LinearLayout) row.findViewById(R.id.linerLayOut);
			holder.labOrganName = (TextView) row.findViewById(R.id.labOrganName);

			row.setTag(holder);

			// 根据状态显示不同的显示界面
			if (item._id < 0) {
				// 标题
				holder.labName.setText(item.RealName);
				// Header rows show only the letter, with their own background and indent.
				holder.chkId.setVisibility(View.GONE);
				holder.labNumber.setVisibility(View.GONE);
				holder.labDept.setVisibility(View.GONE);
				holder.btnView.setVisibility(View.GONE);
				holder.linearLayout.setBackgroundResource(R.drawable.line_01);
				holder.linearLayout.setPadding(15, 0, 0, 0);
			} else {
				holder.labName.setText(item.RealName);
				holder.labDept.setText(item.DeptName);
				StringBuilder numberText = new StringBuilder();
				if (item.MobilePhone.length() > 0) {
					numberText.append(item.MobilePhone + "    ");
				}
				if (item.OfficePhone.length() > 0) {
					// Office and home numbers carry the suffixes "(办)" and "(住)", and every number
					// is followed by four spaces.
					numberText.append(item.OfficePhone + "(办)    ");
				}
				if (item.HomePhone.length() > 0) {
					numberText.append(item.HomePhone + "(住)    ");
				}
				holder.labNumber.setText(numberText.toString());
				holder.btnView.setTag(item.UserId);
				holder.btnView.setBackgroundDrawable(iconDetail);
				holder.btnView.setOnClickListener(this);
				// 显示所属机构
				holder.labOrganName.setVisibility(View.VISIBLE);
				holder.labOrganName.setText(item.OrganName);
				if (selectEmployee) {
					holder.chkId.setVisibility(View.VISIBLE);
					holder.chkId.setTag(position);
					// The listener is attached before setChecked, so a ticked row fires the
					// callback with IsChecked already true and nothing changes; a fresh box is
					// unchecked, so setChecked(false) fires nothing.
					holder.chkId.setOnCheckedChangeListener(this);
					holder.chkId.setChecked(list.get(position).IsChecked);
				} else {
					holder.chkId.setVisibility(View.GONE);
				}
			}
			return row;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(OrganEmployeeList.this, ContactDetail.class);
			intent.putExtra("Id", (String) v.getTag());
			startActivity(intent);
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The tag is the row position in the adapter's current list; filtered lists hold the
			// same Employee objects as contactList, so the tick set here is what returnEmploys
			// finds.
			int position = (Integer) buttonView.getTag();
			if (selectEmployee) {// 多人选择条件下要重设数据状态
				if (isChecked) {
					// Checking a newly selected person clears the keyword, the incremental
					// mode and the limits, so the chosen employee stays findable in later searches.
					if (!list.get(position).IsChecked) {
						// 重置筛选值,防止找不到选中对象
						Utility.println("clear keyword");
						txtInput.setText("");
						findFromResult = false;
						validNumKeyLen = Integer.MAX_VALUE;
						validCharKeyLen = Integer.MAX_VALUE;
					}
				}
			}
			list.get(position).IsChecked = isChecked;
		}

		private class ViewHolder {
			CheckBox chkId;
			TextView labName;
			TextView labNumber;
			TextView labDept;
			Button btnView;
			LinearLayout linearLayout;
			TextView labOrganName;
		}
	}
}
