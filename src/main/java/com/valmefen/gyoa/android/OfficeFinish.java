/*
 * Finished list: passes a static shared list and the Finish catalog, which also makes DocsAdapter
 * paint every row's tag green.
 */
package com.valmefen.gyoa.android;

import com.valmefen.gyoa.entity.Document;
import com.valmefen.gyoa.entity.DocumentCatalog;

import java.util.ArrayList;

public class OfficeFinish extends Office {
	
	private static ArrayList<Document> docList=new ArrayList<Document>();
	private static Integer pageIndex=1;

	@Override
	protected void initVariable() {
		  super.docList=docList;
		  catalog=DocumentCatalog.Finish.getValue();
	}

}
