/*
 * Robolectric tests of DaemonService and the screens around it: MainTab starting and stopping it
 * by broadcast, its alarm-driven polling of the server for messages and a new version, NotifyList
 * opening each message's screen, and the Setting and About screens. The service's static fields
 * outlive each test, so freshProcess resets tickCount, startTime and messageList before every
 * test. Tests clear server.calls before a step whose calls they count. tick sends the alarm's
 * broadcast itself and then waits.
 */
package com.valmefen.gyoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.valmefen.gyoa.android.About;
import com.valmefen.gyoa.android.DaemonService;
import com.valmefen.gyoa.android.DocExDetail;
import com.valmefen.gyoa.android.MainTab;
import com.valmefen.gyoa.android.NewsDetail;
import com.valmefen.gyoa.android.NotifyList;
import com.valmefen.gyoa.android.OfficeDetail;
import com.valmefen.gyoa.android.R;
import com.valmefen.gyoa.android.SMSDetail;
import com.valmefen.gyoa.android.Setting;
import com.valmefen.gyoa.entity.NotifyMessage;
import com.valmefen.gyoa.start.Start;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ServiceTest extends AppTest {
	/**
	 * The application every test sends broadcasts through, and whose shadow gives the started and
	 * stopped services, notifications and alarms.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshProcess() {
		// the service keeps these for the life of its process
		ReflectionHelpers.setStaticField(DaemonService.class, "tickCount", 0L);
		ReflectionHelpers.setStaticField(DaemonService.class, "startTime", 0L);
		DaemonService.messageList.clear();
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** What the host does when the service's repeating alarm goes off. */
	private void tick() {
		app.sendBroadcast(new Intent("com.valmefen.gyoa.android.alarmtest"));
		// The condition never holds, so waitFor can only return when its limit of 300 runs out,
		// giving the work the broadcast starts time to finish before the test looks.
		Start.waitFor(() -> false, 300);
	}

	@Test
	public void mainsBootUpBroadcastStartsTheServiceAndExitStopsIt() {
		login("zhangsan");
		open(MainTab.class);
		boolean started = false;
		// Drains every queued start, since opening MainTab may start more than one service.
		// started is ORed so the service may come at any place in the queue, and intents without a
		// component are skipped.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) started |= i.getComponent() != null && i.getComponent().getClassName().equals(DaemonService.class.getName());
		assertTrue(started);
		app.sendBroadcast(new Intent("gyoa.intent.action.EXIT_ACTION"));
		// Gives the exit broadcast's receivers time to stop the service before the stop is read.
		Start.waitFor(() -> false, 100);
		assertEquals(DaemonService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void theServiceNotifiesPollsMessagesAtItsIntervalAndOffersTheNewVersionOnce() {
		login("zhangsan");
		// Set before the service is created, so it starts with an interval of 5. The later tick
		// that moves startTime back five minutes relies on this value.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("HeartRateInterval", "5").commit();
		open(MainTab.class);
		ServiceController<DaemonService> service = Robolectric.buildService(DaemonService.class).create();
		// Creating the service must post a notification under id 1 at once, before any tick.
		assertNotNull(shadowOf(notifications()).getNotification(1));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The repeating alarm fires every 60 000 ms whatever HeartRateInterval says; the service
		// itself decides on each tick whether the interval has passed, as the second tick below
		// shows.
		assertEquals(60 * 1000, shadowOf(alarms).peekNextScheduledAlarm().interval);

		// Only this tick's calls are to be counted.
		server.calls.clear();
		tick();
		// The first tick after creation polls at once and brings two messages, and the
		// notification under MESSAGE_NOTIFYID shows the list's size as its number.
		assertTrue(Start.waitFor(() -> DaemonService.messageList.size() == 2));
		assertEquals(2, shadowOf(notifications()).getNotification(DaemonService.MESSAGE_NOTIFYID).number);
		// The same tick checks the version and shows the newer one's text in a dialog.
		assertTrue(Start.waitFor(() -> dialog() != null && dialog().isShowing()));
		assertEquals("新版本：1.1\n更新内容：\n新增公文传阅；修正若干问题。", shadowOf((AlertDialog) dialog()).getMessage().toString());
		assertTrue(server.calls.contains("CheckVersion"));

		// within the interval nothing is asked
		server.calls.clear();
		tick();
		assertTrue(server.calls.isEmpty());
		// once it has passed, new messages come, here one another user's action made
		server.message("1", "2", "李四 发来文件 设备清单", "5");
		// Moving startTime five minutes back, with the interval of 5 set above, makes the next
		// tick find the interval passed without waiting real minutes.
		ReflectionHelpers.setStaticField(DaemonService.class, "startTime", System.currentTimeMillis() - 5 * 60 * 1000);
		tick();
		// The one message added above makes three, and the notification number follows.
		assertTrue(Start.waitFor(() -> DaemonService.messageList.size() == 3));
		assertEquals(3, shadowOf(notifications()).getNotification(DaemonService.MESSAGE_NOTIFYID).number);
		// CheckVersion was answered on the first tick, so this poll does not ask it again.
		assertFalse(server.calls.contains("CheckVersion"));
		// a stopped service leaves no alarm behind
		service.destroy();
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
	}

	/**
	 * Puts a message straight into the service's shared list, without the server, since NotifyList
	 * and the detail screens read it from there.
	 */
	private NotifyMessage message(int type, String target, String content) {
		NotifyMessage m = new NotifyMessage();
		m.Type = type;
		m.TargetId = target;
		m.Content = content;
		DaemonService.messageList.add(m);
		return m;
	}

	@Test
	public void messagesOpenTheirScreensAndOpeningClearsTheirNotification() {
		login("zhangsan");
		// Types 6, 1, 2 and 8 are expected to open SMSDetail, OfficeDetail, DocExDetail and
		// NewsDetail, in the order they were added.
		message(6, "", "短消息 请于 周五下班前 提交报销单");
		message(1, "1", "张三 送来公文");
		message(2, "1", "李四 发来文件");
		message(8, "1", "新通知");
		// A notification must exist for the later check that emptying the list removes it.
		Utility_notify();
		NotifyList notify = open(NotifyList.class);
		ListView list = (ListView) notify.findViewById(R.id.ListView01);
		assertEquals("消息（4）", text(notify, R.id.labTitle));
		Class<?>[] screens = { SMSDetail.class, OfficeDetail.class, DocExDetail.class, NewsDetail.class };
		Intent[] opened = new Intent[4];
		for (int i = 0; i < 4; i++) {
			// Positions are offset by the header views, so item i is the i-th message added.
			list.performItemClick(null, list.getHeaderViewsCount() + i, 0);
			opened[i] = nextStarted();
			assertEquals(screens[i].getName(), opened[i].getComponent().getClassName());
		}
		SMSDetail sms = open(SMSDetail.class, opened[0]);
		// The detail drops the message's first word, here its 短消息 label, and opening the screen
		// removes the message: 4 becomes 3.
		assertEquals("请于 周五下班前 提交报销单", text(sms, R.id.txtContent));
		assertEquals(3, DaemonService.messageList.size());
		open(OfficeDetail.class, opened[1]);
		// OfficeDetail removes the type 1 message for its document, so 3 becomes 2.
		assertEquals(2, DaemonService.messageList.size());
		assertFalse(DaemonService.messageList.stream().anyMatch(m -> m.Type == 1));
		open(DocExDetail.class, opened[2]);
		assertEquals(1, DaemonService.messageList.size());
		// Only the type 8 message is left, since NewsDetail was never opened, and refresh reads
		// the list again.
		click(notify.findViewById(R.id.btnRefresh));
		assertEquals("消息（1）", text(notify, R.id.labTitle));
		DaemonService.messageList.clear();
		click(notify.findViewById(R.id.btnRefresh));
		// With the list empty, refresh takes the message notification away, leaving none at all.
		assertEquals(0, shadowOf(notifications()).size());
		// a type that no screen shows opens nothing
		message(3, "1", "x");
		click(notify.findViewById(R.id.btnRefresh));
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		assertNull(nextStarted());
		click(notify.findViewById(R.id.btnBack));
		assertTrue(notify.isFinishing());
	}

	/**
	 * Posts the message notification as the service would, under MESSAGE_NOTIFYID with the list's
	 * size as its count; the text arguments are never checked.
	 */
	private void Utility_notify() {
		com.valmefen.gyoa.android.Utility.showNotificationMessage(app, DaemonService.MESSAGE_NOTIFYID, "x", "x", "x", false, DaemonService.messageList.size());
	}

	@Test
	public void settingsShowTheirValuesAndVersionChecksUpdatesOrIgnores() throws Exception {
		login("zhangsan");
		// 30 for the interval and 2 for the contact action must appear in the summaries as 30分钟
		// and 拨打办公室电话.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("HeartRateInterval", "30").putString("ClickContactAction", "2").commit();
		Setting setting = open(Setting.class);
		assertEquals("127.0.0.1:" + server.port(), setting.findPreference("HttpServerHost").getSummary());
		assertEquals("30分钟", setting.findPreference("HeartRateInterval").getSummary());
		assertEquals("当前：拨打办公室电话", setting.findPreference("ClickContactAction").getSummary());
		assertEquals("当前版本 1.0，点击检查更新", setting.findPreference("Version").getSummary());
		((android.preference.ListPreference) setting.findPreference("HeartRateInterval")).setValue("60");
		assertEquals(60, DaemonService.checkInterval);
		((android.preference.CheckBoxPreference) setting.findPreference("Debug")).setChecked(true);
		assertTrue(com.valmefen.gyoa.android.Utility.debug);

		setting.onPreferenceTreeClick(setting.getPreferenceScreen(), setting.findPreference("Version"));
		// The click first shows a progress dialog while the server is asked; the wait skips it and
		// stops at the dialog that offers the version.
		assertTrue(Start.waitFor(() -> dialog() != null && dialog().isShowing() && !(dialog() instanceof android.app.ProgressDialog)));
		click(dialog().getButton(AlertDialog.BUTTON_NEUTRAL));
		// The neutral button ignores this version by storing its VersionCode, 2.
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("IgnoreUpdate", 0));
		assertEquals("已忽略本次更新", ShadowToast.getTextOfLatestToast());

		// Kept so the next wait can tell the fresh offer from this one.
		AlertDialog offered = dialog();
		// A check the user asks for offers the version again even though it was ignored.
		setting.onPreferenceTreeClick(setting.getPreferenceScreen(), setting.findPreference("Version"));
		Start.waitFor(() -> dialog() != offered && dialog().isShowing() && !(dialog() instanceof android.app.ProgressDialog));
		click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		File apk = new File(android.os.Environment.getExternalStorageDirectory(), "GYOAForAndroid.apk");
		// The download writes GYOAForAndroid.apk to external storage and posts a notification. The
		// file may still be growing, so its full text is awaited separately.
		assertTrue(Start.waitFor(() -> apk.length() > 0 && shadowOf(notifications()).size() > 0));
		assertTrue(Start.waitFor(() -> new String(readAll(apk)).equals("GYOA 1.1 安装包")));

		// Without the row of code 2, the newest row left is expected to be no newer than the
		// client, so CheckVersion answers without a Url and the client says it is up to date.
		server.table("Version").removeIf(v -> v.get("VersionCode").equals("2"));
		setting.onPreferenceTreeClick(setting.getPreferenceScreen(), setting.findPreference("Version"));
		assertTrue(Start.waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast())));
	}

	/**
	 * A missing or unreadable file gives no bytes, so the waiting condition that calls this stays
	 * false rather than throwing.
	 */
	private static byte[] readAll(File f) {
		try {
			return java.nio.file.Files.readAllBytes(f.toPath());
		} catch (java.io.IOException e) {
			return new byte[0];
		}
	}

	@Test
	public void feedbackIsCheckedAndSentAndAboutCallsItsNumbers() {
		login("zhangsan");
		Setting setting = open(Setting.class);
		setting.onPreferenceTreeClick(setting.getPreferenceScreen(), setting.findPreference("Question"));
		click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		// An empty text is refused with this toast.
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		setting.onPreferenceTreeClick(setting.getPreferenceScreen(), setting.findPreference("Question"));
		AlertDialog d = dialog();
		((EditText) ReflectionHelpers.getField(ReflectionHelpers.getField(d, "mAlert"), "mView")).setText("希望增加日程提醒。");
		click(d.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(Start.waitFor(() -> "提交成功，谢谢！".equals(ShadowToast.getTextOfLatestToast())));
		// The server keeps the sent text in its Feedback table.
		assertEquals("希望增加日程提醒。", server.table("Feedback").get(0).get("content"));

		setting.onPreferenceTreeClick(setting.getPreferenceScreen(), setting.findPreference("About"));
		// About is started as its own screen and then opened with that same intent.
		Intent about = nextStarted();
		assertEquals(About.class.getName(), about.getComponent().getClassName());
		About a = open(About.class, about);
		// Each call button dials the number it shows.
		for (int id : new int[] { R.id.btnCall1, R.id.btnCall2, R.id.btnCall3 }) {
			a.findViewById(id).performClick();
			Intent call = nextStarted();
			assertEquals(Intent.ACTION_CALL, call.getAction());
			assertEquals("tel:" + text(a, id), call.getDataString());
		}
	}
}
