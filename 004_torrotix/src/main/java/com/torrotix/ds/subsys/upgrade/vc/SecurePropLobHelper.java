/*
 * Parses an XML property document, flags each propValue whose name is in the given key set as
 * secure, encrypts that entry's value texts, and writes the document back out as a string. A
 * second method reads only the root element's name attribute. Both methods clean the input before
 * parsing and get the DOM factory from FactoryLookup on every call instead of keeping it in a
 * field.
 */
package com.torrotix.ds.subsys.upgrade.vc;

import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class SecurePropLobHelper {

    public String updateLob(String lob, Set<String> secureKeys)
    throws ParserConfigurationException, SAXException, IOException, DOMException, GeneralSecurityException {
        lob = XMLVCHelper.replaceIllegalXmlChars(lob);
        Document doc = getVCDOMFactory().loadDocument(lob);
        Element topElement = doc.getDocumentElement();
        // Only the first child element of the root is searched, so propValue elements under any
        // other child are left unchanged.
        Element propValuesElement = getVCDOMFactory().getFirstChildElement(topElement);
        java.util.List<Element> propValueElements = getVCDOMFactory().getChildElementList(propValuesElement, "propValue");
        for (Element propValueElement : propValueElements) {
            String name = getVCDOMFactory().getAttribute(propValueElement, "name");
            if (secureKeys.contains(name)) {
                // The secure flag is set even when the entry has no value children.
                propValueElement.setAttribute("secure", "true");
                java.util.List<Element> valueElements = getVCDOMFactory().getChildElementList(propValueElement, "value");
                for (Element valueElement : valueElements) {
                    String value = valueElement.getTextContent();
                    // Skipping values that are already encrypted means a second run over the same
                    // document does not encrypt them twice.
                    if (!CryptStringUtil.isEncrypted(value)) {
                        String updatedValue = CryptStringUtil.encrypt(value);
                        valueElement.setTextContent(updatedValue);
                    }
                }
            }
        }
        return getVCDOMFactory().documentToString(doc);
    }

    public String getPropSheetName(String lob)
    throws ParserConfigurationException, SAXException, IOException {
        lob = XMLVCHelper.replaceIllegalXmlChars(lob);
        Document doc = getVCDOMFactory().loadDocument(lob);
        Element topElement = doc.getDocumentElement();
        return getVCDOMFactory().getAttribute(topElement, "name");
    }

    private VCDOMFactory getVCDOMFactory() {
        return FactoryLookup.getVCDOMFactory();
    }
}
