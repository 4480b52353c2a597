/*
 * Describes and performs the fetch of a select property's choices from a JSON web service. The
 * fields are embedded as http_* columns of the owning definition's row. getAllowedValues first
 * checks that a URL is set; read then sends a GET with optional Basic authentication and returns
 * the body, and toAllowedValues walks the base path down to the array and turns each element into
 * an allowed value. I/O, JSON and decryption failures all reach the caller as
 * IllegalStateException.
 */
package com.torrotix.air.property.prop_def.http;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Where the choices of an HTTP select property come from: a URL answering a JSON array (or an
 * object holding one under {@link #getBasePath()}), read with the optional user and password,
 * each element giving its value and label under the value and label keys. The
 * resolve-values URL is the server's own REST path that a client calls to have the choices read.
 * The password is kept encrypted.
 */
@Embeddable
public class HttpPropInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Used for both connecting and reading, so each of the two steps can wait up to 30 seconds.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    @Column(name = "http_url", length = 4000)
    private String url;

    @Column(name = "http_username", length = 255)
    private String username;

    @Column(name = "http_password", length = 4000)
    private String password;

    @Column(name = "http_base_path", length = 255)
    private String basePath;

    @Column(name = "http_value_key", length = 255)
    private String valueKey;

    @Column(name = "http_label_key", length = 255)
    private String labelKey;

    @Column(name = "http_resolve_url", length = 4000)
    private String resolveHttpValuesUrl;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return the password as stored, encrypted
     */
    public String getEncryptedPassword() {
        return password;
    }

    /**
     * @param clearPassword the password in clear text; it is encrypted before it is kept
     */
    public void setPassword(String clearPassword) {
        try {
            // Null and empty are kept as given, unencrypted; anything else is stored as the output
            // of CryptStringUtil.encrypt.
            this.password = clearPassword == null || clearPassword.isEmpty()
                    ? clearPassword : CryptStringUtil.encrypt(clearPassword);
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt the HTTP property password", e);
        }
    }

    /**
     * Takes a value that is already encrypted and stores it unchanged.
     */
    public void setEncryptedPassword(String encryptedPassword) {
        this.password = encryptedPassword;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public String getValueKey() {
        return valueKey;
    }

    public void setValueKey(String valueKey) {
        this.valueKey = valueKey;
    }

    public String getLabelKey() {
        return labelKey;
    }

    public void setLabelKey(String labelKey) {
        this.labelKey = labelKey;
    }

    public String getResolveHttpValuesUrl() {
        return resolveHttpValuesUrl;
    }

    public void setResolveHttpValuesUrl(String resolveHttpValuesUrl) {
        this.resolveHttpValuesUrl = resolveHttpValuesUrl;
    }

    /**
     * Field-by-field copy. The password is copied in its encrypted form, so the copy decrypts to
     * the same clear text.
     */
    public HttpPropInfo copy() {
        HttpPropInfo result = new HttpPropInfo();
        result.url = url;
        result.username = username;
        result.password = password;
        result.basePath = basePath;
        result.valueKey = valueKey;
        result.labelKey = labelKey;
        result.resolveHttpValuesUrl = resolveHttpValuesUrl;
        return result;
    }

    /**
     * Reads the choices from the URL.
     *
     * @throws IllegalStateException if there is no URL, or it cannot be read or is not the
     * expected JSON
     */
    public List<PropDefAllowedValue> getAllowedValues() {
        // Checked before any connection is opened, so an unset URL fails without going to the
        // network.
        if (url == null || url.isEmpty()) {
            throw new IllegalStateException("No URL is set for the HTTP property");
        }
        try {
            return toAllowedValues(read());
        }
        catch (IOException e) {
            // Example: a 404 answer becomes IOException "HTTP status 404" in read and reaches the
            // caller as "Cannot read the values from <url>: HTTP status 404".
            throw new IllegalStateException("Cannot read the values from " + url + ": " + e.getMessage(), e);
        }
        catch (JSONException e) {
            throw new IllegalStateException("The values from " + url + " are not valid: " + e.getMessage(), e);
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot decrypt the password for " + url, e);
        }
    }

    private String read() throws IOException, GeneralSecurityException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", "application/json");
            // Credentials are sent only when a user name is set. A null password is sent as empty,
            // so the header carries the Base64 of the UTF-8 bytes of "user:".
            if (username != null && !username.isEmpty()) {
                String clearPassword = password == null ? "" : CryptStringUtil.decrypt(password);
                String credentials = username + ":" + clearPassword;
                connection.setRequestProperty("Authorization", "Basic "
                        + Base64.encodeBase64String(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            int status = connection.getResponseCode();
            // Any status outside 200 to 299, for example 304 or 500, is turned into an IOException
            // before the body is read.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP status " + status);
            }
            InputStream in = connection.getInputStream();
            // The stream is closed, and in the outer finally the connection is disconnected, even
            // when reading fails.
            try {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            }
            finally {
                in.close();
            }
        }
        finally {
            connection.disconnect();
        }
    }

    /**
     * @param body a JSON array, or an object holding the array under the base path (keys
     * separated by "/")
     */
    List<PropDefAllowedValue> toAllowedValues(String body) throws JSONException {
        JSONArray array;
        if (basePath == null || basePath.isEmpty()) {
            array = new JSONArray(body);
        }
        else {
            Object current = new JSONObject(body);
            // Keys are split on "/" and empty ones are skipped, so "data/items", "/data/items" and
            // "data//items" all lead from {"data":{"items":[...]}} to the array.
            for (String key : basePath.split("/")) {
                if (!key.isEmpty()) {
                    if (!(current instanceof JSONObject)) {
                        throw new JSONException("No object holds the key " + key + " of the base path " + basePath);
                    }
                    // A missing key makes JSONObject.get throw a JSONException, which
                    // getAllowedValues reports as invalid values.
                    current = ((JSONObject) current).get(key);
                }
            }
            if (!(current instanceof JSONArray)) {
                throw new JSONException("No array is found at the base path " + basePath);
            }
            array = (JSONArray) current;
        }
        List<PropDefAllowedValue> result = new ArrayList<PropDefAllowedValue>();
        for (int i = 0; i < array.length(); i++) {
            Object element = array.get(i);
            String value;
            String label;
            if (element instanceof JSONObject) {
                JSONObject object = (JSONObject) element;
                // A missing value key gives a null value. With no label key the label is the
                // value, and a label key absent from the element also falls back to the value.
                value = object.optString(valueKey, null);
                label = labelKey == null || labelKey.isEmpty() ? value : object.optString(labelKey, value);
            }
            else {
                // A plain element is used as both value and label; for example, 42 becomes "42".
                value = String.valueOf(element);
                label = value;
            }
            // The array index becomes the display order, and the owning definition is left null.
            result.add(new PropDefAllowedValue((PropDef) null, value, label, i));
        }
        return result;
    }
}
