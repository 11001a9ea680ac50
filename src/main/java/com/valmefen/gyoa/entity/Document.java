/*
 * Holds one document record (ids, flow, title, creator, creation and last step times, transactor,
 * a catalog code and an action value), filled from SAX replies and copied through a Parcel.
 * parseArray collects a Document for each Document element after the first element whose name ends
 * in Result, while parse fills one instance from every matching element in the reply; both route
 * text through setProperty. The ACTION_ constants are the thirteen distinct powers of two from 1
 * to 4096, so any combination ORs into one int without overlap: ACTION_SIGNIN | ACTION_DELETE is
 * 17, and 17 & ACTION_DELETE is non-zero.
 */
package com.valmefen.gyoa.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 公文
 */
public class Document implements Parcelable {

	/**
	 * 签收
	 */
	public static final int	ACTION_SIGNIN		= 1;

	/**
	 * 发送
	 */
	public static final int	ACTION_SEND			= 2;

	/**
	 * 取消
	 */
	public static final int	ACTION_CANCEL		= 4;

	/**
	 * 撤回
	 */
	public static final int	ACTION_BACK			= 8;

	/**
	 * 删除
	 */
	public static final int	ACTION_DELETE		= 16;

	/**
	 * 插入步骤
	 */
	public static final int	ACTION_INSERTSTEP	= 256;

	/**
	 * 删除步骤
	 */
	public static final int	ACTION_DELETESTEP	= 512;

	/**
	 * 绑定会议成员
	 */
	public static final int	ACTION_BINDMEMBER	= 1024;
	
	/**
	 * 重叠签批
	 */
	public static final int ACTION_OVERLEAP = 2048;

	/**
	 * 会签
	 */
	public static final int	ACTION_SENDHQ		= 4096;

	/**
	 * 传阅
	 */
	public static final int	ACTION_CIRCULATE	= 32;
	
	/**
	 * 归档
	 */
	public static final int ACTION_ARCHIVE = 128;
	
	/**
	 * 完结
	 */
	public static final int ACTION_FINISH = 64;

	/**
	 * Not parsed or parcelled, so it is 0 on every instance built by parse, parseArray or CREATOR.
	 */
	public long				_id					= 0;

	public String			DocumentId			= "";

	public String			FlowId				= "";

	public String			FlowName			= "";

	public String			Title				= "";

	public String			Creator				= "";

	public String			CreatorName			= "";

	public Date				CreateDate			= new Date();

	public String			StepId				= "";

	public Date				LastStepTime		= new Date();

	public String			Transactor			= "";

	public int				Catalog				= 0;

	public int				ActionSet			= 0;

	/**
	 * 按键名设置键值
	 */
	public void setProperty(String fieldName, String fieldValue) {
		if (fieldName.equals("DocumentId")) {
			this.DocumentId = fieldValue;
		}

		if (fieldName.equals("FlowId")) {
			this.FlowId = fieldValue;
		}

		if (fieldName.equals("FlowName")) {
			this.FlowName = fieldValue;
		}

		if (fieldName.equals("Title")) {
			this.Title = fieldValue;
		}

		if (fieldName.equals("Creator")) {
			this.Creator = fieldValue;
		}

		if (fieldName.equals("CreatorName")) {
			this.CreatorName = fieldValue;
		}

		if (fieldName.equals("CreateDate")) {
			// yyyy-MM-ddTHH:mm:ss becomes yyyy/MM/dd HH:mm:ss for Date(String); LastStepTime below
			// is reshaped the same way.
			this.CreateDate = new Date(fieldValue.replace("-", "/").replace(
					"T", " "));
		}

		if (fieldName.equals("StepId")) {
			this.StepId = fieldValue;
		}

		if (fieldName.equals("LastStepTime")) {
			this.LastStepTime = new Date(fieldValue.replace("-", "/").replace(
					"T", " "));
		}

		if (fieldName.equals("Transactor")) {
			this.Transactor = fieldValue;
		}

		if (fieldName.equals("Catalog")) {
			// Integer.parseInt throws NumberFormatException on non-numeric text; parseArray
			// swallows it, parse does not.
			this.Catalog = Integer.parseInt(fieldValue);
		}

		if (fieldName.equals("ActionSet")) {
			this.ActionSet = Integer.parseInt(fieldValue);
		}
	}

	/**
	 * 解析Xml中所有的Document节点，用于SOAP返回值为List<Document>的情况</br>
	 * 遇到Result节点后，如果元素类型为<Document>，则创建新实体，</br> 然后调用setProperty方法向该实体赋值</br>
	 * 注意，此版本以SAX方式解析交易返回值
	 * 
	 * @param soapxml
	 *            包含Document的Xml
	 * @return List<Document>
	 */
	public static ArrayList<Document> parseArray(String soapxml) {
		final ArrayList<Document> list = new ArrayList<Document>();
		XmlParser.saxParse(soapxml, new DefaultHandler() {

			// 交易是否开始
			boolean		start	= false;

			// 正在创建中的实体
			Document	doc		= null;

			// 当前处理的节点名
			String		nodeName	= null;

			@Override
			public void startElement(String uri, String localName,
					String qName, Attributes attributes) throws SAXException {
				// 到Result节点表明已取到所需数据
				if (localName.endsWith("Result")) {
					start = true;
				} else if (start && localName.equals("Document")) {
					// 创建新实体
					doc = new Document();
					// 将实体存入List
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
				// Any exception from setProperty, such as a bad number or date, is swallowed, so
				// that field keeps its previous value and parsing goes on with the next callback.
				try {
					// Here start is the offset into ch, not the handler's flag.
					if (doc != null && nodeName != null) {
						doc.setProperty(nodeName, new String(ch, start, length));
					}
				} catch (Exception e) {

				}
			}
		});
		return list;
	}

	/**
	 * This handler does not look for a Document element, and characters checks only nodeName, so
	 * the text of any element whose name matches a field, anywhere in the reply, is written into
	 * doc; a later match overwrites an earlier one.
	 */
	public static Document parse(String soapxml) {
		final Document doc = new Document();
		XmlParser.saxParse(soapxml, new DefaultHandler() {

			// 交易是否开始
			boolean	start	= false;

			// 当前处理的节点名
			String	nodeName	= null;

			@Override
			public void startElement(String uri, String localName,
					String qName, Attributes attributes) throws SAXException {
				// 到Result节点表明已取到所需数据
				if (localName.endsWith("Result")) {
					start = true;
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
				// Each text chunk is echoed to standard output before it is applied.
				System.out.println(new String(ch, start, length));
				if (doc != null && nodeName != null) {
					// Unlike in parseArray, errors from setProperty are not caught in this
					// handler.
					doc.setProperty(nodeName, new String(ch, start, length));
				}
			}
		});
		return doc;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Twelve values in this order; createFromParcel reads them back in the same order, and
		// both dates travel as epoch milliseconds.
		dest.writeString(this.DocumentId);
		dest.writeString(this.FlowId);
		dest.writeString(this.FlowName);
		dest.writeString(this.Title);
		dest.writeString(this.Creator);
		dest.writeString(this.CreatorName);
		dest.writeLong(this.CreateDate.getTime());
		dest.writeString(this.StepId);
		dest.writeLong(this.LastStepTime.getTime());
		dest.writeString(this.Transactor);
		dest.writeInt(this.Catalog);
		dest.writeInt(this.ActionSet);
	}

	public static final Parcelable.Creator<Document>	CREATOR	= new Creator<Document>() {

																	@Override
																	public Document createFromParcel(Parcel source) {
																		Document entity = new Document();
																		entity.DocumentId = source.readString();
																		entity.FlowId = source.readString();
																		entity.FlowName = source.readString();
																		entity.Title = source.readString();
																		entity.Creator = source.readString();
																		entity.CreatorName = source.readString();
																		entity.CreateDate = new Date(source.readLong());
																		entity.StepId = source.readString();
																		entity.LastStepTime = new Date(source.readLong());
																		entity.Transactor = source.readString();
																		entity.Catalog = source.readInt();
																		entity.ActionSet = source.readInt();
																		return entity;
																	}

																	@Override
																	public Document[] newArray(int size) {
																		return new Document[size];
																	}
																};
}
