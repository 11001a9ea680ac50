/*
 * Tab host activity with two tabs, each running one list activity, switched by two buttons rather
 * than by the tab widget. It shares state through statics. DocExch writes its title and row count
 * into labTitle, and reads catalog (1 for my files, 2 for sent files) for searches, details and
 * navigation. onCreate assigns labTitle and the buttons before setupIntent adds the tabs, because
 * setupIntent styles those buttons.
 */
package com.valmefen.gyoa.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

public class DocExchTab extends MainIndex implements View.OnClickListener
{
	public static TabHost tabHost;
	private Intent docExMy,docExSended;

	public static TextView labTitle = null;
	
	//在各文件中标记Tab中当前一级tabMyFile方式或2tabSended方式，供其他文件引用
	protected static int catalog = 1; 	//默认加载我的文件



	private Button btnMyFile,btnSended;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.docex_tab_menu);
        
      //用于设置FORM的标题栏
      	labTitle = (TextView)findViewById(R.id.labTitle);

        docExMy = new Intent(this, DocExMy.class); 
        docExSended = new Intent(this, DocExSended.class);

        initButton();

        //分2个Tab标签  
        setupIntent(); 
	}

	private void initButton()
	{
		//获取各Button实例供程序设置Tag背景图片
        btnMyFile = (Button) this.findViewById(R.id.btnMyFile);
        btnSended = (Button) this.findViewById(R.id.btnSended);

        //设置按钮点击时的响应事件处理方法
        btnMyFile.setOnClickListener(this);
        btnSended.setOnClickListener(this);

	}
	
	public void onClick(View view)
    {
		switch (view.getId())
	    {
	    	case R.id.btnMyFile:
	    		// Each button selects its tab, swaps the two backgrounds so the chosen one looks
	    		// pressed, and records catalog for the other screens.
	    		tabHost.setCurrentTabByTag("tabMyFile");
	    		btnMyFile.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_nav_left_1));
		        btnSended.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_nav_right_0));
		        
		        //用于标记当前是我的文件，供其他文件引用
		        catalog = 1;
	    		break;
	    	case R.id.btnSended:
	    		tabHost.setCurrentTabByTag("tabSended");
	    		btnMyFile.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_nav_left_0));
		        btnSended.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_nav_right_1));
		        
		      //用于标记当前是已发文件，供其他文件引用
		        catalog = 2;
	    		break;
	    	
	    }
    }
	
	private void setupIntent() 
	{  
	     tabHost = this.getTabHost();  
	    
	     // Tab labels are literal strings; the tags tabMyFile and tabSended are what onClick
	     // selects by.
	     tabHost.addTab(buildTabSpec("tabMyFile", "我的文件", docExMy));  
	     tabHost.addTab(buildTabSpec("tabSended", "已发文件",docExSended));  
	     
	    
	     // The first tab starts selected, matching catalog's default of 1, and the button
	     // backgrounds are set to agree.
	     tabHost.setCurrentTabByTag("tabMyFile");   
	     //初始时设置我的文件为按下状态
	     btnMyFile.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_nav_left_1));
	     btnSended.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_nav_right_0));
	     
	}
	
	/**
	 * The label is plain text with a null icon; content is the activity intent the tab runs.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, String resLabel, final Intent content) 
	{  
	    return tabHost.newTabSpec(tag).setIndicator(resLabel, null).setContent(content);  
	}
}
