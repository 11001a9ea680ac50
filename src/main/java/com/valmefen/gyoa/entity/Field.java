/*
 * Holds a name/content pair and builds a list of them from an XML response. Unlike handlers that
 * apply each characters callback directly, parseArray collects character chunks in temp and
 * applies them once at the end tag, so text split across several callbacks arrives whole.
 */
package com.valmefen.gyoa.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Field implements Parcelable {
	public String Name = "";
	public String Content = "";

	public void setProperty(String fieldName, String fieldValue) {
		if (fieldName.equals("Name"))
			this.Name = fieldValue;

		if (fieldName.equals("Content"))
			this.Content = fieldValue;
	}

	public static ArrayList<Field> parseArray(String xml) {
		final ArrayList<Field> list = new ArrayList<Field>();
		XmlParser.saxParse(xml, new DefaultHandler() {
			boolean start = false;
			Field field = null;
			String nodeName = null;
			String temp = "";

			@Override
			public void startElement(String uri, String localName,
					String qName, Attributes attributes) throws SAXException {
				if (localName.endsWith("Result"))
					start = true;
				else if (start && localName.equals("Field")) {
					field = new Field();
					list.add(field);
				} else
					nodeName = localName;
			}

			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				// Only non-empty text is applied, so an empty element keeps the default empty
				// string; temp is cleared right after use so the next element starts fresh.
				if (field != null && nodeName != null && temp.length() > 0) {
					field.setProperty(nodeName, temp);
					temp = "";
				}
				nodeName = null;
			}

			@Override
			public void characters(char[] ch, int start, int length)
					throws SAXException {
				if (field != null && nodeName != null) {
					temp += new String(ch, start, length);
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
		dest.writeString(Name);
		dest.writeString(Content);
	}

	public static final Parcelable.Creator<Field> CREATOR = new Creator<Field>() {
		@Override
		public Field createFromParcel(Parcel source) {
			Field entity = new Field();
			entity.Name = source.readString();
			entity.Content = source.readString();
			return entity;
		}

		@Override
		public Field[] newArray(int size) {
			return new Field[size];
		}
	};
}
