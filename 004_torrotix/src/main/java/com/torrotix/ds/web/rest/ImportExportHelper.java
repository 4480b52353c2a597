/*
 * Checks imported JSON for encrypted strings that this server cannot decrypt, and cleans file
 * names. The two public assert methods hand the root to a loop that walks the whole tree
 * depth-first with an explicit stack instead of recursion. The walk pushes nested arrays and
 * objects and tests every other value as a string. The first value that fails raises a
 * TranslatableException, which ends the walk.
 */
package com.torrotix.ds.web.rest;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ImportExportHelper {

    private static Logger log = Logger.getLogger(ImportExportHelper.class);

    public static void assertAllValuesCanBeDecrypted(JSONArray obj) throws JSONException {
        _assertAllValuesCanBeDecrypted(obj);
    }

    public static void assertAllValuesCanBeDecrypted(JSONObject obj) throws JSONException {
        _assertAllValuesCanBeDecrypted(obj);
    }

    private static void _assertAllValuesCanBeDecrypted(Object obj) throws JSONException {

        Stack<Object> objectsToSearch = new Stack<Object>();
        objectsToSearch.push(obj);
        while (objectsToSearch.size() > 0) {
            assertAllValuesCanBeDecrypted(objectsToSearch.pop(), objectsToSearch);
        }
    }

    /**
     * Only JSONObject and JSONArray instances are ever pushed, which is what lets the else branch
     * cast without a type check.
     */
    private static void assertAllValuesCanBeDecrypted(Object current, Stack<Object> objectsToSearch) throws JSONException {
        if (current instanceof JSONObject) {
            JSONObject obj = (JSONObject) current;
            Iterator<String> iter = obj.keys();
            while (iter.hasNext()) {
                String key = iter.next();

                // Each value is tried as an array, then as an object, and the JSONException from a
                // failed attempt moves on to the next form. Whatever is neither is checked through
                // getString.
                try {
                    objectsToSearch.push(obj.getJSONArray(key));
                }
                catch (JSONException e) {
                    try {
                        objectsToSearch.push(obj.getJSONObject(key));
                    }
                    catch (JSONException e1) {
                        assertValueCanBeDecrypted(obj.getString(key));
                    }
                }
            }
        }
        else { // instanceof JSONArray
            JSONArray arr = (JSONArray) current;
            for (int i = 0; i < arr.length(); i++) {
                try {
                    objectsToSearch.push(arr.getJSONArray(i));
                }
                catch (JSONException e) {
                    try {
                        objectsToSearch.push(arr.getJSONObject(i));
                    }
                    catch (JSONException e1) {
                        assertValueCanBeDecrypted(arr.getString(i));
                    }
                }
            }
        }
    }

    private static void assertValueCanBeDecrypted(String string) throws TranslatableException {
        try {
            if (CryptStringUtil.isEncrypted(string)) {
                String decrypted = CryptStringUtil.decrypt(string);
                // A decrypt result equal to its input is taken to mean the value could not be
                // decrypted with the keys this server holds.
                if (string.equals(decrypted)) {
                    throw new TranslatableException(
                            "The import data contains encrypted values which could not be decrypted. " +
                                    "Please ensure that the encryption key from the server which created " +
                                    "this file has been added to this server.", new Object[0]);
                }
            }

        }
        catch (GeneralSecurityException e) {
            // A crypto failure is logged with its cause and turned into the same user-facing
            // message as the unchanged-value case.
            log.error(e.getMessage(), e);
            throw new TranslatableException(
                    "The import data contains encrypted values which could not be decrypted. " +
                            "Please ensure that the encryption key from the server which created " +
                            "this file has been added to this server.", new Object[0]);
        }
    }

    public static String getValidFileName(String name) {
        // Only forward and back slashes are replaced, so a/b\c becomes a_b_c, and every other
        // character passes through unchanged.
        return name
            .replace("/", "_")
            .replace("\\", "_");
    }
}
