/*
 * Checks a parsed upgrade descriptor against the structure shown in the class comment and builds a
 * PluginUpgrade from it, stopping at the first mismatch with a SchemaValidationException.
 * unmarshall walks the root's version-migration children. readMigration parses to-version and
 * sorts each child into step changes or property-group changes. Both kinds read their
 * property-upgrade children through readPropertyUpgrades. The engine holds no fields of its own,
 * so the single shared instance is enough.
 */
package com.torrotix.air.plugin_command.upgrade.xml;

import com.torrotix.air.plugin_command.schema_migration.SchemaValidationException;
import com.torrotix.air.plugin_command.upgrade.CommandUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginVersionMigration;
import com.torrotix.air.plugin_command.upgrade.PropertyGroupUpgrade;
import com.torrotix.air.plugin_command.upgrade.PropertyUpgrade;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.marshall.MarshallingContext;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Reads a plugin upgrade descriptor into a {@link PluginUpgrade}. The descriptor looks like this
 * (elements are matched by local name, in any namespace):
 * <pre>
 * &lt;plugin-upgrade&gt;
 *   &lt;version-migration to-version="2"&gt;
 *     &lt;command-upgrade name="Deploy files" old-name="Copy files"&gt;
 *       &lt;property-upgrade name="target" old-name="dest" default-value="/opt"/&gt;
 *     &lt;/command-upgrade&gt;
 *     &lt;property-group-upgrade name="Git" type="Component"&gt;
 *       &lt;property-upgrade name="url"/&gt;
 *     &lt;/property-group-upgrade&gt;
 *   &lt;/version-migration&gt;
 * &lt;/plugin-upgrade&gt;
 * </pre>
 * old-name and default-value may be left out; every other attribute shown is required.
 */
public class PluginUpgradeMarshallEngine {

    /**
     * Compared with each element's local name, so a namespace-aware parse matches them whatever
     * prefix the document uses.
     */
    public static final String PLUGIN_UPGRADE = "plugin-upgrade";
    public static final String VERSION_MIGRATION = "version-migration";
    public static final String COMMAND_UPGRADE = "command-upgrade";
    public static final String PROPERTY_GROUP_UPGRADE = "property-group-upgrade";
    public static final String PROPERTY_UPGRADE = "property-upgrade";

    private static final PluginUpgradeMarshallEngine instance = new PluginUpgradeMarshallEngine();

    public static PluginUpgradeMarshallEngine getInstance() {
        return instance;
    }

    /**
     * Private, so getInstance is the only way to reach the engine.
     */
    private PluginUpgradeMarshallEngine() {
    }

    /**
     * Reads the descriptor's root element and sets the resulting PluginUpgrade on the context.
     * @throws SchemaValidationException if an element is not one the descriptor may hold there, a
     *         required attribute is missing or a version is not a whole number
     */
    public void unmarshall(Element element, MarshallingContext context) throws SchemaValidationException {
        // The root is checked before anything is built, so a document of another kind fails at
        // once.
        checkName(element, PLUGIN_UPGRADE);
        PluginUpgrade result = new PluginUpgrade();
        for (Element migrationElement : DOMUtils.getChildElementList(element)) {
            checkName(migrationElement, VERSION_MIGRATION);
            // Migrations are keyed by to-version, so descriptor order does not matter: elements
            // for 3 then 2 are still returned as 2, 3. A later element with the same to-version
            // replaces an earlier one.
            result.addMigration(readMigration(migrationElement));
        }
        // The result is set only after the whole document has been read, so a failing descriptor
        // leaves the context without a PluginUpgrade.
        context.set(result);
    }

    private PluginVersionMigration readMigration(Element element) throws SchemaValidationException {
        String versionText = requireAttribute(element, "to-version");
        long toVersion;
        try {
            // Trimming lets " 2 " parse as 2. "2.0", "abc" and an empty attribute throw, because
            // requireAttribute lets an empty value through.
            toVersion = Long.parseLong(versionText.trim());
        }
        catch (NumberFormatException e) {
            // The parse error is kept as the cause.
            throw new SchemaValidationException("The to-version \"" + versionText + "\" of a "
                    + VERSION_MIGRATION + " is not a whole number", e);
        }

        List<CommandUpgrade> commandUpgrades = new ArrayList<CommandUpgrade>();
        List<PropertyGroupUpgrade> groupUpgrades = new ArrayList<PropertyGroupUpgrade>();
        // Step and group changes each keep descriptor order in their own list.
        for (Element child : DOMUtils.getChildElementList(element)) {
            String name = localName(child);
            if (COMMAND_UPGRADE.equals(name)) {
                // A missing old-name gives null, which CommandUpgrade reads as "not renamed".
                commandUpgrades.add(new CommandUpgrade(requireAttribute(child, "name"),
                        DOMUtils.getAttribute(child, "old-name"), readPropertyUpgrades(child)));
            }
            else if (PROPERTY_GROUP_UPGRADE.equals(name)) {
                // Unlike a step change, a group change also needs its type.
                groupUpgrades.add(new PropertyGroupUpgrade(requireAttribute(child, "name"),
                        requireAttribute(child, "type"), readPropertyUpgrades(child)));
            }
            else {
                throw unexpected(child, VERSION_MIGRATION);
            }
        }
        return new PluginVersionMigration(toVersion, commandUpgrades, groupUpgrades);
    }

    private List<PropertyUpgrade> readPropertyUpgrades(Element parent) throws SchemaValidationException {
        List<PropertyUpgrade> result = new ArrayList<PropertyUpgrade>();
        for (Element child : DOMUtils.getChildElementList(parent)) {
            // Anything but property-upgrade rejects the whole descriptor. The message names the
            // actual parent, command-upgrade or property-group-upgrade.
            if (!PROPERTY_UPGRADE.equals(localName(child))) {
                throw unexpected(child, localName(parent));
            }
            // Only name is required. A missing old-name or default-value stays null, meaning
            // unchanged.
            result.add(new PropertyUpgrade(requireAttribute(child, "name"),
                    DOMUtils.getAttribute(child, "old-name"), DOMUtils.getAttribute(child, "default-value")));
        }
        return result;
    }

    private void checkName(Element element, String expected) throws SchemaValidationException {
        if (!expected.equals(localName(element))) {
            throw new SchemaValidationException("Expected element " + expected + " but found "
                    + localName(element));
        }
    }

    private String requireAttribute(Element element, String attribute) throws SchemaValidationException {
        String result = DOMUtils.getAttribute(element, attribute);
        // Only an absent attribute fails here; an empty one is returned as the empty string.
        if (result == null) {
            throw new SchemaValidationException("The element " + localName(element)
                    + " lacks the attribute " + attribute);
        }
        return result;
    }

    /**
     * Returns the exception rather than throwing it, so callers write "throw unexpected(...)" and
     * the compiler sees that the branch ends.
     */
    private SchemaValidationException unexpected(Element element, String parentName) {
        return new SchemaValidationException("The element " + localName(element)
                + " is not allowed in " + parentName);
    }

    private String localName(Element element) {
        // getLocalName is null for nodes made without namespace support. The node name used
        // instead keeps any prefix, so "u:plugin-upgrade" would then not match.
        return element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
    }
}
