/*
 * Points the parent's document list at one static list shared by every instance, and sets the
 * catalog to the to-read value in initVariable.
 */
package com.valmefen.gyoa.android;

import com.valmefen.gyoa.entity.Document;
import com.valmefen.gyoa.entity.DocumentCatalog;

import java.util.ArrayList;

/****
 * 待阅公文
 */
public class OfficeToRead extends Office {
    protected static ArrayList<Document> docList = new ArrayList<Document>();


    private static Integer pageIndex = 1;

    @Override
    protected void initVariable() {
        super.docList = docList;
        catalog = DocumentCatalog.ToRead.getValue();
    }

}
