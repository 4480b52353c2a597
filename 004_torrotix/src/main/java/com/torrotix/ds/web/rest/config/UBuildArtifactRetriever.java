package com.torrotix.ds.web.rest.config;

import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Lists one folder level of a version's artifacts from uBuild. The version name is used as the
 * buildlife, its Codestation repo ID is read from the buildlife properties, and the latest repo
 * entries are filtered down to the children of path.
 */
public class UBuildArtifactRetriever extends AbstractArtifactRetriever {
    
    private static final Logger log = Logger.getLogger(UBuildArtifactRetriever.class);

    private String uBuildUrl;
    private String user;
    private String password;

    public UBuildArtifactRetriever(Version version, String path) {
        super(version, path);
        
        PropertyContextHelper propContextHelper = PropertyContextHelper.getInstance();
        Map<String, String> versionArgs = Collections.emptyMap();
        PropertyContext propContext = propContextHelper.mapPropertyContext(version.getComponent(), versionArgs);
        
        String uBuildUrlPropName        = "component/uBuildComponentProperties/uBuildUrl";
        String userPropName             = "component/uBuildComponentProperties/user";
        String passwordPropName         = "component/uBuildComponentProperties/password";
        
        // All three values come from the component's property context with no extra arguments. A
        // key absent from the returned map reads as null.
        Map<String, String> resolvedProps = propContext.getResolvedProperties(uBuildUrlPropName, userPropName, passwordPropName);
        
        this.uBuildUrl = resolvedProps.get(uBuildUrlPropName); 
        this.user = resolvedProps.get(userPropName);
        this.password = resolvedProps.get(passwordPropName);

    }

    @Override
    public JSONObject retrieve() throws JSONException, IOException, URISyntaxException {
        // Each call makes two HTTP requests: one for the buildlife properties, then one for the
        // latest repo listing.
        JSONArray uBuildJSON = getuBuildArtifactJSON();
        return convertuBuildJSON(uBuildJSON);
    }
    
    /**
     * Converts the uBuild JSONArray into a JSONObject listing the children of the current path.
     */
    private JSONObject convertuBuildJSON(JSONArray uBuildJSON) throws JSONException {
        JSONObject result = new JSONObject();
        List<JSONObject> orderedResults = new ArrayList<JSONObject>();
        // This is a set because many entries share one subfolder, and each subfolder must be
        // emitted only once.
        Set<String> dirSet = new HashSet<String>();
        // Names of folders already listed from their own DIRECTORY entries.
        Set<String> listedDirNames = new HashSet<String>();
        
        // Loop through each of the uBuild JSONObjects
        for (int j = 0; j < uBuildJSON.length(); j++) {
            JSONObject oldArtifactJSON = uBuildJSON.getJSONObject(j);
            
            // Create the converted entry
            JSONObject newArtifactJSON = new JSONObject();
            
            String fullPath = oldArtifactJSON.getString("path");
            // String.split drops trailing empty strings, so "a/b/" and "a/b" both split to [a, b].
            // A leading slash adds an empty first segment.
            String[] splitPath = fullPath.split("/");
            String artifactName = splitPath[splitPath.length - 1];
            String dirName = getDirName(splitPath);
            
            // Check if the path's directory should be a dir of the current path
            if (hasValidDirEntry(splitPath, path.split("/"))) {
                dirSet.add(dirName);
            }
            
            // Only entries whose own directory equals path are listed directly; deeper entries
            // only contribute subfolder names. Listed entries must carry length and version,
            // because getLong and getInt throw JSONException when the key is absent.
            if (path.equals(dirName)) {
                // Populate the name
                newArtifactJSON.put("name", artifactName);
                
                // Populate the file size
                long fileSize = oldArtifactJSON.getLong("length");
                newArtifactJSON.put("length", fileSize);
                
                // Populate the last modified date
                if (oldArtifactJSON.has("modified")) {
                    long dateInMillis = oldArtifactJSON.getLong("modified");
                    newArtifactJSON.put("lastModified", dateInMillis);
                }
                else {
                    // A missing modified time becomes 0 rather than being left out, so every
                    // listed entry has lastModified.
                    newArtifactJSON.put("lastModified", 0L);
                }
                
                // Populate the version
                int artifactVersion = oldArtifactJSON.getInt("version");
                newArtifactJSON.put("version", artifactVersion);
                
                // Check the type of file and insert the respective path
                String type = oldArtifactJSON.getString("type");
                // Only the exact string DIRECTORY marks a folder; any other type is listed as a
                // file. Folder paths get a trailing slash, while $ref keeps the bare path.
                if (type.equals("DIRECTORY")) {
                    newArtifactJSON.put("$ref", fullPath);
                    newArtifactJSON.put("type", "folder");
                    newArtifactJSON.put("path", fullPath + "/");
                    newArtifactJSON.put("children", true);
                    newArtifactJSON.put("totalSize", 0L);
                    newArtifactJSON.put("totalCount", 0);
                    listedDirNames.add(artifactName);
                }
                else {
                    newArtifactJSON.put("$ref", fullPath);
                    newArtifactJSON.put("type", "file");
                    newArtifactJSON.put("path", fullPath);
                }
                
                orderedResults.add(newArtifactJSON);
            }
        }
        
        // Check if there were any directory paths under the current path, add them to result
        for (String dir : dirSet) {
            // Candidates are kept only when their directory is exactly path and the folder was not
            // already listed from its own entry. Files and folders are then sorted together by name.
            String[] dirSegments = dir.split("/");
            if (getDirName(dirSegments).equals(path)
                    && !listedDirNames.contains(dirSegments[dirSegments.length - 1])) {
                orderedResults.add(createDirJSON(dir));
            }
        }
        
        // Sort the JSONObjects with a comparator
        Collections.sort(orderedResults, new JSONUtilities.JSONObjectStringComparator("name"));
        
        JSONArray fileJsonArray = new JSONArray();
        for (JSONObject orderedResult : orderedResults) {
            fileJsonArray.put(orderedResult);
        }
        
        result.put("children", fileJsonArray);
        
        return result;
    }

    /**
     * Method to retrieve the Codestation repo ID from uBuild.
     * 
     * @param buildLife The name of the buildlife given by uBuild.
     * @return The repo ID of the given buildlife.
     */
    private String getRepoId(String buildLife) throws IOException, URISyntaxException,
            XPathExpressionException, ParserConfigurationException, SAXException {
        // The request path is relative; the host comes from uBuildUrl, which is passed to
        // invokeMethod.
        String uri = "/rest/buildlife/" + encodePath(buildLife) + "/properties";
        HttpGet method = new HttpGet(uri);
        
        HttpResponse response = invokeMethod(method, new URI(uBuildUrl), user, password);
        int status = response.getStatusLine().getStatusCode();
        // The body is read before the status check so that a failure message can include it.
        String body = getBody(response);
        
        if (status != HttpStatus.SC_OK) {
            throw new IOException(String.format("%d %s %s", status, 
                    response.getStatusLine().getReasonPhrase(), body));
        }
        Document document = getVCDOMFactory().loadDocument(body);
        
        // Retrieve the repo id from the buildlife properties
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        // Matches any property whose name contains codestation.repo.id. Evaluating to a string
        // gives the text of the first match in document order, or an empty string when nothing
        // matches.
        XPathExpression expr = xpath.compile("/properties/*[contains(@name,'codestation.repo.id')]/text()");
        return expr.evaluate(document);
    }
    
    /**
     * Retrieves the entries of the latest version in the buildlife's Codestation repo.
     */
    private JSONArray getuBuildArtifactJSON() throws IOException, URISyntaxException, JSONException {
        // Only XPath and XML parsing failures are logged and swallowed, which leaves repoId null.
        // IOException and URISyntaxException propagate to the caller.
        String repoId = null;
        try {
            repoId = getRepoId(version.getName());
        }
        catch (XPathExpressionException e) { 
            log.warn("Exception while retrieving codestation repo ID from uBuild", e);
        }
        catch (ParserConfigurationException e) {
            log.warn("Exception while retrieving codestation repo ID from uBuild", e);
        }
        catch (SAXException e) {
            log.warn("Exception while retrieving codestation repo ID from uBuild", e);
        }
        
        // A null here means one of the caught failures occurred. An empty ID from an unmatched
        // XPath still goes on to the request.
        if (repoId != null) {
            String uri = "/rest2/repo/" + encodePath(repoId) + "/latest";
            HttpGet method = new HttpGet(uri);
            
            HttpResponse response = invokeMethod(method, new URI(uBuildUrl), user, password);
            int status = response.getStatusLine().getStatusCode();
            String body = getBody(response);
            
            if (status == HttpStatus.SC_OK) {
                JSONObject retrievedBody = new JSONObject(body);
                // A 200 response without an entries array throws JSONException.
                return retrievedBody.getJSONArray("entries");
            }
            else {
                throw new IOException(String.format("%d %s %s", status, 
                        response.getStatusLine().getReasonPhrase(), body));
            }
        }
        else {
            throw new IOException("Could not retrieve the Codestation repo ID for this buildlife.");
        }
    }
    
    /**
     * Method that checks if a full path contains an entry for the parent path.
     * This is required because uBuild will return a full list of file paths,
     * and we need to parse to see if any of the paths contain entries for the
     * folders under the parent path
     * 
     * @return True if there is a valid directory entry
     */
    private boolean hasValidDirEntry(String[] fullPath, String[] parentPath) {
        // Check if the full path has length = parent path length + 2
        if (fullPath.length - parentPath.length != 2) {
            // For example, parent a/b and entry a/b/c/d.txt give 4 - 2 = 2, and a matches, so the
            // result is true. Only the first parentPath.length - 1 segments are compared; the
            // directory check in convertuBuildJSON filters the rest.
            return false;
        }
        
        // Now check if the other segments of the paths match
        for (int i = 0; i < parentPath.length - 1; i++) {
            if (!fullPath[i].equals(parentPath[i])) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Creates and returns JSON for a directory of the given name.
     */
    private JSONObject createDirJSON(String dir) throws JSONException {
        // The folder JSON is built from the name alone, so size, count and date are 0 and version
        // is always 1.
        JSONObject result = new JSONObject();
        String[] splitPath = dir.split("/");
        
        result.put("$ref", dir);
        result.put("name", splitPath[splitPath.length - 1]);
        result.put("path", dir + "/");
        result.put("length", 0L);
        result.put("totalSize", 0L);
        result.put("totalCount", 0);
        result.put("lastModified", 0L);
        result.put("version", 1);
        result.put("type", "folder");
        result.put("children", true);
        
        return result;
    }
    
    private VCDOMFactory getVCDOMFactory() {
        return FactoryLookup.getVCDOMFactory();
    }
}
