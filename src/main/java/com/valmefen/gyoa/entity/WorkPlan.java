/*
 * Represents a record whose fields are all kept as raw strings, parsed from XML lists and passed
 * between Android components as a Parcelable. parseArray starts a new WorkPlan at each WorkPlan
 * element after a Result element and routes the field text that follows through setProperty.
 */
package com.valmefen.gyoa.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WorkPlan implements Parcelable{
	public WorkPlan(){}
	
	/**
	 * _id is set neither by setProperty nor by the parcel methods, so it stays 0 on parsed and
	 * unparcelled objects. The string fields default to null, not empty.
	 */
	public long _id;
	public String EpId;
	public String AttName;
	public String Adder;
	public String AddTime;
	public String AttUrl;
	public String FileSize;
	
	/**
	 * Stores the text unchanged, with no number or date parsing, so no field can fail to convert;
	 * an unknown name is ignored.
	 */
	public void setProperty(String fieldName, String fieldValue){
		if(fieldName.equals("EpId")){
			EpId = fieldValue;
		}
		else if(fieldName.equals("AttName")){
			AttName = fieldValue;
		}
		else if(fieldName.equals("Adder")){
			Adder = fieldValue;
		}
		else if(fieldName.equals("AddTime")){
			AddTime = fieldValue;
		}
		else if(fieldName.equals("AttUrl")){
			AttUrl = fieldValue;
		}
		else if(fieldName.equals("FileSize")){
			FileSize = fieldValue;
		}
	}
	
	public static ArrayList<WorkPlan> parseArray(String xml){
		final ArrayList<WorkPlan> list = new ArrayList<WorkPlan>();
		
		DefaultHandler handler = new DefaultHandler(){
			boolean start = false;
			WorkPlan model = null;
			String nodeName = null;
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes)throws SAXException {
				if(localName.endsWith("Result")){
					this.start = true;
					return;
				}
				
				// Text before the first WorkPlan element has no model to receive it and is
				// dropped; each new model is added to the list at once.
				if(this.start && localName.equals("WorkPlan")){
					model = new WorkPlan();
					list.add(model);
				}
				else{
					nodeName = localName;
				}
			}
			
			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				nodeName = null;
			}

			@Override
			public void characters(char[] ch, int start, int length)throws SAXException {
				if(model != null && nodeName != null){
					model.setProperty(nodeName, new String(ch, start, length));
				}
			}
		};
		
		XmlParser.saxParse(xml, handler);
		
		return list;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written in the same order createFromParcel reads them.
		dest.writeString(EpId);
		dest.writeString(AttName);
		dest.writeString(Adder);
		dest.writeString(AddTime);
		dest.writeString(AttUrl);
		dest.writeString(FileSize);
	}
	
	public static final Parcelable.Creator<WorkPlan> CREATOR = new Parcelable.Creator<WorkPlan>() {
       public WorkPlan createFromParcel(Parcel in) {
    	   WorkPlan entity = new WorkPlan();
    	   entity.EpId = in.readString();
    	   entity.AttName = in.readString();
    	   entity.Adder = in.readString();
    	   entity.AddTime = in.readString();
    	   entity.AttUrl = in.readString();
    	   entity.FileSize = in.readString();
           return entity;
       }

       public WorkPlan[] newArray(int size) {
           return new WorkPlan[size];
       }
    }; 

    
}
