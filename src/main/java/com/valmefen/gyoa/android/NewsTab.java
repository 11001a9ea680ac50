/*
 * Hosts two tabs, one showing NewsList and one showing NewsGYList, under a pair of left and right
 * buttons that switch between them. onCreate finds the title label, builds the two intents, wires
 * the buttons and then adds the tabs. The buttons must be found before setupIntent runs, because
 * it sets their backgrounds. The tab host, title label and catalog are static, so every instance
 * shares them.
 */
package com.valmefen.gyoa.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

public class NewsTab extends MainIndex implements View.OnClickListener {
	public static TabHost tabHost;
	public static TextView labTitle = null;

	/**
	 * 1 while the first tab is chosen and 2 while the second is; only button clicks set it, and it
	 * starts at 1 to match the tab shown first.
	 */
	protected static int catalog = 1;

	private Button btnNews;
	private Button btnGYNews;
	private Intent newsList;
	private Intent gyNewsList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.news_tab_menu);

		labTitle = (TextView) findViewById(R.id.labTitle);

		newsList = new Intent(this, NewsList.class);
		gyNewsList = new Intent(this, NewsGYList.class);

		initButton();

		setupIntent();
	}

	private void initButton() {
		btnNews = (Button) findViewById(R.id.btnNews);
		btnGYNews = (Button) findViewById(R.id.btnGYNews);

		btnNews.setOnClickListener(this);
		btnGYNews.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnNews:
			// Each button shows its tab and swaps the backgrounds, so the chosen side gets its _1
			// image and the other side its _0 image.
			tabHost.setCurrentTabByTag("tabNews");
			btnNews.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_nav_left_1));
			btnGYNews.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_nav_right_0));
			catalog = 1;
			break;
		case R.id.btnGYNews:
			tabHost.setCurrentTabByTag("tabGYNews");
			btnNews.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_nav_left_0));
			btnGYNews.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_nav_right_1));
			catalog = 2;
			break;
		}
	}

	private void setupIntent() {
		// tabHost must be assigned before buildTabSpec, which calls it.
		tabHost = getTabHost();

		tabHost.addTab(buildTabSpec("tabNews", "通知公告", newsList));
		tabHost.addTab(buildTabSpec("tabGYNews", "公司新闻", gyNewsList));

		// The first tab starts out selected, with matching button backgrounds.
		tabHost.setCurrentTabByTag("tabNews");
		btnNews.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btn_nav_left_1));
		btnGYNews.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btn_nav_right_0));
	}

	private TabHost.TabSpec buildTabSpec(String tag, String resLabel,
			final Intent content) {
		// Each tab gets a text label and no icon; its content is the given activity intent.
		return tabHost.newTabSpec(tag).setIndicator(resLabel, null)
				.setContent(content);
	}
}
