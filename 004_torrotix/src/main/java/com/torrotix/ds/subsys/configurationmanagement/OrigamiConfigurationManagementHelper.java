/*
 * Answers configuration management requests through an Origami REST client built from the
 * configManagerUrl system property. Version lists are the keys of the client's version map. Diffs
 * and variance fetch two JSON feature documents with the same wildcard query string: either two
 * bookmarks, or the latest bookmark and the live features. Each document is parsed into a tree of
 * named nodes with attributes, and the two trees are matched root by root on their name. Matched
 * pairs are diffed and merged through the variance builders, and second-side roots with no match
 * are tagged ADDED. Every public method that does its own work builds a fresh client, so no state
 * is kept between calls.
 */
package com.torrotix.ds.subsys.configurationmanagement;

import com.torrotix.cm.variance.Entry;
import com.torrotix.cm.variance.MergedVarianceEntryBuilder;
import com.torrotix.cm.variance.VarianceResultsBuilder;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.system.SystemPropertyFactory;
import com.torrotix.ds.web.param.resource.ResourceParam;
import com.torrotix.integration.origami.OrigamiRestClient;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class OrigamiConfigurationManagementHelper implements ConfigurationManagementInterface {

    private static final Logger log = Logger.getLogger(OrigamiConfigurationManagementHelper.class);

    /**
     * Returns a list of versions.
     */
    @Override
    public JSONArray getVersionListFromConfigManagementServer(ResourceParam resParam)
            throws JSONException, IOException {
        JSONArray result = new JSONArray();
        OrigamiRestClient client = new OrigamiRestClient(getOrigamiURL());

        // The string form of the resource id is used as the Origami system name throughout this
        // class. Only the version names, the map keys, are returned; the dates are discarded, and
        // the order is whatever order the returned map iterates in.
        Map<String, Date> versionMap =
                client.getVersionMapFromOrigami(resParam.getValue().getId().toString());

        for (Map.Entry<String, Date> ent : versionMap.entrySet()) {
            result.put(ent.getKey());
        }

        return result;
    }

    @Override
    public JSONArray getFingerprintDiffFromConfigManagementServer(ResourceParam res1Param,
            ResourceParam res2Param) throws JSONException, IOException {
        // "-1" on either side is the sentinel that the four-argument overload replaces with that
        // system's latest bookmark.
        return getFingerprintDiffFromConfigManagementServer(res1Param, ("-1"),
                res2Param, ("-1"));
    }

    @Override
    public JSONArray getFingerprintDiffFromConfigManagementServer(ResourceParam res1Param,
            String res1Version, ResourceParam res2Param, String res2Version)
            throws JSONException, IOException {
        OrigamiRestClient client = new OrigamiRestClient(getOrigamiURL());
        String systemName1 = res1Param.getValue().getId().toString();
        String systemName2 = res2Param.getValue().getId().toString();

        // Resolving the sentinel per side lets a caller pin one side to a fixed version while the
        // other tracks the latest; the resolved name is then fetched like any other bookmark.
        if (res1Version.equals("-1")) {
            res1Version = client.getLatestBookmark(systemName1);
        }
        if (res2Version.equals("-1")) {
            res2Version = client.getLatestBookmark(systemName2);
        }

        // Both documents are fetched with the same feature filter, so their trees cover the same
        // kinds of keys and can be matched by name.
        String queryString = getOrigamiQueryString();
        JSONArray bookmarkArray = new JSONArray();
        JSONArray featuresArray = new JSONArray();
        String bookmarkString = client.getBookmarkFromOrigami(systemName1, res1Version, queryString);
        // A null body leaves that side as an empty array, so every root of the other side passes
        // through diffAndMerge unmatched.
        if (bookmarkString != null) {
            bookmarkArray = translateFeaturesToRootEntriesJSONArray(bookmarkString, true);
        }
        bookmarkString = null;
        String featuresString = client.getBookmarkFromOrigami(systemName2, res2Version,
                queryString);
        if (featuresString != null) {
            featuresArray = translateFeaturesToRootEntriesJSONArray(featuresString, true);
        }
        featuresString = null;

        // The first resource is the base: its roots keep their order and are merged with their
        // match, and roots found only in the second resource are appended as ADDED.
        return diffAndMerge(bookmarkArray, featuresArray);
    }

    @Override
    public JSONArray getFingerprintDiffFromConfigManagementServer(ResourceParam res1Param,
            ResourceParam res2Param, String res2Version) throws JSONException, IOException {
        return getFingerprintDiffFromConfigManagementServer(res1Param, ("-1"),
                res2Param, res2Version);
    }

    @Override
    public JSONArray getFingerprintDiffFromConfigManagementServer(ResourceParam res1Param,
            String res1Version, ResourceParam res2Param) throws JSONException, IOException {
        return getFingerprintDiffFromConfigManagementServer(res1Param, res1Version,
                res2Param, "-1");
    }

    /**
     * Compares the latest bookmark from origami with the current features.
     */
    @Override
    public JSONArray getVarianceStringFromConfigManagementServer(ResourceParam resParam)
            throws JSONException, IOException {
        OrigamiRestClient client = new OrigamiRestClient(getOrigamiURL());
        JSONArray finalResults = new JSONArray();

        String systemName = resParam.getValue().getId().toString();
        String latestBookmark = null;
        try {
            // Get the latest bookmark for the system from Origami.
            latestBookmark = client.getLatestBookmark(systemName);
        }
        catch (Exception e) {
            // Don't do anything here because if no entries are found it throws an exception.
            // Sometimes this is ok.
        }
        // A null bookmark, whether none was returned or the lookup threw, yields an empty array
        // rather than a diff against nothing.
        if (latestBookmark != null) {
            /*
             * Parse the latest bookmark.
             */

            if (log.isDebugEnabled()) {
                log.debug(latestBookmark);
            }

            // get our query string
            String queryString = getOrigamiQueryString();

            JSONArray bookmarkArray = new JSONArray();
            JSONArray featuresArray = new JSONArray();
            String bookmarkString = client.getBookmarkFromOrigami(systemName,
                    latestBookmark, queryString);
            if (bookmarkString != null) {
                bookmarkArray = translateFeaturesToRootEntriesJSONArray(bookmarkString, true);
            }
            bookmarkString = null;
            // The comparison side is the system's current features rather than a stored bookmark,
            // so the result compares the latest bookmark with the present state.
            String featuresString = client.getFeaturesFromOrigami(systemName, queryString);
            if (featuresString != null) {
                featuresArray = translateFeaturesToRootEntriesJSONArray(featuresString, true);
            }
            featuresString = null;

            finalResults = diffAndMerge(bookmarkArray, featuresArray);
        }
        return finalResults;
    }

    /**
     * Diffs the bookmark entries against the feature entries and merges the results.
     * Feature entries with no match in the bookmark are marked as ADDED.
     */
    private JSONArray diffAndMerge(JSONArray bookmarkArray, JSONArray featuresArray)
            throws JSONException {

        // compare the features and the bookmark.
        JSONArray result = bookmarkArray;
        // With no feature array the bookmark roots are returned untouched; otherwise a new array
        // is built. tempResults and updated alias the caller's arrays, so the slot clearing below
        // changes them in place.
        JSONArray finalResults = result;
        if (featuresArray != null) {
            finalResults = new JSONArray();
            JSONArray tempResults = result;
            JSONArray updated = featuresArray;
            for (int i = 0; i < tempResults.length(); i++) {
                int diffObjectIndex = -1;
                JSONObject curObject = tempResults.getJSONObject(i);
                String name = curObject.getString("name");
                JSONObject diffingObject = null;
                // Linear scan for the first non-null feature root with the same name. Slots
                // already cleared belong to earlier matches, so each feature root is paired at
                // most once. For n bookmark roots and m feature roots this takes up to n*m
                // comparisons.
                for (int j = 0; j < updated.length(); j++) {
                    if (!updated.isNull(j)) {
                        JSONObject innerObject = updated.getJSONObject(j);
                        String innerName = innerObject.getString("name");
                        if (innerName.equals(name)) {
                            diffingObject = innerObject;
                            diffObjectIndex = j;
                            break;
                        }
                    }
                }
                // An unmatched bookmark root is kept exactly as it was built, with its NONE
                // variance types.
                JSONObject finalObject = curObject;
                if (diffingObject != null) {
                    Entry curEntry = Entry.createEntryFromJSONObject(curObject);
                    VarianceResultsBuilder builder = new VarianceResultsBuilder(curEntry,
                            Entry.createEntryFromJSONObject(diffingObject));
                    // When the variance result has no root entry, the bookmark root is kept
                    // unchanged; otherwise the bookmark entry and the variance entry are merged
                    // into one JSON object.
                    Entry diffEntry = builder.build().getRootEntry();
                    builder = null;
                    if (diffEntry != null) {
                        MergedVarianceEntryBuilder mergeBuilder = new MergedVarianceEntryBuilder(
                                curEntry, diffEntry);
                        finalObject = mergeBuilder.build().getJSONObject();
                        mergeBuilder = null;
                    }
                    curEntry = null;
                    diffEntry = null;
                    diffingObject = null;
                    // Clearing the matched feature slot keeps it from being paired again and from
                    // being reported as ADDED by the loop below.
                    updated.put(diffObjectIndex, (JSONObject) null);
                    tempResults.put(i, (JSONObject) null);
                    curObject = null;
                }
                finalResults.put(finalObject);
            }
            // Feature roots that are still non-null had no bookmark counterpart, so their whole
            // subtree is tagged ADDED and they are appended after all bookmark roots.
            for (int i = 0; i < updated.length(); i++) {
                if (!updated.isNull(i)) {
                    JSONObject finObject = updated.getJSONObject(i);
                    updateVarianceType(finObject, "ADDED");
                    finalResults.put(finObject);
                }
            }
        }
        return finalResults;
    }

    /**
     * Sets varianceType on the node and on each of its attributes, then recurses into its
     * children, so a whole subtree is retagged. Missing attributes or children arrays are skipped.
     */
    private void updateVarianceType(JSONObject obj, String varType) throws JSONException {
        obj.put("varianceType", varType);
        JSONArray atts = obj.optJSONArray("attributes");
        JSONArray children = obj.optJSONArray("children");
        if (atts != null) {
            for (int i = 0; i < atts.length(); i++) {
                JSONObject subObj = atts.getJSONObject(i);
                subObj.put("varianceType", varType);
            }
        }
        if (children != null) {
            for (int i = 0; i < children.length(); i++) {
                JSONObject subObj = children.getJSONObject(i);
                updateVarianceType(subObj, varType);
            }
        }
    }

    /**
     * Parses a feature string from origami and translates it into a JSONArray of root entries.
     */
    private JSONArray translateFeaturesToRootEntriesJSONArray(String featureString,
            boolean addVarianceTypeNone) throws JSONException {
        // The timing covers only the JSON parse and is logged at trace level; building the tree is
        // not included.
        long startTime = System.currentTimeMillis();
        JSONObject featureJson = new JSONObject(featureString);

        if (log.isTraceEnabled()) {
            log.trace("Took " + (System.currentTimeMillis() - startTime)
                    + " milliseconds to parse JSON!");
        }
        return getJSONArrayFromFeatures(featureJson, addVarianceTypeNone);
    }

    /**
     * Gets a JSONArray from the features of the bookmark.
     */
    private JSONArray getJSONArrayFromFeatures(JSONObject featureJson, boolean addVarianceTypeNone)
            throws JSONException {
        JSONArray result = new JSONArray();
        // curMap holds every node of the tree keyed by its full path. Later keys that share a
        // parent path therefore attach to the same node instead of creating a duplicate.
        Map<String, JSONObject> curMap = new HashMap<String, JSONObject>();
        Iterator<String> iter = featureJson.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            // Null-valued keys are skipped. Any other non-object value makes getJSONObject throw,
            // and the rethrow aborts the whole parse.
            if (!featureJson.isNull(key)) {
                JSONObject cur = null;
                try {
                    cur = featureJson.getJSONObject(key);
                }
                catch (JSONException exp) {
                    throw exp;
                }
                // Drops everything up to and including the first colon, or nothing if there is no
                // colon. For example, the key a:config:/etc/app.conf becomes config:/etc/app.conf
                // here, then /etc/app.conf below, and finally file:/etc/app.conf.
                String finalKey = key.substring(key.indexOf(":") + 1);
                if (finalKey.startsWith("config")) {
                    finalKey = finalKey.substring(finalKey.indexOf(":") + 1);
                    finalKey = "file:" + finalKey;
                }
                // Creates the node and any missing ancestors. If an earlier key already created
                // this path as an ancestor, that same node is reused and filled in here.
                JSONObject finalObject = getOrCreateMapEntry(curMap, finalKey,
                        addVarianceTypeNone);
                JSONArray attrs = new JSONArray();
                try {
                    // The value's own name field, when present, overrides the name that
                    // getOrCreateMapEntry derived from the path.
                    finalObject.put("name", cur.getString("name"));
                }
                catch (JSONException exp) {
                    // Sometimes the name is not filled out. We will use the key to get the
                    // name.
                    try {
                        // The fallback name is the last segment of the text after the first colon,
                        // cut at the last forward slash, else backslash, else colon. For example,
                        // file:/etc/hosts gives the path /etc/hosts, the parent /etc and the name
                        // hosts. With no separator the whole path is used.
                        String path = finalKey.substring(finalKey.indexOf(":") + 1);
                        String parentPath = null;
                        int backSlashIndex = path.lastIndexOf("\\");
                        int forwardSlashIndex = path.lastIndexOf("/");
                        int colonIndex = path.lastIndexOf(":");
                        if (forwardSlashIndex != -1) {
                            parentPath = path.substring(0, forwardSlashIndex);
                        }
                        else if (backSlashIndex != -1) {
                            parentPath = path.substring(0, backSlashIndex);
                        }
                        else if (colonIndex != -1) {
                            parentPath = path.substring(0, colonIndex);
                        }
                        finalObject.put("name", path.substring(parentPath == null ? 0
                                : parentPath.length() + 1));
                    }
                    catch (JSONException e) {
                        // Last resort: the name is everything after the first colon of the key.
                        finalObject.put("name", finalKey.substring(finalKey.indexOf(":") + 1));
                    }
                }
                // With the flag set, the node and each of its attributes start as NONE, so nodes
                // that find no match still carry a variance type.
                if (addVarianceTypeNone) {
                    finalObject.put("varianceType", "NONE");
                }
                // Every field other than name becomes an attribute object holding that field's
                // name and value.
                Iterator<String> curIter = cur.keys();
                while (curIter.hasNext()) {
                    String curName = curIter.next();
                    if (!"name".equals(curName)) {
                        JSONObject attrObject = new JSONObject();
                        if (addVarianceTypeNone) {
                            attrObject.put("varianceType", "NONE");
                        }
                        attrObject.put("name", curName);
                        try {
                            // Each value is read as a string first. If that throws, it is read as
                            // a number, and a value that is neither lets the exception propagate.
                            attrObject.put("value", cur.getString(curName));
                        }
                        catch (JSONException exp) {
                            attrObject.put("value", cur.getDouble(curName));
                        }
                        attrs.put(attrObject);
                    }
                }
                // The attributes array is replaced, not appended to. If two raw keys reduce to the
                // same path, the node keeps only the attributes of the key processed last.
                finalObject.put("attributes", attrs);
            }
        }
        // Only nodes whose path contains no colon are returned. For file:/etc/hosts the ancestor
        // chain is file:/etc, file: and file; only file qualifies, so it is the one root holding
        // the others as descendants. Root order follows HashMap iteration and is unspecified.
        for (String key : curMap.keySet()) {
            if ((key != null) && (key.indexOf(":") == -1)) {
                result.put(curMap.get(key));
            }
        }
        return result;
    }

    /**
     * Gets the map entry if it already exists, creates a new one and returns it if not.
     */
    private JSONObject getOrCreateMapEntry(Map<String, JSONObject> curMap, String path,
            boolean addVarianceTypeNone) throws JSONException {
        JSONObject result;

        // A path already in the map returns its existing node, keeping the children it has
        // gathered.
        if (curMap.containsKey(path)) {
            result = curMap.get(path);
        }
        else {
            // Try to get the parent For the new entry.
            String parentPath = path;
            // The parent path is cut at the last forward slash first, then at the last backslash,
            // then at the last colon. A colon therefore splits a prefix from the rest only once no
            // slashes are left.
            int backSlashIndex = path.lastIndexOf("\\");
            int forwardSlashIndex = path.lastIndexOf("/");
            int colonIndex = path.lastIndexOf(":");
            if (forwardSlashIndex != -1) {
                parentPath = path.substring(0, forwardSlashIndex);
            }
            else if (backSlashIndex != -1) {
                parentPath = path.substring(0, backSlashIndex);
            }
            else if (colonIndex != -1) {
                parentPath = path.substring(0, colonIndex);
            }
            JSONObject parent = null;
            // Recursion walks up until a path has no separator. That path becomes a root node
            // holding only a name and NONE, with no attributes array; its children array is added
            // when the first child arrives.
            if (!parentPath.equals(path)) {
                parent = getOrCreateMapEntry(curMap, parentPath, addVarianceTypeNone);
            }
            else {
                parent = new JSONObject();
                parent.put("name", parentPath);
                parent.put("varianceType", "NONE");
                curMap.put(parentPath, parent);
            }
            JSONObject childObject = new JSONObject();
            String finalName = path;
            if (!parentPath.equals(path)) {
                // The child's name is the text after the separator, so /etc/hosts under /etc gives
                // hosts. /etc sits under the root keyed by the empty path and is named etc.
                finalName = path.substring(parentPath.length() + 1);
            }
            // An empty segment, as for the path / whose parent is the empty path, is named / so
            // that the node is not left nameless.
            if (finalName.equals("")) {
                finalName = "/";
            }
            childObject.put("name", finalName);
            // New nodes are tagged NONE whatever addVarianceTypeNone says; the flag only controls
            // the tagging done in getJSONArrayFromFeatures.
            childObject.put("varianceType", "NONE");
            JSONArray childrenArray = null;
            // A root has no children array until its first child, so a missing array is created
            // and stored on the parent.
            try {
                childrenArray = parent.getJSONArray("children");
            }
            catch (JSONException exp) {
                childrenArray = new JSONArray();
                parent.put("children", childrenArray);
            }
            childrenArray.put(childObject);
            childObject.put("children", new JSONArray());
            childObject.put("attributes", new JSONArray());
            // The child is registered after it is linked to its parent, so later lookups of this
            // path return the same object the tree already holds.
            curMap.put(path, childObject);
            result = childObject;
        }
        return result;
    }

    /**
     * Builds the origami query string from the configured features.
     */
    private String getOrigamiQueryString() {
        String origamiFeatures = getSystemPropertyFactory().getSystemPropSheet().getPropValue(
                "origamiFeatures");
        StringBuilder queryStringBuilder = new StringBuilder();
        String[] features = null;
        // A blank or missing origamiFeatures property falls back to the file: and config:
        // prefixes.
        if (origamiFeatures != null && !origamiFeatures.trim().equals("")) {
            // Items are not trimmed one by one, so any spaces after commas stay in the query.
            features = origamiFeatures.trim().split(",");
        }
        else {
            features = "file:,config:".split(",");
        }
        boolean first = true;
        for (String feature : features) {
            if (!first) {
                queryStringBuilder.append(",");
            }
            else {
                first = false;
            }
            // Each prefix becomes a wildcard and the items are joined with commas, so the default
            // yields file:*,config:*.
            queryStringBuilder.append(feature).append("*");
        }
        return queryStringBuilder.toString();
    }

    /**
     * Gets the Origami URL without trailing slashes.
     */
    private String getOrigamiURL() {
        String configManagerUrl = getSystemPropertyFactory().getSystemPropSheet().getPropValue(
                "configManagerUrl");
        // Strips every trailing slash, so a configured value ending in one or more slashes ends up
        // with none.
        while (configManagerUrl.endsWith("/")) {
            configManagerUrl = configManagerUrl.substring(0, configManagerUrl.length() - 1);
        }
        return configManagerUrl;
    }

    private SystemPropertyFactory getSystemPropertyFactory() {
        return FactoryLookup.getSystemPropertyFactory();
    }
}
