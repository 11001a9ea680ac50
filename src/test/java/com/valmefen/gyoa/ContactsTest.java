/*
 * Drives the contacts screens against the OaServer: the own-organisation list inside ContactTab,
 * the organisation tree, the search panel, the detail and edit screens, saving into the phone's
 * ContactsProvider, and choosing recipients. Each test logs in and either adds server rows or
 * edits them, then taps views and waits on the main looper until lists, toasts, dialogs or started
 * intents show the outcome. freshProcess resets the static lists that Contacts and
 * OrganEmployeeList keep, so every test loads them as a new process would. The helpers read rows
 * from adapters, not from laid-out views.
 */
package com.valmefen.gyoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valmefen.gyoa.android.AsyncTaskPool;
import com.valmefen.gyoa.android.ContactDetail;
import com.valmefen.gyoa.android.ContactEdit;
import com.valmefen.gyoa.android.ContactTab;
import com.valmefen.gyoa.android.Contacts;
import com.valmefen.gyoa.android.ContactsSearchPanel;
import com.valmefen.gyoa.android.OrganChildList;
import com.valmefen.gyoa.android.OrganEmployeeList;
import com.valmefen.gyoa.android.OrganList;
import com.valmefen.gyoa.android.R;
import com.valmefen.gyoa.entity.Employee;
import com.valmefen.gyoa.entity.Firm;
import com.valmefen.gyoa.sqlite.DBEmployee;
import com.valmefen.gyoa.start.Start;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ContactsTest extends AppTest {
	/**
	 * tab is the ContactTab under test, and tabShown is its controller, so a test can pause and
	 * resume the whole group.
	 */
	private ContactTab tab;
	private org.robolectric.android.controller.ActivityController<ContactTab> tabShown;

	@Before
	public void freshProcess() {
		// the app keeps these lists for the life of its process
		for (Class<?> c : new Class<?>[] { Contacts.class, OrganEmployeeList.class }) {
			// The field names must match the app's static fields; if one is renamed, setting it
			// throws and every test stops here.
			ReflectionHelpers.setStaticField(c, "contactList", null);
			ReflectionHelpers.setStaticField(c, "depts", null);
		}
		ReflectionHelpers.setStaticField(Contacts.class, "rawContactList", null);
	}

	/**
	 * Builds a ContactTab for the intent and takes its own-organisation tab, the one the group
	 * starts with.
	 */
	private Contacts contacts(Intent intent) {
		tabShown = org.robolectric.Robolectric.buildActivity(ContactTab.class, intent).setup();
		tab = tabShown.get();
		Contacts c = (Contacts) tab.getLocalActivityManager().getActivity("tabMyCorp");
		// It waits for at least three people, the count the list shows when no test has added
		// anyone.
		Start.waitFor(() -> people(c).size() >= 3);
		return c;
	}

	private Contacts contacts() {
		return contacts(new Intent(RuntimeEnvironment.getApplication(), ContactTab.class));
	}

	/** The people shown, without the letter rows. */
	private static List<String> people(Activity a) {
		List<String> out = new ArrayList<String>();
		ListView l = list(a);
		if (l.getAdapter() == null) return out;
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			Employee e = (Employee) l.getAdapter().getItem(i);
			if (e != null && e._id >= 0) out.add(e.RealName);
		}
		return out;
	}

	private static int position(Activity a, String name) {
		// Letter rows carry their letter as RealName, so position(c, "F") finds the F header. It
		// returns -1 when no row matches.
		for (int i = 0; i < list(a).getAdapter().getCount(); i++) if (((Employee) list(a).getAdapter().getItem(i)).RealName.equals(name)) return i;
		return -1;
	}

	private static void keys(Activity a, String digits) {
		// Keypad buttons are tagged "KEY" plus the digit, with '*' as KEY10 and '#' as KEY11, so
		// "9*" taps KEY9 and then KEY10.
		for (char c : digits.toCharArray())
			a.findViewById(R.id.pnlKeyboard).findViewWithTag("KEY" + (c == '*' ? "10" : c == '#' ? "11" : String.valueOf(c))).performClick();
	}

	@Test
	public void ownOrganisationComesFromTheServerOnceThenFromTheTableWithItsPinyinIndex() {
		// The added employee is on the server before the first load, in organisation 001001 and
		// department 11.
		server.add("Employee", "UserId", "93", "RealName", "冯涛", "OrganId", "001001", "DeptId", "11", "MobilePhone", "13800000093");
		login("zhangsan");
		Contacts c = contacts();
		// People are ordered by pinyin, not by the order the server sends them.
		assertEquals(java.util.Arrays.asList("冯涛", "李四", "王五", "张三"), people(c));
		// The added person's row comes right after the F letter row.
		assertEquals(position(c, "F") + 1, position(c, "冯涛")); // the first reading, feng, leads
		// DBEmployee reads the local table, which the list's first load filled.
		Employee wangwu = new DBEmployee(c).getEmployee("3");
		// The index holds the full pinyin, then the initials, separated by commas, and ends with
		// the mobile number. The message argument prints the whole index if the test fails.
		assertTrue(wangwu.Index, wangwu.Index.startsWith(",wangwu,ww,"));
		assertTrue(wangwu.Index.endsWith("13800000003"));
		// With the statics cleared and the call log emptied, a second tab still shows four people
		// without calling GetEmployeeList, so it read them from the table.
		freshProcess();
		server.calls.clear();
		Contacts again = contacts();
		assertEquals(4, people(again).size());
		assertFalse(server.calls.contains("GetEmployeeList"));
		// Refresh is the one way back to the server.
		again.onOptionsItemSelected(new RoboMenuItem(R.string.optionmenu_refresh));
		assertTrue(Start.waitFor(() -> server.calls.contains("GetEmployeeList")));
	}

	@Test
	public void keypadSearchMatchesDigitsAndPinyinAndTheAzBarAndDepartmentsFilter() {
		login("zhangsan");
		Contacts c = contacts();
		server.calls.clear();
		// The match runs locally, and the check below confirms that no GetEmployeeList call
		// follows.
		keys(c, "926"); // w-a-n
		// The looper runs for 300 ms so the filtering posted to it takes effect.
		Start.waitFor(() -> false, 300);
		assertEquals(java.util.Arrays.asList("王五"), people(c));
		assertFalse(server.calls.contains("GetEmployeeList"));
		// Three backspaces clear the three digits, and the full list of three comes back.
		for (int i = 0; i < 3; i++) c.findViewById(R.id.btnBackSpace).performClick();
		assertEquals(3, people(c).size());
		// Digits also match inside mobile numbers: ten digits are shared by several people, and
		// the eleventh, 2, leaves one.
		keys(c, "1380000000");
		keys(c, "2");
		assertEquals(java.util.Arrays.asList("李四"), people(c));
		// The call button dials the mobile number of the one remaining match.
		c.findViewById(R.id.btnCall).performClick();
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000002", call.getDataString());
		// Eleven backspaces clear the whole number.
		for (int i = 0; i < 11; i++) c.findViewById(R.id.btnBackSpace).performClick();

		c.findViewById(R.id.btnShowAZ).performClick();
		// FK23 is the tag of the button labelled W on the A-Z bar.
		Button w = (Button) c.findViewById(R.id.pnlKeyboard_az).findViewWithTag("FK23");
		assertEquals("W", w.getText().toString());
		w.performClick();
		Start.waitFor(() -> false, 100);
		// setSelection leaves its target in mNextSelectedPosition until layout, so the field is
		// read directly.
		int selected = ReflectionHelpers.<Integer>getField(list(c), "mNextSelectedPosition");
		assertEquals(position(c, "王五"), selected); // the first row under W

		c.findViewById(R.id.btnSelectDept).performClick();
		ViewGroup depts = (ViewGroup) c.findViewById(R.id.linearDialogDept);
		// The department panel has four buttons: the first shows everyone, and the third, checked
		// by name, holds one person.
		Start.waitFor(() -> depts.getChildCount() == 4);
		assertEquals("财务部", ((Button) depts.getChildAt(2)).getText().toString());
		depts.getChildAt(2).performClick();
		assertEquals(java.util.Arrays.asList("李四"), people(c));
		depts.getChildAt(0).performClick();
		assertEquals(3, people(c).size());
	}

	@Test
	public void tapsFollowTheClickSettingOrOfferCallSmsMailViewAndSave() {
		login("zhangsan");
		// With ClickContactAction "1", a tap calls the person straight away.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("ClickContactAction", "1").commit();
		Contacts c = contacts();
		list(c).performItemClick(null, position(c, "王五"), 0);
		assertEquals("tel:13800000003", nextStarted().getDataString());
		// long press: the context menu's items
		list(c).setTag(position(c, "李四"));
		// The context menu takes the row position from the list's tag, which a long press would
		// set.
		c.onContextItemSelected(new RoboMenuItem(R.string.contacts_menu_email));
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:lisi@example.com", mail.getDataString());
		c.onContextItemSelected(new RoboMenuItem(R.string.contacts_menu_view));
		assertEquals("2", nextStarted().getStringExtra("Id"));

		// With ClickContactAction "0", a tap opens an options dialog, whose third item sends an
		// SMS.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("ClickContactAction", "0").commit();
		list(c).performItemClick(null, position(c, "王五"), 0);
		AlertDialog options = dialog();
		assertEquals("发短信", options.getListView().getAdapter().getItem(2).toString());
		shadowOf(options).clickOnItem(2);
		assertEquals("smsto:13800000003", nextStarted().getDataString());
	}

	/**
	 * Reads the phone-number rows of one display name from the contacts data table: data1 is the
	 * number and data2 the phone type, sorted by type. The caller must close the cursor.
	 */
	private static Cursor phone(String name) {
		return RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://com.android.contacts/data"), new String[] { "data1", "data2" },
				"display_name=? and mimetype=?", new String[] { name, "vnd.android.cursor.item/phone_v2" }, "data2");
	}

	@Test
	public void savingToThePhoneAddsTheContactThenUpdatesItAfterConfirmation() {
		login("zhangsan");
		Contacts c = contacts();
		list(c).performItemClick(null, position(c, "李四"), 0);
		AlertDialog options = dialog();
		// The save item is always the last one in the options dialog.
		int save = options.getListView().getAdapter().getCount() - 1;
		assertEquals("保存到手机", options.getListView().getAdapter().getItem(save).toString());
		shadowOf(options).clickOnItem(save);
		assertEquals("已保存到手机通讯录", ShadowToast.getTextOfLatestToast());
		Cursor cur = phone("李四");
		// Saving a new contact writes two phone rows, and the first by type holds the mobile.
		assertEquals(2, cur.getCount());
		cur.moveToFirst();
		assertEquals("13800000002", cur.getString(0));
		cur.close();

		// After the server's mobile number changes, a refresh brings the new number into the list
		// row.
		server.find("Employee", "UserId", "2").put("MobilePhone", "13900000002");
		c.onOptionsItemSelected(new RoboMenuItem(R.string.optionmenu_refresh));
		Start.waitFor(() -> "13900000002".equals(((Employee) list(c).getAdapter().getItem(position(c, "李四"))).MobilePhone));
		list(c).performItemClick(null, position(c, "李四"), 0);
		// A second save finds the name already on the phone and asks whether to overwrite it; the
		// positive button agrees.
		shadowOf(dialog()).clickOnItem(save);
		AlertDialog confirm = dialog();
		assertEquals("手机中已有联系人“李四”，是否覆盖？", shadowOf(confirm).getMessage().toString());
		click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
		cur = phone("李四");
		cur.moveToFirst();
		// Overwriting changes the number in place, and the contact still has two rows, not four.
		assertEquals("13900000002", cur.getString(0));
		assertEquals(2, cur.getCount());
		cur.close();
	}

	@Test
	public void detailShowsThePersonWithCallSmsMailAndEditAndEditingSavesOwnEntryOnly() {
		login("zhangsan");
		Contacts c = contacts();
		tabShown.pause(); // ContactDetail covers the tab
		// The detail for id 2 comes from the local table, so no wait is needed.
		ContactDetail detail = open(ContactDetail.class, new Intent(c, ContactDetail.class).putExtra("Id", "2"));
		assertEquals("李四", text(detail, R.id.labName));
		assertEquals("手机：13800000002", text(detail, R.id.labMobile));
		detail.findViewById(R.id.btnCall).performClick();
		assertEquals("tel:13800000002", nextStarted().getDataString());
		detail.findViewById(R.id.btnSMS).performClick();
		assertEquals("smsto:13800000002", nextStarted().getDataString());
		detail.findViewById(R.id.btnEmail).performClick();
		assertEquals("mailto:lisi@example.com", nextStarted().getDataString());
		// someone outside the local table comes from the server
		ContactDetail remote = open(ContactDetail.class, new Intent(c, ContactDetail.class).putExtra("Id", "4"));
		// A person not in the table loads asynchronously, so the test waits for the name to
		// appear.
		assertTrue(Start.waitFor(() -> text(remote, R.id.labName).equals("赵六")));
		// someone the server doesn't know has nothing to call or mail
		ContactDetail unknown = open(ContactDetail.class, new Intent(c, ContactDetail.class).putExtra("Id", "99"));
		assertTrue(Start.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
		unknown.findViewById(R.id.btnCall).performClick();
		unknown.findViewById(R.id.btnEmail).performClick();
		assertNull(nextStarted());

		// Id 1 is the logged-in user. Editing anyone else hides the save panel, while that user's
		// own entry shows it.
		ContactEdit other = open(ContactEdit.class, new Intent(c, ContactEdit.class).putExtra("Id", "2"));
		assertEquals(View.GONE, other.findViewById(R.id.pnlButton).getVisibility());
		detail.findViewById(R.id.btnEdit).performClick();
		assertEquals(ContactEdit.class.getName(), nextStarted().getComponent().getClassName());
		ContactEdit mine = open(ContactEdit.class, new Intent(c, ContactEdit.class).putExtra("Id", "1"));
		assertEquals(View.VISIBLE, mine.findViewById(R.id.pnlButton).getVisibility());
		setText(mine, R.id.txtMobile, "13700000001");
		setText(mine, R.id.txtEmail, "zs@example.com");
		mine.findViewById(R.id.btnSave).performClick();
		assertTrue(Start.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast())));
		// The save reaches both the server's row and the local table.
		assertEquals("13700000001", server.find("Employee", "UserId", "1").get("MobilePhone"));
		assertEquals("zs@example.com", server.find("Employee", "UserId", "1").get("Email"));
		assertEquals("13700000001", new DBEmployee(c).getEmployee("1").MobilePhone);
		// back on the list, the edited entry shows and still searches
		tabShown.resume();
		assertEquals("13700000001", ((Employee) list(c).getAdapter().getItem(position(c, "张三"))).MobilePhone);
		// The new number's first digits now match, leaving only the edited person.
		keys(c, "137");
		assertEquals(java.util.Arrays.asList("张三"), people(c));
		// a save that the full task pool refuses doesn't leave the wait dialog up
		for (int i = 0; i < 100; i++) AsyncTaskPool.addTask(new android.os.AsyncTask<Void, Void, Void>() { protected Void doInBackground(Void... v) { return null; } });
		mine.findViewById(R.id.btnSave).performClick();
		// Clearing the pool keeps the hundred dummy tasks from refusing work later in the run.
		AsyncTaskPool.clearAll();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void organisationsShowTheTreeDrillDownAndListALeafsEmployees() throws Exception {
		login("zhangsan");
		tab = open(ContactTab.class);
		// This button switches ContactTab to its organisation tree.
		tab.findViewById(R.id.btnAllCorp).performClick();
		OrganList organs = (OrganList) tab.getLocalActivityManager().getActivity("tabAllCorp");
		ExpandableListView tree = (ExpandableListView) organs.findViewById(R.id.listOrganList);
		// The tree shows two top-level firms once they load.
		Start.waitFor(() -> tree.getExpandableListAdapter() != null && tree.getExpandableListAdapter().getGroupCount() == 2);
		assertEquals("物流公司", ((Firm) tree.getExpandableListAdapter().getGroup(1)).FirmName);
		tree.expandGroup(1);
		// Expanding a group loads its children from the server.
		Start.waitFor(() -> tree.getExpandableListAdapter().getChildrenCount(1) == 2);
		assertEquals(2, tree.getExpandableListAdapter().getChildrenCount(1));
		tree.expandGroup(1);
		View child = tree.getExpandableListAdapter().getChildView(1, 1, false, null, tree);
		// The registered OnChildClickListener is called directly for group 1, child 1, whose
		// firmcode the opened list receives.
		ReflectionHelpers.<ExpandableListView.OnChildClickListener>getField(tree, "mOnChildClickListener").onChildClick(tree, child, 1, 1, 0);
		Intent intent = nextStarted();
		assertEquals(OrganChildList.class.getName(), intent.getComponent().getClassName());
		assertEquals("001002002", intent.getStringExtra("firmcode"));

		OrganChildList sub = open(OrganChildList.class, intent);
		ListView subList = list(sub);
		// The sub-list shows one organisation below its header.
		Start.waitFor(() -> subList.getAdapter().getCount() - subList.getHeaderViewsCount() == 1);
		server.add("Firm", "FirmCode", "001002002002", "FirmName", "运输部", "Qydm", "001002002002");
		sub.onOptionsItemSelected(new RoboMenuItem(R.string.optionmenu_refresh));
		// After a refresh, the firm added on the server shows as a second row.
		assertTrue(Start.waitFor(() -> subList.getAdapter().getCount() - subList.getHeaderViewsCount() == 2));
		// The first row after the headers is at the header count.
		subList.performItemClick(null, subList.getHeaderViewsCount(), 0);
		intent = nextStarted();
		assertEquals(OrganEmployeeList.class.getName(), intent.getComponent().getClassName());
		assertEquals("001002002001", intent.getStringExtra("organId"));
		OrganEmployeeList leaf = open(OrganEmployeeList.class, intent);
		Start.waitFor(() -> people(leaf).size() == 1);
		assertEquals(java.util.Arrays.asList("孙八"), people(leaf));
		keys(leaf, "786"); // s-u-n
		assertEquals(java.util.Arrays.asList("孙八"), people(leaf));
		// Adding 2 and 9 leaves nothing that matches.
		keys(leaf, "29");
		assertTrue(people(leaf).isEmpty());

		// a refresh that brings a new group lets it open; after a failure its children are asked again
		server.add("Firm", "FirmCode", "001003", "FirmName", "建设公司", "Qydm", "001003");
		// The new firm and its one child exist only after the tree's refresh.
		server.add("Firm", "FirmCode", "001003001", "FirmName", "一队", "Qydm", "001003001");
		organs.onOptionsItemSelected(new RoboMenuItem(R.string.optionmenu_refresh));
		Start.waitFor(() -> tree.getExpandableListAdapter().getGroupCount() == 3);
		// With the server stopped, expanding the new group fails and shows the network toast.
		server.stop();
		tree.expandGroup(2);
		assertTrue(Start.waitFor(() -> "网络连接失败，请检查网络".equals(ShadowToast.getTextOfLatestToast())));
		// a list that fails to load offers its refresh again
		OrganChildList none = open(OrganChildList.class, new Intent(organs, OrganChildList.class).putExtra("firmcode", "001002"));
		// After the failed load the refresh button shows and the progress header hides.
		assertTrue(Start.waitFor(() -> none.findViewById(R.id.btnRefresh).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, none.findViewById(R.id.progHeader).getVisibility());
		// The server restarts on a new port. Collapsing and expanding the group asks for its
		// children again, and now one arrives.
		Start.pointAt(server.start(0));
		tree.collapseGroup(2);
		tree.expandGroup(2);
		assertTrue(Start.waitFor(() -> tree.getExpandableListAdapter().getChildrenCount(2) == 1));
	}

	@Test
	public void searchPanelFindsPeopleAndOrganisationsAndActsOnAPerson() {
		login("zhangsan");
		tab = open(ContactTab.class);
		tab.findViewById(R.id.btnSearchCorp).performClick();
		ContactsSearchPanel panel = (ContactsSearchPanel) tab.getLocalActivityManager().getActivity("tabSearchCorp");
		// An empty keyword is refused with a toast, and no search runs.
		panel.findViewById(R.id.btnSearch).performClick();
		assertEquals("关键字不能为空", ShadowToast.getTextOfLatestToast());
		setText(panel, R.id.txtKeyWord, "李");
		panel.findViewById(R.id.btnSearch).performClick();
		ListView persons = (ListView) panel.findViewById(R.id.listResultPerson);
		// The keyword matches exactly one person.
		Start.waitFor(() -> persons.getAdapter() != null && persons.getAdapter().getCount() == 1);
		// The tag gives the context menu row 0.
		persons.setTag(0);
		panel.onContextItemSelected(new RoboMenuItem(R.string.contacts_menu_tel));
		assertEquals("tel:13800000002", nextStarted().getDataString());
		panel.onContextItemSelected(new RoboMenuItem(R.string.contacts_menu_export));
		// Export writes the person into the phone's contacts with two phone rows, just as saving
		// from the list does.
		assertEquals(2, phone("李四").getCount());

		((RadioButton) panel.findViewById(R.id.radioOrgan)).setChecked(true);
		// Once organisations are chosen, the search returns three rows, and the second opens
		// organisation 001002001.
		setText(panel, R.id.txtKeyWord, "物流");
		panel.findViewById(R.id.btnSearch).performClick();
		ListView organs = (ListView) panel.findViewById(R.id.listResultOrgan);
		Start.waitFor(() -> organs.getAdapter() != null && organs.getAdapter().getCount() == 3);
		organs.performItemClick(null, 1, 0);
		assertEquals("001002001", nextStarted().getStringExtra("organId"));
	}

	private static CheckBox check(Activity a, String name) {
		// A fresh row view shows the checked state the adapter holds now.
		return (CheckBox) list(a).getAdapter().getView(position(a, name), null, list(a)).findViewById(R.id.chkId);
	}

	@Test
	public void choosingRecipientsChecksWholeIdDefaultsEverywhereAndReturnsChecksMadeUnderADepartment() {
		// The second selectable person is added in department 12 before login.
		server.add("Employee", "UserId", "92", "RealName", "褚红", "OrganId", "001001", "DeptId", "12", "MobilePhone", "13800000092");
		login("zhangsan");
		// SelectEmployee turns on choosing mode, and DefaultSelected is a comma-ended list of user
		// ids to check from the start.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactTab.class).putExtra("SelectEmployee", true).putExtra("DefaultSelected", "92,");
		Contacts c = contacts(intent);
		// The return button shows only in choosing mode.
		assertEquals(View.VISIBLE, c.findViewById(R.id.btnReturn).getVisibility());
		assertTrue(check(c, "褚红").isChecked());
		assertFalse(check(c, "李四").isChecked());
		c.findViewById(R.id.btnSelectDept).performClick();
		ViewGroup depts = (ViewGroup) c.findViewById(R.id.linearDialogDept);
		Start.waitFor(() -> depts.getChildCount() == 4);
		depts.getChildAt(2).performClick(); // 财务部
		// The chosen department holds both people, and the default check survives the filter.
		assertEquals(java.util.Arrays.asList("李四", "褚红"), people(c));
		assertTrue(check(c, "褚红").isChecked());
		check(c, "李四").setChecked(true);
		c.findViewById(R.id.btnReturn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf((Activity) tab).getResultCode());
		List<String> chosen = new ArrayList<String>();
		// The result lists the chosen employees as ids 2 and 92, in that order.
		for (Employee e : shadowOf((Activity) tab).getResultIntent().<Employee>getParcelableArrayListExtra("Employees")) chosen.add(e.UserId);
		assertEquals(java.util.Arrays.asList("2", "92"), chosen);

		// an organisation's list and the search tab apply the defaults too
		OrganEmployeeList organ = open(OrganEmployeeList.class, new Intent(c, OrganEmployeeList.class).putExtra("organId", "001001").putExtra("SelectEmployee", true).putExtra("DefaultSelected", "92,"));
		// The organisation list applies the same default: 92 is checked and 2 is not.
		Start.waitFor(() -> people(organ).size() == 4);
		assertTrue(check(organ, "褚红").isChecked());
		assertFalse(check(organ, "李四").isChecked());
		// checking someone found by pinyin alone lets the next search match numbers again
		keys(organ, "54");
		// The keys 5 and 4 match one person by pinyin.
		assertEquals(java.util.Arrays.asList("李四"), people(organ));
		check(organ, "李四").setChecked(true);
		// After the check the search starts over, and every mobile number begins with 13, so all
		// four match.
		keys(organ, "13");
		assertEquals(4, people(organ).size());
		tab.findViewById(R.id.btnSearchCorp).performClick();
		ContactsSearchPanel panel = (ContactsSearchPanel) tab.getLocalActivityManager().getActivity("tabSearchCorp");
		setText(panel, R.id.txtKeyWord, "褚");
		panel.findViewById(R.id.btnSearch).performClick();
		ListView persons = (ListView) panel.findViewById(R.id.listResultPerson);
		Start.waitFor(() -> persons.getAdapter() != null && persons.getAdapter().getCount() == 1);
		// A person found by the search panel shows the default check too.
		assertTrue(((CheckBox) persons.getAdapter().getView(0, null, persons).findViewById(R.id.chkId)).isChecked());
		// a search panel opened again returns nothing until it searches
		ContactsSearchPanel again = open(ContactsSearchPanel.class, new Intent(c, ContactsSearchPanel.class).putExtra("SelectEmployee", true));
		again.onOptionsItemSelected(new RoboMenuItem(R.string.contacts_btnreturn));
		// Returning before any search leaves ContactTab.contractList empty.
		assertTrue(ContactTab.contractList.isEmpty());
	}
}
