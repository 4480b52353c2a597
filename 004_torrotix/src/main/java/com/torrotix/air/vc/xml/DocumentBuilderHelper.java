package com.torrotix.air.vc.xml;

import com.torrotix.commons.xml.DocumentBuilderFactoryBuilder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Builds the document builders for versioned XML: not namespace aware, and refusing document
 * type declarations, so stored data can name no external entity.
 */
public class DocumentBuilderHelper {

    private DocumentBuilderHelper() {
    }

    public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
        return DocumentBuilderFactoryBuilder.newBuilder().newDocumentBuilderFactory().newDocumentBuilder();
    }
}
