/*
 * Drives the document-exchange screens against the fake service that AppTest holds. Rows are
 * seeded with server.add, a table name followed by column and value pairs, a user signs in with
 * login, and the lists, dialogs, toasts and recorded intents are then checked. Lists and toasts
 * are filled only once replies arrive, so every check that depends on one first waits with
 * Start.waitFor on the condition it then asserts. Static state such as DocExDetail.doc and
 * Utility.ticket outlives a screen, so tests reset it by hand where it matters.
 */
package com.valmefen.gyoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valmefen.gyoa.android.ContactTab;
import com.valmefen.gyoa.android.DocExDetail;
import com.valmefen.gyoa.android.DocExMy;
import com.valmefen.gyoa.android.DocExSended;
import com.valmefen.gyoa.android.DocExchTab;
import com.valmefen.gyoa.android.DocexSearch;
import com.valmefen.gyoa.android.R;
import com.valmefen.gyoa.android.WebBrower;
import com.valmefen.gyoa.entity.DocEx;
import com.valmefen.gyoa.entity.Employee;
import com.valmefen.gyoa.start.Start;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class DocExTest extends AppTest {
	/**
	 * The adapter's positions include header rows, so the header count is added to make index 0
	 * the first document.
	 */
	private static DocEx item(Activity a, int i) {
		return (DocEx) list(a).getAdapter().getItem(list(a).getHeaderViewsCount() + i);
	}

	@Test
	public void myFilesPageByFifteenTellUnreceivedApartAndCountInTheTitle() {
		// Fourteen documents addressed to user 1 are added; with pages of fifteen the first load
		// is full, and the eighteen rows seen later mean four more come from the fake's own data.
		for (int i = 0; i < 14; i++) {
			// %02d on i + 1 gives each document a distinct two-digit day, so their creation order
			// is fixed.
			server.add("DocEx", "DocExId", "x" + i, "Title", "文件" + i, "Creator", "2", "CreatorName", "李四", "CreateDate", String.format("2026-10-%02dT09:00:00", i + 1), "Content", "", "Keyword", "");
			// An empty date leaves the document unreceived for user 1, which the list draws in
			// red.
			server.add("Recipient", "docex", "x" + i, "user", "1", "date", "");
		}
		login("zhangsan");
		DocExMy my = (DocExMy) screen("tabFile", "tabMyFile");
		Start.waitFor(() -> rows(my) == 15);
		assertEquals(15, rows(my));
		// The count in the title matches the fifteen rows loaded so far, not the eighteen that
		// exist.
		assertEquals("我的文件（15）", DocExchTab.labTitle.getText().toString());
		assertTrue(moreShows(my));
		// a refresh while the next page loads is dropped
		moreThenRefresh(my);
		// The dropped refresh leaves the second page to append its three rows, giving 18, and the
		// more row hides because nothing is left.
		Start.waitFor(() -> rows(my) == 18);
		assertEquals(18, rows(my));
		assertFalse(moreShows(my));
		// An explicit refresh reloads only the first page, so the rows fall back to 15 and the
		// more row returns.
		my.onOptionsItemSelected(new RoboMenuItem(R.string.optionmenu_refresh));
		Start.waitFor(() -> rows(my) == 15 && moreShows(my));
		assertTrue(moreShows(my));
		// received rows are black and the others red
		TextView received = (TextView) row(list(my), list(my).getHeaderViewsCount() + 2).findViewById(R.id.labTitle);
		// The first row is one of the unreceived seeded documents; the third is a received
		// document from the fake's data.
		TextView notReceived = (TextView) row(list(my), list(my).getHeaderViewsCount()).findViewById(R.id.labTitle);
		assertEquals("会议纪要", received.getText().toString());
		assertEquals(my.getResources().getColor(R.color.font_black), received.getCurrentTextColor());
		assertEquals(my.getResources().getColor(R.color.font_red), notReceived.getCurrentTextColor());
	}

	@Test
	public void sentFilesShowHowManyReceivedOutOfHowManySent() {
		login("zhangsan");
		DocExSended sent = (DocExSended) screen("tabFile", "tabSended");
		// Only one sent document exists, fewer than a page, so no more row appears.
		Start.waitFor(() -> rows(sent) == 1);
		assertEquals("设备清单", item(sent, 0).Title);
		String intro = ((TextView) row(list(sent), list(sent).getHeaderViewsCount()).findViewById(R.id.labIntro)).getText().toString();
		// The intro ends with the received count over the recipient count, here one of two.
		assertTrue(intro, intro.endsWith("已接收 1/2"));
		assertFalse(moreShows(sent));
	}

	@Test
	public void searchByKeywordAndDatesShowsTheCountOrNothingFoundAndSearchesAgain() {
		login("zhangsan");
		DocExMy my = (DocExMy) screen("tabFile", "tabMyFile");
		Start.waitFor(() -> rows(my) > 0);
		my.onOptionsItemSelected(new RoboMenuItem(R.string.docexch_option_search));
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.txtKeyword)).setText("纪要");
		click(d.getButton(AlertDialog.BUTTON_POSITIVE));
		// The positive button only records an intent for DocexSearch, so the test adds a begin
		// date to it and opens the screen itself.
		Intent intent = nextStarted();
		assertEquals(DocexSearch.class.getName(), intent.getComponent().getClassName());
		intent.putExtra("BeginDate", "2026/12/01");
		DocexSearch search = open(DocexSearch.class, intent);
		// Waits for the adapter to exist before reading its count, because it is set only when the
		// search reply arrives.
		Start.waitFor(() -> list(search).getAdapter() != null && list(search).getAdapter().getCount() == 1);
		assertEquals("会议纪要", ((DocEx) list(search).getAdapter().getItem(0)).Title);
		assertEquals("查找结果（1）", text(search, R.id.labTitle));
		// A second search from the results screen, with a keyword that matches nothing, must
		// answer with the not-found toast.
		search.onOptionsItemSelected(new RoboMenuItem(R.string.docexch_option_search));
		d = dialog();
		((EditText) d.findViewById(R.id.txtKeyword)).setText("没有这个");
		click(d.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(Start.waitFor(() -> "没有找到符合条件的文件".equals(ShadowToast.getTextOfLatestToast())));
	}

	/**
	 * Opens a document by Id and Catalog and waits until either the private attachAdapter is set
	 * or the title label is filled, whichever signals that loading has finished.
	 */
	private DocExDetail detail(String id, int catalog) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocExDetail.class).putExtra("Id", id).putExtra("Title", "t").putExtra("Catalog", catalog);
		DocExDetail detail = open(DocExDetail.class, intent);
		Start.waitFor(() -> ReflectionHelpers.getField(detail, "attachAdapter") != null || text(detail, R.id.labDocTitle).length() > 0);
		return detail;
	}

	@Test
	public void theDocumentShowsItsPartsAndOpeningMarksItReceived() throws Exception {
		login("zhangsan");
		// with no id the screen warns; the marker id with no document yet shows nothing
		ReflectionHelpers.setStaticField(DocExDetail.class, "doc", null);
		open(DocExDetail.class, new Intent(RuntimeEnvironment.getApplication(), DocExDetail.class).putExtra("Id", "-"));
		// With no Id extra at all, the screen shows the parameter-error dialog.
		open(DocExDetail.class, new Intent(RuntimeEnvironment.getApplication(), DocExDetail.class));
		assertEquals("参数错误", shadowOf(dialog()).getMessage().toString());
		DocExDetail detail = detail("1", 1);
		assertEquals("十二月工作安排", text(detail, R.id.labDocTitle));
		assertEquals("李四", text(detail, R.id.labCreator));
		// The stored creation time is shown as yyyy-MM-dd HH:mm, without the T or the seconds.
		assertEquals("2026-12-11 09:00", text(detail, R.id.labCreateDate));
		assertEquals("请各部门按计划推进工作。", text(detail, R.id.labContent));
		assertEquals(2, ((ListView) detail.findViewById(R.id.listAttach)).getAdapter().getCount());
		ListView receive = (ListView) detail.findViewById(R.id.listReceive);
		assertEquals(2, receive.getAdapter().getCount());
		// Opening the document writes a date into user 1's Recipient row on the server, which is
		// what marks it received.
		assertTrue(Start.waitFor(() -> !server.where("Recipient", null, "docex", "1", "user", "1").get(0).get("date").isEmpty()));
		// The second recipient has not opened it, so that row keeps the not-received text.
		assertEquals("未接收", ((TextView) row(receive, 1).findViewById(R.id.labDate)).getText().toString());
		DocExDetail replies = detail("3", 1);
		assertEquals("已收到，按纪要执行。", ((TextView) row((ListView) replies.findViewById(R.id.listResponse), 0).findViewById(R.id.labMsg)).getText().toString());
		// the sender sees one more received
		com.valmefen.gyoa.android.Utility.ticket = null;
		login("lisi");
		DocExSended sent = (DocExSended) screen("tabFile", "tabSended");
		Start.waitFor(() -> rows(sent) == 2);
		String intro = ((TextView) row(list(sent), list(sent).getHeaderViewsCount()).findViewById(R.id.labIntro)).getText().toString();
		// The sender's first row now counts one of two received, because of the receipt recorded
		// above.
		assertTrue(intro, intro.endsWith("已接收 1/2"));
	}

	@Test
	public void attachmentsDownloadAndPreview() throws Exception {
		login("zhangsan");
		DocExDetail detail = detail("1", 1);
		ListView attach = (ListView) detail.findViewById(R.id.listAttach);
		// The first attachment is a .doc; its dialog's positive button opens a preview in
		// WebBrower.
		attach.performItemClick(null, 0, 0);
		click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		Intent preview = nextStarted();
		assertEquals(WebBrower.class.getName(), preview.getComponent().getClassName());
		// The preview URL points at the file under /files/ on the fake server, with the document
		// id as a query parameter.
		assertTrue(preview.getStringExtra("Url").endsWith("/files/docex1.doc?id=1"));
		attach.performItemClick(null, 1, 0);
		// A .txt attachment gets a positive button with no text, so no preview is offered and only
		// the neutral download button is used.
		assertEquals("", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString()); // no preview for .txt
		click(dialog().getButton(AlertDialog.BUTTON_NEUTRAL));
		assertTrue(Start.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("下载完成")));
		// The download is saved under gyoa/ in external storage with the attachment's own file
		// name, and its bytes are read back as UTF-8.
		File saved = new File(android.os.Environment.getExternalStorageDirectory(), "gyoa/日程.txt");
		assertEquals("日程：周一例会，周五总结。", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
	}

	@Test
	public void replyIsCheckedThenShowsAfterRefreshAndResendAddsRecipients() {
		login("zhangsan");
		DocExDetail detail = detail("1", 1);
		detail.onOptionsItemSelected(new RoboMenuItem(R.string.docex_detail_option_response));
		// Confirming with nothing typed is rejected with a toast and sends nothing.
		click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("回复内容不能为空", ShadowToast.getTextOfLatestToast());
		detail.onOptionsItemSelected(new RoboMenuItem(R.string.docex_detail_option_response));
		AlertDialog d = dialog();
		((EditText) ReflectionHelpers.getField(ReflectionHelpers.getField(d, "mAlert"), "mView")).setText("收到");
		click(d.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(Start.waitFor(() -> "回复成功".equals(ShadowToast.getTextOfLatestToast())));
		// A new reply appears only after the refresh button reloads the document.
		click(detail.findViewById(R.id.btnRefresh));
		ListView responses = (ListView) detail.findViewById(R.id.listResponse);
		assertTrue(Start.waitFor(() -> responses.getAdapter() != null && responses.getAdapter().getCount() == 1));
		assertEquals("收到", ((TextView) row(responses, 0).findViewById(R.id.labMsg)).getText().toString());

		detail.onOptionsItemSelected(new RoboMenuItem(R.string.docex_detail_option_resend1));
		// Resending starts ContactTab for a result with SelectEmployee set, so the test feeds the
		// chosen employees back through receiveResult.
		Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(ContactTab.class.getName(), pick.getComponent().getClassName());
		assertTrue(pick.getBooleanExtra("SelectEmployee", false));
		Employee wangwu = new Employee();
		wangwu.UserId = "4";
		ArrayList<Employee> chosen = new ArrayList<Employee>();
		chosen.add(wangwu);
		// Only UserId is filled in; the name shown afterwards comes from the server's data for
		// that id.
		shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("Employees", chosen));
		assertTrue(Start.waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast())));
		click(detail.findViewById(R.id.btnRefresh));
		ListView receive = (ListView) detail.findViewById(R.id.listReceive);
		// After the resend and a refresh, the new recipient is the third row.
		assertTrue(Start.waitFor(() -> receive.getAdapter().getCount() == 3));
		assertEquals("赵六", ((TextView) row(receive, 2).findViewById(R.id.labName)).getText().toString());
		// the last document shown again under the marker id is answered under its own id
		DocExDetail cached = open(DocExDetail.class, new Intent(detail, DocExDetail.class).putExtra("Id", "-").putExtra("Title", "t"));
		assertEquals("十二月工作安排", text(cached, R.id.labDocTitle));
		cached.onOptionsItemSelected(new RoboMenuItem(R.string.docex_detail_option_response));
		d = dialog();
		((EditText) ReflectionHelpers.getField(ReflectionHelpers.getField(d, "mAlert"), "mView")).setText("再次收到");
		click(d.getButton(AlertDialog.BUTTON_POSITIVE));
		// Waits for a DocResponse row under document 1, proving the reply was not filed under the
		// marker id.
		assertTrue(Start.waitFor(() -> !server.where("DocResponse", null, "DocExId", "1", "Message", "再次收到").isEmpty()));
	}
}
