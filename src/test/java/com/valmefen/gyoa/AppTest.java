/*
 * Gives the screen tests a shared lifecycle and helpers that drive screens as a user would. Before
 * each test it starts an OaServer, points the host preference at it, registers the
 * ContactsProvider and marks storage mounted. login, click and the waits feed the main looper
 * through Start.waitFor, and nextStarted consumes recorded activity starts, so a test sees each
 * start once and in order. The list helpers read a paged list through its adapter and reach its
 * private footer by reflection.
 */
package com.valmefen.gyoa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.valmefen.gyoa.android.Utility;
import com.valmefen.gyoa.start.Start;
import com.valmefen.gyoa.stub.OaServer;

import java.security.Permission;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the app's own classes under Robolectric against a fresh stand-in server per test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected OaServer server;
	/**
	 * screen() opens MainTab once per test instance and then reuses it.
	 */
	protected com.valmefen.gyoa.android.MainTab mainTab;

	@Before
	public void startServer() throws Exception {
		server = new OaServer();
		Start.pointAt(server.start(0));
		Robolectric.setupContentProvider(com.valmefen.gyoa.stub.ContactsProvider.class, com.valmefen.gyoa.stub.ContactsProvider.AUTHORITY);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// Utility.ticket is static, so it would otherwise carry over between tests. login waits
		// for it to become non-null, so it must start as null.
		Utility.ticket = null;
	}

	@org.junit.After
	public void stopServer() {
		server.stop();
	}

	/** Logs in through the Login screen, as a user would. */
	public static void login(String user) {
		// Every test user logs in with the password "123456".
		com.valmefen.gyoa.android.Login login = open(com.valmefen.gyoa.android.Login.class);
		setText(login, com.valmefen.gyoa.android.R.id.txtUserName, user);
		setText(login, com.valmefen.gyoa.android.R.id.txtPassword, "123456");
		login.findViewById(com.valmefen.gyoa.android.R.id.btnLogin).performClick();
		// The ticket appears once the login call answers, after at most ten seconds.
		Start.waitFor(() -> Utility.ticket != null);
		// Consumes the start the login makes, so the test's later nextStarted calls see only its
		// own starts.
		nextStarted();
	}

	/** The activity shown in MainTab's tab, or in the inner tab of that tab's own TabActivity. */
	public Activity screen(String mainTag, String innerTag) {
		if (mainTab == null) mainTab = open(com.valmefen.gyoa.android.MainTab.class);
		// Switching tabs makes the group start the tab's activity through
		// ShadowLocalActivityManager, so getActivity finds it on the next line.
		com.valmefen.gyoa.android.MainTab.tabHost.setCurrentTabByTag(mainTag);
		Activity a = mainTab.getLocalActivityManager().getActivity(mainTag);
		if (innerTag != null) {
			((android.app.TabActivity) a).getTabHost().setCurrentTabByTag(innerTag);
			// innerTag picks the tab inside that activity, by the same route one level down.
			a = ((android.app.TabActivity) a).getLocalActivityManager().getActivity(innerTag);
		}
		return a;
	}

	protected static android.widget.ListView list(Activity a) {
		return (android.widget.ListView) a.findViewById(com.valmefen.gyoa.android.R.id.ListView01);
	}

	/** The rows of a paged list, without its header and footer. */
	protected static int rows(Activity a) {
		android.widget.ListView l = list(a);
		// Header and footer rows count in the adapter, so 12 entries with one header and one
		// footer give 10 rows. A list with no adapter yet has 0 rows.
		return l.getAdapter() == null ? 0 : l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	private static View footer(Activity a) {
		// Reads the activity's private field listFooter, so any list screen used with more or
		// moreShows must declare it.
		return org.robolectric.util.ReflectionHelpers.getField(a, "listFooter");
	}

	/** Whether a paged list offers "more". */
	protected static boolean moreShows(Activity a) {
		// The footer has to be both attached to the list and visible; a hidden footer means there
		// is no further page.
		return list(a).getFooterViewsCount() > 0 && footer(a).getVisibility() == View.VISIBLE;
	}

	protected static void more(Activity a) {
		// click waits 300 ms, so the next page can arrive before the test goes on.
		click(footer(a).findViewById(com.valmefen.gyoa.android.R.id.btnGetMore));
	}

	/** Taps "more" and, while that page still loads, refreshes. */
	protected static void moreThenRefresh(Activity a) {
		// performClick is used without a wait, so the refresh arrives while the page asked for is
		// still loading.
		footer(a).findViewById(com.valmefen.gyoa.android.R.id.btnGetMore).performClick();
		a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(com.valmefen.gyoa.android.R.string.optionmenu_refresh));
	}

	/** The row view that a list's adapter makes for a position. */
	protected static View row(android.widget.ListView list, int position) {
		// Passing a null convertView makes a fresh row that shows the adapter's current state.
		return list.getAdapter().getView(position, null, list);
	}

	protected static android.app.AlertDialog dialog() {
		return (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
	}

	protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup brings the activity up to resumed and visible.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static <T extends Activity> T open(Class<T> cls) {
		return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void setText(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void click(View v) {
		v.performClick();
		// The main looper runs for 300 ms after the click, handling what the click's background
		// work posts in that time.
		Start.waitFor(() -> false, 300);
	}

	protected static Intent nextStarted() {
		// Returns the oldest start not yet taken and removes it, or null when there is none.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Lets a test run code that ends in System.exit, as the app's Exit does. */
	@SuppressWarnings("removal")
	protected static void forbidExit(Runnable r) {
		// The previous manager is saved and put back in finally, even if r throws.
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// Allowing every other permission keeps the rest of the test running under this
			// manager.
			public void checkPermission(Permission p) { }
			// System.exit then throws SecurityException with the status, such as "exit 0", which
			// reaches the caller unless code in r catches it.
			public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try {
			r.run();
		} finally {
			System.setSecurityManager(before);
		}
	}
}
