/*
 * Drives the Login activity under Robolectric against the in-process test server from AppTest, and
 * checks the results through the static Utility state, shared preferences and the activities or
 * services the screen starts. The tests cover the start-up route to Login, a good login that
 * stores the ticket and remembers the credentials, a rejected password, empty fields that never
 * reach the server, and the options menu.
 */
package com.valmefen.gyoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.valmefen.gyoa.android.Login;
import com.valmefen.gyoa.android.MainTab;
import com.valmefen.gyoa.android.R;
import com.valmefen.gyoa.android.Setting;
import com.valmefen.gyoa.android.Utility;
import com.valmefen.gyoa.android.Welcome;
import com.valmefen.gyoa.start.Start;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {
	@Test
	public void welcomeHandsOnToMainTabWhichSendsUserWithoutTicketToLogin() throws Exception {
		// Set beforehand so the later assertion shows that following the start-up flow turns it
		// off.
		Utility.debug = true; // as the class starts
		// With no ticket stored, the chain of started activities that begins at Welcome ends on
		// Login.
		Activity screen = Start.follow(open(Welcome.class));
		assertTrue(screen instanceof Login);
		assertFalse(Utility.debug); // the Debug setting is off
	}

	/**
	 * Fills both fields, sets the save box and presses the login button; the request finishes
	 * later, so callers wait on its effects.
	 */
	private Login login(String user, String pwd, boolean save) {
		Login login = open(Login.class);
		setText(login, R.id.txtUserName, user);
		setText(login, R.id.txtPassword, pwd);
		((CheckBox) login.findViewById(R.id.chkSave)).setChecked(save);
		click(login.findViewById(R.id.btnLogin));
		return login;
	}

	@Test
	public void loginWithSeededUserSavesTicketOpensMainTabAndRemembersUser() {
		// The '&' in the password has to reach the server intact, because the login below must
		// succeed with it.
		server.find("Employee", "UserName", "zhangsan").put("pwd", "123&456");
		login("ZhangSan", "123&456", true);
		// The login completes in the background, so the static ticket is polled rather than read
		// at once.
		assertTrue(Start.waitFor(() -> Utility.ticket != null));
		assertEquals(MainTab.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("张三", Utility.ticket.RealName);
		// Taking the first key assumes the server holds exactly one session, the one this login
		// made.
		assertEquals(server.sessions.keySet().iterator().next(), Utility.getTicket(RuntimeEnvironment.getApplication()).AuthCode);
		// The name was typed in mixed case yet is remembered in lower case, so what is saved is
		// not the raw input.
		assertEquals("zhangsan", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("Ticket_UserName", ""));
		// Save was checked, so a fresh Login screen comes up with both fields filled.
		Login again = open(Login.class);
		assertEquals("zhangsan", text(again, R.id.txtUserName));
		assertEquals("123&456", text(again, R.id.txtPassword));
	}

	@Test
	public void wrongPasswordShowsFailureAndLoginButtonComesBack() {
		Login login = login("zhangsan", "wrong", false);
		// Waiting for the button to return covers the asynchronous reply before the toast and
		// ticket are checked.
		assertTrue(Start.waitFor(() -> login.findViewById(R.id.btnLogin).getVisibility() == View.VISIBLE));
		assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
		assertNull(Utility.ticket);
		assertNull(nextStarted());
		// Save was off, so no password is remembered and an empty string comes back.
		assertEquals("", Utility.getLastPassword(login));
	}

	@Test
	public void emptyUserOrPasswordShowsTheFieldErrorAndSendsNothing() {
		Login login = login("", "123456", false);
		assertEquals("请输入用户名", ((EditText) login.findViewById(R.id.txtUserName)).getError().toString());
		login = login("zhangsan", "", false);
		assertEquals("请输入密码", ((EditText) login.findViewById(R.id.txtPassword)).getError().toString());
		assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());
		// No session exists, so neither rejected attempt reached the server.
		assertTrue(server.sessions.isEmpty());
	}

	@Test
	public void menuOpensSettingWhereTheServerAddressChangesAndExitStopsTheService() {
		Login login = open(Login.class);
		// The fake menu item carries the string resource id, which the handler takes as the item
		// id.
		login.onOptionsItemSelected(new RoboMenuItem(R.string.optionmenu_setting));
		Intent intent = nextStarted();
		assertEquals(Setting.class.getName(), intent.getComponent().getClassName());
		Setting setting = open(Setting.class, intent);
		android.preference.EditTextPreference host = (android.preference.EditTextPreference) setting.findPreference("HttpServerHost");
		host.setText("127.0.0.1:1");
		assertEquals("127.0.0.1:1", Utility.getHttpServerHost(setting));
		assertEquals("127.0.0.1:1", host.getSummary());

		forbidExit(() -> login.onOptionsItemSelected(new RoboMenuItem(R.string.optionmenu_exit)));
		assertEquals("com.valmefen.gyoa.android.DaemonService", shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertTrue(nextStarted().getCategories().contains(Intent.CATEGORY_HOME));
	}
}
