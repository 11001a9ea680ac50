/*
 * Holds one employee record from a directory service and moves it between XML, Android parcels and
 * Java serialization. parse and parseArray give XmlParser.saxParse a SAX handler that keeps the
 * current element name in nodeName and forwards that element's text to setProperty, which matches
 * the name against the string fields. nodeName is cleared at every end tag, so whitespace between
 * elements never reaches a field. writeToParcel and CREATOR must list the same fields in the same
 * order, and toString renders a partial XML fragment.
 */
package com.valmefen.gyoa.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Employee implements Parcelable, Serializable{
	/**
	 * _id, Index and IsChecked are neither parsed nor parcelled, so a parcelled copy comes back
	 * with 0, an empty string and false.
	 */
	public long _id;
	private static final long serialVersionUID = 1L;
	public String UserId = "";
	public String UserName = "";
	public String RealName = "";
	public String OrganId = "";
	public String OrganName = "";
	public String DeptId = "";
	public String DeptName = "";
	public String PostId = "";
	public String PostName = "";
	public String MobilePhone = "";
	public String OfficePhone = "";
	public String Fax = "";
	public String Address = "";
	public String HomePhone = "";
	public String Email = "";
	public String Index = "";
	public boolean IsChecked = false;

	/**
	 * Compares the element name against each field name in turn; a name that matches nothing, such
	 * as an enclosing wrapper element, is ignored, and fieldName must not be null.
	 */
	public void setProperty(String fieldName, String fieldValue) {
		if (fieldName.equals("UserId"))
			this.UserId = fieldValue;

		if (fieldName.equals("UserName"))
			this.UserName = fieldValue;

		if (fieldName.equals("RealName"))
			this.RealName = fieldValue;

		if (fieldName.equals("OrganId"))
			this.OrganId = fieldValue;

		if (fieldName.equals("OrganName"))
			this.OrganName = fieldValue;

		if (fieldName.equals("DeptId"))
			this.DeptId = fieldValue;

		if (fieldName.equals("DeptName"))
			this.DeptName = fieldValue;

		if (fieldName.equals("PostId"))
			this.PostId = fieldValue;

		if (fieldName.equals("PostName"))
			this.PostName = fieldValue;

		if (fieldName.equals("MobilePhone"))
			this.MobilePhone = fieldValue;

		if (fieldName.equals("OfficePhone"))
			this.OfficePhone = fieldValue;

		if (fieldName.equals("Fax"))
			this.Fax = fieldValue;

		if (fieldName.equals("Address"))
			this.Address = fieldValue;

		if (fieldName.equals("HomePhone"))
			this.HomePhone = fieldValue;

		if (fieldName.equals("Email"))
			this.Email = fieldValue;
	}

	/**
	 * Fills one Employee from the whole response: every element not ending in Result becomes the
	 * current node, so any element whose name equals a field name sets that field wherever it
	 * sits.
	 */
	public static Employee parse(String xml) {
		final Employee empl = new Employee();
		XmlParser.saxParse(xml, new DefaultHandler() {
			boolean start = false;
			String nodeName = null;

			@Override
			public void startElement(String uri, String localName,
					String qName, Attributes attributes) throws SAXException {
				if (localName.endsWith("Result"))
					start = true;
				else
					nodeName = localName;
			}

			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				nodeName = null;
			}

			@Override
			public void characters(char[] ch, int start, int length)
					throws SAXException {
				if (empl != null && nodeName != null) {
					empl.setProperty(nodeName, new String(ch, start, length));
				}
			}
		});

		return empl;
	}

	/**
	 * Each Employee element seen after a Result element starts a new instance that is appended at
	 * once, and later child elements write into it until the next Employee begins; an Employee
	 * before any Result element is treated as an ordinary node.
	 */
	public static ArrayList<Employee> parseArray(String xml) {
		final ArrayList<Employee> list = new ArrayList<Employee>();
		XmlParser.saxParse(xml, new DefaultHandler() {
			boolean start = false;
			Employee empl = null;
			String nodeName = null;

			@Override
			public void startElement(String uri, String localName,
					String qName, Attributes attributes) throws SAXException {
				if (localName.endsWith("Result"))
					start = true;
				else if (start && localName.equals("Employee")) {
					empl = new Employee();
					list.add(empl);
				} else
					nodeName = localName;
			}

			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				nodeName = null;
			}

			@Override
			public void characters(char[] ch, int start, int length)
					throws SAXException {
				if (empl != null && nodeName != null) {
					empl.setProperty(nodeName, new String(ch, start, length));
				}
			}
		});

		return list;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(UserId);
		dest.writeString(UserName);
		dest.writeString(RealName);
		dest.writeString(OrganId);
		dest.writeString(OrganName);
		dest.writeString(DeptId);
		dest.writeString(DeptName);
		dest.writeString(PostId);
		dest.writeString(PostName);
		dest.writeString(MobilePhone);
		dest.writeString(OfficePhone);
		dest.writeString(Fax);
		dest.writeString(Address);
		dest.writeString(HomePhone);
		dest.writeString(Email);
	}

	public static final Parcelable.Creator<Employee> CREATOR = new Creator<Employee>() {
		@Override
		public Employee createFromParcel(Parcel source) {
			Employee entity = new Employee();
			entity.UserId = source.readString();
			entity.UserName = source.readString();
			entity.RealName = source.readString();
			entity.OrganId = source.readString();
			entity.OrganName = source.readString();
			entity.DeptId = source.readString();
			entity.DeptName = source.readString();
			entity.PostId = source.readString();
			entity.PostName = source.readString();
			entity.MobilePhone = source.readString();
			entity.OfficePhone = source.readString();
			entity.Fax = source.readString();
			entity.Address = source.readString();
			entity.HomePhone = source.readString();
			entity.Email = source.readString();
			return entity;
		}

		@Override
		public Employee[] newArray(int size) {
			return new Employee[size];
		}
	};
	
	@Override
	public String toString() {
		// PostName, PostId, DeptName, DeptId, RealName and UserName are emitted as empty elements
		// whatever the fields hold.
		String xml = "<Email>"+this.Email+"</Email>";
		xml += "<HomePhone>"+this.HomePhone+"</HomePhone>";
		xml += "<Address>"+this.Address+"</Address>";
		xml += "<Fax>"+this.Fax+"</Fax>";
		xml += "<OfficePhone>"+this.OfficePhone+"</OfficePhone>";
		xml += "<MobilePhone>"+this.MobilePhone+"</MobilePhone>";
		xml += "<PostName></PostName>";
		xml += "<PostId></PostId>";
		xml += "<DeptName></DeptName>";
		xml += "<DeptId></DeptId>";
		xml += "<RealName></RealName>";
		xml += "<UserName></UserName>";
		xml += "<UserId>"+this.UserId+"</UserId>";
		return xml;
	}
}
