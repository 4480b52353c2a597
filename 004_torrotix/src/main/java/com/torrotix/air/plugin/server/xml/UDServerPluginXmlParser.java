/*
 * Parses a plugin descriptor into an AutomationPlugin. parse loads the DOM, checks the root, reads
 * the header texts, then hands the plugin's extension element to readPluginExtension and each
 * step-type to readCommand. Property groups and steps both build their properties from
 * readPropertyUI and readValues. Every required value goes through requireText, requireAttribute
 * or valueOf, which turn a missing or unknown value into a SAXException. The parser keeps no
 * per-parse state, so one instance can parse several streams in turn.
 */
package com.torrotix.air.plugin.server.xml;

import com.torrotix.air.plugin.server.ext.PluginCommandPropertyUIExtension;
import com.torrotix.air.plugin.server.ext.PluginCommandPropertyUIExtension.PropertyUIType;
import com.torrotix.air.plugin.server.ext.PluginCommandType;
import com.torrotix.air.plugin.server.ext.PluginDependency;
import com.torrotix.air.plugin.server.ext.PluginExtension;
import com.torrotix.air.plugin.server.ext.PluginPropertyGroup;
import com.torrotix.air.plugin.server.ext.PluginType;
import com.torrotix.air.plugin.server.ext.PropertyGroupProperty;
import com.torrotix.air.plugin.server.ext.PropertyGroupType;
import com.torrotix.air.plugin.server.ud.ext.AllowedParentRole;
import com.torrotix.air.plugin.server.ud.ext.UDCommandExtension;
import com.torrotix.air.plugin.server.ud.ext.UDPluginPropertyGroup;
import com.torrotix.air.plugin.server.ud.ext.UDPluginPropertyGroupSpecialType;
import com.torrotix.air.plugin_command.AutomationPlugin;
import com.torrotix.air.plugin_command.Command;
import com.torrotix.air.plugin_command.properties.PluginCommandProperty;
import com.torrotix.air.plugin_command.properties.SelectValue;
import com.torrotix.commons.xml.DOMUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads what the server needs from a plugin descriptor (plugin.xml). Elements are matched by local
 * name; the server's own elements are written in the namespace
 * http://www.torrotix.com/PluginServerXMLSchema_v1 by convention. Elements the server does not
 * read (such as what the agent runs for a step) are skipped.
 * <pre>
 * &lt;plugin xmlns:server="http://www.torrotix.com/PluginServerXMLSchema_v1"&gt;
 *   &lt;id&gt;com.example.web&lt;/id&gt;
 *   &lt;version&gt;3&lt;/version&gt;
 *   &lt;name&gt;Web server&lt;/name&gt;
 *   &lt;description&gt;Manages web servers&lt;/description&gt;                     optional
 *   &lt;tag&gt;Middleware/Web&lt;/tag&gt;                                         optional
 *   &lt;required-server-version&gt;6.1&lt;/required-server-version&gt;          optional
 *   &lt;server:extension type="Automation"&gt;                 type: a PluginType name
 *     &lt;server:plugin-dependency plugin-id="com.example.base" min-version="2"/&gt;
 *     &lt;server:property-group name="Web Server" type="ResourceRole"
 *         special-type="AUTO_DISCOVERY" default-name-property="host"&gt;
 *       &lt;property name="host" required="true"&gt; ... &lt;/property&gt;
 *       &lt;server:allowed-parent-role name="Agent"&gt;
 *         &lt;server:parent-folder&gt;Web&lt;/server:parent-folder&gt;
 *         &lt;server:allowed-name&gt;web01&lt;/server:allowed-name&gt;
 *       &lt;/server:allowed-parent-role&gt;
 *       &lt;server:default-child-folder&gt;Sites&lt;/server:default-child-folder&gt;
 *     &lt;/server:property-group&gt;
 *   &lt;/server:extension&gt;
 *   &lt;step-type name="Start server"&gt;
 *     &lt;description&gt;Starts the server&lt;/description&gt;
 *     &lt;property name="port" required="true"&gt;
 *       &lt;property-ui type="selectBox" label="Port" description="..." default-value="80"
 *           hidden="false" placeholder="..."/&gt;
 *       &lt;value label="HTTP"&gt;80&lt;/value&gt;
 *     &lt;/property&gt;
 *     &lt;server:extension type="AUTO_DISCOVERY" sub-tag="Discovery"&gt;          optional
 *       &lt;server:role name="Web Server"/&gt;
 *     &lt;/server:extension&gt;
 *   &lt;/step-type&gt;
 * &lt;/plugin&gt;
 * </pre>
 * id, version, name, the plugin's extension with its type, and every name and type attribute
 * shown are required. The property-ui type is one of textBox, textAreaBox, selectBox, checkBox
 * and secureBox; a property without property-ui has no UI extension. special-type is a
 * UDPluginPropertyGroupSpecialType name, a step extension's type a PluginCommandType name, and
 * both may be left out. required and hidden are true only when they say "true".
 */
public class UDServerPluginXmlParser {

    /**
     * Local names of the descriptor's elements. EXTENSION names both the plugin's extension under
     * the root and a step's extension under step-type; which one is read depends on the parent
     * passed to the lookup.
     */
    public static final String PLUGIN = "plugin";
    public static final String EXTENSION = "extension";
    public static final String STEP_TYPE = "step-type";
    public static final String PROPERTY = "property";
    public static final String PROPERTY_UI = "property-ui";
    public static final String VALUE = "value";
    public static final String PROPERTY_GROUP = "property-group";
    public static final String PLUGIN_DEPENDENCY = "plugin-dependency";
    public static final String ALLOWED_PARENT_ROLE = "allowed-parent-role";
    public static final String DEFAULT_CHILD_FOLDER = "default-child-folder";
    public static final String ROLE = "role";

    /**
     * Reads the descriptor from the stream, which is left open.
     * @throws SAXException if the stream is not well-formed XML or not a plugin descriptor the
     *         server can read
     */
    public AutomationPlugin parse(InputStream xmlStream)
            throws IOException, ParserConfigurationException, SAXException {
        // Checked before anything else, so a descriptor of another kind fails with the root's name
        // rather than with a missing id.
        Document doc = DOMUtils.loadDocument(xmlStream);
        Element root = doc.getDocumentElement();
        if (!PLUGIN.equals(localName(root))) {
            throw new SAXException("The plugin descriptor's root element is " + localName(root)
                    + ", not " + PLUGIN);
        }

        // The three header elements are read in this order, so a descriptor lacking several of
        // them reports only the first: id, then version, then name.
        String id = requireText(root, "id");
        String versionText = requireText(root, "version");
        long version;
        try {
            // The trimmed text must parse as a long: "3" gives 3, while "3.0" or "v3" raise a
            // SAXException with the NumberFormatException as its cause.
            version = Long.parseLong(versionText);
        }
        catch (NumberFormatException e) {
            throw new SAXException("The plugin version \"" + versionText + "\" is not a whole number", e);
        }
        String name = requireText(root, "name");
        // Optional texts stay null when the element is absent but become the empty string when it
        // is present and blank, since only requireText rejects empty text.
        String description = text(root, "description");
        String tag = text(root, "tag");
        String requiredServerVersion = text(root, "required-server-version");

        // Only the first extension element is read and any further ones are ignored; it is read
        // before the steps, so a bad plugin extension fails the parse before any step is examined.
        Element extensionElement = DOMUtils.getFirstChild(root, EXTENSION);
        if (extensionElement == null) {
            throw new SAXException("The plugin descriptor lacks the element " + EXTENSION);
        }
        PluginExtension extension = readPluginExtension(extensionElement);

        // Steps keep descriptor order, and a step-type lacking its name attribute aborts the whole
        // parse.
        List<Command> commands = new ArrayList<Command>();
        for (Element stepElement : DOMUtils.getChildElementList(root, STEP_TYPE)) {
            commands.add(readCommand(stepElement));
        }

        return new AutomationPlugin(id, version, name, description, tag, requiredServerVersion, commands,
                extension);
    }

    private PluginExtension readPluginExtension(Element element) throws SAXException {
        // The type must match a PluginType constant exactly, letter case included: "Automation"
        // passes, "automation" fails.
        PluginType type = valueOf(PluginType.class, requireAttribute(element, "type"));

        // A LinkedHashSet keeps descriptor order, but PluginDependency defines no equals, so two
        // elements naming the same plugin both stay in the set.
        Set<PluginDependency> dependencies = new LinkedHashSet<PluginDependency>();
        for (Element depElement : DOMUtils.getChildElementList(element, PLUGIN_DEPENDENCY)) {
            // min-version is optional; when present it is trimmed and must be an int, so " 2 "
            // gives 2 and "2.1" fails the parse.
            String minVersionText = DOMUtils.getAttribute(depElement, "min-version");
            Integer minVersion = null;
            if (minVersionText != null) {
                try {
                    minVersion = Integer.valueOf(minVersionText.trim());
                }
                catch (NumberFormatException e) {
                    throw new SAXException("The min-version \"" + minVersionText + "\" of a "
                            + PLUGIN_DEPENDENCY + " is not a whole number", e);
                }
            }
            // plugin-id is checked after min-version, so an element where both are wrong reports
            // the version.
            dependencies.add(new PluginDependency(requireAttribute(depElement, "plugin-id"), minVersion));
        }

        List<PluginPropertyGroup> groups = new ArrayList<PluginPropertyGroup>();
        for (Element groupElement : DOMUtils.getChildElementList(element, PROPERTY_GROUP)) {
            groups.add(readPropertyGroup(groupElement));
        }
        return new PluginExtension(type, groups, dependencies);
    }

    /**
     * Every group, whatever its type, is built as the server-specific subclass, so the groups of a
     * parsed extension can be downcast to UDPluginPropertyGroup.
     */
    private UDPluginPropertyGroup readPropertyGroup(Element element) throws SAXException {
        String name = requireAttribute(element, "name");
        PropertyGroupType type = valueOf(PropertyGroupType.class, requireAttribute(element, "type"));
        String specialTypeText = DOMUtils.getAttribute(element, "special-type");
        // special-type is optional; only a value that is present is matched against the enum.
        UDPluginPropertyGroupSpecialType specialType = specialTypeText == null ? null
                : valueOf(UDPluginPropertyGroupSpecialType.class, specialTypeText);

        List<PropertyGroupProperty> properties = new ArrayList<PropertyGroupProperty>();
        for (Element propElement : DOMUtils.getChildElementList(element, PROPERTY)) {
            // Mind the argument order: PropertyGroupProperty takes the UI before the values,
            // whereas PluginCommandProperty in readCommand takes the values first.
            properties.add(new PropertyGroupProperty(requireAttribute(propElement, "name"),
                    isTrue(propElement, "required"), readPropertyUI(propElement), readValues(propElement)));
        }

        List<AllowedParentRole> parentRoles = new ArrayList<AllowedParentRole>();
        for (Element roleElement : DOMUtils.getChildElementList(element, ALLOWED_PARENT_ROLE)) {
            // Wrapping in LinkedHashSet drops repeated folders and names while keeping first
            // order, so Web, Web, Sites becomes Web, Sites.
            parentRoles.add(new AllowedParentRole(requireAttribute(roleElement, "name"),
                    new LinkedHashSet<String>(texts(roleElement, "parent-folder")),
                    new LinkedHashSet<String>(texts(roleElement, "allowed-name"))));
        }

        // default-name-property is passed as read, untrimmed and possibly null; default child
        // folders stay a list, so repeats are kept there.
        return new UDPluginPropertyGroup(name, type, properties, specialType,
                DOMUtils.getAttribute(element, "default-name-property"), parentRoles,
                texts(element, DEFAULT_CHILD_FOLDER));
    }

    /**
     * Unlike a property group, a step's extension is optional, and its name attribute is used
     * untrimmed.
     */
    private Command readCommand(Element element) throws SAXException {
        String name = requireAttribute(element, "name");
        String description = text(element, "description");

        List<PluginCommandProperty> properties = new ArrayList<PluginCommandProperty>();
        for (Element propElement : DOMUtils.getChildElementList(element, PROPERTY)) {
            properties.add(new PluginCommandProperty(requireAttribute(propElement, "name"),
                    isTrue(propElement, "required"), readValues(propElement), readPropertyUI(propElement)));
        }

        // Stays null when the step has no extension element, which is how an ordinary step without
        // server settings is built.
        UDCommandExtension extension = null;
        Element extElement = DOMUtils.getFirstChild(element, EXTENSION);
        if (extElement != null) {
            String typeText = DOMUtils.getAttribute(extElement, "type");
            // An absent type gives a null type, yet the extension is still built with its sub-tag
            // and roles.
            PluginCommandType type = typeText == null ? null : valueOf(PluginCommandType.class, typeText);
            List<String> roleNames = new ArrayList<String>();
            for (Element roleElement : DOMUtils.getChildElementList(extElement, ROLE)) {
                roleNames.add(requireAttribute(roleElement, "name"));
            }
            extension = new UDCommandExtension(type, DOMUtils.getAttribute(extElement, "sub-tag"), roleNames);
        }
        return new Command(name, description, properties, extension);
    }

    /**
     * Returns null when the property has no property-ui child; when there are several, only the
     * first is read.
     */
    private PluginCommandPropertyUIExtension readPropertyUI(Element propElement) throws SAXException {
        Element element = DOMUtils.getFirstChild(propElement, PROPERTY_UI);
        if (element == null) {
            return null;
        }
        // Only the UI type is required; label, description, default value and placeholder pass
        // through untrimmed and may be null.
        return new PluginCommandPropertyUIExtension(
                valueOf(PropertyUIType.class, requireAttribute(element, "type")),
                DOMUtils.getAttribute(element, "label"),
                DOMUtils.getAttribute(element, "description"),
                DOMUtils.getAttribute(element, "default-value"),
                isTrue(element, "hidden"),
                DOMUtils.getAttribute(element, "placeholder"));
    }

    private List<SelectValue> readValues(Element propElement) {
        List<SelectValue> result = new ArrayList<SelectValue>();
        for (Element valueElement : DOMUtils.getChildElementList(propElement, VALUE)) {
            // The option's value is the element's text as written, without the trimming that texts
            // applies, so whitespace around a value is kept; the label may be null.
            result.add(new SelectValue(DOMUtils.getChildText(valueElement), DOMUtils.getAttribute(valueElement, "label")));
        }
        return result;
    }

    private <E extends Enum<E>> E valueOf(Class<E> type, String name) throws SAXException {
        try {
            // Trimming lets " selectBox " match, while the error still quotes the value as
            // written; Enum.valueOf throws IllegalArgumentException for an unknown name, which is
            // why that exception is caught.
            return Enum.valueOf(type, name.trim());
        }
        catch (IllegalArgumentException e) {
            throw new SAXException("\"" + name + "\" is not a " + type.getSimpleName(), e);
        }
    }

    private boolean isTrue(Element element, String attribute) {
        // Boolean.parseBoolean ignores letter case and gives false for null, so "TRUE" counts as
        // true while an absent attribute, "yes" or "1" count as false.
        return Boolean.parseBoolean(DOMUtils.getAttribute(element, attribute));
    }

    /**
     * The trimmed text of the first child element of that name; null when there is none.
     */
    private String text(Element parent, String name) {
        String result = DOMUtils.getFirstChildText(parent, name);
        return result == null ? null : result.trim();
    }

    private String requireText(Element parent, String name) throws SAXException {
        String result = text(parent, name);
        // A present but blank element counts as missing, because text has already trimmed it to
        // empty.
        if (result == null || result.isEmpty()) {
            throw new SAXException("The plugin descriptor lacks the element " + name);
        }
        return result;
    }

    private List<String> texts(Element parent, String name) {
        List<String> result = new ArrayList<String>();
        for (Element child : DOMUtils.getChildElementList(parent, name)) {
            // Each text is trimmed, so " Sites " is stored as Sites.
            result.add(DOMUtils.getChildText(child).trim());
        }
        return result;
    }

    private String requireAttribute(Element element, String attribute) throws SAXException {
        String result = DOMUtils.getAttribute(element, attribute);
        // Only a null result is rejected; any other value, blank included, is returned untrimmed.
        if (result == null) {
            throw new SAXException("The element " + localName(element) + " lacks the attribute " + attribute);
        }
        return result;
    }

    private String localName(Element element) {
        // In DOM, getLocalName is null for nodes created without namespace support, so the node
        // name is used then, which may carry a prefix such as server:extension.
        return element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
    }
}
