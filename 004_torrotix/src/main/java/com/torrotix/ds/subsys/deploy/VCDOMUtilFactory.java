package com.torrotix.ds.subsys.deploy;

import com.torrotix.commons.xml.DOMUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Default implementation. Each method passes its arguments unchanged to the DOMUtils static method
 * of the same name and returns that result as is. Nothing adds null checks or caching, so empty,
 * missing or malformed input behaves exactly as it does in DOMUtils.
 */
public class VCDOMUtilFactory implements VCDOMFactory {

    /**
     * Parser and I/O exceptions reach the caller untouched, because nothing here catches or wraps
     * them.
     */
    @Override
    public Document loadDocument(InputStream request) throws ParserConfigurationException, SAXException, IOException {
        return DOMUtils.loadDocument(request);
    }

    @Override
    public Element getFirstChild(Element element, String pluginElement) {
        return DOMUtils.getFirstChild(element, pluginElement);
    }

    @Override
    public String getAttribute(Element element, String pluginTypeAttribute) {
        return DOMUtils.getAttribute(element, pluginTypeAttribute);
    }

    @Override
    public List<Element> getChildElementList(Element pathDeleted, String pathEntry) {
        return DOMUtils.getChildElementList(pathDeleted, pathEntry);
    }

    @Override
    public Document loadDocument(String childText) throws ParserConfigurationException, SAXException, IOException {
        return DOMUtils.loadDocument(childText);
    }

    @Override
    public String getChildText(Element propBase) {
        return DOMUtils.getChildText(propBase);
    }

    @Override
    public Element getFirstChildElement(Element topElement) {
        return DOMUtils.getFirstChildElement(topElement);
    }

    @Override
    public String documentToString(Document doc) {
        return DOMUtils.documentToString(doc);
    }

    @Override
    public List<Element> getChildElementList(Element element) {
        return DOMUtils.getChildElementList(element);
    }

    @Override
    public String getFirstChildText(Element conversionPluginElement, String pluginPath) {
        return DOMUtils.getFirstChildText(conversionPluginElement, pluginPath);
    }

}
