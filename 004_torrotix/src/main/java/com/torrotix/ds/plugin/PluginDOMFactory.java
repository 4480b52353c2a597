/*
 * Declares XML DOM operations behind an interface: parsing an input stream into a Document, and
 * fetching a named first child, its text, an element's child text, or every child element with a
 * given name.
 */
package com.torrotix.ds.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public interface PluginDOMFactory {

	public Document loadDocument(InputStream is)
			throws ParserConfigurationException, SAXException, IOException;

	public String getFirstChildText(Element pluginElement, String childName);

	public Element getFirstChild(Element parent, String childName);

	public String getChildText(Element element);
	
	public List<Element> getChildElementList(Element parent, String childName);

}
