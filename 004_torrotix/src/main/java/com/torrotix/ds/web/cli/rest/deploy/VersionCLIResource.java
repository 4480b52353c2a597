/*
 * Serves command-line REST endpoints under /version that create component versions and read or
 * change their statuses, links, properties, property definitions and artifacts, delegating the
 * actual work to VersionResource, VersionFactory, the property resources and the CodeStation
 * service. Most endpoints that address one version share a pattern: the version and component
 * strings go into a JSONObject, JSONResolver turns that into a Version, and the Version's ID is
 * wrapped in a VersionParam for VersionResource. A property definition that is missing from a
 * component's version property sheet definition is added while UserLookup holds the admin user,
 * and the caller's user is set back afterwards. The z/OS endpoint reads an uploaded manifest,
 * stores it in one charset and parses it in another.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.web.cli.JSONResolver;
import com.torrotix.ds.web.cli.rest.zos.ZOSPackageXmlParser;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.VersionParam;
import com.torrotix.ds.web.param.deploy.VersionWithLockParam;
import com.torrotix.ds.web.rest.config.VersionResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.security.SecurityUser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * CLI REST resource for manipulating component versions.
 */
@Path("/version")
@Summary("Resources for manipulating component versions.")
public class VersionCLIResource {
    
    /**
     * Property name on a version's component property sheet that records the z/OS repository type;
     * createZOSVersion adds a definition for it to the component when the definition is absent.
     */
    private static final String ZOS_REPOSITORY_TYPE_PROP = "ucd.repository.type";
    /**
     * Used both as the value stored when the caller omits repositoryType and as the default value
     * of the property definition created for ZOS_REPOSITORY_TYPE_PROP.
     */
    private static final String ZOS_REPOSITORY_TYPE_DEFAULT_VALUE = "HFS";
    /**
     * File name under which the manifest text is stored in the version's artifact set.
     */
    private static final String ZOS_VERSION_PACKAGE_FILE_NAME = "packageManifest.xml";
    /**
     * Charset used to decode the uploaded manifest and again to encode it for ZOSPackageXmlParser.
     */
    private static final String ZOS_VERSION_PACKAGE_FILE_ENCODING = "UTF-8";
    /**
     * Charset of the manifest bytes stored in CodeStation; String.getBytes throws
     * UnsupportedEncodingException if the JVM does not support it.
     */
    private static final String ZOS_VERSION_PACKAGE_FILE_CS_ENCODING = "IBM-1047";
    /**
     * Appended after every line read, so CR-LF, CR and LF endings in the upload all become this
     * one delimiter.
     */
    private static final String ZOS_VERSION_PACKAGE_FILE_NEWLINE_DELIMITER = "\n";
    
    /**
     * The JAX-RS runtime injects this only into instances it manages; an object obtained from
     * getInstance gets no injection.
     */
    @Context
    UriInfo uriInfo;
    
    /**
     * Returns a new object on every call, so callers share no state through it.
     */
    public static VersionCLIResource getInstance() {
        return new VersionCLIResource(); 
    }
    
    @PUT
    @Path("/addStatus")
    @Produces({"application/json"})
    @Summary("Add a status to a version")
    public void addVersionStatus(@Description("Name or ID of the component; this value is required if you specify the version name instead of ID")
                    @QueryParam("component") String componentString,
                @Required
                @Description("Name or ID of the version")
                    @QueryParam("version") String versionString,
                @Required 
                @Description("Name of the status to apply")
                    @QueryParam("status") String statusName) throws Exception {
        
        // Packs the query strings under the keys JSONResolver reads, so a version ID or a version
        // name plus component can be resolved the same way here as in the other endpoints.
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("version", versionString);
        jsonArgs.put("component", componentString);

        JSONResolver resolver = new JSONResolver(jsonArgs);
        Version version = resolver.getVersion();
        // Only the resolved ID string is passed on, so VersionResource looks the version up again
        // from that ID rather than receiving the Version object.
        VersionWithLockParam versionParam = new VersionWithLockParam(version.getId().toString());
        // Status validation and attachment are left to VersionResource.addStatus; this method
        // returns nothing, so on success the response carries no body.
        VersionResource.getInstance().addStatus(versionParam, statusName);
    }
    
    @DELETE
    @Path("/status")
    @Produces({"application/json"})
    @Summary("Remove a status from a version")
    public void removeVersionStatus(@Description("Name or ID of the component; this value is required if you specify the version name instead of ID")
                    @QueryParam("component") String componentString,
                @Required
                @Description("Nameor ID of the version")
                    @QueryParam("version") String versionString,
                @Required
                @Description("Name of the status to apply")
                    @QueryParam("status") String statusName) throws Exception {
        
        // Same resolution as addVersionStatus, but the ID goes into a plain VersionParam, the
        // parameter type that VersionResource.removeStatus takes.
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("version", versionString);
        jsonArgs.put("component", componentString);

        JSONResolver resolver = new JSONResolver(jsonArgs);
        Version version = resolver.getVersion();
        VersionParam versionParam = new VersionParam(version.getId().toString());
        VersionResource.getInstance().removeStatus(versionParam, statusName);
    }
    
    @POST
    @Path("/createVersion")
    @Produces({"application/json"})
    @Summary("Create a component version")
    @Description("Do not use the keywords latest, latestVersion, or newest as the version name.")
    public JSONObject createVersion(@Required
                                    @Description("Name or ID of the component")
                                        @QueryParam("component") ComponentParam componentParam,
                            @Required
                                    @Description("Name of the new version")
                                        @QueryParam("name") String name,
                            @Description("Description of the new version")
                                    @QueryParam("description") String description,
                            @Description("Type to use for the new version (incremental or full) - full is the default.")
                                    @QueryParam("type") String versionTypeString)
                throws Exception {
        
        // ComponentParam has already resolved the component name or ID during parameter
        // conversion, so getValue yields the Component directly.
        Component component = componentParam.getValue();
        // Creates the version with a null property map; the description and type are applied to
        // the returned object afterwards.
        Version version = VersionFactory.getInstance().createVersion(component, name, null);
        version.setDescription(description);
        
        // Without a type parameter the version keeps whatever type createVersion gave it.
        if (versionTypeString != null) {
            // Upper-cases the input before the enum lookup, so "full" is looked up as "FULL"; a
            // string that matches no constant makes valueOf throw IllegalArgumentException.
            version.setType(Version.VersionType.valueOf(versionTypeString.toUpperCase()));
        }
        // Serializes the new version with both BASIC and EXTENDED output types for the CLI reply.
        return VersionResource.getInstance().toJSON(version, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
    }
    
    public static final JSONArray CREATE_MANY_VERSIONS_JSON_TEMPLATE = new JSONArray();
    
    static {
        try {
            JSONObject mainObject = new JSONObject();
            mainObject.put("version", "Version name to create");
            mainObject.put("componentName", "Component name. If not specified componentId is required");
            mainObject.put("componentId", "Component identifier. If not specified componentName is required");
            
            JSONObject linksObject = new JSONObject();
            linksObject.put("name", "Link name");
            linksObject.put("link", "Link url");
            // links and status are arrays of objects, matching the nested arrays
            // createManyVersions reads with getJsonArrayFromJsonObject.
            mainObject.put("links", new JSONArray().put(linksObject));
            
            JSONObject statusObject = new JSONObject();
            statusObject.put("name", "Status name");
            mainObject.put("status", new JSONArray().put(statusObject));
            CREATE_MANY_VERSIONS_JSON_TEMPLATE.put(mainObject);
        } catch (JSONException e) {
            // A JSONException here is rethrown unchecked, which makes class initialization fail
            // rather than leave a partly built template.
            throw new RuntimeException(e);
        }
    }
    
    @POST
    @Path("/createManyVersions")
    @Summary("Create multiple component versions")
    @Template("CREATE_MANY_VERSIONS_JSON_TEMPLATE")
    @Description("Do not use the keywords latest, latestVersion, or newest as the version name.")
    public void createManyVersions(String versionList) 
                throws Exception {

        // The request body must be a JSON array in the shape of
        // CREATE_MANY_VERSIONS_JSON_TEMPLATE; "[]" passes through the loop without creating
        // anything.
        JSONArray jsonArray = new JSONArray(versionList);
        // Elements are handled in order, and an exception from any element stops the loop, so
        // later elements are not processed.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject submittedJson = jsonArray.getJSONObject(i);
            String versionNm = JSONUtilities.getStringFromJsonObject(submittedJson, "version");
            String componentNm = JSONUtilities.getStringFromJsonObject(submittedJson, "componentName");
            String componentId = JSONUtilities.getStringFromJsonObject(submittedJson, "componentId");
            
            Component component = null;
            // componentId takes precedence: when both componentId and componentName are given, the
            // name is ignored.
            if (componentId != null) {
                // attemptUUIDConversion turns the ID string into the key type that
                // getComponentForId expects.
                component = DeployConfigFactory.getInstance().getComponentForId(JSONUtilities.attemptUUIDConversion(componentId));
            }
            else {
                component = DeployConfigFactory.getInstance().getComponentForName(componentNm);
            }
            
            JSONArray linksJSONArray = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "links");
            // Links are keyed by name, so two entries with the same name leave only the last link
            // in the map.
            HashMap<String, String> linksMap = new HashMap<String, String>();
            if (linksJSONArray != null && linksJSONArray.length() > 0) {
                for (int j = 0; j < linksJSONArray.length(); j++) {
                    String name = JSONUtilities.getStringFromJsonObject(linksJSONArray.getJSONObject(j), "name");
                    String link = JSONUtilities.getStringFromJsonObject(linksJSONArray.getJSONObject(j), "link");
                    linksMap.put(name, link);
                }
            }
            JSONArray statusJSONArray = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "status");
            // Statuses keep their array order and duplicates; a missing or empty status array
            // gives an empty list, not null.
            List<String> statusList = new ArrayList<>();
            if (statusJSONArray != null && statusJSONArray.length() > 0) {
                for (int j = 0; j < statusJSONArray.length(); j++) {
                    statusList.add(JSONUtilities.getStringFromJsonObject(statusJSONArray.getJSONObject(j), "name"));
                }
            }
            
            // Unlike createVersion, this path passes the links and statuses straight to
            // VersionFactory and sets no description or type.
            VersionFactory.getInstance().createVersion(component, versionNm, null, linksMap, statusList);
        }

    }
    
    @POST
    @Path("/copyVersion")
    @Produces({"application/json"})
    @Summary("Copy a component version with all of its properties")
    @Description("Do not use the keywords latest, latestVersion, or newest as the version name.")
    public JSONObject copyVersion(@Required
                                  @Description("Name or ID of the component")
                                        @QueryParam("component") ComponentParam componentParam,
                            @Required
                                  @Description("Name of the new version")
                                        @QueryParam("name") String name,
                            @Required
                                  @Description("Name of the version to copy")
                                        @QueryParam("from") String from,
                            @Description("Description of the new version")
                                  @QueryParam("description") String description,
                            @Description("Type to use for the new version (incremental or full) - full is the default.")
                                    @QueryParam("type") String versionTypeString)
                throws Exception {

        Component component = componentParam.getValue();
        // The source version is looked up by name on the same component, so copying across
        // components is not possible here.
        Version origVersion = component.getVersion(from);
        
        // Collects name and raw value for each property set directly on the source version; a
        // source with no property sheet yields an empty map, so the copy starts with no property
        // values.
        Map<String, String> props = new HashMap<String, String>();
        PropSheet origPS = origVersion.getComponentPropSheet();
        if (origPS != null) {
            // Only direct values are copied; values that the sheet would supply from elsewhere,
            // such as definition defaults, are not put into the map.
            List<PropValue> listPV = origPS.getDirectPropValueList();
            for (PropValue pv : listPV) {
                // The raw value is copied rather than a resolved one, so the new version holds the
                // same stored text as the source.
                props.put(pv.getName(), pv.getRawValue());
            }
        }
        // The copied properties are handed to createVersion at creation time, while the
        // description and type are set afterwards as in createVersion.
        Version version = VersionFactory.getInstance().createVersion(component, name, props);
        version.setDescription(description);

        if (versionTypeString != null) {
            version.setType(Version.VersionType.valueOf(versionTypeString.toUpperCase()));
        }
        
        return VersionResource.getInstance().toJSON(version, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
    }    

    @POST
    @Path("/createZOSVersion")
    @Produces({"application/json"})
    @Summary("Create a version for a z/OS package")
    @Description("This command creates version files based on a packageManifest.xml. No files are uploaded for security reasons.")
    public JSONObject createZOSVersion(@Required
                                  @Description("Name or ID of the component.")
                                        @QueryParam("component") ComponentParam componentParam,
                            @Required
                                  @Description("Name of the version to be created.")
                                        @QueryParam("version") String versionString,
                            @Description("Type of version e.g. (INCREMENTAL or FULL).")
                                  @QueryParam("type") String versionTypeString,
                            @Description("Type of repository e.g. ('CODESTATION' or 'HFS').")
                                  @QueryParam("repositoryType") String repositoryType,
                            @Required
                                  @Description("The Package Manifest file (e.g. packageManifest.xml).")
                                        @QueryParam("file") String packageManifest,
                            InputStream input)
                throws Exception {
        
        // The parser is only used after the manifest has been stored, to turn the UTF-8 text into
        // file metadata.
        ZOSPackageXmlParser zosXmlParser = new ZOSPackageXmlParser();
        
        Component component = componentParam.getValue();
        // An empty property map is passed, and the repository-type property is set explicitly
        // further down.
        Version version = VersionFactory.getInstance().createVersion(component, versionString, new HashMap());
        
        if (versionTypeString != null) {
            version.setType(Version.VersionType.valueOf(versionTypeString.toUpperCase()));
        }
        
        // Only a null repositoryType is replaced; an empty string is stored as given.
        if (null == repositoryType) {
            repositoryType = ZOS_REPOSITORY_TYPE_DEFAULT_VALUE;
        }
        
        // The version's property sheet is read before the definition check so that the value can
        // be written to it once the definition exists.
        PropSheet versionProps = version.getComponentPropSheet();

        // Create the missing z/OS repository type property if not found.
        if (versionProps.getPropSheetDef().getPropDef(ZOS_REPOSITORY_TYPE_PROP) == null) {
            
            // Create the property definition as the admin user, then restore the current user.
            SecurityUser currentUser = UserLookup.getUser();
            // Adding a definition to the component's version property sheet definition runs with
            // the admin user set in UserLookup.
            UserLookup.setUser(UserLookup.getAdminUser());
            
            PropSheetDef componentVersionPropSheetDef = version.getComponent().getVersionPropSheetDef();
            PropDef newPropDef = new PropDef(componentVersionPropSheetDef, ZOS_REPOSITORY_TYPE_PROP);
            newPropDef.setLabel(ZOS_REPOSITORY_TYPE_PROP);
            // Versions created later that never set the property then fall back to the same
            // default used for a missing repositoryType parameter.
            newPropDef.setDefaultValue(ZOS_REPOSITORY_TYPE_DEFAULT_VALUE);
            newPropDef.setDescription("Do not modify or delete");
            componentVersionPropSheetDef.addPropDef(newPropDef);
            
            // Restores the caller so that the rest of the request, including the value write
            // below, runs as that user.
            UserLookup.setUser(currentUser);
        }
        
        // Runs on both paths, because the definition either existed already or was just added
        // above.
        versionProps.setPropValue(ZOS_REPOSITORY_TYPE_PROP, repositoryType);
        
        //Encode z/OS package manifest file to IBM-1047 and store in CodeStation 
        BufferedReader pkgManifestBufferedReader 
            = new BufferedReader(new InputStreamReader(input, ZOS_VERSION_PACKAGE_FILE_ENCODING), 8192);
        // The manifest is read line by line and each line gets
        // ZOS_VERSION_PACKAGE_FILE_NEWLINE_DELIMITER, so an upload "a\r\nb" becomes "a\nb\n", with
        // a delimiter added after the last line as well.
        StringBuffer pkgManifestStrBuff = new StringBuffer();
        String line = "";
        try {
            while ((line = pkgManifestBufferedReader.readLine()) != null) {
                pkgManifestStrBuff.append(line);
                pkgManifestStrBuff.append(ZOS_VERSION_PACKAGE_FILE_NEWLINE_DELIMITER);
            }
        }
        finally {
            // The reader, and with it the request input stream, is closed even when reading fails.
            pkgManifestBufferedReader.close();
        }
        // This one normalized string feeds both the stored copy and the parsed copy, so they
        // differ only in charset.
        String pkgManifestString = pkgManifestStrBuff.toString();
        
        // Store the manifest in CodeStation, then the metadata of the files it lists
        CodestationService cs = CodestationServiceLookup.get();

        InputStream pkgManifestInputStream1047 
            = new ByteArrayInputStream(pkgManifestString.getBytes(ZOS_VERSION_PACKAGE_FILE_CS_ENCODING));
        try {
            // The artifact set builder is tied to the new version's ID, so the manifest becomes an
            // artifact of that version.
            ArtifactSetBuilder builder = cs.createBuilder(version.getId());
            // Describes the manifest as a FILE entry named ZOS_VERSION_PACKAGE_FILE_NAME.
            FileMetadata packageManifestFileMeta = new FileMetadata(FileMetadata.Type.FILE, ZOS_VERSION_PACKAGE_FILE_NAME, 0);
            try {
                builder.addItem(packageManifestFileMeta, pkgManifestInputStream1047);
                // commit is the step that stores the added item; abort in the finally block runs
                // whether commit succeeded or threw.
                builder.commit();
            }
            finally {
                builder.abort();
            }
        }
        finally {
            // The in-memory stream is closed even if the builder throws.
            pkgManifestInputStream1047.close();
        }
        
        JSONObject object;
        // Parsing uses the UTF-8 encoding of the same text, the charset the upload was decoded
        // with, rather than the stored bytes.
        InputStream pkgManifestInputStreamUtf8 = new ByteArrayInputStream(pkgManifestString.getBytes(ZOS_VERSION_PACKAGE_FILE_ENCODING));
        try {
            // A metadata-only builder records file entries without content, which is why each item
            // below is added with a null stream.
            ArtifactSetBuilder metaOnlyBuilder = cs.createMetadataOnlyBuilder(version.getId());
            try {
                // Each FileMetadata the parser returns describes one file listed in the manifest;
                // being a Set, it holds no duplicate entries.
                Set<FileMetadata> allMetadata = zosXmlParser.parse(pkgManifestInputStreamUtf8);
                for (FileMetadata fileMetadata : allMetadata) {
                    metaOnlyBuilder.addItem(fileMetadata, null);
                }
                metaOnlyBuilder.commit();
                // The JSON reply is built inside the try after the metadata commit, so it is only
                // produced when both builders committed.
                object = VersionResource.getInstance().toJSON(version);
            }
            finally {
                metaOnlyBuilder.abort();
            }
        }
        finally {
            pkgManifestInputStreamUtf8.close();
        }
        
        // On any exception above, the method exits before this point and nothing is returned.
        return object;
    }
    
    @PUT
    @Path("/addLink")
    @Produces("application/json")
    @Summary("Add a link on a version")
    @Description("This command adds an external link on the specified component version.")
    public void addVersionLink(@Description("Name or ID of the component; this value is required if you specify the version name instead of ID")
                                        @QueryParam("component") String componentString,
                               @Required
                               @Description("Name or ID of the version")
                                      @QueryParam("version") String versionString,
                               @Required
                               @Description("Name of the link to add")
                                      @QueryParam("linkName") String linkName,
                               @Required
                               @Description("Value of the link to add")
                                      @QueryParam("link") String link)
            throws Exception {
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("version", versionString);
        jsonArgs.put("component", componentString);

        JSONResolver resolver = new JSONResolver(jsonArgs);
        // Resolution must finish before jsonArgs is reused below, since the same variable is then
        // replaced with the link payload.
        Version version = resolver.getVersion();
        
        VersionParam versionParam = new VersionParam(version.getId().toString());
        // The link body uses the keys "name" and "url", so the link query parameter is sent under
        // "url".
        jsonArgs = new JSONObject();
        jsonArgs.put("name", linkName);
        jsonArgs.put("url", link);
        // VersionResource.addLink takes the link as a JSON string, so the object is serialized
        // here instead of being passed directly.
        VersionResource.getInstance().addLink(versionParam, jsonArgs.toString());
    }
    
    @DELETE
    @Path("/removeLink")
    @Produces("application/json")
    @Summary("Remove a link from a version")
    public void removeVersionLink(@Description("Name or ID of the component; this value is required if you specify the version name instead of ID")
                                        @QueryParam("component") String componentString,
                                  @Required
                                  @Description("Name or ID of the version")
                                        @QueryParam("version") String versionString,
                                  @Required
                                  @Description("Name of the link to remove")
                                        @QueryParam("linkName") String linkName)
            throws Exception {
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("version", versionString);
        jsonArgs.put("component", componentString);

        JSONResolver resolver = new JSONResolver(jsonArgs);
        Version version = resolver.getVersion();
        VersionParam versionParam = new VersionParam(version.getId().toString());
        // The link is removed by name; any further checks on that name are left to
        // VersionResource.removeLink.
        VersionResource.getInstance().removeLink(versionParam, linkName);
    }
    
    @GET
    @Path("/getLinks")
    @Produces("application/json")
    @Summary("List links on a version")
    @Description("This command lists all links that are associated with a specified component version.")
    public JSONArray getVersionLinks(@Description("Name or ID of the component; this value is required if you specify the version name instead of ID")
                                        @QueryParam("component") String componentString,
                                  @Required
                                  @Description("Name or ID of the version")
                                        @QueryParam("version") String versionString)
            throws Exception {
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("version", versionString);
        jsonArgs.put("component", componentString);

        JSONResolver resolver = new JSONResolver(jsonArgs);
        Version version = resolver.getVersion();
        VersionParam versionParam = new VersionParam(version.getId().toString());
        // Returns VersionResource's array of links for the version unchanged.
        return VersionResource.getInstance().getLinks(versionParam);
    }

    
    
    
    
    @GET
    @Path("/versionProperties")
    @Produces("application/json")
    @Summary("List the properties on a component version")
    public JSONArray getVersionProperties(@Description("Name or ID of the component; this value is required if you specify the version name instead of ID")
                                            @QueryParam("component") String componentString,
                                    @Required
                                    @Description("Name or ID of the version")
                                            @QueryParam("version") String versionString)
            throws Exception {
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("version", versionString);
        jsonArgs.put("component", componentString);

        JSONResolver resolver = new JSONResolver(jsonArgs);
        Version version = resolver.getVersion();
        // The values come from the version's component property sheet, the same sheet that
        // setVersionProperty writes.
        PropSheet versionProps = version.getComponentPropSheet();
        
        // PropSheetResource converts the sheet's values into the JSON array returned to the CLI.
        return PropSheetResource.getInstance().getPropValues(versionProps);
    }
    
    @PUT
    @Path("/versionProperties")
    @Produces("application/json")
    @Summary("Set a property on a component version")
    public JSONObject setVersionProperty(@Description("Name or ID of the component; this value is required if you specify the version name instead of ID")
                                            @QueryParam("component") String componentString,
                                    @Required
                                    @Description("Name or ID of the version")
                                            @QueryParam("version") String versionString,
                                    @Required
                                    @Description("Name of the property to set")
                                            @QueryParam("name") String propName,
                                    @Description("Value of the property to set")
                                            @QueryParam("value") String propValue,
                                    @Description("Whether the property is secure; the default is the current state of the property, or false if the property is not yet specified")
                                            @QueryParam("isSecure") Boolean isSecure)
            throws Exception {
        
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("version", versionString);
        jsonArgs.put("component", componentString);

        JSONResolver resolver = new JSONResolver(jsonArgs);
        Version version = resolver.getVersion();
        
        // JSONResolver can return null here, for example for a version name given without a
        // component, and this check turns that into an explicit error.
        if (version == null) {
            throw new RuntimeException("Component is required if version name is given.");
        }
        
        PropSheet versionProps = version.getComponentPropSheet();

        // This means we are adding a totally new property to the version's property sheet.
        // Creating a property definition for it, labelled with the property name.
        if (versionProps.getPropSheetDef().getPropDef(propName) == null) {
            // Create the property definition as the admin user, then restore the current user.
            SecurityUser currentUser = UserLookup.getUser();
            // Admin user is set only while the definition is added; the value itself is written
            // later as the caller.
            UserLookup.setUser(UserLookup.getAdminUser());
            
            PropSheetDef componentVersionPropSheetDef = version.getComponent().getVersionPropSheetDef();
            PropDef newPropDef = new PropDef(componentVersionPropSheetDef, propName);
            newPropDef.setLabel(propName);
            // The new definition is added to the component's version property sheet definition, so
            // it then applies to every version of that component.
            componentVersionPropSheetDef.addPropDef(newPropDef);
            
            UserLookup.setUser(currentUser);
        }
        
        // The current value object is read only to decide the secure flag when the caller did not
        // give one.
        PropValue propValueObject = versionProps.getPropValueObject(propName);
        // Secure flag resolution: an explicit isSecure wins, otherwise the existing value's flag,
        // otherwise false; for example, updating a secure property without isSecure keeps it
        // secure.
        Boolean secure = isSecure;
        if (secure == null) {
            if (propValueObject != null) {
                secure = propValueObject.isSecure();
            }
            else {
                secure = false;
            }
        }
        
        // A missing value is stored as an empty string, so a call without a value clears the
        // property instead of passing null to the sheet.
        if (propValue == null) {
            propValue = "";
        }
        
        // secure is non-null at this point, so auto-unboxing here cannot throw.
        if (secure) {
            propValueObject = versionProps.setSecurePropValue(propName, propValue);
        }
        else {
            propValueObject = versionProps.setPropValue(propName, propValue);
        }

        // The reply is built from the object returned by the setter, so it reflects the value just
        // written.
        return PropValueResource.getInstance().toJSON(propValueObject, JSONOutputType.BASIC);
    }
    
    @GET
    @Path("/versionPropDefs")
    @Produces("application/json")
    @Summary("List the version property definitions for a component")
    @Description("These properties are available to each version of the component.")
    public JSONArray getComponentVersionPropDefs(@Required
                                                @Description("Name or ID of the component")
                                                    @QueryParam("component") ComponentParam componentParam)
            throws Exception {
        
        Component component = componentParam.getValue();
        // Definitions come from the component, not from any one version, which is why only the
        // component parameter is required.
        PropSheetDef psDef = component.getVersionPropSheetDef();
        
        // A new PropDefResource is created for each request, and only BASIC output is produced for
        // each definition.
        return new PropDefResource().toJSON(psDef.getPropDefList(), JSONOutputType.BASIC);
    }

    @DELETE
    @Path("/versionPropDefs")
    @Produces("application/json")
    @Summary("Delete a component version property")
    public void deleteComponentVersionPropDef(@Required
                                            @Description("Name or ID of the component")
                                                @QueryParam("component") ComponentParam componentParam,
                                            @Required
                                            @Description("Name of the property to delete")
                                                @QueryParam("name") String propName)
            throws Exception {
        
        Component component = componentParam.getValue();
        PropSheetDef psDef = component.getVersionPropSheetDef();
        // The definition is found by name on the component's version property sheet definition.
        PropDef propDef = psDef.getPropDef(propName);
        
        // Removing the definition from the component affects the property for every version that
        // uses that definition.
        psDef.removePropDef(propDef);
    }         
    
    
    @GET
    @Path("/getLink")
    @Produces("application/json")
    @Summary("Get a link on a component version")
    public JSONObject getVersionLink(@Description("Name or ID of the component; this value is required if you specify the version name instead of ID")
                                            @QueryParam("component") String componentString,
                                        @Required
                                        @Description("Name or ID of the version")
                                            @QueryParam("version") String versionString,
                                        @Required
                                        @Description("Name of the link")
                                            @QueryParam("linkName") String linkName)
                throws Exception {
        
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("version", versionString);
        jsonArgs.put("component", componentString);

        JSONResolver resolver = new JSONResolver(jsonArgs);
        Version version = resolver.getVersion();
        
        // Resolution follows the same pattern as the other link endpoints; the link name is then
        // looked up by VersionResource.getLink.
        VersionParam versionParam = new VersionParam(version.getId().toString());
        
        return VersionResource.getInstance().getLink(versionParam, linkName);
    }
    
    
    /**
     * Kept with its parameters so the endpoint and its description stay listed, but every call
     * fails with UnsupportedOperationException.
     */
    @POST
    @Path("/addFiles")
    @Produces("application/json")
    @Summary("Upload files to a version")
    @Deprecated
    public void addVersionFiles(
                @Description("Name/ID of the component (Only required if not using version ID)")
                        @QueryParam("component") String componentString,
                @Required 
                @Description("Name/ID of the version")
                        @QueryParam("version") String versionString,
                @Required
                @Description("Local base directory for upload. All files inside this will be sent.")
                        @QueryParam("base") String baseDir,
                @Description("Target path offset (the directory in the version files to which these files should be added)")
                        @QueryParam("offset") String offset,
                @Description("An include file pattern for selecting files to add (may be repeated)")
                        @QueryParam("include") String includes,
                @Description("An exclude file pattern for excluding files (may be repeated). Overrides includes.")
                        @QueryParam("exclude") String excludes,
                @Description("Saves execute bits for files.")
                        @QueryParam("saveExecuteBits") boolean saveExecuteBits,
                    InputStream input)
            throws Exception {

        // Not supported through this resource.
        throw new UnsupportedOperationException();
    }

    
    
    @GET
    @Path("/downloadArtifacts")
    @Produces("application/json")
    @Summary("Download the artifacts of a component version")
    @Description("This command exports the artifacts of a component version into an archive file.")
    public Response downloadVersionArtifacts(@Description("Name or ID of the component; this value is required if you specify the version name instead of ID")
                                                @QueryParam("component") String componentString, 
                                             @Required
                                             @Description("Name or ID of the version")
                                                @QueryParam("version") String versionString,
                                             @Required
                                             @Description("Path to download the artifacts to. You must have permission to create files in this location.")
                                                 @QueryParam("location") String location,
                                             @Description("Optional path to an individual version artifact to download. If specified, only that file will be downloaded.")
                                                 @QueryParam("singleFilePath") String singleFilePath,
                                             @Description("Optional character encoding to determine the file names of the artifacts. Defaults to the encoding of the file system.")
                                                 @QueryParam("encoding") String encoding) throws Exception { 
        
        Response result = null;
        
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("version", versionString);
        jsonArgs.put("component", componentString);

        // Version resolution is the same for both download modes; the branch below only chooses
        // which artifacts are sent.
        JSONResolver resolver = new JSONResolver(jsonArgs);
        Version version = resolver.getVersion();
        
        // Download a single file if a path is given, otherwise all artifacts of the version
        if (!StringUtils.isEmpty(singleFilePath)) {
            // The single-file branch wraps the Version object itself, and the encoding parameter
            // plays no part in it.
            result = VersionResource.getInstance().downloadVersionArtifact(new VersionParam(version), singleFilePath);
        }
        else {
            // The whole-version branch passes the ID string plus the caller's encoding, which
            // VersionResource uses for the artifact file names.
            result = VersionResource.getInstance().downloadAllVersionArtifacts(new VersionParam(version.getId().toString()), encoding);
        }
        
        return result;
    }
    
    
    @GET
    @Path("/getVersionId")
    @Produces("text/plain")
    @Summary("Get a version ID")
    public String getVersionId(@Description("Name or ID of the component; this value is required if you specify the version name instead of ID")
                                                        @QueryParam("component") String componentString,
                                       @Required
                                       @Description("Name or ID of the version")
                                                            @QueryParam("version") String versionString)
            throws Exception {
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("version", versionString);
        jsonArgs.put("component", componentString);

        JSONResolver resolver = new JSONResolver(jsonArgs);
        Version version = resolver.getVersion();

        // Returns the bare ID as plain text, matching the text/plain @Produces, so a script can
        // use the output directly.
        return version.getId().toString();
    }
    
}
