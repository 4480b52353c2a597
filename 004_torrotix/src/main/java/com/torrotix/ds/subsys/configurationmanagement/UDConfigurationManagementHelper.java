/*
 * Answers the same configuration management requests with plain HTTP GETs against the server named
 * by the configManagerUrl system property. Each public method that does its own work strips
 * trailing slashes from that URL, builds a drift, versions or difference URL from the resource
 * ids, and fetches the body through getJSONStringFromConfigManagement. Drift and difference
 * responses are parsed as a RootEntry whose root entries are copied out as JSON objects; the
 * versions response is taken as a JSON array. A missing or blank URL, or a non-2xx status, gives
 * no body. I/O failures are rethrown as TranslatableException with the original error as the
 * cause.
 */
package com.torrotix.ds.subsys.configurationmanagement;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.cm.variance.Entry;
import com.torrotix.cm.variance.RootEntry;
import com.torrotix.ds.network.UDHttpClientFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.system.SystemPropertyFactory;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.ds.web.param.resource.ResourceParam;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class UDConfigurationManagementHelper implements ConfigurationManagementInterface {

    private static final Logger log =
            Logger.getLogger(UDConfigurationManagementHelper.class);

    @Override
    public JSONArray getFingerprintDiffFromConfigManagementServer(ResourceParam res1Param,
            ResourceParam res2Param) throws JSONException {
        // Null versions mean neither version parameter appears in the difference query.
        return getFingerprintDiffFromConfigManagementServer(res1Param, null, res2Param, null);
    }

    /**
     * Gets the fingerprint from the configuration management server.
     */
    @Override
    public JSONArray getVarianceStringFromConfigManagementServer(ResourceParam resParam)
            throws JSONException {
        JSONArray result = new JSONArray();
        String configManagerUrl =
                getSystemPropertyFactory().getSystemPropSheet().getPropValue(
                        "configManagerUrl");
        String jsonString = null;
        // Without a configured URL no request is made and an empty array is returned.
        if (configManagerUrl != null && !configManagerUrl.trim().equals("")) {
            while (configManagerUrl.endsWith("/")) {
                configManagerUrl =
                        configManagerUrl.substring(0, configManagerUrl.length() - 1);
            }
            // For example, a resource id 42 requests base/fingerprint/42/drift.
            String fingerPrintUrl =
                    configManagerUrl + "/fingerprint/"
                            + resParam.getValue().getId().toString() + "/drift";
            try {
                jsonString = getJSONStringFromConfigManagement(fingerPrintUrl);
            }
            catch (IOException e) {
                // The IOException is wrapped so the caller gets a translatable message naming the
                // original resource parameter, with the I/O error kept as the cause.
                TranslatableException exp =
                        new TranslatableException(
                                "Could not get fingerprint from config server for resource %s",
                                new Object[] { resParam.getOriginalParam() });
                exp.initCause(e);
                throw exp;
            }
        }
        // A null body, from an unset URL or a non-2xx response, leaves the result empty.
        if (jsonString != null) {
            RootEntry rootEntry =
                    RootEntry.createRootEntryFromJSONObject(new JSONObject(jsonString));
            // Only the root entries are copied out, each as its own JSON object; the RootEntry
            // wrapper itself is not returned.
            for (int i = 0; i < rootEntry.getRootEntryCount(); i++) {
                Entry diffEntry = rootEntry.getRootEntry(i);
                result.put(diffEntry.getJSONObject());
            }
        }
        return result;
    }

    /**
     * Returns the response body as text for a 2xx status and null for any other status. Transport
     * errors from execute propagate as IOException.
     */
    private String getJSONStringFromConfigManagement(String url) throws IOException,
            ClientProtocolException {
        String jsonString = null;
        HttpClient client = getUDHttpClientFactory().getHttpClient();
        HttpGet method = new HttpGet(url);
        HttpResponse resp = client.execute(method);
        InputStream is = null;
        try {
            int statusCode = resp.getStatusLine().getStatusCode();
            if (statusCode >= 200 && statusCode < 300) {
                is = resp.getEntity().getContent();
                jsonString = getFileFactory().readText(is);
            }
            else {
                log.debug("Error getting information from configuration management server : "
                        + url);
            }
        }
        finally {
            // Closing the opened stream ends the response. When it was never opened, because the
            // status was not 2xx or getContent failed, the request is aborted instead so its
            // connection is released.
            if (is != null) {
                is.close();
            }
            else {
                method.abort();
            }
        }
        return jsonString;
    }

    /**
     * Gets the version list from the configuration management server.
     */
    @Override
    public JSONArray getVersionListFromConfigManagementServer(ResourceParam resParam)
            throws JSONException {
        // Unlike the other requests, this returns null rather than an empty array when the URL is
        // unset or the server answers with a non-2xx status.
        JSONArray result = null;
        String configManagerUrl =
                getSystemPropertyFactory().getSystemPropSheet().getPropValue(
                        "configManagerUrl");
        if (configManagerUrl != null && !configManagerUrl.trim().equals("")) {
            while (configManagerUrl.endsWith("/")) {
                configManagerUrl =
                        configManagerUrl.substring(0, configManagerUrl.length() - 1);
            }
            String versionUrl =
                    configManagerUrl + "/fingerprint/"
                            + resParam.getValue().getId().toString() + "/versions";
            try {
                String jsonString = getJSONStringFromConfigManagement(versionUrl);
                if (jsonString != null) {
                    // The body must be a JSON array; anything else makes the constructor throw a
                    // JSONException, which is not wrapped.
                    result = new JSONArray(jsonString);
                }
            }
            catch (IOException e) {
                TranslatableException exp =
                        new TranslatableException(
                                "Could not get versions from config server for resource %s",
                                new Object[] { resParam.getOriginalParam() });
                exp.initCause(e);
                throw exp;
            }
        }
        return result;
    }

    @Override
    public JSONArray getFingerprintDiffFromConfigManagementServer(ResourceParam res1Param,
            String res1Version, ResourceParam res2Param, String res2Version)
            throws JSONException {
        JSONArray result = new JSONArray();
        String configManagerUrl =
                getSystemPropertyFactory().getSystemPropSheet().getPropValue(
                        "configManagerUrl");
        String jsonString = null;
        if (configManagerUrl != null && !configManagerUrl.trim().equals("")) {
            while (configManagerUrl.endsWith("/")) {
                configManagerUrl =
                        configManagerUrl.substring(0, configManagerUrl.length() - 1);
            }
            // A null version omits its parameter. For example, ids 1 and 2 with only res2Version
            // v3 give base/difference?configUnit1=1&res2Version=v3&configUnit2=2.
            StringBuilder builder = new StringBuilder();
            builder.append(configManagerUrl).append("/difference");
            builder.append("?configUnit1=").append(res1Param.getValue().getId().toString());
            if (res1Version != null) {
                builder.append("&res1Version=").append(res1Version);
            }
            if (res2Version != null) {
                builder.append("&res2Version=").append(res2Version);
            }
            builder.append("&configUnit2=").append(res2Param.getValue().getId().toString());
            String diffUrl = builder.toString();
            try {
                jsonString = getJSONStringFromConfigManagement(diffUrl);
            }
            catch (IOException e) {
                // Both original resource parameters are named in the message so the failing pair
                // can be identified.
                TranslatableException exp =
                        new TranslatableException(
                                "Could not get differenece from config server for resource %s diffed to %s",
                                new Object[] { res1Param.getOriginalParam(),
                                        res2Param.getOriginalParam() });
                exp.initCause(e);
                throw exp;
            }
        }
        // Unpacked the same way as the drift response; an empty array means no body was received.
        if (jsonString != null) {
            RootEntry rootEntry =
                    RootEntry.createRootEntryFromJSONObject(new JSONObject(jsonString));
            for (int i = 0; i < rootEntry.getRootEntryCount(); i++) {
                Entry diffEntry = rootEntry.getRootEntry(i);
                result.put(diffEntry.getJSONObject());
            }
        }
        return result;
    }

    @Override
    public JSONArray getFingerprintDiffFromConfigManagementServer(ResourceParam res1Param,
            ResourceParam res2Param, String res2Version) throws JSONException {
        // A null first version drops res1Version from the request.
        return getFingerprintDiffFromConfigManagementServer(res1Param, null, res2Param,
                res2Version);
    }

    @Override
    public JSONArray getFingerprintDiffFromConfigManagementServer(ResourceParam res1Param,
            String res1Version, ResourceParam res2Param) throws JSONException {
        // A null second version drops res2Version from the request.
        return getFingerprintDiffFromConfigManagementServer(res1Param, res1Version,
                res2Param, null);
    }

    private FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }

    private UDHttpClientFactory getUDHttpClientFactory() {
        return FactoryLookup.getUDHttpClientFactory();
    }

    private SystemPropertyFactory getSystemPropertyFactory() {
        return FactoryLookup.getSystemPropertyFactory();
    }
}
