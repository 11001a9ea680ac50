/*
 * Shadows LocalActivityManager, the object an ActivityGroup uses to run its embedded activities,
 * so that TabHost gets a real window for each tab. startActivity builds an activity once per tab
 * id and keeps its controller. It then tracks which tab is current and whether that tab is
 * resumed, so pause and resume alternate and never run twice. The group's own lifecycle reaches
 * the current tab through dispatchPause and dispatchResume.
 */
package com.valmefen.gyoa.start;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Part of the host: Robolectric can't launch the activities that a TabActivity embeds, so this
 * shadow builds each one with Robolectric, with its parent set, and hands its window to the tab,
 * pausing the tab left and resuming the one shown, as the platform does. When the group itself
 * is paused or resumed, so is the tab shown.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
	/**
	 * This is the manager being shadowed; it is read only for the parent activity it was made
	 * with.
	 */
	@RealObject
	private LocalActivityManager real;
	/**
	 * Controllers are kept by tab id. Returning to a tab reuses its activity, as the platform
	 * does, instead of building a new one.
	 */
	private final Map<String, ActivityController<? extends Activity>> controllers = new HashMap<String, ActivityController<? extends Activity>>();
	/**
	 * currentId stays null until the first tab is started.
	 */
	private String currentId;
	/**
	 * resumed is true while the current tab's activity is resumed. Every pause and resume checks
	 * it, so a controller is never paused or resumed twice in a row.
	 */
	private boolean resumed;

	@Implementation
	@SuppressWarnings("unchecked")
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> c = controllers.get(id);
		// Leaving a tab pauses it before the next one comes up, while starting the shown tab again
		// skips the pause. With no tab yet, resumed is false, so the pause does nothing.
		if (!id.equals(currentId)) dispatchPause(false);
		if (c == null) {
			try {
				// The activity class comes from the intent's explicit component, so the intent
				// must name one.
				c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
			// The controller is stored before create, so getActivity(id) already finds the
			// activity while its lifecycle runs.
			controllers.put(id, c);
			// The hosting group is read from the manager's mParent before the child exists.
			Activity parent = ReflectionHelpers.getField(real, "mParent");
			c.create();
			// The child is created without a parent, so the parent is then set both on the
			// Activity field and on its shadow. Without it, getParent() returns null, and the
			// child can't reach its group.
			ReflectionHelpers.setField(Activity.class, c.get(), "mParent", parent);
			((ShadowActivity) Shadow.extract(c.get())).setParent(parent);
			// The rest of the lifecycle takes a new tab to resumed, the state its window needs in
			// order to show.
			c.start().postCreate(null).resume();
		} else if (!resumed) {
			// A tab that already exists needs only a resume, and only after a pause; if it is
			// still resumed, nothing runs.
			c.resume();
		}
		currentId = id;
		resumed = true;
		// TabHost shows this window's decor view as the tab's content.
		return c.get().getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> c = controllers.get(id);
		// An id that was never started gives null.
		return c == null ? null : c.get();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return currentId == null ? null : getActivity(currentId);
	}

	@Implementation
	protected String getCurrentId() {
		return currentId;
	}

	@Implementation
	protected void dispatchResume() {
		// Nothing happens when no tab has been started or the current one is already resumed.
		if (currentId != null && !resumed) {
			controllers.get(currentId).resume();
			resumed = true;
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		// finishing is not used: tab activities are only paused, never stopped or destroyed.
		if (resumed) {
			controllers.get(currentId).pause();
			resumed = false;
		}
	}
}
