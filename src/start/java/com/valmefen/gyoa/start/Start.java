/*
 * Drives the launcher's chain of activities the way the platform would, letting the main looper
 * run after each step so that results posted by background threads arrive. pointAt must run before
 * any activity reads the host preference. follow and waitFor are static so the tests can reuse
 * them, and show prints the visible text depth-first before drawing the decor view into a PNG.
 */
package com.valmefen.gyoa.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valmefen.gyoa.android.Login;
import com.valmefen.gyoa.android.Welcome;
import com.valmefen.gyoa.stub.OaServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host here: the stand-in server on 127.0.0.1, HttpServerHost pointed at
 * it, then the launcher activity and each activity it hands on to. Prints what the last screen
 * shows and writes it to target/screen.png. With -Duser and -Dpassword it also logs in.
 * Run: mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		OaServer server = new OaServer();
		// The port that start returns is what pointAt stores, so the app talks to this server.
		pointAt(server.start(0));
		// Registering the provider under its authority sends the app's contacts queries to it.
		Robolectric.setupContentProvider(com.valmefen.gyoa.stub.ContactsProvider.class, com.valmefen.gyoa.stub.ContactsProvider.AUTHORITY);
		// External storage is marked mounted so that code checking the storage state goes on to
		// use it.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// setup takes the activity through create, start, postCreate, resume and becoming visible.
		Activity screen = Robolectric.buildActivity(Welcome.class).setup().get();
		screen = follow(screen);
		String user = System.getProperty("user");
		// The login step runs only when the chain stopped on the Login screen and a user was
		// given; otherwise the last screen is shown as it is.
		if (user != null && screen instanceof Login) {
			((TextView) screen.findViewById(com.valmefen.gyoa.android.R.id.txtUserName)).setText(user);
			((TextView) screen.findViewById(com.valmefen.gyoa.android.R.id.txtPassword)).setText(System.getProperty("password", ""));
			// After the click, follow picks up whatever screen the login starts.
			screen.findViewById(com.valmefen.gyoa.android.R.id.btnLogin).performClick();
			screen = follow(screen);
		}
		show(screen, new File("target/screen.png"));
		// The server is stopped only after the screenshot, because screens may still be loading
		// from it until then.
		server.stop();
	}

	public static void pointAt(int port) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("HttpServerHost", "127.0.0.1:" + port).commit();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static boolean waitFor(BooleanSupplier done) {
		return waitFor(done, 10000);
	}

	public static boolean waitFor(BooleanSupplier done, long millis) {
		// Each round runs all pending main-looper work, tests the condition, then sleeps 20 ms so
		// background threads can post more. It returns true as soon as the condition holds, and
		// false on timeout or interrupt. With millis 0 the condition is never tested, and
		// waitFor(() -> false, n) simply lets the looper run for about n ms.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return true;
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		}
		return false;
	}

	/** Opens, as the host would, each activity that the current one starts, until none is started. */
	@SuppressWarnings("unchecked")
	public static Activity follow(Activity from) throws Exception {
		Activity current = from;
		while (true) {
			// A lambda can't assign a local variable, so a one-element array carries the intent
			// out.
			final Intent[] next = new Intent[1];
			// getNextStartedActivity removes the intent it returns, so each start is followed
			// once. The chain ends when nothing starts within 1.5 s.
			waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 1500);
			if (next[0] == null) return current;
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
			// The previous activity is left as it is, and only the newest one is run through
			// setup.
			current = Robolectric.buildActivity(cls, next[0]).setup().get();
		}
	}

	public static void show(Activity screen, File png) throws Exception {
		View root = screen.getWindow().getDecorView();
		System.out.println("== " + screen.getClass().getSimpleName());
		print(root);
		// A view that was never laid out has a size of 0, and createBitmap rejects 0, so each side
		// is at least 1 pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		// Under NATIVE graphics mode the canvas draws real pixels, so the PNG shows the screen.
		root.draw(new Canvas(bitmap));
		// mkdirs creates target/ when it is missing, so the stream below can open.
		png.getParentFile().mkdirs();
		// PNG is lossless, so the quality of 100 is ignored.
		try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	private static void print(View v) {
		// Hidden subtrees, whether INVISIBLE or GONE, are skipped whole. Nonempty text is printed
		// one item per line, depth-first, in child order.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}
}
