package com.torrotix.air.plugin_command.validation;

import com.torrotix.air.plugin_command.schema_migration.SchemaValidationException;
import com.torrotix.air.plugin_command.upgrade.xml.PluginUpgradeMarshallEngine;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.marshall.MarshallingContext;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reads a plugin's upgrade descriptor and checks it before the loader uses it.
 */
public class PluginUpgradeValidator {

    /**
     * Parses the stream, which is left open, and checks that the document has the structure
     * {@link PluginUpgradeMarshallEngine} reads. The descriptor has one schema, so the document is
     * returned as parsed.
     * @throws SchemaValidationException if the stream is not well-formed XML or not an upgrade
     *         descriptor
     */
    public Document validateAndTransform(InputStream stream) throws IOException, SchemaValidationException {
        Document result;
        try {
            result = DOMUtils.loadDocument(stream);
        }
        catch (SAXException e) {
            throw new SchemaValidationException("The plugin upgrade descriptor is not well-formed XML: "
                    + e.getMessage(), e);
        }
        catch (ParserConfigurationException e) {
            throw new IllegalStateException("No XML parser available", e);
        }
        PluginUpgradeMarshallEngine.getInstance().unmarshall(result.getDocumentElement(), new MarshallingContext());
        return result;
    }
}
