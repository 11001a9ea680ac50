/*
 * Doing list: hands Office a static list shared by all OfficeDoing instances and sets catalog to
 * DocumentCatalog.Doing.
 */
package com.valmefen.gyoa.android;

import com.valmefen.gyoa.entity.Document;
import com.valmefen.gyoa.entity.DocumentCatalog;

import java.util.ArrayList;

public class OfficeDoing extends Office {
	
	protected static ArrayList<Document> docList=new ArrayList<Document>();
	private static Integer pageIndex=1;
	
	@Override
	protected void initVariable() {
		 super.docList=docList;
		 catalog=DocumentCatalog.Doing.getValue();
	}

}
