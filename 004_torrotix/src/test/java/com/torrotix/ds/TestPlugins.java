package com.torrotix.ds;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Small automation and source plugins that the tests make and load into the test server as a user
 * does (multipart POST to /rest/plugin/automationPlugin or /rest/plugin/sourceConfigPlugin).
 */
public class TestPlugins {

    /** A plugin with one step type, "Run script" (property "script", command "run.sh"). */
    public static byte[] zip(String id, int version) throws Exception {
        return zip(id, version, "");
    }

    /** The same, with the given elements (e.g. resource roles) in its server extension. */
    public static byte[] zip(String id, int version, String extension) throws Exception {
        String xml = "<plugin xmlns:server='http://www.torrotix.com/PluginServerXMLSchema_v1'>"
            + "<id>" + id + "</id><version>" + version + "</version><name>" + id + "</name>"
            + "<server:extension type='Automation'>" + extension + "</server:extension>"
            + "<step-type name='Run script'>"
            + "  <description>Runs a script</description>"
            + "  <property name='script' required='true'><property-ui type='textAreaBox' label='Script'/></property>"
            + "  <command program='run.sh'/>"
            + "</step-type>"
            + "</plugin>";
        return pluginFile(xml, version);
    }

    /**
     * A source plugin: a component's source configuration "Test Source" (property "url"), the
     * import's property "versionName" and its import command "Import Version" (run.sh).
     */
    private static byte[] sourceZip(String id) throws Exception {
        String xml = "<plugin xmlns:server='http://www.torrotix.com/PluginServerXMLSchema_v1'>"
            + "<id>" + id + "</id><version>1</version><name>" + id + "</name>"
            + "<server:extension type='Source'>"
            + "  <server:property-group name='Test Source' type='Component'>"
            + "    <property name='url' required='true'><property-ui type='textBox' label='URL'/></property>"
            + "  </server:property-group>"
            + "  <server:property-group name='Test Import' type='Import'>"
            + "    <property name='versionName'><property-ui type='textBox' label='Version'/></property>"
            + "  </server:property-group>"
            + "</server:extension>"
            + "<step-type name='Import Version'><command program='run.sh'/></step-type>"
            + "</plugin>";
        return pluginFile(xml, 1);
    }

    /** The plugin file of the descriptor: plugin.xml, info.xml, upgrade.xml after version 1, run.sh. */
    private static byte[] pluginFile(String xml, int version) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("plugin.xml"));
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            out.putNextEntry(new ZipEntry("info.xml"));
            out.write(("<pluginInfo><release-version>" + version + ".0</release-version></pluginInfo>")
                .getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            if (version > 1) {
                out.putNextEntry(new ZipEntry("upgrade.xml"));
                out.write(("<plugin-upgrade>" + migrations(version) + "</plugin-upgrade>")
                    .getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
            out.putNextEntry(new ZipEntry("run.sh"));
            out.write("#!/bin/sh\necho run\n".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static String migrations(int version) {
        StringBuilder text = new StringBuilder();
        for (int to = 2; to <= version; to++) {
            text.append("<version-migration to-version='").append(to).append("'><command-upgrade name='Run script'/></version-migration>");
        }
        return text.toString();
    }

    /** Loads the plugin into the shared test server as admin; the answer is the server's JSON. */
    public static Http load(String id, int version) throws Exception {
        return load(id, version, "");
    }

    /** Loads the plugin with the given elements in its server extension (see zip). */
    public static Http load(String id, int version, String extension) throws Exception {
        return Http.postFile("/rest/plugin/automationPlugin", id + ".zip", zip(id, version, extension));
    }

    /** Loads the source plugin (see sourceZip) into the shared test server as admin. */
    public static Http loadSource(String id) throws Exception {
        return Http.postFile("/rest/plugin/sourceConfigPlugin", id + ".zip", sourceZip(id));
    }
}
