/*
 * Declares the XML operations the deploy code relies on: parsing a DOM Document from a stream or a
 * string, finding child elements by name or in order, reading attributes and element text, and
 * turning a Document back into a string.
 */
package com.torrotix.ds.subsys.deploy;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public interface VCDOMFactory {

    /**
     * Both loadDocument forms declare parser-setup, parse and I/O failures as checked exceptions
     * that callers must handle or pass on.
     */
    Document loadDocument(InputStream in) throws ParserConfigurationException, SAXException, IOException;

    Element getFirstChild(Element parent, String name);

    String getAttribute(Element element, String name);

    List<Element> getChildElementList(Element parent, String name);

    Document loadDocument(String xml) throws ParserConfigurationException, SAXException, IOException;

    String getChildText(Element element);

    Element getFirstChildElement(Element parent);

    String documentToString(Document doc);

    List<Element> getChildElementList(Element parent);

    String getFirstChildText(Element parent, String name);

}
