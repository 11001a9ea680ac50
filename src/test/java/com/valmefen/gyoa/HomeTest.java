/*
 * Checks the home tab of MainTab: its user labels, counters and three short lists (to-do, news, my
 * files), the local cache that later starts read from, and where taps, buttons and menu items
 * lead. home() opens MainTab, takes the Main activity hosted under the tabHome tag and waits until
 * the three lists, the preset words and the counters are all filled, so each test starts from a
 * fully loaded page. server.calls records which service actions were requested, which is how the
 * tests tell a cache read from a server fetch.
 */
package com.valmefen.gyoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import com.valmefen.gyoa.android.ContactTab;
import com.valmefen.gyoa.android.DocExDetail;
import com.valmefen.gyoa.android.Login;
import com.valmefen.gyoa.android.Main;
import com.valmefen.gyoa.android.MainTab;
import com.valmefen.gyoa.android.OfficeDetail;
import com.valmefen.gyoa.android.OfficeTab;
import com.valmefen.gyoa.android.R;
import com.valmefen.gyoa.android.Setting;
import com.valmefen.gyoa.android.Utility;
import com.valmefen.gyoa.android.WebBrower;
import com.valmefen.gyoa.entity.DocEx;
import com.valmefen.gyoa.entity.News;
import com.valmefen.gyoa.sqlite.DBDocEx;
import com.valmefen.gyoa.sqlite.DBNews;
import com.valmefen.gyoa.start.Start;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

public class HomeTest extends AppTest {
	/**
	 * Kept so tests can reach MainTab's own views, such as its radio buttons, after home()
	 * returns.
	 */
	private MainTab mainTab;

	private Main home() {
		mainTab = open(MainTab.class);
		Main main = (Main) mainTab.getLocalActivityManager().getActivity("tabHome");
		// Waits for all three lists and the preset words, since each is filled by its own reply.
		Start.waitFor(() -> list(main, R.id.listMyFile).getCount() > 0 && list(main, R.id.listTodo).getCount() > 0 && list(main, R.id.listNews).getCount() > 0 && Utility.getPresetWords(main) != null);
		// The to-do button shows ".." until its count arrives, so this second wait makes the
		// counter assertions safe.
		Start.waitFor(() -> !text(main, R.id.btnTodo).contains(".."));
		return main;
	}

	private static ListView list(Main main, int id) {
		return (ListView) main.findViewById(id);
	}

	private static String title(ListView list, int i) {
		Object item = list.getAdapter().getItem(i);
		// The to-do list holds Document items, the others News and DocEx, so the title is read
		// from whichever type the row holds.
		return item instanceof News ? ((News) item).Title : item instanceof DocEx ? ((DocEx) item).Title : ((com.valmefen.gyoa.entity.Document) item).Title;
	}

	@Test
	public void homeShowsUserCountsAndTheThreeNewestOfEachListFromTheServer() {
		login("zhangsan");
		Main main = home();
		assertEquals("张三", text(main, R.id.labName));
		assertEquals("办公室", text(main, R.id.labDept));
		assertEquals("集团总部", text(main, R.id.labOrgan));
		// Each counter button shows its label, a newline, then the count.
		assertEquals("待办\n4", text(main, R.id.btnTodo));
		assertEquals("在办\n1", text(main, R.id.btnDoing));
		assertEquals("待阅\n0", text(main, R.id.btnToRead));
		assertEquals("新闻\n3", text(main, R.id.btnNews));
		assertEquals("文件\n2", text(main, R.id.btnMyFile));
		assertEquals(4, list(main, R.id.listTodo).getCount()); // three and the footer row
		assertEquals("关于春节放假安排的通知", title(list(main, R.id.listTodo), 0));
		assertEquals("关于元旦放假的通知", title(list(main, R.id.listNews), 0));
		assertEquals("十二月工作安排", title(list(main, R.id.listMyFile), 0));
		// Preset words are stored once fetched, and the fake supplies three.
		assertEquals(3, Utility.getPresetWords(main).length);
	}

	@Test
	public void laterStartsReadTheCacheNewestFirstAndKeepReadFlags() {
		login("zhangsan");
		home();
		// Emptying the server's tables and the call log means any later fetch would both show up
		// in calls and return nothing.
		server.table("News").clear();
		server.table("DocEx").clear();
		server.calls.clear();
		// without the stored footer rows, the newest row is the first one
		DBNews db = new DBNews(RuntimeEnvironment.getApplication());
		// Rows with an empty NewsId are the stored footer rows.
		db.getWritableDatabase().execSQL("delete from News where NewsId=''");
		db.close();
		Main main = home();
		assertEquals("关于元旦放假的通知", title(list(main, R.id.listNews), 0));
		assertEquals("十二月工作安排", title(list(main, R.id.listMyFile), 0));
		// The second start reads news, preset words and the summary from the cache, so none of
		// those actions is requested.
		assertFalse(server.calls.contains("GetNewsList") || server.calls.contains("GetPresetWords") || server.calls.contains("GetSummarize"));
		// flags stored in the cache read back as they were stored
		DBNews dbNews = new DBNews(main);
		ArrayList<News> news = dbNews.getList("1", 0, 10);
		dbNews.close();
		// At least one cached news item must still be unread, so the read flag survives storage.
		assertTrue(news.stream().anyMatch(n -> n.Readed == false));
		DBDocEx dbDocEx = new DBDocEx(main);
		ArrayList<DocEx> files = dbDocEx.getList("1", 0, 10);
		dbDocEx.close();
		// Received and unreceived documents keep their own IsReceive flags in the cache.
		assertTrue(files.stream().anyMatch(d -> d.Title.equals("会议纪要") && d.IsReceive));
		assertTrue(files.stream().anyMatch(d -> d.Title.equals("十二月工作安排") && !d.IsReceive));
	}

	@Test
	public void anEmptyCacheFallsBackToTheServerAndRefreshFetchesAllAgain() {
		login("zhangsan");
		home();
		DBNews dbNews = new DBNews(RuntimeEnvironment.getApplication());
		// With the news cache empty, only news falls back to the server; the cached files are
		// still used, so GetDocList is not called.
		dbNews.getWritableDatabase().execSQL("delete from News");
		dbNews.close();
		server.calls.clear();
		Main main = home();
		assertTrue(server.calls.contains("GetNewsList"));
		assertFalse(server.calls.contains("GetDocList"));
		// Dropping the first server news item lets the refresh show a different newest title.
		server.table("News").remove(0);
		// no preset words on the server: none are stored, and asking again stays possible
		server.table("PresetWord").clear();
		// Removing the stored preset words and emptying the server's list checks that an empty
		// reply stores nothing.
		android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().remove("PresetWords").commit();
		server.calls.clear();
		click(main.findViewById(R.id.btnRefresh));
		Start.waitFor(() -> title(list(main, R.id.listNews), 0).equals("年终考核工作安排") && server.calls.contains("GetPresetWords"));
		assertEquals("年终考核工作安排", title(list(main, R.id.listNews), 0));
		// A condition that never holds turns waitFor into a fixed pause, giving the preset-word
		// reply time to land before checking that nothing was stored.
		Start.waitFor(() -> false, 200);
		assertNull(Utility.getPresetWords(main));
		// The refresh button fetches the summary and all three lists from the server, whatever the
		// cache holds.
		assertTrue(server.calls.containsAll(java.util.Arrays.asList("GetSummarize", "GetNewsList", "GetDocList", "GetMyDocExList")));
		server.calls.clear();
		main.onOptionsItemSelected(new RoboMenuItem(R.string.optionmenu_refresh));
		// The menu refresh does the same, so the wait ends once at least the four actions have
		// been requested.
		Start.waitFor(() -> server.calls.size() >= 4);
		assertTrue(server.calls.containsAll(java.util.Arrays.asList("GetSummarize", "GetNewsList", "GetDocList", "GetMyDocExList")));
	}

	@Test
	public void tapsOpenTheMatchingScreenOrTab() {
		login("zhangsan");
		Main main = home();
		ListView todo = list(main, R.id.listTodo);
		todo.performItemClick(null, 0, 0);
		Intent intent = nextStarted();
		assertEquals(OfficeDetail.class.getName(), intent.getComponent().getClassName());
		// The first to-do row opens OfficeDetail with that item's id as the Id extra.
		assertEquals("4", intent.getStringExtra("Id"));
		list(main, R.id.listNews).performItemClick(null, 0, 0);
		intent = nextStarted();
		assertEquals(WebBrower.class.getName(), intent.getComponent().getClassName());
		// A news row opens WebBrower on /news/<id>.html at the fake server's port.
		assertEquals("http://127.0.0.1:" + server.port() + "/news/1.html", intent.getStringExtra("Url"));
		list(main, R.id.listMyFile).performItemClick(null, 1, 0);
		intent = nextStarted();
		assertEquals(DocExDetail.class.getName(), intent.getComponent().getClassName());
		assertEquals("2", intent.getStringExtra("Id"));

		// Position 3 in each list is the footer row, which switches tabs instead of starting a
		// screen.
		todo.performItemClick(null, 3, 0);
		assertEquals("tabOffice", MainTab.tabHost.getCurrentTabTag());
		assertEquals("tabTodo", OfficeTab.tabHost.getCurrentTabTag());
		list(main, R.id.listMyFile).performItemClick(null, 3, 0);
		assertEquals("tabFile", MainTab.tabHost.getCurrentTabTag());
		list(main, R.id.listNews).performItemClick(null, 3, 0);
		assertEquals("tabNews", MainTab.tabHost.getCurrentTabTag());
		click(main.findViewById(R.id.btnDoing));
		// Doing and to-read also pick a sub-tab inside OfficeTab, not only the office tab.
		assertEquals("tabDoing", OfficeTab.tabHost.getCurrentTabTag());
		click(main.findViewById(R.id.btnToRead));
		assertEquals("tabToRead", OfficeTab.tabHost.getCurrentTabTag());
		click(main.findViewById(R.id.btnMyFile));
		assertEquals("tabFile", MainTab.tabHost.getCurrentTabTag());
		click(main.findViewById(R.id.btnNews));
		assertEquals("tabNews", MainTab.tabHost.getCurrentTabTag());
	}

	@Test
	public void radioButtonsSwitchTabsAndContactsOpensContactTab() {
		login("zhangsan");
		home();
		mainTab.findViewById(R.id.tabOffice).performClick();
		assertEquals("tabOffice", MainTab.tabHost.getCurrentTabTag());
		mainTab.findViewById(R.id.tabFile).performClick();
		assertEquals("tabFile", MainTab.tabHost.getCurrentTabTag());
		mainTab.findViewById(R.id.tabNews).performClick();
		assertEquals("tabNews", MainTab.tabHost.getCurrentTabTag());
		mainTab.findViewById(R.id.tabHome).performClick();
		assertEquals("tabHome", MainTab.tabHost.getCurrentTabTag());
		mainTab.findViewById(R.id.tabContacts).performClick();
		// Contacts is not a tab; it starts ContactTab as its own screen.
		assertEquals(ContactTab.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void menuOpensSettingChangesUserAndExitsAndBackGoesHome() {
		login("zhangsan");
		Main main = home();
		main.onOptionsItemSelected(new RoboMenuItem(R.string.optionmenu_setting));
		assertEquals(Setting.class.getName(), nextStarted().getComponent().getClassName());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back on the home screen sends a home intent rather than closing the app.
		assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
		main.onOptionsItemSelected(new RoboMenuItem(R.string.optionmenu_change));
		assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
		// The change-user option leaves no ticket, or only one with an empty AuthCode.
		assertNull(Utility.ticket == null ? null : Utility.ticket.AuthCode.isEmpty() ? null : "ticket");
		// getTicket still returns a ticket object, but with an empty AuthCode.
		assertEquals("", Utility.getTicket(main).AuthCode);
		// The exit option runs inside forbidExit and also ends by sending a home intent.
		forbidExit(() -> main.onOptionsItemSelected(new RoboMenuItem(R.string.optionmenu_exit)));
		assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
	}
}
