/*
 * Writes a plugin.xml into a zip, reads it back with UDServerPluginXmlParser, and checks the
 * parsed plugin: its step types in document order, their properties and the server-side
 * extensions. It also checks that apiEquals ignores step order but not a changed property default.
 * An upgrade.xml validated by PluginUpgradeValidator and unmarshalled by
 * PluginUpgradeMarshallEngine must yield migrations in version order. Finally, the validator must
 * reject a migration without to-version.
 */
package com.torrotix.air.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.air.plugin.server.ext.PluginCommandPropertyUIExtension;
import com.torrotix.air.plugin.server.ext.PluginCommandType;
import com.torrotix.air.plugin.server.ext.PluginType;
import com.torrotix.air.plugin.server.ext.PropertyGroupType;
import com.torrotix.air.plugin.server.ud.ext.UDCommandExtension;
import com.torrotix.air.plugin.server.ud.ext.UDPluginPropertyGroup;
import com.torrotix.air.plugin.server.xml.UDServerPluginXmlParser;
import com.torrotix.air.plugin_command.AutomationPlugin;
import com.torrotix.air.plugin_command.Command;
import com.torrotix.air.plugin_command.properties.PluginCommandProperty;
import com.torrotix.air.plugin_command.schema_migration.SchemaValidationException;
import com.torrotix.air.plugin_command.upgrade.PluginUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginVersionMigration;
import com.torrotix.air.plugin_command.upgrade.xml.PluginUpgradeMarshallEngine;
import com.torrotix.air.plugin_command.validation.PluginUpgradeValidator;
import com.torrotix.commons.xml.marshall.MarshallingContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * Reads plugin descriptors the way the server's plugin loaders do: plugin.xml from the plugin zip
 * through UDServerPluginXmlParser, upgrade.xml through PluginUpgradeValidator and
 * PluginUpgradeMarshallEngine.
 */
public class PluginDescriptorTest {

    /**
     * Elements under the server prefix are the server-side extensions. The second step's
     * AUTO_DISCOVERY extension names the role Web Server, the property group declared above it,
     * while the first step carries no extension.
     */
    private static final String PLUGIN_XML =
            "<plugin xmlns:server='http://www.torrotix.com/PluginServerXMLSchema_v1'>"
            + "<id>com.example.web</id><version>3</version><name>Web server</name>"
            + "<server:extension type='Automation'>"
            + "  <server:property-group name='Web Server' type='ResourceRole' special-type='AUTO_DISCOVERY'>"
            + "    <server:property name='host' required='true'><property-ui type='textBox' label='Host'/></server:property>"
            + "    <server:allowed-parent-role name='Agent'/>"
            + "  </server:property-group>"
            + "</server:extension>"
            + "<step-type name='Start server'>"
            + "  <description>Starts it</description>"
            + "  <property name='port' required='true'>"
            + "    <property-ui type='selectBox' label='Port' default-value='80'/>"
            + "    <value label='HTTP'>80</value><value label='HTTPS'>443</value>"
            + "  </property>"
            + "  <command program='start.sh'/>"
            + "</step-type>"
            + "<step-type name='Discover servers'>"
            + "  <server:extension type='AUTO_DISCOVERY'><server:role name='Web Server'/></server:extension>"
            + "</step-type>"
            + "</plugin>";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void pluginZipIsReadAndItsStepsListed() throws Exception {
        File zipFile = temp.newFile("web-plugin.zip");
        // The zip is fully written and closed before ZipFile opens it.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        out.putNextEntry(new ZipEntry("plugin.xml"));
        out.write(PLUGIN_XML.getBytes("UTF-8"));
        out.closeEntry();
        out.close();

        ZipFile zip = new ZipFile(zipFile);
        AutomationPlugin plugin;
        try {
            InputStream stream = zip.getInputStream(zip.getEntry("plugin.xml"));
            // Parsing finishes before the finally block closes the zip, since the entry stream is
            // readable only while the ZipFile is open.
            plugin = new UDServerPluginXmlParser().parse(stream);
        }
        finally {
            zip.close();
        }

        assertEquals("com.example.web", plugin.getId());
        assertEquals(3L, plugin.getVersion());
        assertEquals(PluginType.Automation, plugin.getExtension().getType());
        List<String> steps = new ArrayList<String>();
        // Commands come back in document order, which the next assertion checks.
        for (Command command : plugin.getCommands()) {
            steps.add(command.getName());
        }
        assertEquals("[Start server, Discover servers]", steps.toString());

        Command start = plugin.getCommands().get(0);
        assertNull(start.getExtension());
        PluginCommandProperty port = start.getPluginProps().get(0);
        assertTrue(port.isRequired());
        assertEquals("selectBox", ((PluginCommandPropertyUIExtension) port.getExtension()).getType().toString());
        // Allowed values keep their order, so index 1 is the HTTPS value.
        assertEquals("443", port.getAllowedValues().get(1).getValue());

        UDCommandExtension discover = (UDCommandExtension) plugin.getCommands().get(1).getExtension();
        assertEquals(PluginCommandType.AUTO_DISCOVERY, discover.getType());
        assertEquals("[Web Server]", discover.getRoleNames().toString());

        UDPluginPropertyGroup group = (UDPluginPropertyGroup) plugin.getExtension().getPropertyGroups().get(0);
        assertEquals(PropertyGroupType.ResourceRole, group.getType());
        assertEquals("AUTO_DISCOVERY", group.getSpecialType().toString());
        assertEquals("Agent", group.getAllowedParentRoles().get(0).getName());
    }

    @Test
    public void changedStepDefaultIsAnApiChangeButReorderedStepsAreNot() throws Exception {
        AutomationPlugin original = parse(PLUGIN_XML);
        int first = PLUGIN_XML.indexOf("<step-type name='Start server'>");
        int second = PLUGIN_XML.indexOf("<step-type name='Discover servers'>");
        int end = PLUGIN_XML.indexOf("</plugin>");
        // Splices the string in four parts. It takes the prefix up to the first step, then the
        // second step up to the closing tag, then the first step, then the closing tag again. The
        // result is the same document with the two step-type elements swapped.
        String reordered = PLUGIN_XML.substring(0, first) + PLUGIN_XML.substring(second, end)
                + PLUGIN_XML.substring(first, second) + "</plugin>";

        assertTrue(original.apiEquals(parse(reordered)));
        // A property default counts as part of the API, so this one-attribute change breaks
        // equality where the reorder above did not.
        assertFalse(original.apiEquals(parse(PLUGIN_XML.replace("default-value='80'", "default-value='8080'"))));
    }

    @Test
    public void migrationsBetweenVersionsAreChainedInVersionOrder() throws Exception {
        // Migrations are listed out of order (4, 2, 3, 1) to show that the lookup sorts them by
        // to-version.
        String xml = "<plugin-upgrade>"
                + "<version-migration to-version='4'><command-upgrade name='Start server'/></version-migration>"
                + "<version-migration to-version='2'><command-upgrade name='Start' old-name='Run'>"
                + "  <property-upgrade name='port' old-name='p' default-value='80'/></command-upgrade>"
                + "</version-migration>"
                + "<version-migration to-version='3'><command-upgrade name='Start server' old-name='Start'/>"
                + "  <property-group-upgrade name='Git' type='Component'/></version-migration>"
                + "<version-migration to-version='1'/>"
                + "</plugin-upgrade>";
        Document doc = new PluginUpgradeValidator().validateAndTransform(stream(xml));
        MarshallingContext context = new MarshallingContext();
        PluginUpgradeMarshallEngine.getInstance().unmarshall(doc.getDocumentElement(), context);
        PluginUpgrade upgrade = (PluginUpgrade) context.get();

        // For versions 1 to 3 the result holds to-versions 2 and 3 only: 1 is the starting version
        // and 4 lies past the target, so the range excludes its lower end and includes its upper
        // end.
        List<PluginVersionMigration> migrations = upgrade.getMigrationsForVersions(1, 3);
        assertEquals(2, migrations.size());
        assertEquals(2L, migrations.get(0).getToVersion());
        assertEquals("Run", migrations.get(0).getCommandUpgradeList().get(0).getOldName());
        assertEquals("p", migrations.get(0).getCommandUpgradeList().get(0).getPropertyUpgradeList().get(0).getOldName());
        // The second migration is to-version 3, whose property-group-upgrade carries the type
        // Component.
        assertEquals("Component", migrations.get(1).getPropertyGroupUpgradeList().get(0).getType());
    }

    @Test
    public void upgradeDescriptorWithoutVersionIsRejected() throws Exception {
        try {
            new PluginUpgradeValidator().validateAndTransform(stream(
                    "<plugin-upgrade><version-migration><command-upgrade name='a'/></version-migration></plugin-upgrade>"));
            fail("a migration without to-version was accepted");
        }
        catch (SchemaValidationException e) {
            // The validator's message is expected to name the missing attribute.
            assertTrue(e.getMessage(), e.getMessage().contains("to-version"));
        }
    }

    private AutomationPlugin parse(String xml) throws Exception {
        return new UDServerPluginXmlParser().parse(stream(xml));
    }

    private InputStream stream(String xml) throws Exception {
        // Encodes as UTF-8, the same encoding the zip test writes the descriptor in.
        return new ByteArrayInputStream(xml.getBytes("UTF-8"));
    }
}
