/*
 * Holds one department with its id, its name and the id and name of its master, filled from a SAX
 * reply and copied through a Parcel. parseArray creates a Department for each Department element
 * that follows the first element whose name ends in Result, and routes the text of every other
 * element through setProperty into the newest one; the handler keeps its flag, current entity and
 * field name across callbacks.
 */
package com.valmefen.gyoa.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 部门
 */
public class Department implements Parcelable {

	public String	DeptId		= "";
	public String	DeptName	= "";
	public String	MasterId	= "";
	public String	MasterName	= "";
	/**
	 * Entity is neither set by setProperty nor written to the Parcel, so every copy rebuilt by
	 * CREATOR has true here whatever the sender held.
	 */
	public boolean Entity = true;
	
	/**
	 * 按键名设置键值
	 */
	public void setProperty(String fieldName, String fieldValue) {
		// Only these four names are recognised; any other element name, Entity included, is
		// ignored.
		if (fieldName.equals("DeptId")) {
			this.DeptId = fieldValue;
		}

		if (fieldName.equals("DeptName")) {
			this.DeptName = fieldValue;
		}
		
		if (fieldName.equals("MasterId")) {
			this.MasterId = fieldValue;
		}

		if (fieldName.equals("MasterName")) {
			this.MasterName = fieldValue;
		}
	}

	/**
	 * 解析Xml中所有的Department节点，用于SOAP返回值为List<Department>的情况</br>
	 * 遇到Result节点后，如果元素类型为<Department>，则创建新实体，</br> 然后调用setProperty方法向该实体赋值</br>
	 * 注意，此版本以SAX方式解析交易返回值
	 * 
	 * @param soapxml
	 *            包含Department的Xml
	 * @return List<Department>
	 */
	public static ArrayList<Department> parseArray(String soapxml) {
		final ArrayList<Department> list = new ArrayList<Department>();
		XmlParser.saxParse(soapxml, new DefaultHandler() {

			// 交易是否开始
			boolean		start	= false;

			// 正在创建中的实体
			Department	dept	= null;

			// 当前处理的节点名
			String		nodeName	= null;

			@Override
			public void startElement(String uri, String localName,
					String qName, Attributes attributes) throws SAXException {
				// 到Result节点表明已取到所需数据
				if (localName.endsWith("Result")) {
					start = true;
				} else if (start && localName.equals("Department")) {
					// 创建新实体
					dept = new Department();
					// 将实体存入List
					list.add(dept);
				} else {
					nodeName = localName;
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				// Reset at each end tag so text that follows a closed field is not written into
				// it.
				nodeName = null;
			}

			@Override
			public void characters(char[] ch, int start, int length)
					throws SAXException {
				// Here start is the offset into ch, not the handler's flag.
				if (dept != null && nodeName != null) {
					dept.setProperty(nodeName, new String(ch, start, length));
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
		// Four strings in this order; createFromParcel must read them back in the same order.
		dest.writeString(this.DeptId);
		dest.writeString(this.DeptName);
		dest.writeString(this.MasterId);
		dest.writeString(this.MasterName);
	}

	public static final Parcelable.Creator<Department>	CREATOR	= new Creator<Department>() {

																	@Override
																	public Department createFromParcel(Parcel source) {
																		Department entity = new Department();
																		entity.DeptId = source.readString();
																		entity.DeptName = source.readString();
																		entity.MasterId = source.readString();
																		entity.MasterName = source.readString();
																		return entity;
																	}

																	@Override
																	public Department[] newArray(int size) {
																		return new Department[size];
																	}
																};

}
