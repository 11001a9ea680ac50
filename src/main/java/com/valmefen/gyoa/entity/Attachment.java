/*
 * Holds one attachment record and fills it from XML in two ways: a SAX pass over a whole reply
 * that collects each Attachment element after the first element whose name ends in Result, and a
 * DOM walk over a list node that DocEx.setObject hands in. Both routes send each field's text
 * through setProperty, which maps element names onto fields and converts numbers and dates. The
 * Parcelable methods copy all seven fields to and from a Parcel in one fixed order.
 */
package com.valmefen.gyoa.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Attachment implements Parcelable {

	public String	AttachId	= "";

	public String	Name		= "";

	public String	Format		= "";

	public long		Size;

	public Date		PublishDate	= new Date();

	public int		Type		= 0;

	public String	Url			= "";

	/**
	 * 按键名设置键值
	 */
	public void setProperty(String fieldName, String fieldValue) {
		// Each name is tested on its own, so a name that matches none of these checks is ignored
		// and the field keeps its default.
		if (fieldName.equals("AttachId")) {
			this.AttachId = fieldValue;
		}

		if (fieldName.equals("Name")) {
			this.Name = fieldValue;
		}

		if (fieldName.equals("Format")) {
			this.Format = fieldValue;
		}

		// Long.parseLong throws NumberFormatException for text that is not a plain decimal number,
		// and nothing in this class catches it.
		if (fieldName.equals("Size")) {
			this.Size = Long.parseLong(fieldValue);
		}

		if (fieldName.equals("PublishDate")) {
			// The text is reshaped for the Date(String) constructor, so yyyy-MM-ddTHH:mm:ss
			// becomes yyyy/MM/dd HH:mm:ss; text that constructor cannot read makes it throw
			// IllegalArgumentException.
			this.PublishDate = new Date(fieldValue.replace("-", "/").replace(
					"T", " "));
		}

		if (fieldName.equals("Type")) {
			this.Type = Integer.parseInt(fieldValue);
		}

		if (fieldName.equals("Url")) {
			this.Url = fieldValue;
		}
	}

	/**
	 * 解析Xml中所有的Attachment节点，用于SOAP返回值为List<Attachment>的情况</br>
	 * 遇到Result节点后，如果元素类型为<Attachment>，则创建新实体，</br> 然后调用setProperty方法向该实体赋值</br>
	 * 注意，此版本以SAX方式解析交易返回值
	 * 
	 * @param soapxml
	 *            包含Attachment的Xml
	 * @return List<Attachment>
	 */
	public static ArrayList<Attachment> parseArray(String soapxml) {
		final ArrayList<Attachment> list = new ArrayList<Attachment>();
		XmlParser.saxParse(soapxml, new DefaultHandler() {

			// 交易是否开始
			boolean		start	= false;

			// 正在创建中的实体
			Attachment	attach	= null;

			// 当前处理的节点名
			String		nodeName	= null;

			@Override
			public void startElement(String uri, String localName,
					String qName, Attributes attributes) throws SAXException {
				// 到Result节点表明已取到所需数据
				if (localName.endsWith("Result")) {
					// The flag never resets, so each Attachment element after the first
					// Result-suffixed element starts a new entity.
					start = true;
				} else if (start && localName.equals("Attachment")) {
					// 创建新实体
					attach = new Attachment();
					// 将实体存入List
					list.add(attach);
				} else {
					// Any other element becomes the current field name, and its text goes to the
					// most recently created entity.
					nodeName = localName;
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				// Cleared at every end tag so whitespace between a closing tag and the next
				// opening tag is not written into the last field.
				nodeName = null;
			}

			@Override
			public void characters(char[] ch, int start, int length)
					throws SAXException {
				// Inside this method start is the int offset into ch, which hides the handler's
				// boolean flag of the same name.
				if (attach != null && nodeName != null) {
					attach.setProperty(nodeName, new String(ch, start, length));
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
		// The write order must match the read order in CREATOR field for field; PublishDate
		// travels as epoch milliseconds.
		dest.writeString(this.AttachId);
		dest.writeString(this.Name);
		dest.writeString(this.Format);
		dest.writeLong(this.Size);
		dest.writeLong(this.PublishDate.getTime());
		dest.writeInt(this.Type);
		dest.writeString(this.Url);
	}

	public static final Parcelable.Creator<Attachment>	CREATOR	= new Creator<Attachment>() {

																	@Override
																	public Attachment createFromParcel(Parcel source) {
																		Attachment entity = new Attachment();
																		entity.AttachId = source.readString();
																		entity.Name = source.readString();
																		entity.Format = source.readString();
																		entity.Size = source.readLong();
																		entity.PublishDate = new Date(source.readLong());
																		entity.Type = source.readInt();
																		entity.Url = source.readString();
																		return entity;
																	}

																	@Override
																	public Attachment[] newArray(int size) {
																		return new Attachment[size];
																	}
																};

	/**
	 * 以DOM方式解析：每个子节点为一个附件，其子节点名为字段名
	 */
	public static ArrayList<Attachment> parseArray(Node arrayNode) {
		// Each child of arrayNode becomes one entity and each grandchild one field. A field
		// element without a text child is skipped and keeps its default.
		ArrayList<Attachment> ret = new ArrayList<Attachment>();
		for (int c = 0; c < arrayNode.getChildNodes().getLength(); c++) {
			Attachment entity = new Attachment();
			Node targetNode = arrayNode.getChildNodes().item(c);
			for (int i = 0; i < targetNode.getChildNodes().getLength(); i++) {
				Node node = targetNode.getChildNodes().item(i);
				// Only the value of the field's first child is used, which for <Name>x</Name> is
				// the text x.
				if (node.hasChildNodes())
					entity.setProperty(node.getNodeName(), node.getChildNodes()
							.item(0).getNodeValue());
			}
			ret.add(entity);
		}
		return ret;
	}

}
