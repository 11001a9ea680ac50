/*
 * Maps workflow-step records between XML, Android parcels and tagged text. parseArray and parse
 * pass a SAX handler to XmlParser.saxParse. The handler remembers the current element name and
 * hands each text chunk, with that name, to setProperty on the Step being filled. writeToParcel
 * and CREATOR must keep the same field order, because a Parcel is read back by position.
 */
package com.valmefen.gyoa.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Step implements Parcelable{
	public Step(){}
	
	public String DocumentId = "";
	public String StepId = "";
	public int StepNum;
	public String Title = "";
	public String Transactor = "";
	public String TransactorName = "";
	public boolean Signin = false;
	/**
	 * SigninTime and TransactorTime start as the moment of construction, so a Step whose XML lacks
	 * them reports its creation time.
	 */
	public Date SigninTime = new Date();
	public boolean Passed = false;
	public String RealTransactor = "";
	public String RealTransactorName = "";
	public Date TransactorTime = new Date();
	public String Postil = "";
	public int ElapsedTime;
	
	/**
	 * Checks fieldName against every field with independent ifs, and an unknown name changes
	 * nothing. Integer.parseInt throws NumberFormatException on non-numeric text.
	 * Boolean.parseBoolean yields true only for "true", ignoring case.
	 */
	public void setProperty(String fieldName, String fieldValue){
		if(fieldName.equals("DocumentId")){
			DocumentId = fieldValue;
		}
		if(fieldName.equals("StepId")){
			StepId = fieldValue;
		}
		if(fieldName.equals("StepNum")){
			StepNum = Integer.parseInt(fieldValue);
		}
		if(fieldName.equals("Title")){
			Title = fieldValue;
		}
		if(fieldName.equals("Transactor")){
			Transactor = fieldValue;
		}
		if(fieldName.equals("TransactorName")){
			TransactorName = fieldValue;
		}
		if(fieldName.equals("Signin")){
			Signin = Boolean.parseBoolean(fieldValue);
		}
		if(fieldName.equals("SigninTime")){
			// Rewrites the pattern yyyy-MM-ddTHH:mm:ss as yyyy/MM/dd HH:mm:ss so the Date(String)
			// constructor can read it; text it cannot read makes it throw
			// IllegalArgumentException.
			SigninTime = new Date(fieldValue.replace("-", "/").replace("T", " "));
		}
		if(fieldName.equals("Passed")){
			Passed = Boolean.parseBoolean(fieldValue);
		}
		if(fieldName.equals("RealTransactor")){
			RealTransactor = fieldValue;
		}
		if(fieldName.equals("RealTransactorName")){
			RealTransactorName = fieldValue;
		}
		if(fieldName.equals("TransactorTime")){
			TransactorTime = new Date(fieldValue.replace("-", "/").replace("T", " "));
		}
		if(fieldName.equals("Postil")){
			Postil = fieldValue;
		}
		if(fieldName.equals("ElapsedTime")){
			ElapsedTime = Integer.parseInt(fieldValue);
		}
		
	}
	public static ArrayList<Step> parseArray(String xml){
		final ArrayList<Step> list = new ArrayList<Step>();
		
		DefaultHandler handler = new DefaultHandler(){
			boolean start = false;
			Step step = null;
			String nodeName = null;
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes)throws SAXException {
				// Before the first element whose name ends in "Result", no Step exists yet, so any
				// text is dropped.
				if(localName.endsWith("Result")){
					this.start = true;
					return;
				}
				
				// A Step element opens a new entity, which is added to the list at once. All field
				// text that follows goes to it until the next Step element.
				if(this.start && localName.equals("Step")){
					step = new Step();
					list.add(step);
				}
				else{
					nodeName = localName;
				}
			}
			
			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				// Clearing the name on every close stops whitespace between elements from
				// overwriting the last field.
				nodeName = null;
			}

			@Override
			public void characters(char[] ch, int start, int length)throws SAXException {
				if(step != null && nodeName != null){
					// An exception from setProperty is swallowed, so a bad field keeps its default
					// and parsing continues.
					try{
						step.setProperty(nodeName, new String(ch, start, length));
					}
					catch(Exception e){}
				}
			}
		};
		
		XmlParser.saxParse(xml, handler);
		
		return list;
	}
	
	/**
	 * Fills one Step from every element other than a Result element, at any depth. If several
	 * records are present, later values overwrite earlier ones, and exceptions from setProperty
	 * propagate out of the handler.
	 */
	public static Step parse(String xml){
		final Step step = new Step();
		
		DefaultHandler handler = new DefaultHandler(){
			boolean start = false;
			String nodeName = null;
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes)throws SAXException {
				if(localName.endsWith("Result")){
					this.start = true;
					return;
				}
				
				nodeName = localName;
			}
			
			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				nodeName = null;
			}

			@Override
			public void characters(char[] ch, int start, int length)throws SAXException {
				if(step != null && nodeName != null){
					step.setProperty(nodeName, new String(ch, start, length));
				}
			}
		};
		
		XmlParser.saxParse(xml, handler);
		
		return step;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Booleans go as one byte (1 or 0) and dates as epoch milliseconds; createFromParcel reads
		// them back in this exact order.
		dest.writeString(DocumentId);
		dest.writeString(StepId);
		dest.writeInt(StepNum);
		dest.writeString(Title);
		dest.writeString(Transactor);
		dest.writeString(TransactorName);
		dest.writeByte( (byte)(Signin ? 1 : 0) );
		dest.writeLong(SigninTime.getTime());
		dest.writeByte( (byte)(Passed ? 1 : 0) );
		dest.writeString(RealTransactor);
		dest.writeString(RealTransactorName);
		dest.writeLong(TransactorTime.getTime());
		dest.writeString(Postil);
		dest.writeInt(ElapsedTime);
	}
    public static  final Parcelable.Creator<Step> CREATOR = new Parcelable.Creator<Step>() {
       public Step createFromParcel(Parcel in) {
    	   Step entity = new Step();
    	   
    	   entity.DocumentId = in.readString();
    	   entity.StepId = in.readString();
    	   entity.StepNum = in.readInt();
    	   entity.Title = in.readString();
    	   entity.Transactor = in.readString();
    	   entity.TransactorName = in.readString();
    	   entity.Signin = in.readByte() > 0;
    	   entity.SigninTime = new Date(in.readLong());
    	   entity.Passed = in.readByte() > 0;
    	   entity.RealTransactor = in.readString();
    	   entity.RealTransactorName = in.readString();
    	   entity.TransactorTime =  new Date(in.readLong());
    	   entity.Postil = in.readString();
    	   entity.ElapsedTime = in.readInt();
    	   
           return entity;
       }

       public Step[] newArray(int size) {
           return new Step[size];
       }
    }; 
    
	/**
	 * Produces element-tagged text with values appended verbatim; the two date fields are left
	 * out.
	 */
	public String toString() {
		return
			(new StringBuilder())
				.append("<DocumentId>").append(DocumentId).append("</DocumentId>")
		        .append("<StepId>").append(StepId).append("</StepId>")
		        .append("<StepNum>").append(StepNum).append("</StepNum>")
		        .append("<Title>").append(Title).append("</Title>")
		        .append("<Transactor>").append(Transactor).append("</Transactor>")
		        .append("<TransactorName>").append(TransactorName).append("</TransactorName>")
		        .append("<Signin>").append(Signin).append("</Signin>")
		        .append("<Passed>").append(Passed).append("</Passed>")
		        .append("<RealTransactor>").append(RealTransactor).append("</RealTransactor>")
		        .append("<RealTransactorName>").append(RealTransactorName).append("</RealTransactorName>")
		        .append("<Postil>").append(Postil).append("</Postil>")
		        .append("<ElapsedTime>").append(ElapsedTime).append("</ElapsedTime>")
		        .toString();
	}

}
