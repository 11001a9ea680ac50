/*
 * Parses an XML string with a namespace-aware SAX parser and forwards start tags, end tags and
 * text to the caller's handler through a wrapping handler. The wrapper collects text in a buffer
 * and releases it just before the next start or end tag. Only these three callbacks are passed on;
 * document, prefix and whitespace callbacks stay with the wrapper.
 */
package com.valmefen.gyoa.entity;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Runs a SAX handler over a server answer, namespace-aware so that handlers read localName.
 * A parser may split an element's text (at each entity, say); the handler is given it in one
 * characters() call, before the next startElement or endElement.
 */
public class XmlParser {
	public static void saxParse(String xml, final DefaultHandler handler) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
				// The text buffer lives for one parse, because a new wrapper is made for each
				// call.
				private final StringBuilder text = new StringBuilder();

				// The buffer is emptied before the handler is called, so each run of text is
				// delivered once, and a handler that throws leaves nothing behind.
				private void flush() throws SAXException {
					if (text.length() > 0) {
						char[] ch = text.toString().toCharArray();
						text.setLength(0);
						handler.characters(ch, 0, ch.length);
					}
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					// Text between tags, such as whitespace before a child element, also reaches
					// the handler, just before that tag's event.
					flush();
					handler.startElement(uri, localName, qName, attributes);
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					flush();
					handler.endElement(uri, localName, qName);
				}

				// Text is only collected here; it reaches the handler when the next tag event
				// calls flush.
				@Override
				public void characters(char[] ch, int start, int length) {
					text.append(ch, start, length);
				}
			});
		} catch (Exception e) {
			// Any parse or handler failure is printed and swallowed. The handler keeps whatever
			// events came before the failure, and the caller is not told.
			e.printStackTrace();
		}
	}
}
