/*
 * Holds a user's identity and organisation data, filled from an XML response by a DOM parser and
 * passed between Android components as a Parcelable. parse reads the first element of each
 * expected tag name, and writeToParcel and CREATOR carry a subset of the fields in matching order.
 */
package com.valmefen.gyoa.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Ticket implements Parcelable{
	public Ticket(){}
	
	public String UserId = "";
	public String UserName = "";
	public String RealName = "";
	public String OrganId = "";
	public String Password = "";
	public String DeptId = "";
	public String OrganName = "";
	public String DeptName = "";
	public String AuthCode = "";
	
	/**
	 * Parse and I/O failures are printed and leave the remaining fields empty. A missing element,
	 * or one with no child text, makes the lookup chain throw NullPointerException, which is not
	 * caught here and leaves the method.
	 */
	public static Ticket parse(String xml){
		Ticket ticket = new Ticket();
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Reject DOCTYPE declarations so no external entities get resolved; skipped where the parser lacks the feature
		try{
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch(ParserConfigurationException e){
		}
		
		try{
			InputSource is = new InputSource(new StringReader(xml));
			DocumentBuilder db = dbf.newDocumentBuilder();
			org.w3c.dom.Document doc = db.parse(is);
			
			
			// Each value is the node value of the first child of the first element with that tag,
			// anywhere in the document.
			ticket.UserId = doc.getElementsByTagName("UserId").item(0).getChildNodes().item(0).getNodeValue();
			ticket.UserName = doc.getElementsByTagName("UserName").item(0).getChildNodes().item(0).getNodeValue();
			ticket.RealName = doc.getElementsByTagName("RealName").item(0).getChildNodes().item(0).getNodeValue();
			ticket.OrganId = doc.getElementsByTagName("OrganId").item(0).getChildNodes().item(0).getNodeValue();
			ticket.DeptId = doc.getElementsByTagName("DeptId").item(0).getChildNodes().item(0).getNodeValue();
			ticket.OrganName = doc.getElementsByTagName("OrganName").item(0).getChildNodes().item(0).getNodeValue();
			ticket.DeptName = doc.getElementsByTagName("DeptName").item(0).getChildNodes().item(0).getNodeValue();
			ticket.AuthCode = doc.getElementsByTagName("AuthCode").item(0).getChildNodes().item(0).getNodeValue();
		}
		catch(ParserConfigurationException e){
			e.printStackTrace();
		}
		catch(SAXException e){
			e.printStackTrace();
		}
		catch(IOException e){
			e.printStackTrace();
		}
		
		return ticket;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only UserId, UserName, OrganId, DeptId and AuthCode are written, in the order
		// createFromParcel reads them; the other fields of a read-back Ticket keep their empty
		// defaults.
		dest.writeString(UserId);
		dest.writeString(UserName);
		dest.writeString(OrganId);
		dest.writeString(DeptId);
		dest.writeString(AuthCode);
	}
	
	public static final Parcelable.Creator<Ticket> CREATOR = new Parcelable.Creator<Ticket>() {
       public Ticket createFromParcel(Parcel in) {
    	   Ticket ticket = new Ticket();
    	   
    	   ticket.UserId = in.readString();
    	   ticket.UserName = in.readString();
    	   ticket.OrganId = in.readString();
    	   ticket.DeptId = in.readString();
    	   ticket.AuthCode = in.readString();
    	   
           return ticket;
       }

       public Ticket[] newArray(int size) {
           return new Ticket[size];
       }
    }; 
}
