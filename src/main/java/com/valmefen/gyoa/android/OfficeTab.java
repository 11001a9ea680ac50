package com.valmefen.gyoa.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

public final class OfficeTab extends MainIndex implements View.OnClickListener{
	
	/**
	 * Set in setupIntent; bindTabBar reads it statically, so the tab activity must be created
	 * first.
	 */
	public static TabHost tabHost;
	/**
	 * Values passed to bindTabBar; TAB_TODING selects the "tabDoing" tab.
	 */
	public static final int TAB_TODO=0x01;
	public static final int TAB_TOREAD=0x02;
	public static final int TAB_TODING=0x03;
	public static final int TAB_FINISH=0x04;
	
	/**
	 * Assigned in onCreate and written by Office's bindNavBar, bindListView and onResume.
	 */
	public static TextView labTitle = null;
	
	/**
	 * Static so the static bindTabBar can restyle them; assigned in initButton.
	 */
	protected static Button btnTodo;
	protected static Button btnToRead;
	protected static Button btnDoing;
	protected static Button btnFinish;
	private Intent officeToDo;
	private Intent officeToRead;
	private Intent officeDoing;
	private Intent officeFinish;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.office_tab_menu);
        // findViewById works only after setContentView has set the layout.
        labTitle = (TextView) this.findViewById(R.id.labTitle);
		
		// Each Intent becomes one tab's content in setupIntent, so they are built first.
		officeToDo = new Intent(this, OfficeToDo.class);
		officeToRead = new Intent(this, OfficeToRead.class);
		officeDoing = new Intent(this, OfficeDoing.class);
		officeFinish = new Intent(this, OfficeFinish.class);
		
		// initButton must come first, because setupIntent sets the buttons' backgrounds.
		initButton();
		setupIntent();
	}

	private void initButton(){
		btnTodo = (Button)this.findViewById(R.id.btnTodo);
		btnToRead = (Button)this.findViewById(R.id.btnToRead);
		btnDoing = (Button)this.findViewById(R.id.btnDoing);
		btnFinish = (Button)this.findViewById(R.id.btnFinish);
				
		btnTodo.setOnClickListener(this);
		btnToRead.setOnClickListener(this);
		btnDoing.setOnClickListener(this);
		btnFinish.setOnClickListener(this);
	}
	
	@Override   
	public void onClick(View v){
		switch(v.getId()){
			case R.id.btnTodo:
				bindTabBar(this,TAB_TODO);
			    break;     
			case R.id.btnDoing:
				bindTabBar(this,TAB_TODING);
			    break;     
			case R.id.btnToRead:
				bindTabBar(this,TAB_TOREAD);
			    break;       
			case R.id.btnFinish:
				bindTabBar(this,TAB_FINISH);
			    break;                        
		}
	}	

	private void setupIntent()
	{	
		// The tags added here must match the strings bindTabBar passes to setCurrentTabByTag.
		tabHost=this.getTabHost();
		tabHost.addTab(buildTabSpec("tabTodo", "待办", officeToDo));
	    tabHost.addTab(buildTabSpec("tabToRead","待阅", officeToRead));
	    tabHost.addTab(buildTabSpec("tabDoing","在办", officeDoing));
	    tabHost.addTab(buildTabSpec("tabFinish","已办结", officeFinish));
	    
	    tabHost.setCurrentTabByTag("tabMyFile");

	    btnTodo.setBackgroundDrawable(getResources()
                .getDrawable(R.drawable.btn_nav_left_1));
	    btnToRead.setBackgroundDrawable(getResources()
                .getDrawable(R.drawable.btn_nav_center_0));  
	    btnDoing.setBackgroundDrawable(getResources()
                .getDrawable(R.drawable.btn_nav_center_0)); 
	    btnFinish.setBackgroundDrawable(getResources()
                .getDrawable(R.drawable.btn_nav_right_0));  
	}

	/**
	 * Builds a tab with the given tag, a text label without an icon, and the Intent as its
	 * content.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, String resLabel, Intent content) 
	{
		return tabHost.newTabSpec(tag)
		.setIndicator(resLabel, null)
		.setContent(content);
	}
	
	/**
	 * 绑定TAB菜单
	 */
	public static void bindTabBar(Activity context,int currTab){
		// A value outside the four constants changes nothing; context is used only to load the
		// drawables.
		switch(currTab){
		case TAB_TODO:
    		OfficeTab.tabHost.setCurrentTabByTag("tabTodo");
			btnTodo.setBackgroundDrawable(context.getResources()
	                .getDrawable(R.drawable.btn_nav_left_1));
			btnToRead.setBackgroundDrawable(context.getResources()
	                .getDrawable(R.drawable.btn_nav_center_0));  
			btnDoing.setBackgroundDrawable(context.getResources()
	                .getDrawable(R.drawable.btn_nav_center_0)); 
			btnFinish.setBackgroundDrawable(context.getResources()
	                .getDrawable(R.drawable.btn_nav_right_0));  
			break;
		case TAB_TOREAD:
    		OfficeTab.tabHost.setCurrentTabByTag("tabToRead");
			btnTodo.setBackgroundDrawable(context.getResources()
	                .getDrawable(R.drawable.btn_nav_left_0));
			btnToRead.setBackgroundDrawable(context.getResources()
	                .getDrawable(R.drawable.btn_nav_center_1));
			btnDoing.setBackgroundDrawable(context.getResources()
	                .getDrawable(R.drawable.btn_nav_center_0));
			btnFinish.setBackgroundDrawable(context.getResources()
	                .getDrawable(R.drawable.btn_nav_right_0));
			break;
		case TAB_TODING:
    		OfficeTab.tabHost.setCurrentTabByTag("tabDoing");
			btnTodo.setBackgroundDrawable(context.getResources()
	                .getDrawable(R.drawable.btn_nav_left_0));
			btnToRead.setBackgroundDrawable(context.getResources()
	                .getDrawable(R.drawable.btn_nav_center_0));
			btnDoing.setBackgroundDrawable(context.getResources()
	                .getDrawable(R.drawable.btn_nav_center_1));
			btnFinish.setBackgroundDrawable(context.getResources()
	                .getDrawable(R.drawable.btn_nav_right_0));
			break;
		case TAB_FINISH:
    		OfficeTab.tabHost.setCurrentTabByTag("tabFinish");
			btnTodo.setBackgroundDrawable(context.getResources()
	                .getDrawable(R.drawable.btn_nav_left_0));
			btnToRead.setBackgroundDrawable(context.getResources()
	                .getDrawable(R.drawable.btn_nav_center_0));
			btnDoing.setBackgroundDrawable(context.getResources()
	                .getDrawable(R.drawable.btn_nav_center_0));
			btnFinish.setBackgroundDrawable(context.getResources()
	                .getDrawable(R.drawable.btn_nav_right_1));
			break;
		}
	}	
}
