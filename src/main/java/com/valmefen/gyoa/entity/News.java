/*
 * Models a news item and fills it from XML, either as a single item through parse or as a list
 * through parseArray, then carries it across Android parcels. Both parsers route each element's
 * text through setProperty, which converts PublishDate and Readed from text while the rest are
 * stored as given. The parcel encodes the date as epoch milliseconds and the read flag as one
 * byte; _id is neither parsed nor parcelled.
 */
package com.valmefen.gyoa.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class News implements Parcelable {
	public long _id;
	public String NewsId = "";
	public String NewsType = "";
	public String Title = "";
	public String Author = "";
    public Date PublishDate = new Date();
	public String Intro = "";
	public boolean Readed = false;
	public String Url = "";
	public String PicPath = "";

	public void setProperty(String fieldName, String fieldValue) {
		if (fieldName.equals("NewsId"))
			this.NewsId = fieldValue;

		if (fieldName.equals("NewsType"))
			this.NewsType = fieldValue;

		if (fieldName.equals("Title"))
			this.Title = fieldValue;

		if (fieldName.equals("Author"))
			this.Author = fieldValue;

		// Text of the form yyyy-MM-ddTHH:mm:ss is rewritten as yyyy/MM/dd HH:mm:ss before the
		// Date(String) constructor reads it; text that constructor cannot parse makes it throw
		// IllegalArgumentException.
		if (fieldName.equals("PublishDate"))
			this.PublishDate = new Date(fieldValue.replace("-", "/").replace("T", " "));

		if (fieldName.equals("Intro"))
			this.Intro = fieldValue;

		// parseBoolean gives true only for "true" in any letter case; any other text, including
		// "1", gives false.
		if (fieldName.equals("Readed"))
			this.Readed = Boolean.parseBoolean(fieldValue);

		if (fieldName.equals("Url"))
			this.Url = fieldValue;

		if (fieldName.equals("PicPath"))
			this.PicPath = fieldValue;
	}

	public static ArrayList<News> parseArray(String xml) {
		final ArrayList<News> list = new ArrayList<News>();
		XmlParser.saxParse(xml, new DefaultHandler() {
			boolean start = false;
			News news = null;
			String nodeName = null;

			@Override
			public void startElement(String uri, String localName,
					String qName, Attributes attributes) throws SAXException {
				// A News element after a Result element starts a new item appended at once; text
				// of later child elements goes to that item until the next News element.
				if (localName.endsWith("Result"))
					start = true;
				else if (start && localName.equals("News")) {
					news = new News();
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
	
	/**
	 * Treats every element except Result wrappers as a candidate field of one News, so matching
	 * names anywhere in the response set its fields; with no matches the defaults remain,
	 * including a PublishDate of the construction time.
	 */
	public static News parse(String xml) {
		final News news = new News();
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
				if (news != null && nodeName != null) {
					news.setProperty(nodeName, new String(ch, start, length));
				}
			}
		});

		return news;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(NewsId);
		dest.writeString(NewsType);
		dest.writeString(Title);
		dest.writeString(Author);
	    // PublishDate must be non-null since getTime is called on it; createFromParcel rebuilds it
	    // from the same millisecond value.
	    dest.writeLong(PublishDate.getTime());
		dest.writeString(Intro);
		dest.writeByte((byte)(Readed ? 1 : 0));
		dest.writeString(Url);
		dest.writeString(PicPath);
	}

	public static final Parcelable.Creator<News> CREATOR = new Creator<News>() {
		@Override
		public News createFromParcel(Parcel source) {
			News entity = new News();
			entity.NewsId = source.readString();
			entity.NewsType = source.readString();
			entity.Title = source.readString();
			entity.Author = source.readString();
			entity.PublishDate = new Date(source.readLong());
			entity.Intro = source.readString();
			entity.Readed = source.readByte() > 0;
			entity.Url = source.readString();
			entity.PicPath = source.readString();
			return entity;
		}

		@Override
		public News[] newArray(int size) {
			return new News[size];
		}
	};
}
