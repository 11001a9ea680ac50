/*
 * Shows a message passed in by intent: the Content extra fills the text box, and a usable Id extra
 * clears the matching notification. Setup runs only after the ticket check passes. getParameters
 * runs before setContentView, so the extras are read and any parameter-error dialog is raised
 * before the views exist.
 */
package com.valmefen.gyoa.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class SMSDetail extends Activity implements View.OnClickListener{
	private TextView labTitle = null;
	private EditText txtContent;
	private Button btnBack = null;
	private Button btnRefresh = null;
	private String id = "";
	private String Content = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Utility.authTicket(SMSDetail.this)) {
			getParameters();
			setContentView(R.layout.smsdetail);		
			initView();			
			loadData();
		}
	}
	private void initView() {
		labTitle = (TextView)findViewById(R.id.labTitle);
		labTitle.setText(getString(R.string.notify_message_im));
		
		btnBack = (Button)findViewById(R.id.btnBack);	   
		btnBack.setOnClickListener(this); 
		btnBack.setVisibility(View.VISIBLE);
		
		btnRefresh = (Button)findViewById(R.id.btnRefresh);		
	    btnRefresh.setOnClickListener(this); 
	    
		txtContent = (EditText)findViewById(R.id.txtContent);			
	}
	private void loadData() {
	    txtContent.setText(this.Content);
	}
	
	/**
	 * Only the back button is handled; it closes the screen.
	 */
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.btnBack:		
				finish();
				break;
		}
	}	
	@Override
    protected void onDestroy(){
	super.onDestroy();		
    }
    protected void onResume(){
	super.onResume();
    }
    private void getParameters() {
    	Intent from = getIntent();
    	id = from.getStringExtra("Id");
    	Utility.println("id:" + id);
    	Content = from.getStringExtra("Content");
    	// There are three cases. A null Id shows a parameter-error dialog whose OK button finishes
    	// the activity. An Id other than Utility.NULL_STR cancels that notification through
    	// Utility.cancelNotificationMessage with the constant 6. An Id equal to Utility.NULL_STR
    	// does nothing.
    	if (id == null || !id.equals(Utility.NULL_STR)) {
    		if (id == null) {
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
				dlgBuilder.setTitle(getString(R.string.alert_title));
				dlgBuilder.setMessage(getString(R.string.alert_ParameterErr));
				
				dlgBuilder.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}});
				dlgBuilder.create().show();
        	}
        	else {
        		Utility.cancelNotificationMessage(SMSDetail.this, 6, id);
        	}
    	}
    }
}
