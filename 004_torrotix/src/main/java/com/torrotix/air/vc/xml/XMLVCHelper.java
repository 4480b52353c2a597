package com.torrotix.air.vc.xml;

import com.torrotix.commons.xml.DOMUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Turns objects of one class to and from an XML element. A versioned object is stored as a
 * document whose root element is the one {@link #toXML(Object, Document)} makes.
 *
 * @param <T> the class of the objects
 */
public abstract class XMLVCHelper<T> {

    /** Character references to code points that XML 1.0 does not allow, such as "&amp;#0;". */
    private static final Pattern ILLEGAL_CHAR_REFERENCE = Pattern.compile("&#(x[0-9a-fA-F]+|[0-9]+);");

    public abstract T toObject(Element element);

    public abstract Element toXML(T object, Document doc);

    public abstract String getObjectElementName();

    public abstract String getObjectCollectionElementName();

    public abstract Class<T> getPersistentClass();

    /**
     * Reads the object from a document's root element.
     */
    public T toObject(Document doc) {
        return toObject(doc.getDocumentElement());
    }

    /**
     * Writes the object as a new document whose root is its element.
     */
    public Document toXML(T object) throws ParserConfigurationException {
        Document doc = DocumentBuilderHelper.getDocumentBuilder().newDocument();
        doc.appendChild(toXML(object, doc));
        return doc;
    }

    /**
     * Writes the object as an XML document in UTF-8, without a declaration.
     */
    public void write(T object, OutputStream out)
    throws ParserConfigurationException, TransformerException {
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        Transformer transformer = factory.newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(new DOMSource(toXML(object)), new StreamResult(out));
    }

    /**
     * Reads an object from an XML document such as {@link #write(Object, OutputStream)} makes.
     */
    public T restore(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        return toObject(DocumentBuilderHelper.getDocumentBuilder().parse(in));
    }

    /**
     * Writes the objects, in order, into one collection element.
     */
    public Element toXML(T[] objects, Document doc) {
        Element result = doc.createElement(getObjectCollectionElementName());
        for (T object : objects) {
            result.appendChild(toXML(object, doc));
        }
        return result;
    }

    /**
     * Reads every child of the collection element that is an object element, in order. A null
     * collection element gives an empty list.
     */
    public List<T> toObjectList(Element collectionElement) {
        List<T> result = new ArrayList<T>();
        if (collectionElement != null) {
            for (Element child : DOMUtils.getChildElementList(collectionElement, getObjectElementName())) {
                result.add(toObject(child));
            }
        }
        return result;
    }

    /**
     * Drops the characters XML 1.0 does not allow, and references to them, so stored text that
     * holds them can still be parsed.
     */
    public static String replaceIllegalXmlChars(String xml) {
        StringBuilder result = new StringBuilder(xml.length());
        Matcher matcher = ILLEGAL_CHAR_REFERENCE.matcher(xml);
        int last = 0;
        while (matcher.find()) {
            String number = matcher.group(1);
            int codePoint;
            try {
                codePoint = number.startsWith("x")
                        ? Integer.parseInt(number.substring(1), 16)
                        : Integer.parseInt(number);
            }
            catch (NumberFormatException e) {
                codePoint = -1;
            }
            appendLegal(result, xml, last, matcher.start());
            if (isLegal(codePoint)) {
                result.append(matcher.group());
            }
            last = matcher.end();
        }
        appendLegal(result, xml, last, xml.length());
        return result.toString();
    }

    private static void appendLegal(StringBuilder result, String text, int start, int end) {
        int i = start;
        while (i < end) {
            int codePoint = text.codePointAt(i);
            if (isLegal(codePoint)) {
                result.appendCodePoint(codePoint);
            }
            i += Character.charCount(codePoint);
        }
    }

    private static boolean isLegal(int c) {
        return c == 0x9 || c == 0xA || c == 0xD
                || (c >= 0x20 && c <= 0xD7FF)
                || (c >= 0xE000 && c <= 0xFFFD)
                || (c >= 0x10000 && c <= 0x10FFFF);
    }

    /**
     * @return the attribute as a UUID, null when it is absent or empty
     */
    protected UUID getUUIDAttribute(Element element, String name) {
        String value = element.getAttribute(name);
        return value.isEmpty() ? null : UUID.fromString(value);
    }

    /**
     * @return the attribute as a Boolean ("true" in any case is true), null when it is absent or
     * empty
     */
    protected Boolean getBooleanAttribute(Element element, String name) {
        String value = element.getAttribute(name);
        return value.isEmpty() ? null : Boolean.valueOf(value);
    }

    /**
     * @return the attribute as a Long, null when it is absent or empty
     */
    protected Long getLongAttribute(Element element, String name) {
        String value = element.getAttribute(name);
        return value.isEmpty() ? null : Long.valueOf(value);
    }

    /**
     * @return the attribute as an Integer, null when it is absent or empty
     */
    protected Integer getIntegerAttribute(Element element, String name) {
        String value = element.getAttribute(name);
        return value.isEmpty() ? null : Integer.valueOf(value);
    }

    /**
     * @return the attribute's text, null when it is absent
     */
    protected String getNullableStringAttribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /**
     * @return a new element holding the text, or empty when the text is null
     */
    protected Element createTextElement(Document doc, String name, String text) {
        Element result = doc.createElement(name);
        if (text != null) {
            result.appendChild(doc.createTextNode(text));
        }
        return result;
    }
}
