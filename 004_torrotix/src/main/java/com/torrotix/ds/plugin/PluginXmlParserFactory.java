/*
 * Supplies the parser used for server plugin XML definitions.
 */
package com.torrotix.ds.plugin;

import com.torrotix.air.plugin.server.xml.UDServerPluginXmlParser;

public interface PluginXmlParserFactory {
    public UDServerPluginXmlParser getParser();
}
