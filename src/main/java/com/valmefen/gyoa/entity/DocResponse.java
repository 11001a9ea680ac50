/*
 * Holds one answer to a document: the document and recipient it belongs to, the message text and
 * when it was written. parseArray(String) builds a list from a SAX reply, adding a DocResponse for
 * each DocResponse element after the first Result-suffixed element, and parseArray(Node) builds
 * one from a DOM list node that DocEx.setObject passes in. setProperty maps element names to
 * fields for both, and the Parcelable methods copy the five fields in a fixed order.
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
 * 回答信息
 */
public class DocResponse implements Parcelable {

	public String	DocExId	= "";

	public String	RecipientId	= "";

	public String	RecipientName	= "";

	public String	Message	= "";

	public Date		CreateDate	= new Date();

	/**
	 * 按键名设置键值
	 */
	public void setProperty(String fieldName, String fieldValue) {
		// Independent checks: a name that matches none of them is ignored.
		if (fieldName.equals("DocExId")) {
			this.DocExId = fieldValue;
		}

		if (fieldName.equals("RecipientId")) {
			this.RecipientId = fieldValue;
		}

		if (fieldName.equals("RecipientName")) {
			this.RecipientName = fieldValue;
		}

		if (fieldName.equals("Message")) {
			this.Message = fieldValue;
		}

		if (fieldName.equals("CreateDate")) {
			// Turns yyyy-MM-ddTHH:mm:ss into yyyy/MM/dd HH:mm:ss for the Date(String) constructor,
			// which throws IllegalArgumentException on text it cannot read.
			this.CreateDate = new Date(fieldValue.replace("-", "/").replace(
					"T", " "));
		}
	}

	/**
	 * 解析Xml中所有的DocResponse节点，用于SOAP返回值为List<DocResponse>的情况</br>
	 * 遇到Result节点后，如果元素类型为<DocResponse>，则创建新实体，</br> 然后调用setProperty方法向该实体赋值</br>
	 * 注意，此版本以SAX方式解析交易返回值
	 * 
	 * @param soapxml
	 *            包含DocResponse的Xml
	 * @return List<DocResponse>
	 */
	public static ArrayList<DocResponse> parseArray(String soapxml) {
		final ArrayList<DocResponse> list = new ArrayList<DocResponse>();
		XmlParser.saxParse(soapxml, new DefaultHandler() {

			// 交易是否开始
			boolean		start	= false;

			// 正在创建中的实体
			DocResponse	response	= null;

			// 当前处理的节点名
			String		nodeName	= null;

			@Override
			public void startElement(String uri, String localName,
					String qName, Attributes attributes) throws SAXException {
				// 到Result节点表明已取到所需数据
				if (localName.endsWith("Result")) {
					// The flag is never cleared, so DocResponse elements count only after the
					// first Result-suffixed element.
					start = true;
				} else if (start && localName.equals("DocResponse")) {
					// 创建新实体
					response = new DocResponse();
					// 将实体存入List
					list.add(response);
				} else {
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
				// The int parameter start hides the handler's flag of the same name here.
				if (response != null && nodeName != null) {
					response.setProperty(nodeName, new String(ch, start, length));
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
		// CreateDate is never null at this point because it starts as a Date and setProperty and
		// CREATOR only assign new ones, so getTime always has an object to read.
		dest.writeString(this.DocExId);
		dest.writeString(this.RecipientId);
		dest.writeString(this.RecipientName);
		dest.writeString(this.Message);
		dest.writeLong(this.CreateDate.getTime());
	}

	public static final Parcelable.Creator<DocResponse>	CREATOR	= new Creator<DocResponse>() {

																	@Override
																	public DocResponse createFromParcel(Parcel source) {
																		DocResponse entity = new DocResponse();
																		entity.DocExId = source.readString();
																		entity.RecipientId = source.readString();
																		entity.RecipientName = source.readString();
																		entity.Message = source.readString();
																		// Rebuilds the Date from the milliseconds that
																		// writeToParcel wrote.
																		entity.CreateDate = new Date(source.readLong());
																		return entity;
																	}

																	@Override
																	public DocResponse[] newArray(int size) {
																		return new DocResponse[size];
																	}
																};

	/**
	 * 以DOM方式解析：每个子节点为一条回答，其子节点名为字段名
	 */
	public static ArrayList<DocResponse> parseArray(Node arrayNode) {
		// Each child of arrayNode is one answer and each grandchild one field. A field
		// element without a text child is skipped and keeps its default.
		ArrayList<DocResponse> ret = new ArrayList<DocResponse>();
		for (int c = 0; c < arrayNode.getChildNodes().getLength(); c++) {
			DocResponse entity = new DocResponse();
			Node targetNode = arrayNode.getChildNodes().item(c);
			for (int i = 0; i < targetNode.getChildNodes().getLength(); i++) {
				Node node = targetNode.getChildNodes().item(i);
				if (node.hasChildNodes())
					entity.setProperty(node.getNodeName(), node.getChildNodes()
							.item(0).getNodeValue());
			}
			ret.add(entity);
		}
		return ret;
	}

}
