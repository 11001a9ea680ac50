/*
 * Extracts plain string values from XML responses with SAX handlers run through
 * XmlParser.saxParse, and writes string arrays back as string-element text. parse reads the text
 * of a Result element, and parseArray reads the string children that follow it.
 */
package com.valmefen.gyoa.entity;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StringResult {
	/**
	 * Collects only text lying directly inside a Result element before any child starts, joining
	 * the chunks. For <XResult>abc</XResult> the result is "abc"; with no Result element it is
	 * empty.
	 */
	public static String parse(String xml){
		final StringBuilder ret = new StringBuilder();
		
		DefaultHandler handler = new DefaultHandler(){
			String nodeName = null;
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes)throws SAXException {
				if(localName.endsWith("Result")){
					nodeName = localName;
					return;
				}
				
				nodeName = null;
			}
			
			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				nodeName = null;
			}

			@Override
			public void characters(char[] ch, int start, int length)throws SAXException {
				if(nodeName != null){
					ret.append(new String(ch, start, length));
				}
			}
		};
		XmlParser.saxParse(xml, handler);
		return ret.toString();
	}
	public static String[] parseArray(String xml){
		String[] ret = null;
		
		final ArrayList<StringBuilder> list = new ArrayList<StringBuilder>();
		DefaultHandler handler = new DefaultHandler(){
			boolean start = false;
			StringBuilder nodeValue = null;
			String nodeName = null;
			public void startElement(String uri, String localName, String qName, Attributes attributes)throws SAXException {
				if(localName.endsWith("Result")){
					start = true;
					return;
				}
				// The match ignores case, so String also starts a new entry; later text in any
				// element goes to the newest entry.
				if(start && localName.toLowerCase().equals("string")){
					nodeValue = new StringBuilder();
					list.add(nodeValue);
				}
				nodeName = localName;
			}
			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				nodeName = null;
			}

			@Override
			public void characters(char[] ch, int start, int length)throws SAXException {
				if(nodeName != null && nodeValue != null){
					nodeValue.append(new String(ch, start, length));
				}
			}
		};
		
		XmlParser.saxParse(xml, handler);
		
		// If no string elements were found, the method returns null rather than an empty array.
		if(list.size() > 0){
			ret = new String[list.size()];
			for(int i = 0; i < list.size(); i++){
				ret[i] = list.get(i).toString();
			}
		}
		
		return ret;
	}
	/**
	 * Wraps each item in string tags without escaping; a null item becomes "null" and a null array
	 * throws NullPointerException.
	 */
	public static String toString(String[] strings){
		StringBuilder sb = new StringBuilder();

		for(String item : strings){
			sb.append("<string>");
			    sb.append(item);
			sb.append("</string>");
		}
		
		return sb.toString();
	}
}
