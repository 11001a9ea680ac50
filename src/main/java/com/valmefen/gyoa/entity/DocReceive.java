/*
 * Holds one recipient's receipt state for a document: who the recipient is, whether they received
 * it and when. parseArray(String) streams a SAX reply and creates a record for each DocReceive
 * element after the first Result-suffixed element, while parseArray(Node) walks a DOM list node
 * passed in by DocEx.setObject. Both pass each field's text to setProperty, and the Parcelable
 * methods copy the five fields in one fixed order.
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

/**
 * 接收
 */
public class DocReceive implements Parcelable {

	public String	DocExId		= "";

	public String	RecipientId	= "";

	public String	RecipientName	= "";

	/**
	 * A boxed Boolean that writeToParcel unboxes, so it must not be set to null; setProperty and
	 * CREATOR only ever assign true or false.
	 */
	public Boolean	IsReceive	= false;

	public Date		ReceiveDate	= new Date();

	/**
	 * 按键名设置键值
	 */
	public void setProperty(String fieldName, String fieldValue) {
		if (fieldName.equals("DocExId")) {
			this.DocExId = fieldValue;
		}

		if (fieldName.equals("RecipientId")) {
			this.RecipientId = fieldValue;
		}

		if (fieldName.equals("RecipientName")) {
			this.RecipientName = fieldValue;
		}

		if (fieldName.equals("IsReceive")) {
			// True only for the text true in any letter case; 1 or yes give false.
			this.IsReceive = Boolean.parseBoolean(fieldValue);
		}

		if (fieldName.equals("ReceiveDate")) {
			// yyyy-MM-ddTHH:mm:ss becomes yyyy/MM/dd HH:mm:ss before Date(String) reads it, and
			// that constructor throws IllegalArgumentException on text it cannot parse.
			this.ReceiveDate = new Date(fieldValue.replace("-", "/").replace(
					"T", " "));
		}
	}

	/**
	 * 解析Xml中所有的DocReceive节点，用于SOAP返回值为List<DocReceive>的情况</br>
	 * 遇到Result节点后，如果元素类型为<DocReceive>，则创建新实体，</br> 然后调用setProperty方法向该实体赋值</br>
	 * 注意，此版本以SAX方式解析交易返回值
	 * 
	 * @param soapxml
	 *            包含DocReceive的Xml
	 * @return List<DocReceive>
	 */
	public static ArrayList<DocReceive> parseArray(String soapxml) {
		final ArrayList<DocReceive> list = new ArrayList<DocReceive>();
		XmlParser.saxParse(soapxml, new DefaultHandler() {

			// 交易是否开始
			boolean		start	= false;

			// 正在创建中的实体
			DocReceive	status	= null;

			// 当前处理的节点名
			String		nodeName	= null;

			@Override
			public void startElement(String uri, String localName,
					String qName, Attributes attributes) throws SAXException {
				// 到Result节点表明已取到所需数据
				if (localName.endsWith("Result")) {
					// Once set, the flag stays set for the rest of the reply.
					start = true;
				} else if (start && localName.equals("DocReceive")) {
					// 创建新实体
					status = new DocReceive();
					// 将实体存入List
					list.add(status);
				} else {
					// Before the first DocReceive element status is null, so characters drops text
					// for these names.
					nodeName = localName;
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				// Cleared at each end tag so whitespace between elements is not taken as a field
				// value.
				nodeName = null;
			}

			@Override
			public void characters(char[] ch, int start, int length)
					throws SAXException {
				// Here start is the offset into ch, hiding the handler's flag.
				if (status != null && nodeName != null) {
					status.setProperty(nodeName, new String(ch, start, length));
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
		dest.writeString(this.DocExId);
		dest.writeString(this.RecipientId);
		dest.writeString(this.RecipientName);
		// The flag travels as one byte, 1 for true and 0 for false, and CREATOR turns any positive
		// byte back into true.
		dest.writeByte(this.IsReceive ? (byte) 1 : (byte) 0);
		dest.writeLong(this.ReceiveDate.getTime());
	}

	public static final Parcelable.Creator<DocReceive>	CREATOR	= new Creator<DocReceive>() {

																	@Override
																	public DocReceive createFromParcel(Parcel source) {
																		DocReceive entity = new DocReceive();
																		entity.DocExId = source.readString();
																		entity.RecipientId = source.readString();
																		entity.RecipientName = source.readString();
																		entity.IsReceive = source.readByte() > 0;
																		entity.ReceiveDate = new Date(source.readLong());
																		return entity;
																	}

																	@Override
																	public DocReceive[] newArray(int size) {
																		return new DocReceive[size];
																	}
																};

	/**
	 * 以DOM方式解析：每个子节点为一条接收记录，其子节点名为字段名
	 */
	public static ArrayList<DocReceive> parseArray(Node arrayNode) {
		// Each child of arrayNode is one record and each grandchild one field. A field
		// element without a text child is skipped and keeps its default.
		ArrayList<DocReceive> ret = new ArrayList<DocReceive>();
		for (int c = 0; c < arrayNode.getChildNodes().getLength(); c++) {
			DocReceive entity = new DocReceive();
			Node targetNode = arrayNode.getChildNodes().item(c);
			for (int i = 0; i < targetNode.getChildNodes().getLength(); i++) {
				Node node = targetNode.getChildNodes().item(i);
				// For <RecipientName>x</RecipientName> the first child's value is the text x; when
				// the first child is an element its node value is null.
				if (node.hasChildNodes())
					entity.setProperty(node.getNodeName(), node.getChildNodes()
							.item(0).getNodeValue());
			}
			ret.add(entity);
		}
		return ret;
	}

}
