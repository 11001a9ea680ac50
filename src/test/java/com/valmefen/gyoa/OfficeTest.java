/*
 * Tests the office document workflow: the to-do, to-read, doing and finished lists, and
 * OfficeDetail with its form, postils, steps, attachments and actions. Each action is checked
 * against the fake server's tables: Involve rows give each user's catalog for a document, Step
 * rows carry StepId, Transactor and Passed, and Postil rows keep the comments. As these tests use
 * them, catalog 1 is a document to handle, 2 one the user has sent on, 3 a finished one and 4 one
 * circulated to read. Helpers open a detail screen and wait for it to fill, answer the contact
 * picker, and read a catalog or step back from the server.
 */
package com.valmefen.gyoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valmefen.gyoa.android.ContactTab;
import com.valmefen.gyoa.android.LinearLayoutForListView;
import com.valmefen.gyoa.android.OfficeDetail;
import com.valmefen.gyoa.android.OfficeDoing;
import com.valmefen.gyoa.android.OfficeFinish;
import com.valmefen.gyoa.android.OfficeTab;
import com.valmefen.gyoa.android.OfficeToDo;
import com.valmefen.gyoa.android.OfficeToRead;
import com.valmefen.gyoa.android.R;
import com.valmefen.gyoa.entity.Document;
import com.valmefen.gyoa.entity.Employee;
import com.valmefen.gyoa.sqlite.DBDocument;
import com.valmefen.gyoa.sqlite.DBEmployee;
import com.valmefen.gyoa.start.Start;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class OfficeTest extends AppTest {
	/**
	 * Counts i from the first row after the list's header views.
	 */
	private static Document doc(Activity a, int i) {
		return (Document) list(a).getAdapter().getItem(list(a).getHeaderViewsCount() + i);
	}

	/**
	 * Returns the first catalog other than "4" among the user's Involve rows for the document, "4"
	 * if only circulation rows exist, and null if there are none; a user holding rows with
	 * catalogs 4 and 2 gives "2".
	 */
	private String catalog(String user, String doc) {
		for (Map<String, String> i : server.where("Involve", null, "doc", doc, "user", user)) if (!i.get("catalog").equals("4")) return i.get("catalog");
		return server.where("Involve", null, "doc", doc, "user", user).isEmpty() ? null : "4";
	}

	/**
	 * Takes the first matching Step row and throws IndexOutOfBoundsException when the document has
	 * no such step.
	 */
	private Map<String, String> step(String doc, String id) {
		return server.where("Step", null, "doc", doc, "StepId", id).get(0);
	}

	/**
	 * Opens OfficeDetail with Id, Title and Catalog extras, then waits until the flow-path button
	 * is enabled and both the form table and the postil list have children. The result of the wait
	 * is not checked, so a screen that never fills shows up in the caller's assertions instead.
	 */
	private OfficeDetail detail(String id, int catalog) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OfficeDetail.class).putExtra("Id", id).putExtra("Title", "t").putExtra("Catalog", catalog);
		OfficeDetail detail = open(OfficeDetail.class, intent);
		Start.waitFor(() -> detail.findViewById(R.id.btnFlowPath).isEnabled() && ((TableLayout) detail.findViewById(R.id.tabForm)).getChildCount() > 0
				&& ((LinearLayoutForListView) detail.findViewById(R.id.listPostil)).getChildCount() > 0);
		return detail;
	}

	private static void postil(Activity a, String text) {
		setText(a, R.id.txtPostil, text);
	}

	/**
	 * Takes the ContactTab request the activity started for a result and answers it with RESULT_OK
	 * and an "Employees" list; each id becomes an employee named 员工 plus the id, so id "4" is
	 * shown as 员工4, with a phone number that also ends in the id.
	 */
	private static void pick(Activity a, String... userIds) {
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(ContactTab.class.getName(), pick.getComponent().getClassName());
		ArrayList<Employee> chosen = new ArrayList<Employee>();
		for (String id : userIds) {
			Employee e = new Employee();
			e.UserId = id;
			e.RealName = "员工" + id;
			e.MobilePhone = "1390000000" + id;
			chosen.add(e);
		}
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("Employees", chosen));
	}

	/**
	 * True once the latest toast text equals the given text.
	 */
	private static boolean toast(String text) {
		return Start.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void toDoPagesByFifteenAndKeepsPagingAfterComingBackAndRefresh() {
		// Each added document involves user 1 at catalog 1 and has one unpassed step handled by
		// user 1, so all 20 land on the to-do list.
		for (int i = 0; i < 20; i++) {
			server.add("Document", "DocumentId", "d" + i, "FlowId", "1", "FlowName", "发文", "Title", "公文" + i, "Creator", "2", "CreatorName", "李四",
					"CreateDate", String.format("2026-10-%02dT09:00:00", i + 1), "LastStepTime", String.format("2026-10-%02dT10:00:00", i + 1));
			server.add("Involve", "doc", "d" + i, "user", "1", "catalog", "1");
			server.add("Step", "doc", "d" + i, "StepId", "1", "Title", "办理", "Transactor", "1", "TransactorName", "张三", "Passed", "false", "Signin", "false");
		}
		login("zhangsan");
		OfficeToDo todo = (OfficeToDo) screen("tabOffice", "tabTodo");
		// Pages hold 15: the 20 added plus 4 seeded to-do documents make 24, so the second page
		// brings 9.
		Start.waitFor(() -> rows(todo) == 15);
		assertEquals(15, rows(todo));
		assertTrue(moreShows(todo));
		assertEquals("关于春节放假安排的通知", doc(todo, 0).Title);
		// The first row, a seeded document, shows the countersign label; the second hides it
		// entirely.
		assertEquals("会签", ((TextView) row(list(todo), list(todo).getHeaderViewsCount()).findViewById(R.id.labConSign)).getText().toString());
		assertEquals(View.GONE, row(list(todo), list(todo).getHeaderViewsCount() + 1).findViewById(R.id.labConSign).getVisibility());
		// away to another list and back, then more
		OfficeTab.tabHost.setCurrentTabByTag("tabToRead");
		OfficeTab.tabHost.setCurrentTabByTag("tabTodo");
		// Paging resumes where it stopped after the tab switch: the second page brings the
		// remaining 9 for 24, and no footer follows.
		more(todo);
		Start.waitFor(() -> rows(todo) == 24);
		assertEquals(24, rows(todo));
		assertFalse(moreShows(todo));
		todo.onOptionsItemSelected(new RoboMenuItem(R.string.optionmenu_refresh));
		// Refresh returns to the first page of 15 with the footer shown again.
		Start.waitFor(() -> rows(todo) == 15 && moreShows(todo));
		assertTrue(moreShows(todo));
		// a refresh while the next page loads is dropped
		moreThenRefresh(todo);
		Start.waitFor(() -> rows(todo) == 24);
		assertEquals(24, rows(todo));
		todo.onOptionsItemSelected(new RoboMenuItem(R.string.optionmenu_home));
		assertEquals("tabHome", com.valmefen.gyoa.android.MainTab.tabHost.getCurrentTabTag());
	}

	@Test
	public void theOtherListsShowToReadDoingAndFinished() {
		login("wangwu");
		OfficeToRead toRead = (OfficeToRead) screen("tabOffice", "tabToRead");
		Start.waitFor(() -> rows(toRead) == 1);
		assertEquals("关于加强档案管理的通知", doc(toRead, 0).Title);
		OfficeDoing doing = (OfficeDoing) screen("tabOffice", "tabDoing");
		Start.waitFor(() -> rows(doing) == 2);
		assertEquals("关于春节放假安排的通知", doc(doing, 0).Title);
		// Both the ticket and mainTab are cleared before logging in as another user; the later
		// tests clear only the ticket.
		com.valmefen.gyoa.android.Utility.ticket = null;
		mainTab = null;
		login("zhangsan");
		OfficeFinish finish = (OfficeFinish) screen("tabOffice", "tabFinish");
		Start.waitFor(() -> rows(finish) == 1);
		// The finished list carries catalog 3 on its documents.
		assertEquals(3, doc(finish, 0).Catalog);
	}

	@Test
	public void theDocumentShowsFormPostilsStepsAndTheActionsItsBitsAllow() {
		login("zhangsan");
		// Document 1 is opened from the to-do catalog; its current step is step 2, which the flow
		// path below draws as current.
		OfficeDetail detail = detail("1", 1);
		TableLayout form = (TableLayout) detail.findViewById(R.id.tabForm);
		assertEquals("标题:", ((TextView) ((android.widget.TableRow) form.getChildAt(0)).getChildAt(0)).getText().toString());
		assertEquals(detail.getResources().getColor(R.color.font_black1), ((TextView) ((android.widget.TableRow) form.getChildAt(0)).getChildAt(1)).getCurrentTextColor());
		assertEquals(12, form.getChildCount()); // six fields and their lines
		LinearLayoutForListView postils = (LinearLayoutForListView) detail.findViewById(R.id.listPostil);
		assertEquals("请审核。", ((TextView) postils.getChildAt(0).findViewById(R.id.labIntro)).getText().toString());
		// Opening the document signs in its current step on the server.
		assertEquals("true", step("1", "2").get("Signin"));
		// For this document, send and send back are shown while finish and cancel stay hidden, and
		// the menu offers only circulating.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btnSend).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btnDBack).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.btnFinish).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.btnCancel).getVisibility());
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu();
		detail.onCreateOptionsMenu(menu);
		assertEquals(1, menu.size());
		assertEquals(R.string.office_detail_option_circulate, menu.getItem(0).getItemId());
		click(detail.findViewById(R.id.btnFlowPath));
		ListView steps = (ListView) detail.findViewById(R.id.listStep);
		Start.waitFor(() -> steps.getAdapter() != null && steps.getAdapter().getCount() == 4);
		int[] bg = new int[4];
		// Backgrounds are compared by the drawable resource each was created from.
		for (int i = 0; i < 4; i++) bg[i] = shadowOf(row(steps, i).findViewById(R.id.pnlItem).getBackground()).getCreatedFromResId();
		assertEquals(R.drawable.bg_step_pass, bg[0]);
		assertEquals(R.drawable.bg_step_curr, bg[1]);
		assertEquals(R.drawable.bg_step_none, bg[2]);
		// Step 3 has no transactor, so its row shows the unbound text instead of names.
		assertEquals("未绑定人员", ((TextView) row(steps, 2).findViewById(R.id.labIntro)).getText().toString());
	}

	@Test
	public void attachmentsDownloadAndPreviewAndPresetWordsFillThePostil() throws Exception {
		login("zhangsan");
		OfficeDetail detail = detail("1", 1);
		ListView attach = (ListView) detail.findViewById(R.id.listAttach);
		Start.waitFor(() -> attach.getAdapter() != null && attach.getAdapter().getCount() == 1);
		// The document has one attachment; the positive button previews it with its query-string
		// URL.
		attach.performItemClick(null, 0, 0);
		click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(nextStarted().getStringExtra("Url").endsWith("/files/doc1.doc?id=11"));
		// a file that the server doesn't have reports failure and saves nothing
		Map<String, String> file = server.find("File", "path", "/files/doc1.doc");
		// The same map object is put back further down, so the row is restored unchanged.
		server.table("File").remove(file);
		attach.performItemClick(null, 0, 0);
		click(dialog().getButton(AlertDialog.BUTTON_NEUTRAL));
		assertTrue(toast("下载失败"));
		java.io.File saved = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "gyoa/总结模板.doc");
		// A failed download leaves no file behind under the attachment's name.
		assertFalse(saved.exists());
		server.table("File").add(file);
		attach.performItemClick(null, 0, 0);
		click(dialog().getButton(AlertDialog.BUTTON_NEUTRAL));
		assertTrue(Start.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("下载完成")));
		assertTrue(new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8").startsWith("年度工作总结模板"));

		click(detail.findViewById(R.id.btnWord));
		// The preset words dialog lists 3 entries, and picking the third copies it into the postil
		// field.
		Start.waitFor(() -> dialog() != null && ((AlertDialog) dialog()).getListView() != null && ((AlertDialog) dialog()).getListView().getCount() == 3);
		shadowOf((AlertDialog) dialog()).clickOnItem(2);
		assertEquals("请按规定办理", text(detail, R.id.txtPostil));
	}

	@Test
	public void sendToNextStepPicksTheTransactorAndMovesTheDocument() {
		login("zhangsan");
		OfficeDetail detail = detail("1", 1);
		click(detail.findViewById(R.id.btnSend));
		// An empty postil is refused with a toast before any dialog opens.
		assertEquals("请填写批示意见", ShadowToast.getTextOfLatestToast());
		postil(detail, "同意上报。");
		click(detail.findViewById(R.id.btnSend));
		Start.waitFor(() -> dialog() != null && dialog().findViewById(R.id.btnBind) != null && dialog().isShowing());
		AlertDialog d = dialog();
		// For this document's next step the transactor spinner and the send-to-start box are
		// hidden, leaving the bind button to choose the recipient.
		assertEquals(View.GONE, d.findViewById(R.id.ddlTransactor).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.chkSendStart).getVisibility());
		click(d.findViewById(R.id.btnBind));
		pick(detail, "4");
		assertEquals("办理人：员工4", ((TextView) d.findViewById(R.id.labTransactor)).getText().toString());
		click(d.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(toast("发送成功"));
		// After sending, the sender moves to catalog 2, picked user 4 gets catalog 1, step 3
		// becomes the first unpassed step, and the postil is stored under transactor 1.
		assertEquals("2", catalog("1", "1"));
		assertEquals("1", catalog("4", "1"));
		assertEquals("3", server.where("Step", null, "doc", "1", "Passed", "false").get(0).get("StepId"));
		assertEquals("同意上报。", server.where("Postil", null, "doc", "1", "Transactor", "1").get(0).get("Postil"));
		assertTrue(detail.isFinishing());

		// several transactors: the one chosen in the list gets it
		OfficeDetail second = detail("2", 1);
		postil(second, "请复核。");
		click(second.findViewById(R.id.btnSend));
		// Requiring a dialog other than d keeps the first document's dialog from satisfying the
		// wait.
		Start.waitFor(() -> dialog() != null && dialog().findViewById(R.id.ddlTransactor) != null && dialog().isShowing() && dialog() != d);
		Spinner spinner = (Spinner) dialog().findViewById(R.id.ddlTransactor);
		assertEquals(View.GONE, dialog().findViewById(R.id.btnBind).getVisibility());
		// Drives the spinner's listener directly to choose position 1, which holds user 4; user 2
		// is left without any Involve row.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
		click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(Start.waitFor(() -> "1".equals(catalog("4", "2"))));
		assertNull(catalog("2", "2"));
	}

	/**
	 * At catalog 8 the send button reads as a countersign submit and sends at once with no dialog;
	 * step 2 stays unpassed while user 2 gets the document to handle.
	 */
	@Test
	public void aCountersignDocumentGoesStraightToSendNext() {
		login("zhangsan");
		OfficeDetail detail = detail("4", 8);
		assertEquals("提交会签", text(detail, R.id.btnSend));
		postil(detail, "同意放假安排。");
		click(detail.findViewById(R.id.btnSend));
		assertTrue(toast("发送成功"));
		assertEquals("2", catalog("1", "4"));
		assertEquals("false", step("4", "2").get("Passed"));
		assertEquals("1", catalog("2", "4"));
	}

	@Test
	public void sendBackAsksThePreviousStepSendsTheSmsAndCanGoToTheFirstStep() {
		login("zhangsan");
		// Puts the first step's transactor into the local employee table with a phone number,
		// which is where the send-back SMS goes.
		Employee lisi = new Employee();
		lisi.UserId = "2";
		lisi.RealName = "李四";
		lisi.MobilePhone = "13800000002";
		new DBEmployee(RuntimeEnvironment.getApplication()).create(lisi);
		OfficeDetail detail = detail("1", 1);
		click(detail.findViewById(R.id.btnDBack));
		assertEquals("请填写批示意见", ShadowToast.getTextOfLatestToast());
		postil(detail, "请修改后再报。");
		click(detail.findViewById(R.id.btnDBack));
		Start.waitFor(() -> dialog() != null && dialog().findViewById(R.id.chkSendStart) != null && dialog().isShowing());
		AlertDialog d = dialog();
		// The dialog names the step the document goes back to.
		assertEquals("退回到：拟稿", ((TextView) d.findViewById(R.id.labName)).getText().toString());
		((CheckBox) d.findViewById(R.id.chkSMS)).setChecked(true);
		((CheckBox) d.findViewById(R.id.chkSendStart)).setChecked(true);
		click(d.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(toast("发送成功"));
		assertEquals("1", catalog("2", "1"));
		assertEquals("2", catalog("1", "1"));
		assertEquals("false", step("1", "1").get("Passed"));
		assertEquals("13800000002", shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		// back at the first step, its transactor can still open the current step's menu
		com.valmefen.gyoa.android.Utility.ticket = null;
		login("lisi");
		OfficeDetail first = detail("1", 1);
		click(first.findViewById(R.id.btnFlowPath));
		ListView steps = (ListView) first.findViewById(R.id.listStep);
		Start.waitFor(() -> steps.getAdapter() != null && steps.getAdapter().getCount() == 4);
		// Clicking the first step opens its menu, whose first entry inserts a step.
		steps.performItemClick(null, 0, 0);
		assertEquals("插入步骤", ((AlertDialog) dialog()).getListView().getAdapter().getItem(0).toString());
	}

	@Test
	public void finishAfterConfirmationCancelAndDeleteWithAReason() {
		login("zhangsan");
		// Document 3 is at a stage where finish is offered; finishing asks for confirmation and
		// then gives both involved users catalog 3.
		OfficeDetail detail = detail("3", 1);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btnFinish).getVisibility());
		postil(detail, "办结。");
		click(detail.findViewById(R.id.btnFinish));
		assertEquals("确定办结此公文吗？", shadowOf((AlertDialog) dialog()).getMessage().toString());
		click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(toast("办结成功"));
		assertEquals("3", catalog("1", "3"));
		assertEquals("3", catalog("2", "3"));

		// Document 5 at catalog 2 has been sent on by this user: cancelling takes it back to
		// catalog 1 and leaves user 2 at catalog 2.
		OfficeDetail mine = detail("5", 2);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.btnCancel).getVisibility());
		click(mine.findViewById(R.id.btnCancel));
		assertTrue(toast("撤销成功"));
		assertEquals("1", catalog("1", "5"));
		assertEquals("2", catalog("2", "5"));

		// Deleting asks for a reason in a dialog; confirming with it empty only shows a toast.
		mine.onOptionsItemSelected(new RoboMenuItem(R.string.office_detail_option_delete));
		click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("删除原因不能为空", ShadowToast.getTextOfLatestToast());
		mine.onOptionsItemSelected(new RoboMenuItem(R.string.office_detail_option_delete));
		AlertDialog d = dialog();
		((TextView) ReflectionHelpers.getField(ReflectionHelpers.getField(d, "mAlert"), "mView")).setText("重复提交");
		click(d.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(toast("删除成功"));
		assertNull(server.find("Document", "DocumentId", "5"));
	}

	@Test
	public void circulateToPickedUsersWhoMarkItRead() {
		login("zhangsan");
		OfficeDetail detail = detail("1", 1);
		// Circulating opens the contact picker and then a confirmation; the picked user 3 gets
		// catalog 4.
		detail.onOptionsItemSelected(new RoboMenuItem(R.string.office_detail_option_circulate));
		pick(detail, "3");
		click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(toast("发送成功"));
		assertEquals("4", catalog("3", "1"));

		com.valmefen.gyoa.android.Utility.ticket = null;
		login("wangwu");
		// User 3 now has 2 documents to read, with the circulated one first.
		OfficeToRead toRead = (OfficeToRead) screen("tabOffice", "tabToRead");
		Start.waitFor(() -> rows(toRead) == 2);
		assertEquals("关于2026年度工作总结的通知", doc(toRead, 0).Title);
		OfficeDetail reading = detail("1", 4);
		// At catalog 4 the send button becomes the read confirmation, which removes user 3's
		// Involve row.
		assertEquals("提交已阅", text(reading, R.id.btnSend));
		click(reading.findViewById(R.id.btnSend));
		assertTrue(toast("已阅"));
		assertNull(catalog("3", "1"));
		// The static docList cache of OfficeToRead must lose the document too.
		java.util.List<Document> cached = ReflectionHelpers.getStaticField(OfficeToRead.class, "docList");
		assertFalse(cached.stream().anyMatch(x -> x.DocumentId.equals("1")));
	}

	@Test
	public void stepEditingInsertsBindsJumpsAndDeletes() {
		login("zhangsan");
		OfficeDetail detail = detail("1", 1);
		click(detail.findViewById(R.id.btnFlowPath));
		ListView steps = (ListView) detail.findViewById(R.id.listStep);
		Start.waitFor(() -> steps.getAdapter() != null && steps.getAdapter().getCount() == 4);
		// insert after the current step: name and transactor are checked
		steps.performItemClick(null, 1, 0);
		shadowOf((AlertDialog) dialog()).clickOnItem(0);
		AlertDialog d = dialog();
		click(d.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("办理人不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(4, server.where("Step", null, "doc", "1").size());
		((TextView) d.findViewById(R.id.txtName)).setText("复核");
		click(d.findViewById(R.id.btnBind));
		// Picking two users writes both names into the field joined by a comma, and the server
		// stores their ids as "3,4".
		pick(detail, "3", "4");
		assertEquals("员工3,员工4", ((TextView) d.findViewById(R.id.txtTransactor)).getText().toString());
		click(d.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(toast("插入步骤成功"));
		// The new step is saved as StepId 3, and the document now has 5 steps.
		assertEquals("复核", step("1", "3").get("Title"));
		assertEquals("3,4", step("1", "3").get("Transactor"));
		assertEquals(5, server.where("Step", null, "doc", "1").size());
		// The flow path is requested again so that the list shows 5 rows.
		click(detail.findViewById(R.id.btnFlowPath));
		Start.waitFor(() -> steps.getAdapter() != null && steps.getAdapter().getCount() == 5);

		// bind members to the step without any
		steps.performItemClick(null, 3, 0);
		// Menu entry 1 binds members; the pick alone saves them, with no further dialog.
		shadowOf((AlertDialog) dialog()).clickOnItem(1);
		pick(detail, "2");
		assertTrue(toast("绑定成功"));
		assertEquals("2", step("1", "4").get("Transactor"));

		// jump to step 4, then delete the last one
		Start.waitFor(() -> steps.getAdapter() != null && steps.getAdapter().getCount() == 5 && ((com.valmefen.gyoa.entity.Step) steps.getAdapter().getItem(3)).Transactor.equals("2"));
		steps.performItemClick(null, 4, 0);
		// The last step's menu has 4 entries; entry 3 deletes the step after a confirmation.
		assertEquals(4, ((AlertDialog) dialog()).getListView().getCount());
		shadowOf((AlertDialog) dialog()).clickOnItem(3);
		click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(toast("删除步骤成功"));
		assertEquals(4, server.where("Step", null, "doc", "1").size());
		Start.waitFor(() -> steps.getAdapter() != null && steps.getAdapter().getCount() == 4);
		steps.performItemClick(null, 3, 0);
		// Entry 2 jumps; after confirming, step 4 is the current step, user 2 gets catalog 1 and
		// user 1 leaves it.
		shadowOf((AlertDialog) dialog()).clickOnItem(2);
		click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(toast("跳转成功"));
		assertEquals("4", server.where("Step", null, "doc", "1", "Passed", "false").get(0).get("StepId"));
		assertEquals("1", catalog("2", "1"));
		assertNotEquals("1", catalog("1", "1"));
		// the document is reloaded: it has left the user, and step 4 is drawn as current
		assertTrue(Start.waitFor(() -> detail.findViewById(R.id.btnSend).getVisibility() == View.GONE));
		assertEquals(View.GONE, detail.findViewById(R.id.btnDBack).getVisibility());
		Start.waitFor(() -> steps.getAdapter() != null && steps.getAdapter().getCount() == 4);
		assertEquals(R.drawable.bg_step_curr, shadowOf(row(steps, 3).findViewById(R.id.pnlItem).getBackground()).getCreatedFromResId());
	}

	@Test
	public void cacheTrimKeepsEachUsersNewestHundred() {
		DBDocument db = new DBDocument(RuntimeEnvironment.getApplication());
		ArrayList<Document> docs = new ArrayList<Document>();
		// 101 documents go to "me" through updateData and 5 to "other" through create; the count
		// for "me" ends at 100, one below the 101 given.
		for (int i = 0; i < 106; i++) {
			Document d = new Document();
			d.DocumentId = "d" + i;
			d.CreateDate = new Date(1000L * i);
			if (i < 101) docs.add(d); else db.create(d, "other");
		}
		db.updateData(docs, "me");
		assertEquals(100, db.getCount("me"));
	}
}
