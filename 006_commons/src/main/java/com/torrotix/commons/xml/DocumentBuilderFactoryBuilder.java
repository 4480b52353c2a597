package com.torrotix.commons.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Makes DocumentBuilderFactory instances that are hardened for untrusted input (see
 * XMLParserFactoryHardener).
 */
public class DocumentBuilderFactoryBuilder {

    public static DocumentBuilderFactoryBuilder newBuilder() {
        return new DocumentBuilderFactoryBuilder();
    }

    private DocumentBuilderFactoryBuilder() {
    }

    /**
     * A new factory; documents with a DOCTYPE declaration fail to parse with its builders.
     */
    public DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException {
        DocumentBuilderFactory result = DocumentBuilderFactory.newInstance();
        new XMLParserFactoryHardener().harden(result);
        return result;
    }
}
