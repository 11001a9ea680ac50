/*
 * Exercises the news screens: the notice list with its ten-row pages, "more" footer, refresh and
 * read stars; the company news list with pictures; WebBrower, which loads an item's page, records
 * it as read and clears its pending notification; the notification route through NewsDetail; and
 * the weekly work plan list with preview and download of attachments. Each test seeds the fake
 * server's tables, logs in, and then polls the asynchronous loads with Start.waitFor.
 */
package com.valmefen.gyoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valmefen.gyoa.android.DaemonService;
import com.valmefen.gyoa.android.NewsDetail;
import com.valmefen.gyoa.android.NewsGYList;
import com.valmefen.gyoa.android.NewsList;
import com.valmefen.gyoa.android.NotifyList;
import com.valmefen.gyoa.android.R;
import com.valmefen.gyoa.android.Utility;
import com.valmefen.gyoa.android.WebBrower;
import com.valmefen.gyoa.android.WeekWorkPlanList;
import com.valmefen.gyoa.entity.News;
import com.valmefen.gyoa.entity.NotifyMessage;
import com.valmefen.gyoa.start.Start;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class NewsTest extends AppTest {
	/**
	 * Adds n type "1" notices with ids n0 to n(n-1), one day apart, each pointing at its own /news
	 * page and having no picture or intro.
	 */
	private void addNotices(int n) {
		for (int i = 0; i < n; i++)
			server.add("News", "NewsId", "n" + i, "NewsType", "1", "Title", "通知" + i, "Author", "办公室", "PublishDate", String.format("2026-11-%02dT09:00:00", i + 1), "Intro", "", "Url", "/news/n" + i + ".html", "PicPath", "");
	}

	@Test
	public void noticesPageByTenWithMoreRefreshReadFlagsAndOpenTheItem() {
		addNotices(12);
		// A title containing '&' must appear in the list unchanged.
		server.find("News", "NewsId", "1").put("Title", "R&D中心开放日通知");
		login("zhangsan");
		NewsList news = (NewsList) screen("tabNews", "tabNews");
		// The first page holds 10 of 16 notices: the 12 added here plus the 4 seeded ones that are
		// left after the removal further down.
		Start.waitFor(() -> rows(news) == 10);
		assertEquals(10, rows(news));
		assertEquals("R&D中心开放日通知", ((TextView) row(list(news), 1).findViewById(R.id.labTitle)).getText().toString());
		assertEquals("新闻公告", com.valmefen.gyoa.android.NewsTab.labTitle.getText().toString());
		assertTrue(moreShows(news));
		moreThenRefresh(news); // the refresh is dropped while the page loads
		// 10 rows plus the remaining 6 gives 16; a refresh that had gone through would have left
		// 10.
		Start.waitFor(() -> rows(news) == 16);
		assertEquals(16, rows(news));
		// With all 16 loaded there is nothing more to fetch, so the footer is gone.
		assertFalse(moreShows(news));
		// after a refresh "more" is back, and a short first page leaves it out
		news.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.string.optionmenu_refresh));
		Start.waitFor(() -> rows(news) == 10);
		assertTrue(moreShows(news));
		// Only the 4 seeded notices remain, fewer than a page of 10.
		server.table("News").removeIf(r -> r.get("NewsId").startsWith("n"));
		news.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.string.optionmenu_refresh));
		Start.waitFor(() -> rows(news) == 4);
		assertEquals(4, rows(news));
		assertFalse(moreShows(news));
		// read and unread rows differ: 食堂菜单调整 (row 3) is read
		ListView l = list(news);
		Drawable unread = ((ImageView) row(l, 1).findViewById(R.id.imgReaded)).getDrawable();
		Drawable read = ((ImageView) row(l, 4).findViewById(R.id.imgReaded)).getDrawable();
		// Stars are compared by the resource each drawable was created from: star_on for unread,
		// star_off for read.
		assertEquals(android.R.drawable.star_on, shadowOf(unread).getCreatedFromResId());
		assertEquals(android.R.drawable.star_off, shadowOf(read).getCreatedFromResId());
		// Clicking position 1 opens WebBrower on the page of the notice with id 1.
		l.performItemClick(null, 1, 0);
		Intent intent = nextStarted();
		assertEquals(WebBrower.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getStringExtra("Url").endsWith("/news/1.html"));
		news.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.string.optionmenu_home));
		assertEquals("tabHome", com.valmefen.gyoa.android.MainTab.tabHost.getCurrentTabTag());
	}

	/**
	 * The first company news item has a picture, fetched in the background and shown 48 pixels
	 * wide; the second has none and falls back to the icon_32 resource.
	 */
	@Test
	public void companyNewsShowsEachPictureOrTheAppIcon() {
		login("zhangsan");
		NewsGYList gy = (NewsGYList) screen("tabNews", "tabGYNews");
		Start.waitFor(() -> rows(gy) == 2);
		assertEquals("集团荣获年度优秀企业称号", ((News) list(gy).getAdapter().getItem(1)).Title);
		ImageView pic = (ImageView) row(list(gy), 1).findViewById(R.id.newspic);
		Start.waitFor(() -> pic.getDrawable() != null);
		assertEquals(48, ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth());
		ImageView none = (ImageView) row(list(gy), 2).findViewById(R.id.newspic);
		assertEquals(R.drawable.icon_32, shadowOf(none.getDrawable()).getCreatedFromResId());
		assertTrue(none.isShown() || none.getVisibility() == android.view.View.VISIBLE);
		assertNotEquals(((BitmapDrawable) ((ImageView) row(list(gy), 1).findViewById(R.id.imgReaded)).getDrawable()).getBitmap(), null);
	}

	/**
	 * A type 8 message with TargetId "2" stands for a pending news notification; opening WebBrower
	 * with Id "2" should load the given URL, add a NewsRead row for item 2 and user 1, empty the
	 * message list and cancel the notification.
	 */
	@Test
	public void readingAnItemLoadsItsPageMarksItReadAndClearsItsNotification() throws Exception {
		login("zhangsan");
		NotifyMessage m = new NotifyMessage();
		m.Type = 8;
		m.TargetId = "2";
		DaemonService.messageList.clear();
		DaemonService.messageList.add(m);
		Context app = RuntimeEnvironment.getApplication();
		// Posts the notification under DaemonService.MESSAGE_NOTIFYID, so the later count of zero
		// shows that WebBrower cancelled it.
		Utility.showNotificationMessage(app, DaemonService.MESSAGE_NOTIFYID, "x", "x", "x", false, 1);
		Intent intent = new Intent(app, WebBrower.class).putExtra("Id", "2").putExtra("Title", "年终考核工作安排").putExtra("Url", "http://127.0.0.1:" + server.port() + "/news/2.html");
		WebBrower web = open(WebBrower.class, intent);
		assertEquals(intent.getStringExtra("Url"), shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		assertTrue(Start.waitFor(() -> !server.where("NewsRead", null, "news", "2", "user", "1").isEmpty()));
		assertTrue(DaemonService.messageList.isEmpty());
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		// Reads the page straight from the test server to show that the URL handed to the WebView
		// serves this item.
		String page = new String(new java.net.URL(intent.getStringExtra("Url")).openStream().readAllBytes(), "UTF-8");
		assertTrue(page.contains("年终考核工作安排"));

		// Without Url or Id extras the screen shows an error dialog instead of loading.
		open(WebBrower.class, new Intent(app, WebBrower.class).putExtra("Title", "x"));
		assertEquals("参数错误", shadowOf((AlertDialog) dialog()).getMessage().toString());
	}

	/**
	 * The notification list opens NewsDetail, which fetches item 3 and, when it starts WebBrower,
	 * passes the server's title, not the message's Content.
	 */
	@Test
	public void aNewsNotificationOpensNewsDetailWhichOpensTheItemsPage() {
		login("zhangsan");
		NotifyMessage m = new NotifyMessage();
		m.Type = 8;
		m.TargetId = "3";
		m.Content = "新通知 消防演练";
		DaemonService.messageList.clear();
		DaemonService.messageList.add(m);
		NotifyList notify = open(NotifyList.class);
		ListView l = list(notify);
		l.performItemClick(null, l.getHeaderViewsCount(), 0);
		Intent intent = nextStarted();
		assertEquals(NewsDetail.class.getName(), intent.getComponent().getClassName());
		com.valmefen.gyoa.android.MainTab.tabHost = null; // the notification is all that runs
		NewsDetail detail = open(NewsDetail.class, intent);
		// NewsDetail starts WebBrower only after its fetch returns, so this peeks at the next
		// started activity without consuming it.
		assertTrue(Start.waitFor(() -> {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(WebBrower.class.getName());
		}));
		intent = nextStarted();
		assertTrue(intent.getStringExtra("Url").endsWith("/news/3.html"));
		assertEquals("办公楼消防演练通知", intent.getStringExtra("Title"));
		// back goes to the main screen
		detail.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertEquals(com.valmefen.gyoa.android.MainTab.class.getName(), nextStarted().getComponent().getClassName());
	}

	/**
	 * Seeded plan 1 gets an attachment URL with a query string and 12 plans are added; with the 3
	 * seeded ones that gives 15, so a first page of 10 leaves 5 for "more".
	 */
	@Test
	public void weekWorkPlansPageDownloadAndPreviewAndReopenFromTheFirstPage() throws Exception {
		server.find("WorkPlan", "EpId", "1").put("AttUrl", "/files/plan50.doc?id=1&ver=2");
		for (int i = 0; i < 12; i++)
			server.add("WorkPlan", "EpId", "w" + i, "AttName", "计划" + i + ".txt", "Adder", "张三", "AddTime", String.format("2026-10-%02d 09:00:00", i + 1), "AttUrl", "/files/plan48.txt?id=w" + i, "FileSize", "1KB");
		login("zhangsan");
		WeekWorkPlanList plans = open(WeekWorkPlanList.class);
		Start.waitFor(() -> rows(plans) == 10);
		moreThenRefresh(plans); // the refresh is dropped while the page loads
		Start.waitFor(() -> rows(plans) == 15);
		assertEquals(15, rows(plans));
		// A second list opened afterwards starts again at 10 rows rather than inheriting the 15
		// already loaded.
		WeekWorkPlanList again = open(WeekWorkPlanList.class);
		Start.waitFor(() -> rows(again) == 10);
		assertEquals(10, rows(again));
		more(again);
		Start.waitFor(() -> rows(again) == 15);
		assertEquals(15, rows(again));

		ListView l = list(again);
		l.performItemClick(null, l.getHeaderViewsCount(), 0); // 第50周工作计划.doc
		AlertDialog d = dialog();
		// The positive button previews the file in WebBrower with the full attachment URL, query
		// included.
		click(d.getButton(AlertDialog.BUTTON_POSITIVE));
		Intent preview = nextStarted();
		assertEquals(WebBrower.class.getName(), preview.getComponent().getClassName());
		assertTrue(preview.getStringExtra("Url").endsWith("/files/plan50.doc?id=1&ver=2"));
		l.performItemClick(null, l.getHeaderViewsCount(), 0);
		// The neutral button downloads into the gyoa folder of external storage under the
		// attachment's name; the file is read only after the completion toast.
		click(dialog().getButton(AlertDialog.BUTTON_NEUTRAL));
		File saved = new File(android.os.Environment.getExternalStorageDirectory(), "gyoa/第50周工作计划.doc");
		assertTrue(Start.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("下载完成")));
		assertEquals("第50周工作计划：完成年度总结。", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		assertNotNull(again);
	}
}
