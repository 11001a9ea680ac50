/*
 * A bare activity that registers itself through Utility.addAct and logs its creation. It sets no
 * content view, and its click handler is empty.
 */
package com.valmefen.gyoa.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class SingleDemo extends Activity implements View.OnClickListener {
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		Utility.addAct(this);
		super.onCreate(savedInstanceState);
        
        Utility.println("create activity:"+this);
	}
	
	
	@Override
	public void onClick(View v) {
	}
}
