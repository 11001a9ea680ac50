/*
 * Groups four shadows with no methods that replace Robolectric's tab shadows.
 */
package com.valmefen.gyoa.start;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Part of the host: Robolectric's own shadows of TabHost and TabActivity show no tab content.
 * These empty shadows take their place, so the platform's real code runs, and
 * ShadowLocalActivityManager launches each tab's activity.
 */
public class RealTabs {
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	/**
	 * Shadows must follow the class tree: TabActivity extends ActivityGroup, so its shadow extends
	 * RealActivityGroup.
	 */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	/**
	 * TabHost is a ViewGroup, so its shadow extends ShadowViewGroup and keeps the usual view
	 * shadowing.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/**
	 * TabSpec is a plain object, so its shadow extends nothing.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
