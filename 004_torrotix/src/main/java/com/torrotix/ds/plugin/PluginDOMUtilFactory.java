/*
 * Implements PluginDOMFactory by passing each call unchanged to the matching static DOMUtils
 * method, so results for missing children or malformed input are whatever DOMUtils produces.
 */
package com.torrotix.ds.plugin;

import com.torrotix.commons.xml.DOMUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class PluginDOMUtilFactory implements PluginDOMFactory {

	@Override
	public Document loadDocument(InputStream is)
			throws ParserConfigurationException, SAXException, IOException {
		// Parser configuration, SAX and I/O exceptions from DOMUtils reach the caller as declared,
		// without wrapping.
		return DOMUtils.loadDocument(is);
	}

	@Override
	public String getFirstChildText(Element pluginElement, String childName) {
		return DOMUtils.getFirstChildText(pluginElement, childName);
	}

	@Override
	public Element getFirstChild(Element parent, String childName) {
		return DOMUtils.getFirstChild(parent, childName);
	}

	@Override
	public String getChildText(Element element) {
		return DOMUtils.getChildText(element);
	}

	@Override
	public List<Element> getChildElementList(Element parent, String childName) {
		return DOMUtils.getChildElementList(parent, childName);
	}

}
