/*
 * Switches the shared tab host to one of five tabs, chosen by constant, and checks the matching
 * tab control. bindTabBar keeps the calling activity in a static field and then selects the tab.
 * MainTab's static tabHost and tab controls must already exist before it is called. A constant
 * outside 1–5 leaves the current tab unchanged.
 */
package com.valmefen.gyoa.android;

import android.app.Activity;

public class TabBar {
	
	private static Activity CONTEXT;
	
	public static final int TAB_HOME = 1;
	public static final int TAB_OFFICE = 2;
	public static final int TAB_FILE = 3;
	public static final int TAB_NEWS = 4;
	public static final int TAB_CONTACTS = 5;
	
	public static void bindTabBar(Activity context,int currTab){
		CONTEXT = context;
		tabShow(currTab);
	}

	/**
	 * For example, TAB_NEWS (4) selects the tag "tabNews" and checks MainTab.tabNews.
	 */
	private static void tabShow(int currTab){
		switch (currTab) {
			case TAB_HOME:
				MainTab.tabHost.setCurrentTabByTag("tabHome");
				MainTab.tabHome.setChecked(true);
				break;
			case TAB_OFFICE:
				MainTab.tabHost.setCurrentTabByTag("tabOffice");
				MainTab.tabOffice.setChecked(true);
				break;
			case TAB_FILE:
				MainTab.tabHost.setCurrentTabByTag("tabFile");
				MainTab.tabFile.setChecked(true);
				break;
			case TAB_NEWS:
				MainTab.tabHost.setCurrentTabByTag("tabNews");
				MainTab.tabNews.setChecked(true);
				break;
			case TAB_CONTACTS:
				MainTab.tabHost.setCurrentTabByTag("tabContacts");
				MainTab.tabContacts.setChecked(true);
				break;
			default:
				break;
		}
	}
}
