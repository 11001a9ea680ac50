/*
 * Hosts three tabbed contact screens (own company, organisation list and search panel), which are
 * switched by three custom buttons rather than the tab indicators. onCreate reads the selection
 * extras from the launching intent. In selection mode it copies them into each child intent before
 * the tabs are built. The tab host and the contact list are public static, so other screens share
 * them. returnEmploys turns the checked entries of that list into this screen's result and closes
 * the given activity.
 */
package com.valmefen.gyoa.android;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;

import com.valmefen.gyoa.entity.Employee;

import java.util.ArrayList;

public class ContactTab extends MainIndex implements View.OnClickListener {
	private static final int REQUEST_SELECT_EMPLOYEE = 101;

	private Button btnMyCorp;
	private Button btnAllCorp;
	private Button btnSearchCorp;

	// 一个界面
	private Intent contractMyCorp;
	private Intent allCorp;
	private Intent searchCorp;

	private boolean selectEmployee = false;
	private String title = null;

	private String defaultSelected = null;
	/**
	 * Filled outside this class; returnEmploys does nothing while it is null.
	 */
	public static ArrayList<Employee> contractList;
	/**
	 * Assigned in setupIntent; onClick and buildTabSpec dereference it, so they rely on
	 * setupIntent having run first.
	 */
	public static TabHost tabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contact_tab_menu);

		// Must run before the child intents are built, because the extras copied into them come
		// from the fields it sets.
		getParameters();

		// 界面赋值
		contractMyCorp = new Intent(this, Contacts.class);
		allCorp = new Intent(this, OrganList.class);
		searchCorp = new Intent(this, ContactsSearchPanel.class);

		// 如果是选择界面
		if (selectEmployee) {
			contractMyCorp.putExtra("SelectEmployee", selectEmployee);
			contractMyCorp.putExtra("Title",
					getString(R.string.office_detail_selectempl));
			contractMyCorp.putExtra("DefaultSelected", defaultSelected);

			allCorp.putExtra("SelectEmployee", selectEmployee);
			allCorp.putExtra("Title",
					getString(R.string.office_detail_selectempl));
			allCorp.putExtra("DefaultSelected", defaultSelected);

			searchCorp.putExtra("SelectEmployee", selectEmployee);
			searchCorp.putExtra("Title",
					getString(R.string.office_detail_selectempl));
			searchCorp.putExtra("DefaultSelected", defaultSelected);
		}

		// initButton has to come before setupIntent, since setupIntent sets the buttons'
		// backgrounds and they would still be null otherwise.
		initButton();
		setupIntent();
		Utility.addAct("ContactTab", this);
	}

	private void initButton() {
		btnMyCorp = (Button) findViewById(R.id.btnMyCorp);
		btnAllCorp = (Button) findViewById(R.id.btnAllCorp);
		btnSearchCorp = (Button) findViewById(R.id.btnSearchCorp);

		btnMyCorp.setOnClickListener(this);
		btnAllCorp.setOnClickListener(this);
		btnSearchCorp.setOnClickListener(this);
	}

	public void onClick(View v) {
		// Each case selects a tab by tag, gives the pressed button its _1 drawable and the other
		// two their _0 drawables, so only one button looks active. The tags must match those given
		// in setupIntent.
		switch (v.getId()) {
		case R.id.btnMyCorp:
			tabHost.setCurrentTabByTag("tabMyCorp");

			btnMyCorp.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_nav_left_1));
			btnAllCorp.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_nav_center_0));
			btnSearchCorp.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_nav_right_0));
			break;

		case R.id.btnAllCorp:
			tabHost.setCurrentTabByTag("tabAllCorp");

			btnMyCorp.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_nav_left_0));
			btnAllCorp.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_nav_center_1));
			btnSearchCorp.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_nav_right_0));
			break;

		case R.id.btnSearchCorp:
			tabHost.setCurrentTabByTag("tabSearchCorp");

			btnMyCorp.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_nav_left_0));
			btnAllCorp.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_nav_center_0));
			btnSearchCorp.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_nav_right_1));
			break;
		default:
			break;
		}
	}

	private void setupIntent() {
		tabHost = this.getTabHost();

		tabHost.addTab(buildTabSpec("tabMyCorp", "本公司", contractMyCorp));
		tabHost.addTab(buildTabSpec("tabAllCorp", "全部", allCorp));
		tabHost.addTab(buildTabSpec("tabSearchCorp", "查看", searchCorp));
		// Starts on the own-company tab with the same highlighting that a click on btnMyCorp
		// produces.
		tabHost.setCurrentTabByTag("tabMyCorp");
		btnMyCorp.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btn_nav_left_1));
		btnAllCorp.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btn_nav_center_0));
		btnSearchCorp.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btn_nav_right_0));
	}

	private TabHost.TabSpec buildTabSpec(String tag, String resLabel,
			final Intent content) {
		return tabHost
				.newTabSpec(tag)
				.setIndicator(resLabel, null)
				.setContent(content);
	}

	private void getParameters() {
		Intent intent = getIntent();
		// Defaults to false when the extra is absent, which means plain browsing; DefaultSelected
		// is then passed on only in selection mode and may be null.
		selectEmployee = intent.getBooleanExtra("SelectEmployee", false);
		defaultSelected = intent.getStringExtra("DefaultSelected");
		title = intent.getStringExtra("Title");
	}

	public static void returnEmploys(TabActivity acti) {
		// If the list is null, no result is set and the activity stays open.
		if (contractList != null) {
			ArrayList<Employee> selectList = new ArrayList<Employee>();
			for (Employee e : contractList) {
				// For example, if the first and third of three employees are checked, the result
				// holds those two in list order. If none is checked, an empty list is still
				// returned with RESULT_OK.
				if (e.IsChecked) {
					selectList.add(e);

				}
			}
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("Employees", selectList);
			intent.putExtras(bundle);
			// Delivered to whichever activity started acti for a result.
			acti.setResult(RESULT_OK, intent);
			acti.finish();
		}
	}

	@Override
	protected void onDestroy() {
		Utility.println("close tab activity");
		super.onDestroy();
	}
}
