/*
 * Shows a screen with three call buttons and a back button. Each call button dials the number
 * printed on its own label through an ACTION_CALL intent, and back closes the screen. The activity
 * registers itself with Utility when it is created, before any layout is set.
 */
package com.valmefen.gyoa.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

public class About extends Activity implements OnClickListener {
	private Button btnCall1 = null;
	private Button btnCall2 = null;
	private Button btnCall3 = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 添加到页面管理器
		Utility.addAct(this);

		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView on the next line, or
		// Android rejects the request.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_page);

		initView();
	}

	private void initView() {
		btnCall1 = (Button) findViewById(R.id.btnCall1);
		btnCall1.setOnClickListener(this);
		btnCall2 = (Button) findViewById(R.id.btnCall2);
		btnCall2.setOnClickListener(this);
		btnCall3 = (Button) findViewById(R.id.btnCall3);
		btnCall3.setOnClickListener(this);

		
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCall1:
			// The dialed number is the button's visible text, so changing a label in the layout
			// changes the number that gets called.
			Uri uri = Uri.parse("tel:" + btnCall1.getText());
			startActivity(new Intent(Intent.ACTION_CALL, uri));
			break;
		case R.id.btnCall2:
			uri = Uri.parse("tel:" + btnCall2.getText());
			startActivity(new Intent(Intent.ACTION_CALL, uri));
			break;
		case R.id.btnCall3:
			uri = Uri.parse("tel:" + btnCall3.getText());
			startActivity(new Intent(Intent.ACTION_CALL, uri));
			break;

		case R.id.btnBack:
			this.finish();
			break;

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean res = super.onCreateOptionsMenu(menu);
		return res;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returns true for every item without acting on it, so selections are consumed here and
		// never handled further.
		return true;
	}

}
