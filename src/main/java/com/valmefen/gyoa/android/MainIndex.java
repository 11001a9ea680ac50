/*
 * Tab activity base that stores the most recently created instance in the static mainIndex during
 * onCreate; its check callback only logs the button id.
 */
package com.valmefen.gyoa.android;

import android.app.TabActivity;
import android.os.Bundle;
import android.util.Log;
import android.widget.CompoundButton;

public class MainIndex extends TabActivity implements CompoundButton.OnCheckedChangeListener {
	public static MainIndex mainIndex = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainIndex = this;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Log.d("buttonView.getId()", String.valueOf(buttonView.getId()));

	}
}
