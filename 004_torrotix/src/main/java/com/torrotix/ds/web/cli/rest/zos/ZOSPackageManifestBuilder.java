/*
 * Serializes grouped z/OS file metadata into a manifest XML document written as EBCDIC text.
 * buildPackageManifestXml walks each container path. It writes non-deleted containers directly
 * under the manifest root and collects deleted ones into a trailing deleted element.
 * buildContainer and buildResource write attributes and then, in order, an inputs element,
 * property elements and, for containers, nested resources. Inputs and properties are rebuilt from
 * JSON kept in each metadata's user attributes under the keys ZOSPackageXMLHandler fills while
 * parsing, so its output can be read back by that handler. Indentation comes from explicit newline
 * and tab characters written around elements.
 */
package com.torrotix.ds.web.cli.rest.zos;

import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.ds.util.zos.ZOSComponentVersionsUtils;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ZOSPackageManifestBuilder {
    
    private static final String MANIFEST_TYPE_VALUE = "MANIFEST_LIST";
    private static final String MANIFEST_TYPE_KEY = "type";
    /**
     * Characters are encoded with the Cp037 EBCDIC charset, while the XML declaration carries the
     * IBM-1047 label.
     */
    private static final String CP037_ENCODING = "Cp037";
    private static final String IBM_1047_ENCODING = "IBM-1047";
    
    /**
     * Whitespace is written as character data, so these newlines and tabs are part of the document
     * content.
     */
    private static void printNewLine(XMLStreamWriter xmlWriter) throws Exception {
        xmlWriter.writeCharacters("\n");
    }
    
    /**
     * Writes one tab per level; level 0 writes nothing.
     */
    private static void printIndent(XMLStreamWriter xmlWriter, int indentLevel) throws Exception {
        for (int i = 0; i < indentLevel; i++) {
            xmlWriter.writeCharacters("\t");
        }
    }
    
    /**
     * Keys of the first map are container paths and values are the resources under each. The
     * second map must hold the container metadata for every such key, because buildContainer
     * dereferences it. The stream is flushed but not closed; the caller owns outputStream.
     */
    public static void buildPackageManifestXml(Map<String, Set<FileMetadata>> allContainerPath2FileMetadatasMap,
            Map<String, FileMetadata> containerPath2Metas,
            OutputStream outputStream) throws Exception {
        XMLOutputFactory writerFactory = XMLOutputFactory.newInstance();
        Writer fileWriter = new OutputStreamWriter(outputStream, CP037_ENCODING);
        XMLStreamWriter xmlWriter = writerFactory.createXMLStreamWriter(fileWriter);
        xmlWriter.writeStartDocument(IBM_1047_ENCODING, "1.0");
        printNewLine(xmlWriter);
        xmlWriter.writeStartElement(ZOSPackageXMLHandler.MANIFEST_ELEMENT);
        xmlWriter.writeAttribute(MANIFEST_TYPE_KEY, MANIFEST_TYPE_VALUE);
        
        int indentLevel = 1;
        
        // Deleted containers are buffered so they can all be written inside one deleted element
        // after the live ones; the handler gives containers under that element the DELETE action.
        Map<String, Set<FileMetadata>> deletePath2FileMetadatasMap = new HashMap<>();
        // Container order in the output follows the caller's map iteration order.
        for (Map.Entry<String, Set<FileMetadata>> entry : allContainerPath2FileMetadatasMap.entrySet()) {
            FileMetadata container = containerPath2Metas.get(entry.getKey());
            if (ZOSComponentVersionsUtils.isZosDeletedArtifact(container)) {
                deletePath2FileMetadatasMap.put(entry.getKey(), entry.getValue());
            }
            else {
                buildContainer(xmlWriter, container, entry.getValue(), indentLevel);
            }
        }
        
        // The deleted element is left out entirely when no container is deleted, rather than
        // written empty.
        if (deletePath2FileMetadatasMap.keySet().size() > 0) {
            printStartElement(xmlWriter, ZOSPackageXMLHandler.DELETED_ELEMENT, indentLevel);
            indentLevel++;
            for (Map.Entry<String, Set<FileMetadata>> entry : deletePath2FileMetadatasMap.entrySet()) {
                FileMetadata container = containerPath2Metas.get(entry.getKey());
                buildContainer(xmlWriter, container, entry.getValue(), indentLevel);
            }
            // Pre-decrement restores level 1 so the closing tag lines up with its opening tag.
            printEndElement(xmlWriter, --indentLevel);
        }
        
        // Puts the closing manifest tag on its own line.
        printNewLine(xmlWriter);
        xmlWriter.writeEndElement();
        xmlWriter.writeEndDocument();
        // Both flushes are needed: the stream writer buffers into fileWriter, which in turn
        // buffers encoded bytes before they reach outputStream.
        xmlWriter.flush();
        fileWriter.flush();
    }
    
    /**
     * Writes one container element at indentBase with name, type and an optional deployType, then
     * its children one level deeper.
     */
    private static void buildContainer(XMLStreamWriter xmlStreamWriter, FileMetadata container, Set<FileMetadata> resources, int indentBase) throws Exception {
        printStartElement(xmlStreamWriter, ZOSPackageXMLHandler.CONTAINER_ELEMENT, indentBase);
        xmlStreamWriter.writeAttribute(ZOSPackageXMLHandler.NAME_ATTRIBUTE, ZOSComponentVersionsUtils.getContainerName(container));
        xmlStreamWriter.writeAttribute(ZOSPackageXMLHandler.TYPE_ATTRIBUTE, container.getZosContainerType());
        if (null != container.getZosDeployType()) {
            xmlStreamWriter.writeAttribute(ZOSPackageXMLHandler.DEPLOY_TYPE_ATTRIBUTE, container.getZosDeployType());
        }
        
        buildInputs(xmlStreamWriter, container, indentBase + 1);
        buildProperty(xmlStreamWriter, container, indentBase + 1);
        // Matched ignoring case: sequential containers are written without resource children, so
        // any resources passed for them are left out of the manifest.
        if (!StringUtils.equalsIgnoreCase("sequential", container.getZosContainerType())) {
            for (FileMetadata resource : resources) {
                buildResource(xmlStreamWriter, resource, indentBase + 1);
            } 
        }
        printEndElement(xmlStreamWriter, indentBase);
    }
    
    private static void printStartElement(XMLStreamWriter xmlStreamWriter, String name, int indentBase) throws Exception, XMLStreamException {
        printNewLine(xmlStreamWriter);
        printIndent(xmlStreamWriter, indentBase);
        xmlStreamWriter.writeStartElement(name);
    }
    
    private static void printEndElement(XMLStreamWriter xmlStreamWriter, int indentBase) throws Exception, XMLStreamException {
        printNewLine(xmlStreamWriter);
        printIndent(xmlStreamWriter, indentBase);
        xmlStreamWriter.writeEndElement();
    }
    
    /**
     * A lastModified of 0 or less counts as unset and no timestamp attribute is written. Positive
     * values go through the handler's yyyy/MM/dd HH:mm:ss formatter, whose pattern the handler
     * also parses.
     */
    private static void buildResource(XMLStreamWriter xmlStreamWriter, FileMetadata resource, int indentBase) throws Exception {
        printStartElement(xmlStreamWriter, ZOSPackageXMLHandler.RESOURCE_ELEMENT, indentBase);
        xmlStreamWriter.writeAttribute(ZOSPackageXMLHandler.NAME_ATTRIBUTE, ZOSComponentVersionsUtils.getContainerMemberName(resource));
        if (resource.getLastModified() > 0) {
            xmlStreamWriter.writeAttribute(ZOSPackageXMLHandler.LAST_MODIFIED_ATTRIBUTE, ZOSPackageXMLHandler.convertLongDateToString(resource.getLastModified()));
        }
        xmlStreamWriter.writeAttribute(ZOSPackageXMLHandler.TYPE_ATTRIBUTE, resource.getZosContainerType());
        if (null != resource.getZosDeployType()) {
            xmlStreamWriter.writeAttribute(ZOSPackageXMLHandler.DEPLOY_TYPE_ATTRIBUTE, resource.getZosDeployType());
        }
        
        buildInputs(xmlStreamWriter, resource, indentBase + 1);
        buildProperty(xmlStreamWriter, resource, indentBase + 1);
        printEndElement(xmlStreamWriter, indentBase);
    }
    
    /**
     * Returns null when there are no user attributes or no customer properties object;
     * buildProperty then writes nothing.
     */
    private static JSONObject getCustomPropertyJson(FileMetadata fileMeta) throws JSONException {
        if (null != fileMeta.getUserAttributes() && fileMeta.getUserAttributes().has(ZOSPackageXMLHandler.ZOS_CUSTOMER_PROPERTIES_KEY)) { 
            return fileMeta.getUserAttributes().getJSONObject(ZOSPackageXMLHandler.ZOS_CUSTOMER_PROPERTIES_KEY);
        } 
        return null;
    }
    
    private static JSONObject getInputsJson(FileMetadata fileMeta) throws JSONException {
        if (null != fileMeta.getUserAttributes() && fileMeta.getUserAttributes().has(ZOSPackageXMLHandler.ZOS_RESOURCE_INPUTS_KEY)) { 
            return fileMeta.getUserAttributes().getJSONObject(ZOSPackageXMLHandler.ZOS_RESOURCE_INPUTS_KEY);
        } 
        return null;
    }
    
    private static void buildProperty(XMLStreamWriter xmlStreamWriter, FileMetadata meta, int indentBase) throws Exception {
        JSONObject customerPropertyjson = getCustomPropertyJson(meta);
        if (null != customerPropertyjson) {
            // Each key of the JSON object becomes one property element with name and value
            // attributes.
            Iterator<String> keys = customerPropertyjson.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                // These two keys are matched ignoring case and are never written to the manifest.
                if ("SYS.from.versionid".equalsIgnoreCase(key) || "SYS.from.versionname".equalsIgnoreCase(key)) {
                    continue;
                }
                String value = customerPropertyjson.getString(key);
                printStartElement(xmlStreamWriter, ZOSPackageXMLHandler.PROPERTY_ELEMENT, indentBase);
                xmlStreamWriter.writeAttribute(ZOSPackageXMLHandler.PROPERTY_NAME_ATTRIBUTE, key);
                xmlStreamWriter.writeAttribute(ZOSPackageXMLHandler.PROPERTY_VALUE_ATTRIBUTE, value);
                // Closed with a plain end tag rather than printEndElement, so a property's start
                // and end tags stay on one line.
                xmlStreamWriter.writeEndElement();
                
            }
        }
    }
    
    
    /**
     * Writes at most one inputs element, and nothing when the user attributes hold no inputs
     * object; the url attribute is written only if present.
     */
    private static void buildInputs(XMLStreamWriter xmlStreamWriter, FileMetadata meta, int indentBase) throws Exception {
        JSONObject inputsPropertyjson = getInputsJson(meta);
        String url = null;
        if (null != inputsPropertyjson) {
            if(inputsPropertyjson.has(ZOSPackageXMLHandler.INPUTS_ELEMENT_URL_ATTR)) {
                url = inputsPropertyjson.getString(ZOSPackageXMLHandler.INPUTS_ELEMENT_URL_ATTR);
            }
            
            printStartElement(xmlStreamWriter, ZOSPackageXMLHandler.INPUTS_ELEMENT, indentBase);
            if (url != null) {
                xmlStreamWriter.writeAttribute(ZOSPackageXMLHandler.INPUTS_ELEMENT_URL_ATTR, url);
            }
            
            if(inputsPropertyjson.has(ZOSPackageXMLHandler.ZOS_RESOURCE_INPUTS)) {
                JSONArray inputJsonArrayObjects = inputsPropertyjson.getJSONArray(ZOSPackageXMLHandler.ZOS_RESOURCE_INPUTS); 
                // Each array entry becomes a nested input element one level deeper, in array
                // order.
                for (int i = 0; i < inputJsonArrayObjects.length(); i++) {
                    buildInput(xmlStreamWriter,  inputJsonArrayObjects.getJSONObject(i), indentBase + 1);
                }
            }
            
            printEndElement(xmlStreamWriter, indentBase);
        }
    }
    
    /**
     * Every key of the entry becomes an attribute with its string value, mirroring what
     * handleInputStart collected from a parsed input element.
     */
    private static void buildInput(XMLStreamWriter xmlStreamWriter, JSONObject inputJson, int indentBase) throws Exception {
        Iterator<String> keys = inputJson.keys();
        printStartElement(xmlStreamWriter, ZOSPackageXMLHandler.INPUT_ELEMENT, indentBase);
        while (keys.hasNext()) {
            String key = keys.next();
            xmlStreamWriter.writeAttribute(key, inputJson.getString(key));
        }
        // A plain end tag keeps each input element on one line.
        xmlStreamWriter.writeEndElement();
    }

}
