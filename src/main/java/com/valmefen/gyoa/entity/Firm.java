/*
 * Describes a firm entry (code, name, sub-firm flag and Qydm) and parses lists of them from
 * GetFirm or SearchFirm response XML. The handler buffers text in temp and hands it to setProperty
 * at each end tag, and the same four fields travel through the parcel in matching order.
 */
package com.valmefen.gyoa.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Firm implements Parcelable {
	public String FirmCode = "";
	public String FirmName = "";
	public int HasSubFirm = 0;
	public String Qydm = "";

	public void setProperty(String fieldName, String fieldValue) {
		if (fieldName.equals("FirmCode"))
			this.FirmCode = fieldValue;

		if (fieldName.equals("FirmName"))
			this.FirmName = fieldValue;

		// Integer.valueOf throws NumberFormatException for non-numeric text such as "yes"; the
		// text is never empty here because endElement skips empty buffers.
		if (fieldName.equals("HasSubFirm"))
			this.HasSubFirm = Integer.valueOf(fieldValue);

		if (fieldName.equals("Qydm"))
			this.Qydm = fieldValue;
	}

	public static ArrayList<Firm> parseArray(String xml) {
		final ArrayList<Firm> list = new ArrayList<Firm>();
		XmlParser.saxParse(xml, new DefaultHandler() {
			boolean start = false;
			Firm firm = null;
			String nodeName = null;
			String temp = "";

			@Override
			public void startElement(String uri, String localName,
					String qName, Attributes attributes) throws SAXException {
				// Only these two result wrappers enable collection, so Firm elements under any
				// other Result-named element are handled as plain nodes and not listed.
				if (localName.endsWith("GetFirmResult")
						|| localName.endsWith("SearchFirmResult"))
					start = true;
				else if (start && localName.equals("Firm")) {
					firm = new Firm();
					list.add(firm);
				} else
					nodeName = localName;
			}

			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				if (firm != null && nodeName != null && temp.length() > 0) {
					firm.setProperty(nodeName, temp);
					temp = "";
				}
				nodeName = null;
			}

			@Override
			public void characters(char[] ch, int start, int length)
					throws SAXException {
				if (firm != null && nodeName != null) {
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
		dest.writeString(FirmCode);
		dest.writeString(FirmName);
		// HasSubFirm goes as an int between the strings, so createFromParcel must read it with
		// readInt at the same position.
		dest.writeInt(HasSubFirm);
		dest.writeString(Qydm);
	}

	public static final Parcelable.Creator<Firm> CREATOR = new Creator<Firm>() {
		@Override
		public Firm createFromParcel(Parcel source) {
			Firm entity = new Firm();
			entity.FirmCode = source.readString();
			entity.FirmName = source.readString();
			entity.HasSubFirm = source.readInt();
			entity.Qydm = source.readString();
			return entity;
		}

		@Override
		public Firm[] newArray(int size) {
			return new Firm[size];
		}
	};
}
