package com.valmefen.gyoa.android;

import android.util.Log;

import com.valmefen.gyoa.entity.Document;
import com.valmefen.gyoa.entity.DocumentCatalog;

import java.util.ArrayList;

public class OfficeToDo extends Office {
	
	/**
	 * Static, so the to-do list is kept when the activity is created again.
	 */
	protected static ArrayList<Document> docList=new ArrayList<Document>();
	private static Integer pageIndex=1;
	
	@Override
	protected void initVariable() {
		 super.docList=docList;
		 catalog=DocumentCatalog.ToDo.getValue();
	}
    /**
     * Binds the tab bar once more after the base onResume.
     */
    @Override
    protected void onResume() {
    	super.onResume();
		Log.d("resume","is come in OfficeToDo.this onResume");
    	TabBar.bindTabBar(this, TabBar.TAB_OFFICE);
    }
}
