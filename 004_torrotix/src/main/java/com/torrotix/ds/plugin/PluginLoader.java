/*
 * Loads a staged plugin archive into the server and decides how it relates to plugins already
 * loaded. loadPlugin hashes the file, checks the signature and location, and parses plugin.xml. It
 * then checks declared dependencies, plugin type and required server version, and getLoadType
 * picks a LoadType from the id, version and hash. Unless nothing changed, the archive and its hash
 * are copied into the plugin directory and the plugin object is created, upgraded through
 * createNewPlugin and runUpgradeProcesses, or has its metadata refreshed; resource roles declared
 * as property groups are synced along the way. Subclasses supply lookup, creation, command
 * building, type checks and upgrade steps, and every step reads the shared pluginFile, which
 * importConfigurationFiles deletes when it finishes.
 */
package com.torrotix.ds.plugin;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.plugin.server.ext.PluginDependency;
import com.torrotix.air.plugin.server.ext.PluginExtension;
import com.torrotix.air.plugin.server.ext.PluginPropertyGroup;
import com.torrotix.air.plugin.server.ext.PropertyGroupProperty;
import com.torrotix.air.plugin.server.ext.PropertyGroupType;
import com.torrotix.air.plugin.server.ud.ext.AllowedParentRole;
import com.torrotix.air.plugin.server.ud.ext.UDPluginPropertyGroup;
import com.torrotix.air.plugin.server.ud.ext.UDPluginPropertyGroupSpecialType;
import com.torrotix.air.plugin.server.xml.UDServerPluginXmlParser;
import com.torrotix.air.plugin_command.Command;
import com.torrotix.air.plugin_command.Extension;
import com.torrotix.air.plugin_command.properties.SelectValue;
import com.torrotix.air.plugin_command.schema_migration.SchemaValidationException;
import com.torrotix.air.plugin_command.upgrade.CommandUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginVersionMigration;
import com.torrotix.air.plugin_command.upgrade.xml.PluginUpgradeMarshallEngine;
import com.torrotix.air.plugin_command.validation.PluginUpgradeValidator;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.fileutils.digest.DigestUtil;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.webext.util.InstalledVersion;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.plugin.automation.PluginSignatureValidator;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.resource.domain.AllowedParentRoleMapping;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.web.rest.config.ApplicationResource;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.config.ComponentTemplateResource;
import com.torrotix.ds.web.rest.process.ProcessResource;
import com.torrotix.license.LicenseValidationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This class loads "staged" plugins. The staged plugins are copied into their permanent location
 * while they are loaded into the database.
 */
public abstract class PluginLoader<T extends Plugin> {
    /**
     * NEW means no plugin with this id exists; NO_CHANGE means the same id, version and hash are
     * already loaded; API_CHANGE means a higher version of a loaded id; IMPL_CHANGE means the same
     * id and version with a different hash but no API difference.
     */
    public enum LoadType {
        NEW, NO_CHANGE, API_CHANGE, IMPL_CHANGE;
    }

    private static final Logger log = Logger.getLogger(PluginLoader.class);

    public static final String PLUGIN_SERVER_NS = "http://www.torrotix.com/PluginServerXMLSchema_v1";
    /**
     * Entry names looked up at the root of the plugin zip; plugin.xml and info.xml are required by
     * the methods that read them, while plugin.sig and upgrade.xml are handled by code that
     * accepts their absence.
     */
    public static final String PLUGIN_DESCRIPTOR_FILE = "plugin.xml";
    public static final String PLUGIN_INFO_XML = "info.xml";
    public static final String PLUGIN_INFO_RELEASE_VERSION = "release-version";
    public static final String PLUGIN_SIG_FILE = "plugin.sig";
    public static final String PLUGIN_UPGRADE_FILE = "upgrade.xml";
    /**
     * Digest of the whole archive; the stored hash is compared with this one to detect an
     * unchanged reload of the same id and version.
     */
    public static final String DIGEST_ALG = "SHA-256";
    /**
     * Every file entry whose path starts with this prefix is examined by importConfigurationFiles,
     * and the subfolder prefixes below choose which kind of entity a JSON file is imported as.
     */
    public static final String IMPORTS_ROOT = "imports/";
    public static final String IMPORTS_COMPONENTS = IMPORTS_ROOT + "components/";
    public static final String IMPORTS_COMPONENTTEMPLATES = IMPORTS_ROOT + "componenttemplates/";
    public static final String IMPORTS_APPLICATIONS = IMPORTS_ROOT + "applications/";
    public static final String IMPORTS_PROCESSES = IMPORTS_ROOT + "processes/";
    /**
     * The staged archive this loader works on; it must be set before loadPlugin or
     * importConfigurationFiles runs, and deletePluginFile removes it.
     */
    protected File pluginFile;

    /**
     * Hashes the entire file, so any byte change, even in a non-code entry, makes a reload of the
     * same id and version count as changed; a missing digest algorithm is rethrown as a
     * TranslatableException.
     */
    protected String getPluginHash() throws IOException {
        String result = null;
        try {
            result = DigestUtil.getHexDigest(pluginFile, DIGEST_ALG);
        }
        catch (NoSuchAlgorithmException e) {
            throw new TranslatableException("Algorithm %s not found", e, DIGEST_ALG);
        }
        return result;
    }

    /**
     * Validation runs only when the validator reports the archive as signed; a failing signature
     * propagates as one of the declared exceptions and aborts loadPlugin before plugin.xml is
     * read.
     */
    protected void assertSigned(ZipFile pluginZip) throws IOException, LicenseValidationException,
            GeneralSecurityException {
        PluginSignatureValidator validator = new PluginSignatureValidator(pluginZip);
        if (validator.isSigned()) {
            validator.validateSignature();
        }
    }

    /**
     * Refuses a staged file whose parent directory equals AutomationPlugin.getPluginDir();
     * File.equals compares path names, so the check works on the paths as given.
     */
    protected void assertValidFileLocation() throws IOException {
        if (AutomationPlugin.getPluginDir().equals(pluginFile.getParentFile())) {
            throw new TranslatableException("AutomationPlugin can not be loaded from directly "
                    + "within the AutomationPlugin directory");
        }
    }

    /**
     * The returned stream is tied to the ZipFile, so it must be fully read before the caller
     * closes the zip.
     */
    protected InputStream getPluginStream(ZipFile zip) throws IOException {
        ZipEntry entry = zip.getEntry(PLUGIN_DESCRIPTOR_FILE);
        if (entry == null) {
            throw new TranslatableException("The file %s was not found within the root directory "
                    + "of the zip file.", PLUGIN_DESCRIPTOR_FILE);
        }

        return zip.getInputStream(entry);
    }

    /**
     * info.xml is mandatory: a zip without it throws here, so a successful return always carries a
     * parsed document.
     */
    protected Document getPluginInfoDocument(ZipFile zip)
            throws ParserConfigurationException, SAXException, IOException {
        Document doc = null;
        ZipEntry entry = zip.getEntry(PLUGIN_INFO_XML);
        if (entry == null) {
            throw new TranslatableException("The file %s was not found within the root directory "
                    + "of the zip file.", PLUGIN_INFO_XML);
        }

        if (entry != null) {
            InputStream stream = zip.getInputStream(entry);
            try {
                doc = DOMUtils.loadDocument(stream);
            } finally {
                // Closed in finally so the entry stream is released even when DOMUtils fails to
                // parse the XML.
                stream.close();
            }
        }

        return doc;
    }

    /**
     * Returns the text of the release-version child of the document's root element, or null when
     * the document or its root element is null.
     */
    protected String getReleaseVersion(Document pluginInfoDoc) {
        String releaseVersion = null;
        if (pluginInfoDoc != null) {
            Element pluginElement = pluginInfoDoc.getDocumentElement();
            if (pluginElement != null) {
                releaseVersion = DOMUtils.getFirstChildText(pluginElement, PLUGIN_INFO_RELEASE_VERSION);
            }
        }
        return releaseVersion;
    }

    /**
     * Opens the staged zip and imports each JSON file under imports/ as an application, component,
     * component template or process. Because the finally block deletes pluginFile, this must be
     * the last use of the staged file, after loadPlugin has copied it.
     */
    public void importConfigurationFiles() throws IOException {
        ZipFile pluginZip = new ZipFile(pluginFile);
        try {
            // Import only runs when the zip holds an explicit imports/ entry, since getEntry
            // matches that exact name.
            if (pluginZip.getEntry(IMPORTS_ROOT) != null) {
                log.debug("Found imports folder");
                Enumeration<? extends ZipEntry> entries = pluginZip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    // Directory entries are skipped; only files inside imports/ are processed.
                    if (!entry.isDirectory() && entry.getName().startsWith(IMPORTS_ROOT)) {
                        try {
                            // Only .json files are imported, and the folder prefix decides the
                            // type, tested in the order applications, components,
                            // componenttemplates, processes. For example
                            // "imports/componenttemplates/web.json" does not match
                            // "imports/components/" because the character after "component" is 't'
                            // rather than 's', so it reaches the template branch.
                            if (entry.getName().endsWith(".json")) {
                                String jsonString = getContentsOfZipEntry(pluginZip, entry);
                                JSONObject json = new JSONObject(jsonString);
                                // Every imported JSON must carry a "name" field; getString throws
                                // when it is missing, and that is wrapped by the catch below with
                                // the entry name.
                                String name = json.getString("name");
                                if (log.isTraceEnabled()) {
                                    log.trace("Resulting JSON:\n" + jsonString);
                                }
                                // Set to true when an entity with the same name already exists, so
                                // the resource updates it instead of creating a new one.
                                Boolean isUpgrade;

                                if (entry.getName().startsWith(IMPORTS_APPLICATIONS)) {
                                    Application application = DeployConfigFactory.getInstance()
                                            .getApplicationForName(name);
                                    isUpgrade = application != null;
                                    // Components, templates and processes nested inside the
                                    // application JSON are upgraded when they already exist.
                                    ApplicationResource.getInstance().importApplicationFromJSON(json, isUpgrade,
                                            ApplicationResource.ComponentUpgradeType.UPGRADE_IF_EXISTS,
                                            ComponentResource.ComponentTemplateUpgradeType.UPGRADE_IF_EXISTS,
                                            ProcessResource.ProcessUpgradeType.UPGRADE_IF_EXISTS);
                                }
                                else if (entry.getName().startsWith(IMPORTS_COMPONENTS)) {
                                    Component component = DeployConfigFactory.getInstance()
                                            .getComponentForName(name);
                                    isUpgrade = component != null;
                                    ComponentResource.getInstance().importComponentFromJSON(json, isUpgrade,
                                            ComponentResource.ComponentTemplateUpgradeType.UPGRADE_IF_EXISTS,
                                            ProcessResource.ProcessUpgradeType.UPGRADE_IF_EXISTS);
                                }
                                else if (entry.getName().startsWith(IMPORTS_COMPONENTTEMPLATES)) {
                                    ComponentTemplate componentTemplate = ComponentTemplateFactory.getInstance()
                                            .getComponentTemplateForName(name);
                                    isUpgrade = componentTemplate != null;
                                    ComponentTemplateResource.getInstance().importTemplateFromJSON(json, isUpgrade,
                                            ProcessResource.ProcessUpgradeType.UPGRADE_IF_EXISTS);
                                }
                                else if (entry.getName().startsWith(IMPORTS_PROCESSES)) {
                                    SecuredPersistentProcess process = ProcessFactory.getInstance().getProcess(name);
                                    isUpgrade = process != null;
                                    ProcessResource.getInstance().importProcessFromJSON(json, isUpgrade);
                                }
                                else {
                                    // JSON files placed directly under imports/ or in an unknown
                                    // subfolder are only logged.
                                    log.debug("Directory not recognized, did not import: " + entry.getName());
                                }
                            }
                            else {
                                log.debug("File in imports ignored: " + entry.getName());
                            }
                        }
                        catch (Exception e) {
                            // The first failing entry stops the loop and the exception names that
                            // entry; later entries are not examined.
                            throw new TranslatableException("An error occurred while importing entity from \"%s\".", e,
                                    entry.getName());
                        }
                    }
                }
            }
        }
        finally {
            // The zip is closed before deletion, and both run whether the import succeeded or
            // threw.
            IO.close(pluginZip);
            deletePluginFile();
        }
    }

    /**
     * Reads the whole entry into a String through IO.reader and IO.copy; a directory entry yields
     * null.
     */
    private String getContentsOfZipEntry(ZipFile zipFile, ZipEntry zipEntry) throws IOException {
        if (zipEntry.isDirectory()) {
            return null;
        }

        String result = null;
        Reader reader = null;
        try {
            // The reader is closed in finally so a copy failure does not leave the entry stream
            // open.
            reader = IO.reader(zipFile.getInputStream(zipEntry));
            StringWriter stringWriter = new StringWriter();
            IO.copy(reader, stringWriter);
            result = stringWriter.toString();
        }
        finally {
            IO.close(reader);
        }
        return result;
    }

    /**
     * Parses the descriptor with UDServerPluginXmlParser; the stream is not closed here, so
     * closing the owning ZipFile releases it.
     */
    protected com.torrotix.air.plugin_command.AutomationPlugin readPlugin(InputStream xmlStream) throws IOException,
            ParserConfigurationException, SAXException {
        com.torrotix.air.plugin_command.AutomationPlugin result = null;
        UDServerPluginXmlParser parser = new UDServerPluginXmlParser();
        result = parser.parse(xmlStream);
        return result;
    }

    /**
     * Copies the id, name and description from the descriptor and stores the archive hash, which
     * getLoadType later compares to decide NO_CHANGE versus IMPL_CHANGE.
     */
    protected void setPluginMetadata(Plugin plugin, com.torrotix.air.plugin_command.AutomationPlugin rawPlugin,
                                     String hash) {
        plugin.setPluginId(rawPlugin.getId());
        plugin.setName(rawPlugin.getName());
        plugin.setDescription(rawPlugin.getDescription());
        plugin.setPluginHash(hash);
    }

    /**
     * Returns null when upgrade.xml is absent; otherwise the validator checks it and returns the
     * transformed document, throwing SchemaValidationException when it does not validate.
     */
    public Document getUpgradeDocument(ZipFile zip) throws XPathExpressionException, DOMException, IOException,
            SchemaValidationException {
        Document result = null;

        ZipEntry entry = zip.getEntry(PluginLoader.PLUGIN_UPGRADE_FILE);
        if (entry != null) {
            InputStream stream = zip.getInputStream(entry);
            PluginUpgradeValidator validator = new PluginUpgradeValidator();
            result = validator.validateAndTransform(stream);
        }
        else if (log.isDebugEnabled()) {
            log.debug("The file " + PluginLoader.PLUGIN_UPGRADE_FILE + " was not found"
                    + " within the root directory of the zip file");
        }
        return result;
    }

    /**
     * Unmarshals the root element into a PluginUpgrade through a fresh MarshallingContext; the
     * document must be non-null, which upgradePlugin checks before calling.
     */
    public PluginUpgrade readUpgradeData(Document document) throws IOException, XPathExpressionException,
            SchemaValidationException {
        PluginUpgrade result = null;
        MarshallingContext context = new MarshallingContext();
        Element rootElement = document.getDocumentElement();
        PluginUpgradeMarshallEngine.getInstance().unmarshall(rootElement, context);
        result = (PluginUpgrade) context.get();
        return result;
    }

    /**
     * Rejects a step rename whose old name is still the name of a command in the new plugin. For
     * example, a migration renaming "Deploy" to "Deploy Files" while plugin.xml still defines a
     * step "Deploy" throws, because the old name would clash with a live step.
     */
    protected void verifyValidUpgrade(com.torrotix.air.plugin_command.AutomationPlugin rawPlugin,
                                      Plugin latestPlugin, PluginUpgrade upgradeData)
            throws SchemaValidationException {
        // Get a list of the Steps from the new plugin
        Collection<Command> commands = rawPlugin.getCommands();
        // Names of all steps in the incoming plugin, used for constant-time conflict lookups.
        Set<String> commandNames = new HashSet<String>();

        for (Command command : commands) {
            commandNames.add(command.getName());
        }

        long oldVersion = latestPlugin.getVersion();
        long newVersion = rawPlugin.getVersion();

        // Only migrations between the loaded version and the new version are checked.
        List<PluginVersionMigration> migrations = upgradeData.getMigrationsForVersions(oldVersion, newVersion);

        // Validate that any step name changes do not conflict
        for (PluginVersionMigration migration : migrations) {
            for (CommandUpgrade commandUpgrade : migration.getCommandUpgradeList()) {
                String oldName = commandUpgrade.getOldName();
                // A command upgrade with a null old name, or one equal to the new name, is not a
                // rename and passes; when the old name is set, the new name is dereferenced and so
                // must be present.
                String newName = commandUpgrade.getName();

                // Validate that there is an actual name change
                if (oldName != null && !newName.equals(oldName)) {
                    // Validate that oldName does not conflict with a new Step name
                    if (commandNames.contains(oldName)) {
                        throw new TranslatableException("Plugin upgrade is attempting an invalid step name"
                                + " change on step name %s. Please correct your plugin.xml or upgrade.xml"
                                + " and try again.", oldName);
                    }
                }
            }
        }
    }

    /**
     * Maps the descriptor's UI type name to a property type, ignoring case, so "TextBox" and
     * "textbox" both give TEXT; any other string yields null.
     */
    protected PropDef.PropDefType convertPropType(String typeString) {
        PropDef.PropDefType result = null;
        if (typeString.equalsIgnoreCase("textBox")) {
            result = PropDef.PropDefType.TEXT;
        }
        else if (typeString.equalsIgnoreCase("textAreaBox")) {
            result = PropDef.PropDefType.TEXTAREA;
        }
        else if (typeString.equalsIgnoreCase("selectBox")) {
            result = PropDef.PropDefType.SELECT;
        }
        else if (typeString.equalsIgnoreCase("checkBox")) {
            result = PropDef.PropDefType.CHECKBOX;
        }
        else if (typeString.equalsIgnoreCase("secureBox")) {
            result = PropDef.PropDefType.SECURE;
        }

        return result;
    }

    /**
     * Decides the load type from the stored plugins. For example, with version 4 of an id loaded:
     * loading 5 gives API_CHANGE, loading 3 (not stored itself) throws, and loading 4 again gives
     * NO_CHANGE when the hash matches or IMPL_CHANGE when it differs and the API is unchanged.
     */
    private LoadType getLoadType(com.torrotix.air.plugin_command.AutomationPlugin
                                 rawPlugin, String hash) throws IOException, SAXException,
            ParserConfigurationException {
        String pluginId = rawPlugin.getId();
        Long pluginVersion = rawPlugin.getVersion();

        LoadType result;

        // An exact id-and-version match means a reload of the same version; a null result sends
        // the decision down the new-or-upgrade path.
        Plugin existingVersionMatch = getPlugin(pluginId, pluginVersion);
        if (existingVersionMatch == null) {
            // id-version pair doesn't exist. Check for old version of same id.
            Plugin oldVersion = getLatestPluginVersion(pluginId);

            if (oldVersion == null) {
                // Never loaded. This is a new plugin
                result = LoadType.NEW;
            }
            else {
                // A version equal to or below the latest one is refused, so versions only move
                // forward for an id.
                if (oldVersion.getPluginVersion() >= pluginVersion) {
                    throw new TranslatableException("Illegal attempt to load an old version of %s "
                            + "(Current loaded version is %s)", pluginId, oldVersion.getPluginVersion());
                }

                // A newer version of an already loaded plugin
                result = LoadType.API_CHANGE;
            }
        }
        else {
            // Equal hashes mean the archive bytes are identical to those recorded for this id and
            // version.
            if (existingVersionMatch.getPluginHash().equals(hash)) {
                // No change
                result = LoadType.NO_CHANGE;
            }
            else {

                // Read the AutomationPlugin xml from the previously loaded plugin file
                String pluginFileName = Plugin.getPluginFileName(pluginId, pluginVersion);

                // Locates the archive copied in by an earlier load of this id and version; ids
                // containing ".air." fall back to a file name with that segment replaced.
                File pluginFile = new File(Plugin.getPluginDir(), pluginFileName);
                if (!pluginFile.exists() && pluginId.contains(".air.")) {
                    // Fall back to the legacy "anthill3" file name
                    String oldPluginFileName = pluginFileName.replace(".air.", ".anthill3.");
                    pluginFile = new File(AutomationPlugin.getPluginDir(), oldPluginFileName);
                }

                // Without the earlier archive the APIs cannot be compared, so the load proceeds as
                // an implementation change.
                if (!pluginFile.exists()) {
                    // Code change with no version change. Perform clean load.
                    result = LoadType.IMPL_CHANGE;
                }
                else {
                    ZipFile pluginZip = new ZipFile(pluginFile);
                    try {
                        InputStream xmlStream = getPluginStream(pluginZip);
                        // The previous descriptor is parsed so apiEquals can compare it with the
                        // incoming one; an API difference under the same version aborts the load
                        // with an exception.
                        com.torrotix.air.plugin_command.AutomationPlugin oldRawPlugin = readPlugin(xmlStream);

                        // Determine if API has changed
                        if (!oldRawPlugin.apiEquals(rawPlugin)) {
                            throw new TranslatableException("An API change was detected without a corresponding "
                                    + "version change while loading a plugin.");
                        }
                    }
                    finally {
                        IO.close(pluginZip);
                    }

                    // Code change with no API change. Perform clean load.
                    result = LoadType.IMPL_CHANGE;
                }
            }
        }

        return result;
    }

    /**
     * Starts from an empty PluginUpgrade so that verification and runUpgradeProcesses receive
     * non-null data even when the archive has no upgrade.xml. Conflicting renames are checked
     * before the new plugin object is created, so a bad rename fails before createNewPlugin runs.
     */
    private T upgradePlugin(ZipFile pluginZip, com.torrotix.air.plugin_command.AutomationPlugin
                            rawPlugin, String hash) throws
            XPathExpressionException, IOException, SchemaValidationException {
        String pluginId = rawPlugin.getId();
        PluginUpgrade upgradeData = new PluginUpgrade();
        Document upgradeDocument = getUpgradeDocument(pluginZip);
        if (upgradeDocument != null) {
            upgradeData = readUpgradeData(upgradeDocument);
        }

        // Looked up before createNewPlugin so the comparison uses the previously loaded version
        // rather than the one being built.
        Plugin latestPlugin = getLatestPluginVersion(pluginId);

        // Validate that if step name changes do not conflict
        verifyValidUpgrade(rawPlugin, latestPlugin, upgradeData);

        // It is an old version. Create the new plugin
        T newPlugin = createNewPlugin(rawPlugin, hash);

        // Run the upgrade processes
        runUpgradeProcesses(newPlugin, upgradeData);

        return newPlugin;
    }

    private T createNewPlugin(com.torrotix.air.plugin_command.AutomationPlugin
                              rawPlugin, String hash) throws IOException, XPathExpressionException,
            SchemaValidationException {
        // Builds the plugin in a fixed order: the subclass instance, then metadata, then resource
        // roles, then one command per descriptor step, so roles already exist when commands are
        // created.
        T result = createPlugin(rawPlugin);

        // Set metadata
        setPluginMetadata(result, rawPlugin, hash);

        // Create or update the resource roles
        addOrUpdateResourceRoles(result, rawPlugin);

        // Create Steps
        for (Command rawCommand : rawPlugin.getCommands()) {
            createNewCommand(result, rawCommand);
        }

        return result;
    }

    /**
     * Finds the resource role by name or creates it, then syncs its special type, default name
     * property and property definitions with the descriptor group.
     */
    private ResourceRole addOrUpdateResourceRole(UDPluginPropertyGroup resRoleGroup) {
        String roleName = resRoleGroup.getName();
        if (log.isTraceEnabled()) {
            log.trace("Creating role: " + roleName);
        }
        ResourceRole role = ResourceFactory.getInstance().getResourceRoleForName(roleName);
        if (role == null) {
            role = ResourceFactory.getInstance().createResourceRole(roleName);
        }
        if (log.isTraceEnabled()) {
            log.trace("Role object: " + role);
        }
        // set role special type
        UDPluginPropertyGroupSpecialType pluginSpecialType = resRoleGroup.getSpecialType();
        // The plugin's special type is mapped by constant name, so valueOf throws
        // IllegalArgumentException if the role enum has no constant of the same name; a null type
        // clears any previous special type on the role.
        ResourceRole.ResourceRoleSpecialType specialType = null;
        if (pluginSpecialType != null) {
            specialType = ResourceRole.ResourceRoleSpecialType.valueOf(pluginSpecialType.toString());
        }
        role.setSpecialType(specialType);
        // set default name property
        role.setDefaultNameProperty(resRoleGroup.getDefaultNameProperty());
        if (log.isTraceEnabled()) {
            log.trace("Set role default name property: " + resRoleGroup.getDefaultNameProperty());
        }

        // Property definitions start on a to-delete list and each one named in the group is
        // removed from it; whatever remains is deleted afterwards. For example, a sheet with host,
        // port and user synced to a group defining host and port loses user.
        PropSheetDef propSheet = role.getPropSheetDef();
        // go through all props in the role and update them
        List<PropDef> propDefsToDelete = propSheet.getPropDefList();
        for (PropertyGroupProperty prop : resRoleGroup.getProperties()) {
            // get or create the property
            PropDef property = propSheet.getPropDef(prop.getName());
            if (property == null) {
                // create property
                PropDef.PropDefType propType = convertPropType(prop.getPropertyUI().getType().toString());
                // Only newly created definitions take a type from the descriptor; an existing
                // definition keeps its type, and its other attributes are overwritten below.
                property = propSheet.createPropDef(propType, prop.getName());
            }

            // assign property attributes
            property.setDescription(prop.getPropertyUI().getDescription());
            property.setDefaultValue(prop.getPropertyUI().getDefaultValue());
            property.setLabel(prop.getPropertyUI().getLabel());
            property.setHidden(prop.getPropertyUI().isHidden());
            property.setRequired(prop.isRequired());

            // remove all allowed values
            property.removeAllAllowedValues();
            // Allowed values were cleared just above, so the set and order afterwards match the
            // descriptor exactly; a null list leaves the property with none.
            if (prop.getAllowedValues() != null) {
                for (SelectValue value : prop.getAllowedValues()) {
                    property.addAllowedValue(value.getValue(), value.getLabel());
                }
            }
            propDefsToDelete.remove(property);
        }

        for (PropDef propDef : propDefsToDelete) {
            propSheet.removePropDef(propDef);
        }
        return role;
    }

    /**
     * Runs two passes over the property groups: the first creates or updates every resource role
     * and indexes it by name, and the second builds allowed-parent mappings, so a role can name a
     * sibling role defined anywhere in the same plugin.
     */
    private void addOrUpdateResourceRoles(Plugin plugin, com.torrotix.air.plugin_command.AutomationPlugin rawPlugin) {
        Map<String, ResourceRole> roleNameToRole = new HashMap<String, ResourceRole>();
        PluginExtension ext = rawPlugin.getExtension();
        for (PluginPropertyGroup group : ext.getPropertyGroups()) {
            // The cast comes before the type check, so every property group of the plugin must be
            // a UDPluginPropertyGroup, not only the resource-role ones.
            UDPluginPropertyGroup udGroup = (UDPluginPropertyGroup) group;
            if (!group.getType().equals(PropertyGroupType.ResourceRole)) {
                continue;
            }
            ResourceRole role = addOrUpdateResourceRole(udGroup);
            // Only AutomationPlugin instances record the roles they define; other plugin types
            // still get the roles created and mapped.
            if (plugin instanceof AutomationPlugin) {
                ((AutomationPlugin) plugin).addResourceRole(role);
            }
            roleNameToRole.put(role.getName(), role);
        }

        // Here we need to set the allowed parent resources
        // Since all the roles of this plugin were created above, they can be
        // found when needed for relating to the children.
        for (PluginPropertyGroup group : ext.getPropertyGroups()) {
            UDPluginPropertyGroup udGroup = (UDPluginPropertyGroup) group;
            if (!group.getType().equals(PropertyGroupType.ResourceRole)) {
                continue;
            }
            List<AllowedParentRoleMapping> allowedParentResourceRoles =
                            new ArrayList<AllowedParentRoleMapping>();
            // Every resource-role group was put into the map in the first pass, so this lookup
            // finds its role; the old parent list is cleared and rebuilt from the descriptor.
            ResourceRole role = roleNameToRole.get(udGroup.getName());
            // clear all allowed parent roles since they are going to be recreated
            role.clearAllowedParentRoles();
            Collection<AllowedParentRole> aprs = udGroup.getAllowedParentRoles();
            Iterator<AllowedParentRole> iter = aprs.iterator();
            while (iter.hasNext()) {
                AllowedParentRole apr = iter.next();
                String allowedParentRoleName = apr.getName();
                Set<String> folders = apr.getParentFolders();
                Set<String> allowedNames = apr.getAllowedNames();
                // Parents are resolved first among this plugin's roles and then among all existing
                // roles; a name found in neither aborts the load.
                ResourceRole parentRole = roleNameToRole.get(allowedParentRoleName);
                if (parentRole == null) {
                    parentRole = ResourceFactory.getInstance()
                                    .getResourceRoleForName(allowedParentRoleName);
                }
                if (parentRole == null) {
                    throw new TranslatableException("This plugin includes a reference to a nonexistent resource "
                            + "role: %s", allowedParentRoleName);
                }
                // Mappings form the cross product of folders and allowed names, with null standing
                // in for an empty side. For example, folders {a, b} with names {x} give (a, x) and
                // (b, x), while no folders and no names give a single (null, null) mapping.
                if (folders == null || folders.size() == 0) {
                    if (allowedNames == null || allowedNames.size() == 0) {
                        // no folder, no allowed name -> single mapping without folder or name
                        allowedParentResourceRoles.add(
                                        new AllowedParentRoleMapping(role, parentRole, null, null));
                    }
                    else {
                        // no folder, multiple allowedname -> folder irrelevant to mappings
                        for (String name : allowedNames) {
                            allowedParentResourceRoles.add(
                                            new AllowedParentRoleMapping(role, parentRole, null, name));
                        }
                    }
                }
                else {
                    for (String folder : folders) {
                        if (allowedNames == null || allowedNames.size() == 0) {
                            // folder, no allowed name -> single apr for the folder
                            allowedParentResourceRoles.add(
                                    new AllowedParentRoleMapping(role, parentRole, folder, null));
                        }
                        else {
                            // folder, multiple allowed names -> multiple aprs F+A
                            for (String name : allowedNames) {
                                allowedParentResourceRoles.add(
                                        new AllowedParentRoleMapping(role, parentRole, folder, name));
                            }
                        }
                    }
                }
            }

            // update role instance with entities
            role.setAllowedParentResourceRoles(allowedParentResourceRoles);
            // The rebuilt list replaces the role's parents and the default child folders are
            // copied from the group.
            role.setDefaultChildFolders(udGroup.getDefaultChildFolders());
            if (log.isTraceEnabled()) {
                log.trace("Role " + role.getName() + " has allowed parents: " + allowedParentResourceRoles);
            }
        }
    }

    /**
     * Loads the staged archive and returns the resulting plugin. The hash is taken from the file
     * before the zip is opened, and the zip stays open for the whole method so upgrade.xml and
     * info.xml can still be read after the load type is known.
     */
    public T loadPlugin() throws Exception {
        LoadType loadType = null;
        String hash = getPluginHash();
        ZipFile pluginZip = new ZipFile(pluginFile);
        T result;
        try {
            assertSigned(pluginZip);
            assertValidFileLocation();

            InputStream xmlStream = getPluginStream(pluginZip);

            com.torrotix.air.plugin_command.AutomationPlugin rawPlugin = readPlugin(xmlStream);

            // check plugin dependency
            Extension ext = rawPlugin.getExtension();
            // Every missing or outdated dependency is collected before failing, so one error lists
            // them all. For example, a dependency on X with minimum version 3 counts as missing
            // when the latest loaded X has version 2.
            if (ext instanceof PluginExtension) {
                PluginExtension plugExt = (PluginExtension) ext;
                Set<PluginDependency> deps = plugExt.getPluginDependencies();
                Set<PluginDependency> missingDeps = new HashSet<PluginDependency>();
                for (PluginDependency dep : deps) {
                    String id = dep.getPluginId();
                    Integer minVers = dep.getMinVersion();
                    T curPlug = getPluginFactory().getLatestPluginVersion(id);
                    if (curPlug == null) {
                        missingDeps.add(dep);
                    }
                    else if (minVers != null
                            && curPlug.getPluginVersion() < minVers) {
                        missingDeps.add(dep);
                    }
                }
                // The message reads like "Missing plugin dependencies: X minimum version 3, Y";
                // missingDeps is a HashSet, so the listed order is not fixed.
                if (missingDeps.size() > 0) {
                    StringBuilder message = new StringBuilder();
                    boolean first = true;
                    for (PluginDependency dep : missingDeps) {
                        if (first) {
                            first = false;
                            message.append(TranslateUtil.i18n("Missing plugin dependencies: "));
                        }
                        else {
                            message.append(", ");
                        }
                        if (dep.getMinVersion() != null) {
                            message.append(TranslateUtil.i18n("%1 minimum version %2",
                                            dep.getPluginId(), dep.getMinVersion()));
                        }
                        else {
                            message.append(TranslateUtil.i18n("%1",
                                            dep.getPluginId()));
                        }
                    }
                    throw new RuntimeException(message.toString());
                }
            }

            // The subclass rejects a descriptor of the wrong kind before any stored plugin is
            // consulted.
            checkPluginType(rawPlugin);

            // getLoadType may throw for a downgrade or for an API change without a version change,
            // and the required server version is then enforced, all before any file is copied.
            loadType = getLoadType(rawPlugin, hash);
            enforceRequiredServerVersion(rawPlugin);

            String pluginId = rawPlugin.getId();
            long pluginVersion = rawPlugin.getVersion();
            // Non-null only when getLoadType found this id and version, that is for NO_CHANGE and
            // IMPL_CHANGE, the only branches below that use it.
            T existingPlugin = getPlugin(pluginId, pluginVersion);

            // Stage the plugin file
            if (!loadType.equals(LoadType.NO_CHANGE)) {
                // Copy the file to the final location
                String targetFileName = Plugin.getPluginFileName(pluginId, pluginVersion);
                // For every type except NO_CHANGE, the archive is copied to the plugin directory
                // under the name for this id and version, and its hash is written beside it, which
                // is the location getLoadType reads on a later reload.
                File targetFile = new File(Plugin.getPluginDir(), targetFileName);
                try {
                    FileUtils.copyFile(pluginFile, targetFile);

                    // Save plugin hash file
                    String loadedHashName = Plugin.getPluginHashName(pluginId, pluginVersion);
                    File loadedHashFile = new File(Plugin.getPluginDir(), loadedHashName);
                    IO.writeTextFile(loadedHashFile, hash);
                }
                catch (IOException e) {
                    throw new TranslatableException("Failed to copy staged plugin file (%s) to its "
                            + "final location (%s)", e, pluginFile, targetFile);
                }
            }

            switch (loadType) {
            case NO_CHANGE:
                log.debug("Newly loaded plugin " + pluginId + " was identical"
                        + " to the existing plugin. No action needed.");
                result = existingPlugin;
                break;
            case NEW:
                log.debug("Loading new plugin " + pluginId);
                result = createNewPlugin(rawPlugin, hash);
                break;
            case API_CHANGE:
                log.debug("Performing upgrade and automated migration of plugin " + pluginId);
                // The zip is still open here, so upgradePlugin can read upgrade.xml from it.
                result = upgradePlugin(pluginZip, rawPlugin, hash);

                break;
            case IMPL_CHANGE:
                log.debug("Updating plugin contents and metadata"
                        + " for an implementation change to " + pluginId + ".");
                // Update on top of the existing plugin
                setPluginMetadata(existingPlugin, rawPlugin, hash);
                // Only the id, name, description and hash change on this path; the existing
                // plugin's commands and roles are not rebuilt.
                result = existingPlugin;
                break;
            default:
                throw new RuntimeException("Invalid load type: " + loadType);
            }

            // Store the release version from the plugin info
            if (!LoadType.NO_CHANGE.equals(loadType)) {
                // info.xml is read only when something was loaded, and a missing info.xml throws
                // at this point even though the plugin object was already built above.
                Document pluginInfoDoc = getPluginInfoDocument(pluginZip);
                String releaseVersion = getReleaseVersion(pluginInfoDoc);
                result.setReleaseVersion(releaseVersion);
            }
        }
        finally {
            IO.close(pluginZip);
        }

        // The staged file is removed only when nothing was loaded; otherwise it stays for
        // importConfigurationFiles. An exception skips this line, because it propagates past the
        // finally block.
        if (LoadType.NO_CHANGE.equals(loadType) || loadType == null) {
            deletePluginFile();
        }
        return result;
    }

    protected void deletePluginFile() {
        // A failed delete is logged only when the file still exists, so a file that is already
        // gone is treated as deleted.
        if (!FileUtils.deleteFile(pluginFile) && pluginFile.exists()) {
            log.error("Failed to delete staged plugin file " + pluginFile);
        }
    }

    /**
     * Compares the plugin's required server version with the installed version, numeric part by
     * part from the left. For example, server 6.0.2 against required 6.1 fails at the second part
     * (0 < 1), while server 6.2 against required 6.1.5 passes at the second part (2 > 1).
     */
    protected void enforceRequiredServerVersion(com.torrotix.air.plugin_command.AutomationPlugin
                                                rawPlugin) {
        String logPrefix = "Loading Plugin " + rawPlugin.getName() + " - ";
        String reqVersion = rawPlugin.getRequiredServerVersion();
        // A null or empty required version means no requirement.
        if (!StringUtil.isEmpty(reqVersion)) {
            String version = InstalledVersion.getInstance().getVersion();

            // A server reporting "dev" skips enforcement and only logs a warning.
            if ("dev".equals(version)) {
                log.warn(logPrefix + "Plugin requires server version " + reqVersion
                        + "; however, since server is \"dev\", ignoring version enforcement.");
            }
            else {
                // Compare each number in required version to counterpart number in current version.
                // If current version is greater at any number, allow it; current version can accommodate
                // plugin requirement.
                // However, if current version is less than required version at any number,
                // then throw an error.
                String[] reqVersionArr = reqVersion.split("\\.");
                String[] versionArr = version.split("\\.");
                for (int i = 0 ; i < Math.max(versionArr.length, reqVersionArr.length) ; i++) {
                    Integer currentServerVersion;
                    try {
                        currentServerVersion = i < versionArr.length ? Integer.valueOf(versionArr[i]) : 0;
                    }
                    catch (NumberFormatException e) {
                        // If current server version is unparseable, then skip version enforcement.
                        // Just write a log warning to capture this event.
                        log.warn(logPrefix + "Unable to parse current server version, so unable"
                                + " to enforce plugin's required server version", e);
                        return;
                    }
                    Integer requiredServerVersion;
                    try {
                        requiredServerVersion = Integer.valueOf(reqVersionArr[i]);
                    }
                    catch (NumberFormatException e) {
                        // If required server version is unparseable, then raise exception and abort.
                        // Something is wrong in the plugin.
                        throw new TranslatableException (logPrefix
                                + "Unable to parse the required"
                                + " server version: " + reqVersion, e);
                    }
                    catch (IndexOutOfBoundsException e) {
                        // Current server version "beats" required server version, so loading allowed.
                        break;
                    }

                    // Equal parts fall through to the next part, so the first differing part
                    // decides, and fully equal versions pass.
                    if (currentServerVersion > requiredServerVersion) {
                        // Current server version "beats" required server version, so loading allowed.
                        break;
                    }
                    else if (currentServerVersion < requiredServerVersion) {
                        // Required server version "beats" current server version, so loading
                        // is not allowed. Throw exception to abort plugin loading.
                        throw new TranslatableException("Failed to load plugin \"%s\"."
                                + " It requires %s server version %s (current version: %s).",
                                rawPlugin.getName(),
                                "IBM TorroTix Deploy", reqVersion, version);
                    }
                    // else they are equal and so we need to compare next set of numbers.
                }
            }
        }
    }


    /**
     * returns the plugin for the specified version
     * @param pluginId
     * @param pluginVersion
     */
    public abstract T getPlugin(String pluginId, Long pluginVersion);

    /**
     * returns the latest plugin version
     * @param pluginId
     */
    public abstract T getLatestPluginVersion(String pluginId);

    /**
     * returns the plugin factory
     */
    public abstract PluginFactory<T> getPluginFactory();

    /**
     * upgrades
     * @param newPlugin
     * @param upgradeData
     */
    public abstract void runUpgradeProcesses(Plugin newPlugin, PluginUpgrade upgradeData);

    /**
     * creates a new instance of the plugin for the loader type.
     * @param rawPlugin
     */
    public abstract T createPlugin(com.torrotix.air.plugin_command.AutomationPlugin
                                   rawPlugin);

    /**
     * creates a new instance of the command
     * @param newPlugin
     * @param rawCommand
     */
    public abstract void createNewCommand(Plugin newPlugin, Command rawCommand);

    /**
     * throws runtime exception if the plugin type is not assignable for the plugin loader
     * @param rawPlugin
     */
    public abstract void checkPluginType(com.torrotix.air.plugin_command.AutomationPlugin
                                         rawPlugin);
}
