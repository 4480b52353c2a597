/*
 * Parses a manifest XML stream into the set of FileMetadata built by ZOSPackageXMLHandler. The SAX
 * factory is hardened before a parser is created. A fresh handler on each call keeps container
 * state from carrying over between parses.
 */
package com.torrotix.ds.web.cli.rest.zos;

import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.commons.xml.XMLParserFactoryHardener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class ZOSPackageXmlParser {
  
  public Set<FileMetadata> parse(InputStream in) throws ParserConfigurationException, SAXException, IOException{
    SAXParserFactory factory = SAXParserFactory.newInstance();
    new XMLParserFactoryHardener().harden(factory);
    SAXParser parser = factory.newSAXParser();
    ZOSPackageXMLHandler handler = new ZOSPackageXMLHandler();
    parser.parse(in, handler);

    return handler.getAllMetadata();
  }
}
