/*
 * Builds the main tab screen from four tabs (home, office, file exchange and news), each hosting
 * an activity and chosen through radio buttons in the layout. onCreate makes the intents, attaches
 * this class as the listener for the radios, then fills the TabHost. A checked radio switches to
 * the tab with the matching tag, while the contacts radio starts ContactTab as a separate
 * activity. tabHost and the radios are static, so NewsDetail can switch tabs from outside.
 */
package com.valmefen.gyoa.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;

public class MainTab extends MainIndex implements CompoundButton.OnCheckedChangeListener {
	/**
	 * Static, so they hold the views of the latest MainTab created, and other activities reach
	 * them through the class.
	 */
	protected static RadioButton tabOffice, tabFile, tabNews, tabContacts,
			tabHome;
	public static TabHost tabHost;
	private Intent main, officeTab, contacts, newsTab, docExchTab;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_tab_menu);
		main = new Intent(this, Main.class);
		officeTab = new Intent(this, OfficeTab.class);
		docExchTab = new Intent(this, DocExchTab.class);
		contacts = new Intent(this, ContactTab.class);
		newsTab = new Intent(this, NewsTab.class);
		initRadios();
		setupIntent();

	}

	private void initRadios() {
		tabOffice = (RadioButton) findViewById(R.id.tabOffice);
		tabFile = (RadioButton) findViewById(R.id.tabFile);
		tabNews = (RadioButton) findViewById(R.id.tabNews);
		tabContacts = (RadioButton) findViewById(R.id.tabContacts);
		tabHome = (RadioButton) findViewById(R.id.tabHome);
		// Only tabHome may be missing from the layout without an exception here.
		if (tabHome != null)
			tabHome.setOnCheckedChangeListener(this);
		tabOffice.setOnCheckedChangeListener(this);
		tabFile.setOnCheckedChangeListener(this);
		tabNews.setOnCheckedChangeListener(this);
		tabContacts.setOnCheckedChangeListener(this);

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Log.d("buttonView.getId()", String.valueOf(buttonView.getId()));

		// Only calls with isChecked true act; unchecked events are ignored.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.tabHome:
				tabHost.setCurrentTabByTag("tabHome");
				break;
			case R.id.tabOffice:
				tabHost.setCurrentTabByTag("tabOffice");
				break;
			case R.id.tabFile:
				tabHost.setCurrentTabByTag("tabFile");
				break;
			case R.id.tabNews:
				tabHost.setCurrentTabByTag("tabNews");
				break;
			case R.id.tabContacts:

				Intent intent = new Intent(this, ContactTab.class);
				startActivity(intent);
				break;
			}
		}

	}

	private void setupIntent() {
		// tabHost is assigned here, after the listeners are set, and buildTabSpec and
		// onCheckedChanged both read it, so this must run before any tab is built or switched.
		tabHost = this.getTabHost();
		tabHost.addTab(buildTabSpec("tabHome", "", R.drawable.btn_home_1,
				main));
		tabHost.addTab(buildTabSpec("tabOffice", "",
				R.drawable.btn_office_1, officeTab));
		tabHost.addTab(buildTabSpec("tabFile", "", R.drawable.btn_file_1,
				docExchTab));
		tabHost.addTab(buildTabSpec("tabNews", "", R.drawable.btn_news_1,
				newsTab));
	}

	private TabHost.TabSpec buildTabSpec(String tag, String resLabel,
			int resIcon, final Intent content) {
		// The tags set here are the strings that onCheckedChanged and NewsDetail pass to
		// setCurrentTabByTag; the empty label leaves only the icon.
		return tabHost
				.newTabSpec(tag)
				.setIndicator(resLabel, getResources().getDrawable(resIcon))
				.setContent(content);
	}

}
