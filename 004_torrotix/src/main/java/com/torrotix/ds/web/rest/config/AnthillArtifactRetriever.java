/*
 * Lists one directory level of a version's build-life artifacts from an Anthill Pro server as
 * JSON. The constructor resolves the server URL and credentials from the version's component
 * properties. retrieve then fetches the "items" array and converts it. Each item is an artifact
 * set whose child names may hold further slash-separated directories. With an empty path the sets
 * become top-level folders. Otherwise the result holds the files directly in path plus one folder
 * for each subdirectory directly below it, all sorted by name under "children".
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class AnthillArtifactRetriever extends AbstractArtifactRetriever {
    
    /**
     * Set once in the constructor and reused by every retrieve call.
     */
    String anthillUrl;
    String user;
    String password;
    
    public AnthillArtifactRetriever(Version version, String path) {
        super(version, path);
        
        PropertyContextHelper propContextHelper = PropertyContextHelper.getInstance();
        Map<String, String> versionArgs = Collections.emptyMap();
        // Resolved with no extra arguments, so only the component's own property values apply.
        PropertyContext propContext = propContextHelper.mapPropertyContext(version.getComponent(), versionArgs);

        String ahpUrlPropName = "component/AnthillComponentProperties/anthillUrl";
        String userPropName = "component/AnthillComponentProperties/user";
        String passwordPropName = "component/AnthillComponentProperties/password";
        Map<String, String> resolvedProps = propContext.getResolvedProperties(
                ahpUrlPropName, userPropName, passwordPropName);

        anthillUrl = resolvedProps.get(ahpUrlPropName);
        user = resolvedProps.get(userPropName);
        // A null or empty user makes getClient connect anonymously.
        password = resolvedProps.get(passwordPropName);
    }
    
    @Override
    public JSONObject retrieve() throws JSONException, IOException, URISyntaxException, ParseException {
        JSONArray anthillJSON = getAnthillArtifactJSON();
        return convertAnthillArtifactJSON(anthillJSON);
    }
    
    private JSONArray getAnthillArtifactJSON() throws IOException, URISyntaxException, JSONException {
        // The version name is percent-encoded because it forms one path segment.
        String uri = "/rest2/buildlife/" + encodePath(version.getName()) + "/artifacts";
        HttpGet method = new HttpGet(uri);
        HttpResponse response = invokeMethod(method, new URI(anthillUrl), user, password);
        int status = response.getStatusLine().getStatusCode();
        // The body is read before the status check so that an error body can go into the exception
        // message.
        String body = getBody(response);
        if (status == HttpStatus.SC_OK) {
            JSONObject fullJSON = new JSONObject(body);
            return fullJSON.getJSONArray("items");
        }
        else {
            // Error bodies longer than 1000 characters are not put into the exception text.
            if (body.length() > 1000) {
                // Replace an oversized error body with a short message.
                body = "Anthill Pro returned an error response that was too large to process.";
            }

            throw new IOException(String.format("%d %s %s",
                    status, response.getStatusLine().getReasonPhrase(), body));
        }
    }
    
    private JSONObject convertAnthillArtifactJSON(JSONArray anthillJSON) throws JSONException, ParseException {
        JSONObject result = new JSONObject();
        List<JSONObject> orderedResults = new ArrayList<JSONObject>();
        
        Set<String> dirSet = new HashSet<String>();
        for (int i = 0; i < anthillJSON.length(); i++) {
            JSONObject artifactSetJSON = anthillJSON.getJSONObject(i);
            String artifactSet = artifactSetJSON.getString("name");
            
            // The top level lists every artifact set as a folder. totalCount is the number of
            // entries in its children array, not a recursive count.
            if ("".equals(path)) {
                JSONObject artifactSetResult = new JSONObject();
                artifactSetResult.put("$ref", artifactSet);
                artifactSetResult.put("name", artifactSet);
                artifactSetResult.put("path", artifactSet + "/");
                artifactSetResult.put("length", 0l);
                artifactSetResult.put("totalSize", 0l);
                artifactSetResult.put("totalCount", artifactSetJSON.getJSONArray("children").length());
                artifactSetResult.put("lastModified", 0l);
                artifactSetResult.put("version", 0);
                artifactSetResult.put("type", "folder");
                artifactSetResult.put("children", true);
                
                orderedResults.add(artifactSetResult);
            }
            
            JSONArray artifactsForSet = artifactSetJSON.getJSONArray("children");
            for (int j = 0; j < artifactsForSet.length(); j++) {
                JSONObject oldArtifactJSON = artifactsForSet.getJSONObject(j);
                JSONObject newArtifactJSON = new JSONObject();
                
                // The set name becomes the first segment. Set "bin" with artifact "lib/a.jar"
                // gives splitPath ["bin","lib","a.jar"], artifactName "a.jar" and dirName
                // "bin/lib".
                String fullPath = artifactSet + "/" + oldArtifactJSON.getString("name");
                String[] splitPath = fullPath.split("/");
                String artifactName = splitPath[splitPath.length-1];
                String dirName = getDirName(splitPath);
                
                // Keeps the first path-length plus one segments, naming the subdirectory one level
                // below path. With path "bin", ["bin","lib","a.jar"] copied to length 3 and
                // trimmed by getDirName gives "bin/lib". The set removes duplicates when many
                // files share that folder.
                if (hasValidDirEntry(splitPath, path.split("/"))) {
                    dirSet.add(getDirName(Arrays.copyOf(splitPath, path.split("/").length + 2)));
                }
                
                // Only files whose parent equals path exactly. dirName always contains the set
                // name, so no file matches the empty top-level path.
                if (path.equals(dirName)) {
                    newArtifactJSON.put("$ref", fullPath);
                    newArtifactJSON.put("name", artifactName);
                    newArtifactJSON.put("path", fullPath);
                    long fileSize = parseByteString(oldArtifactJSON.getString("size"));
                    newArtifactJSON.put("length", fileSize);
                    String rawDateString = oldArtifactJSON.getString("lastModified");
                    // Dates must match "yyyy-MM-dd h:m:s a z" in the default locale, or a
                    // ParseException ends the whole retrieve. A new formatter is created for each
                    // artifact.
                    Date lastModifiedDate = (new SimpleDateFormat("yyyy-MM-dd h:m:s a z")).parse(rawDateString);
                    long dateInMillis = lastModifiedDate.getTime();
                    newArtifactJSON.put("lastModified", dateInMillis);
                    newArtifactJSON.put("version", 1);
                    newArtifactJSON.put("type", "file");
                    
                    orderedResults.add(newArtifactJSON);
                }
            }
        }
        
        // hasValidDirEntry does not compare path's last segment, so only folders whose parent
        // equals path are added here. Entries gathered at the top level, such as "bin/lib", have
        // parent "bin" and are dropped.
        for (String dir : dirSet) {
            if (getDirName(dir.split("/")).equals(path)) {
                orderedResults.add(createDirJSON(dir));
            }
        }

        // Folders and files are ordered together by name rather than grouped by type.
        Collections.sort(orderedResults, new JSONUtilities.JSONObjectStringComparator("name"));
        JSONArray fileJsonArray = new JSONArray();
        for (JSONObject orderedResult : orderedResults) {
            fileJsonArray.put(orderedResult);
        }
        result.put("children", fileJsonArray);
        return result;
    }
    
    /**
     * Accepts files at least two segments deeper than parentPath, meaning one or more directories
     * plus the file name. Only the first parentPath.length-1 segments are compared here; the loop over
     * dirSet checks the full parent. For example, parent ["bin"] with file ["bin","lib","a.jar"]
     * passes.
     */
    private boolean hasValidDirEntry(String[] fullPath, String[] parentPath) {
        boolean result;

        if (fullPath.length - parentPath.length < 2) {
            result = false;
        }
        else {
            result = true;
            for (int i = 0; i < parentPath.length - 1; i++) {
                if (!fullPath[i].equals(parentPath[i])) {
                    result = false;
                    break;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Folder entry for a subdirectory. Its path ends with "/" like the set folders, but version is
     * 1 where set folders use 0, and totalCount is 0 because the contents are not counted.
     */
    private JSONObject createDirJSON(String dir) throws JSONException {
        JSONObject result = new JSONObject();
        
        String[] splitPath = dir.split("/");
        
        result.put("$ref", dir);
        result.put("name", splitPath[splitPath.length-1]);
        result.put("path", dir + "/");
        result.put("length", 0l);
        result.put("totalSize", 0l);
        result.put("totalCount", 0);
        result.put("lastModified", 0l);
        result.put("version", 1);
        result.put("type", "folder");
        result.put("children", true);
        
        return result;
    }
    
    /**
     * Expects "<number> <unit>" with a space before the unit, and units in steps of 1024: "12
     * bytes" gives 12 and "1.5 KB" gives 1536. A string without a space makes substring throw. A
     * string with no recognised unit gives 0.
     */
    private long parseByteString(String byteString) {
        if (byteString.indexOf("bytes") > -1) {
            return Long.parseLong(byteString.substring(0, byteString.indexOf(' ')));
        }
        else if (byteString.indexOf("KB") > -1) {
            double raw = Double.parseDouble(byteString.substring(0, byteString.indexOf(' ')));
            raw *=1024d;
            // The cast drops fractions of a byte: "1.1 KB" is 1126.4, stored as 1126.
            return (long) raw;
        }
        else if (byteString.indexOf("MB") > -1) {
            double raw = Double.parseDouble(byteString.substring(0, byteString.indexOf(' ')));
            raw *=1024d * 1024d;
            return (long) raw;
        }
        else if (byteString.indexOf("GB") > -1) {
            double raw = Double.parseDouble(byteString.substring(0, byteString.indexOf(' ')));
            raw *=1024d * 1024d * 1024d;
            return (long) raw;
        }
        else if (byteString.indexOf("TB") > -1) {
            double raw = Double.parseDouble(byteString.substring(0, byteString.indexOf(' ')));
            raw *=1024d * 1024d * 1024d * 1024d;
            return (long) raw;
        }
        else if (byteString.indexOf("PB") > -1) {
            double raw = Double.parseDouble(byteString.substring(0, byteString.indexOf(' ')));
            raw *=1024d * 1024d * 1024d * 1024d * 1024d;
            return (long) raw;
        }
        else {
            return 0l;
        }
    }
    
}
