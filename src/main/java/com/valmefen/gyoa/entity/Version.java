/*
 * Describes an available application version read from an XML response and carried between Android
 * components as a Parcelable. parse runs a SAX handler through XmlParser.saxParse, which hands
 * each element name and its text chunks to setProperty.
 */
package com.valmefen.gyoa.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Version implements  Parcelable{
	public Version(){}
	public int VersionCode = 0;
	public String VersionName = "";
	public String UpdateLog = "";
	public String Url = "";
	public boolean Necessary = false;
	
	/**
	 * Unknown names are ignored. A non-numeric VersionCode makes Integer.parseInt throw
	 * NumberFormatException, and Necessary is true only for "true", ignoring case.
	 */
	public void setProperty(String fieldName, String fieldValue){
		if(fieldName.equals("VersionCode")){
			VersionCode = Integer.parseInt(fieldValue);
		}
		if(fieldName.equals("VersionName")){
			VersionName = fieldValue;
		}
		if(fieldName.equals("UpdateLog")){
			UpdateLog = fieldValue;
		}
		if(fieldName.equals("Url")){
			Url = fieldValue;
		}
		if(fieldName.equals("Necessary")){
			Necessary = Boolean.parseBoolean(fieldValue);
		}
	}
	
	public static Version parse(String xml){
    	final Version version = new Version();
    	DefaultHandler handler = new DefaultHandler(){
			boolean start = false;
			String nodeName = null;
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes)throws SAXException {
				if(localName.endsWith("Result")){
					this.start = true;
					return;
				}
				
				// Every element other than a Result element is taken as a field name, whether it
				// comes before or after one and at any depth.
				nodeName = localName;
			}
			
			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				nodeName = null;
			}

			@Override
			public void characters(char[] ch, int start, int length)throws SAXException {
				if(version != null && nodeName != null){
					version.setProperty(nodeName, new String(ch, start, length));
				}
			}
		};
		
		XmlParser.saxParse(xml, handler);
		
		return version;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order must match createFromParcel, and Necessary is written as one byte, 1 or 0.
		dest.writeInt(VersionCode);
		dest.writeString(VersionName);
		dest.writeString(UpdateLog);
		dest.writeString(Url);
		dest.writeByte( (byte)(Necessary ? 1 : 0) );
	}
    public static  final Parcelable.Creator<Version> CREATOR = new Parcelable.Creator<Version>() {
       public Version createFromParcel(Parcel in) {
    	   Version entity = new Version();
    	   
    	   entity.VersionCode = in.readInt();
    	   entity.VersionName = in.readString();
    	   entity.UpdateLog = in.readString();
    	   entity.Url = in.readString();
    	   entity.Necessary = in.readByte() > 0;

           return entity;
       }

       public Version[] newArray(int size) {
           return new Version[size];
       }
    }; 
}
