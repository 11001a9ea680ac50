/*
 * Holds one extended document record together with its attachments, receipt records and answers,
 * and builds it from XML. parse reads a single record with a DOM parser: it finds the record
 * through its DocExId element, sends plain text fields to setProperty and list fields to
 * setObject, which hands the list node to the parseArray(Node) method of Attachment, DocReceive or
 * DocResponse. parseArray(String) instead streams a reply through SAX and fills only the scalar
 * fields of each DocEx it finds.
 */
package com.valmefen.gyoa.entity;

import com.valmefen.gyoa.android.Utility;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 扩展公文
 */
public class DocEx{

	/**
	 * No parser here reads or writes this, so it stays 0 unless a caller assigns it.
	 */
	public long				_id				= 0;

	/**
	 * 公文关联ID
	 */
	public String			DocExId			= "";

	/**
	 * 公文标题
	 */
	public String			Title			= "";

	/**
	 * 公文作者
	 */
	public String			Creator			= "";

	/**
	 * 拟文人姓名
	 */
	public String			CreatorName		= "";

	/**
	 * 创建时间
	 */
	public Date				CreateDate		= new Date();

	public String			Content			= "";

	/**
	 * 检索关键字
	 */
	public String			Keyword			= "";

	/**
	 * 接收人总数
	 */
	public int				Total			= 0;

	/**
	 * 已签收人数
	 */
	public int				Recipients		= 0;

	/**
	 * 此用户已签收
	 */
	public boolean			IsReceive		= false;

	/**
	 * 公文附件
	 */
	public ArrayList<Attachment>	Attachments		= null;

	/**
	 * 公文接收情况
	 */
	public ArrayList<DocReceive>	ReceiveStatus	= null;

	/**
	 * 回答
	 */
	public ArrayList<DocResponse>	Responses		= null;

	/**
	 * 按键名设置键值
	 */
	public void setProperty(String fieldName, String fieldValue) {
		if (fieldName.equals("DocExId")) {
			this.DocExId = fieldValue;
		}

		if (fieldName.equals("Title")) {
			this.Title = fieldValue;
			Utility.println("fieldName.equals(Title):" + fieldValue);
		}

		if (fieldName.equals("Creator")) {
			this.Creator = fieldValue;
		}

		if (fieldName.equals("CreatorName")) {
			this.CreatorName = fieldValue;
		}

		if (fieldName.equals("CreateDate")) {
			Utility.println("fieldName.equals(CreateDate):" + fieldValue);
			this.CreateDate = new Date(fieldValue.replace("-", "/").replace(
					"T", " "));
		}

		if (fieldName.equals("Content")) {
			this.Content = fieldValue;
		}

		if (fieldName.equals("Keyword")) {
			this.Keyword = fieldValue;
		}

		if (fieldName.equals("Total")) {
			// Integer.parseInt throws NumberFormatException on non-numeric text; parse does not
			// catch it, so it reaches the caller.
			this.Total = Integer.parseInt(fieldValue);
		}

		if (fieldName.equals("Recipients")) {
			this.Recipients = Integer.parseInt(fieldValue);
		}

		if (fieldName.equals("IsReceive")) {
			// Boolean.parseBoolean gives true only for the text true in any letter case; any other
			// text, such as 1, gives false.
			this.IsReceive = Boolean.parseBoolean(fieldValue);
		}
	}

	/**
	 * Names other than these three are ignored and leave that list null.
	 */
	public void setObject(String fieldName, Node fieldNode) {
		if (fieldName.equals("Attachments")) {
			this.Attachments = Attachment.parseArray(fieldNode);
		}

		if (fieldName.equals("ReceiveStatus")) {
			this.ReceiveStatus = DocReceive.parseArray(fieldNode);
		}

		if (fieldName.equals("Responses")) {
			this.Responses = DocResponse.parseArray(fieldNode);
		}
	}

	/**
	 * 解析得到DocEx列表
	 */
	public static ArrayList<DocEx> parseArray(String inXml) {
		// Only setProperty is called here, so Attachments, ReceiveStatus and Responses stay null
		// on every DocEx this returns.
		final ArrayList<DocEx> list = new ArrayList<DocEx>();
		XmlParser.saxParse(inXml, new DefaultHandler() {

			boolean		start		= false;
			DocEx		doc			= null;
			String		nodeName	= null;

			@Override
			public void startElement(String uri, String localName,
					String qName, Attributes attributes) throws SAXException {
				if (localName.endsWith("Result")) {
					start = true;
				} else if (start && localName.equals("DocEx")) {
					doc = new DocEx();
					list.add(doc);
				} else {
					nodeName = localName;
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				nodeName = null;
			}

			@Override
			public void characters(char[] ch, int start, int length)
					throws SAXException {
				if (doc != null && nodeName != null) {
					doc.setProperty(nodeName, new String(ch, start, length));
				}
			}
		});
		return list;
	}

	public static DocEx parse(String inXml) {
		// The result is created up front and returned even when parsing stops with a parser or I/O
		// error, which is only printed, so a caller may get a record holding just the fields read
		// before the error.
		DocEx result = new DocEx();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// 禁止解析外部实体
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// 解析器不支持时保持默认设置
		}
		try {
			InputSource is = new InputSource(new StringReader(inXml));
			DocumentBuilder db = dbf.newDocumentBuilder();
			org.w3c.dom.Document doc = db.parse(is);
			if (doc.getElementsByTagName("DocExId").getLength() > 0) {
				// The record is taken as the parent of the first DocExId element. Without any
				// DocExId the result keeps its defaults.
				Node subNodes = doc.getElementsByTagName("DocExId").item(0)
						.getParentNode();
				for (int i = 0; i < subNodes.getChildNodes().getLength(); i++) {
					Node item = subNodes.getChildNodes().item(i);
					Utility.println(item.getNodeName());
					if (item.hasChildNodes()) {
						// 首个子节点仍有子节点时为列表字段，否则为普通字段
						if (item.getChildNodes().item(0)
								.hasChildNodes()) {
							// For example <Attachments><Attachment>…</Attachment></Attachments>
							// has an element as first child that has children of its own, so it
							// lands here, while <Title>abc</Title> has a bare text child and goes
							// to setProperty.
							result.setObject(item.getNodeName(), item);
						} else {
							result.setProperty(item.getNodeName(), item
									.getChildNodes().item(0).getNodeValue());
						}
					}
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
}
