/*
 * Implements VCDOMFactory by handing each call, with its arguments unchanged, to the static method
 * of the same name in DOMUtils and returning that result directly. The class has no fields, so its
 * results, including those for null input or absent elements, are exactly those of DOMUtils. Code
 * written against the interface can use an instance of this class instead of calling DOMUtils
 * statically.
 */
package com.torrotix.ds.subsys.deploy;

import com.torrotix.commons.xml.DOMUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class VCDOMUtilFactory implements VCDOMFactory {

    /**
     * Exceptions from DOMUtils reach the caller without being caught or wrapped.
     */
    @Override
    public Document loadDocument(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        return DOMUtils.loadDocument(in);
    }

    @Override
    public Element getFirstChild(Element parent, String name) {
        return DOMUtils.getFirstChild(parent, name);
    }

    @Override
    public String getAttribute(Element element, String name) {
        return DOMUtils.getAttribute(element, name);
    }

    @Override
    public List<Element> getChildElementList(Element parent, String name) {
        return DOMUtils.getChildElementList(parent, name);
    }

    @Override
    public Document loadDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
        return DOMUtils.loadDocument(xml);
    }

    @Override
    public String getChildText(Element element) {
        return DOMUtils.getChildText(element);
    }

    @Override
    public Element getFirstChildElement(Element parent) {
        return DOMUtils.getFirstChildElement(parent);
    }

    @Override
    public String documentToString(Document doc) {
        return DOMUtils.documentToString(doc);
    }

    /**
     * This one-argument overload maps to the matching one-argument DOMUtils method, just as the
     * named form above maps to its two-argument counterpart.
     */
    @Override
    public List<Element> getChildElementList(Element parent) {
        return DOMUtils.getChildElementList(parent);
    }

    @Override
    public String getFirstChildText(Element parent, String name) {
        return DOMUtils.getFirstChildText(parent, name);
    }

}
