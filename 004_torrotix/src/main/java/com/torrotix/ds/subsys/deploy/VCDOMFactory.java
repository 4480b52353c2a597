package com.torrotix.ds.subsys.deploy;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Instance-based access to the XML DOM helpers, so code holding this type can be given another
 * implementation instead of being tied to the static helper calls.
 */
public interface VCDOMFactory {

    Document loadDocument(InputStream request) throws ParserConfigurationException, SAXException, IOException;

    Element getFirstChild(Element element, String pluginElement);

    String getAttribute(Element element, String pluginTypeAttribute);

    List<Element> getChildElementList(Element pathDeleted, String pathEntry);

    Document loadDocument(String childText) throws ParserConfigurationException, SAXException, IOException;

    String getChildText(Element propBase);

    Element getFirstChildElement(Element topElement);

    String documentToString(Document doc);

    List<Element> getChildElementList(Element element);

    String getFirstChildText(Element conversionPluginElement, String pluginPath);

}
