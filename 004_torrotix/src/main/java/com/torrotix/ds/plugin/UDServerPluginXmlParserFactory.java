/*
 * Supplies a new UDServerPluginXmlParser on each getParser call, so callers never share one parser
 * instance.
 */
package com.torrotix.ds.plugin;

import com.torrotix.air.plugin.server.xml.UDServerPluginXmlParser;

/**
 * PluginXmlParserFactory implementation that returns a UDServerPluginXmlParser.
 */
public class UDServerPluginXmlParserFactory implements PluginXmlParserFactory {

    @Override
    public UDServerPluginXmlParser getParser() {
        return new UDServerPluginXmlParser();
    }

}
