/*
 * Represents a notification parsed from XML Message elements, with a numeric Type matched against
 * the TYPE_ constants. parseArray starts a new instance for each Message after a Result element
 * and routes child element text through setProperty, which converts Type and CreateDate. NotifyId
 * is set by neither parsing nor parcelling; nextNotifyId supplies increasing values from one
 * static counter shared by all callers.
 */
package com.valmefen.gyoa.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NotifyMessage implements Parcelable {
	public static final int TYPE_OFFICE = 1;
	public static final int TYPE_MYFILE = 2;
	public static final int TYPE_BBS = 4;
	public static final int TYPE_SHAREFILE = 5;
	public static final int TYPE_IM = 6;
	public static final int TYPE_CMS = 7;
	public static final int TYPE_NEWS = 8;

	/**
	 * Counter behind nextNotifyId; it starts at 0 each time the class is loaded and is not
	 * persisted.
	 */
	private static int SEQUENCE_NOTIFYID = 0;
	public int NotifyId = 0;
	public String MessageId = "";
	public int Type = 0;
	public String Content = "";
	public String TargetId = "";
	public Date CreateDate = new Date();

	public void setProperty(String fieldName, String fieldValue) {
		if (fieldName.equals("MessageId"))
			this.MessageId = fieldValue;

		// Integer.parseInt throws NumberFormatException for non-numeric or padded text such as "
		// 4".
		if (fieldName.equals("Type"))
			this.Type = Integer.parseInt(fieldValue);

		if (fieldName.equals("Content"))
			this.Content = fieldValue;

		if (fieldName.equals("TargetId"))
			this.TargetId = fieldValue;

		// Dashes become slashes and the T separator a space before the Date(String) constructor
		// reads the value, which throws IllegalArgumentException on text it cannot parse.
		if (fieldName.equals("CreateDate"))
			this.CreateDate = new Date(fieldValue.replace("-", "/").replace("T", " "));
	}

	public static ArrayList<NotifyMessage> parseArray(String xml) {
		final ArrayList<NotifyMessage> list = new ArrayList<NotifyMessage>();
		XmlParser.saxParse(xml, new DefaultHandler() {
			boolean start = false;
			NotifyMessage news = null;
			String nodeName = null;

			@Override
			public void startElement(String uri, String localName,
					String qName, Attributes attributes) throws SAXException {
				if (localName.endsWith("Result"))
					start = true;
				else if (start && localName.equals("Message")) {
					news = new NotifyMessage();
					list.add(news);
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
				if (news != null && nodeName != null) {
					news.setProperty(nodeName, new String(ch, start, length));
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
		// Five fields in fixed order; createFromParcel reads them identically, and NotifyId is
		// left at 0 in the copy.
		dest.writeString(MessageId);
		dest.writeInt(Type);
		dest.writeString(Content);
		dest.writeString(TargetId);
	    dest.writeLong(CreateDate.getTime());
	}

	public static final Parcelable.Creator<NotifyMessage> CREATOR = new Creator<NotifyMessage>() {
		@Override
		public NotifyMessage createFromParcel(Parcel source) {
			NotifyMessage entity = new NotifyMessage();
			entity.MessageId = source.readString();
			entity.Type = source.readInt();
			entity.Content = source.readString();
			entity.TargetId = source.readString();
			entity.CreateDate = new Date(source.readLong());
			return entity;
		}

		@Override
		public NotifyMessage[] newArray(int size) {
			return new NotifyMessage[size];
		}
	};

	/**
	 * 获得通知ID
	 */
	public static int nextNotifyId() {
		// Post-increment returns the current value before advancing, so the first call gives 0 and
		// the second 1.
		return SEQUENCE_NOTIFYID ++;
	}
}
