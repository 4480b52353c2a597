package com.torrotix.commons.webext.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * This is a class to implement utility methods for working with JSON
 * using the Codehaus Jettison library.
 */
public class JSONUtilities {

    /**
     * Convenience method for conditionally retrieving a String value from a JSONObject.
     * @param object
     * @param name
     * @return result - null if the key is missing, null, or cannot be read
     */
    public static String getStringFromJsonObject(JSONObject object, String name) {
        String result = null;

        // Each getter returns null for a missing key, a JSON null, or a value of the wrong type,
        // so callers cannot tell these cases apart.
        if (object.has(name) && !object.isNull(name)) {
            try {
                result = object.getString(name);
            }
            catch (JSONException doNothing) {
                
            }
        }
        
        return result;
    }
    
    /**
     * Convenience method for conditionally retrieving a UUID value from a JSONObject.
     * @param object
     * @param name
     * @return result
     */
    public static UUID getUUIDFromJsonObject(JSONObject object, String name) {
        UUID result = null;

        if (object.has(name) && !object.isNull(name)) {
            try {
                String stringResult = object.getString(name);
                
                // A malformed non-empty string makes UUID.fromString throw
                // IllegalArgumentException, which is not caught here, unlike
                // attemptUUIDConversion.
                if (stringResult != null && !StringUtils.isEmpty(stringResult)) {
                    result = UUID.fromString(stringResult);
                }
            }
            catch (JSONException doNothing) {
                
            }
        }
        
        return result;
    }
    
    /**
     * Convenience method for conditionally retrieving a Boolean value from a JSONObject.
     * @param object
     * @param name
     * @return result
     */
    public static Boolean getBooleanFromJsonObject(JSONObject object, String name) {
        Boolean result = null;

        if (object.has(name) && !object.isNull(name)) {
            try {
                result = object.getBoolean(name); //primitive: we use the object type
            }
            catch (JSONException doNothing) {
                
            }
        }
        
        return result;
    }
    
    /**
     * Convenience method for conditionally retrieving a Double value from a JSONObject.
     * @param object
     * @param name
     * @return result
     */
    public static Double getDoubleFromJsonObject(JSONObject object, String name) {
    	Double result = null;

        if (object.has(name) && !object.isNull(name)) {
            try {
                result = object.getDouble(name);
            }
            catch (JSONException doNothing) {
                
            }
        }
        
        return result;
    }
    
    /**
     * Convenience method for conditionally retrieving an Integer value from a JSONObject.
     * @param object
     * @param name
     * @return result
     */
    public static Integer getIntegerFromJsonObject(JSONObject object, String name) {
        Integer result = null;

        if (object.has(name) && !object.isNull(name)) {
            try {
                result = object.getInt(name);
            }
            catch (JSONException doNothing) {
                
            }
        }
        
        return result;
    }
    
    /**
     * Convenience method for conditionally retrieving an Long value from a JSONObject.
     * @param object
     * @param name
     * @return result
     */
    public static Long getLongFromJsonObject(JSONObject object, String name) {
        Long result = null;

        if (object.has(name) && !object.isNull(name)) {
            try {
                result = object.getLong(name);
            }
            catch (JSONException doNothing) {
                
            }
        }
        
        return result;
    }
    
    /**
     * Convenience method for conditionally retrieving a JSONObject from a JSONObject.
     * @param object
     * @param name
     * @return JSONObject - may be null
     */
    public static JSONObject getJsonObjectFromJsonObject(JSONObject object, String name) {
        JSONObject result = null;
        if (object.has(name) && !object.isNull(name)) {
            try {
                result = object.getJSONObject(name);
            } catch (JSONException doNothing) {
                
            }
        }
        
        return result;
    }
    

    /**
     * Convenience method for conditionally retrieving a JSONArray from a JSONOjbect.
     * @param object
     * @param name
     * @return JSONArray - may be null
     */
    public static JSONArray getJsonArrayFromJsonObject(JSONObject object, String name) {
        JSONArray result = null;
        if (object.has(name) && !object.isNull(name)) {
            try {
                result = object.getJSONArray(name);
            }
            catch (JSONException doNothing) {
                
            }
        }
        
        return result;
    }
    
    /**
     * Convenience method for conditionally retrieving an Object from a JSONObject
     * @param object
     * @param name
     * @return Object - results may be cast to String, Double, JSONArray, JSONObject
     * or any of the other more obscure type.
     */
    public static Object getObjectFromJsonObject(JSONObject object, String name) {
        Object result = null;
        if (object.has(name) && !object.isNull(name)) {
            try {
                result = object.get(name);
            }
            catch (JSONException doNothing) {
                
            }
        }
        
        return result;
    }

    /**
     * Merge two JSONObjects. Keys present in both objects must have equal values.
     * @param object1 JSONObject
     * @param object2 JSONObject
     * @return JSONObject
     * 
     * @throws JSONException - if key is null.
     * @throws IllegalArgumentException - if merging JSONObjects with the same key but
     * different values.
     */
    public static JSONObject mergeJsonObjects(JSONObject object1, JSONObject object2) 
            throws JSONException {
        JSONObject result = new JSONObject();

        Iterator<?> keys = null;
        String key = null;
    
        keys = object1.keys();
        while (keys.hasNext()) {
            // Every value of object1 is copied first, so object2 can only add keys, never replace
            // them.
            key = (String) keys.next();
            result.put(key, object1.get(key));
        }

        keys = object2.keys();
        while (keys.hasNext()) {
            key = (String) keys.next();
            Object value = object2.get(key);
            
            if (result.has(key)) {
                Object existingValue = result.get(key);
                
                // Values are compared by their string form, so the number 1 and the string "1"
                // count as equal and do not throw.
                if (!existingValue.toString().equals(value.toString())) {
                    throw new IllegalArgumentException("Cannot merge two " +
                        "JSONObjects with different values for the same key: " + 
                        key + " = " + value + " / " + existingValue);
                }
            }
            else {
                result.put(key, value);
            }
        }

        return result;
    }
    
    
    /**
     * Drills down through nested "children" arrays along a slash-separated path,
     * creating missing nodes, and returns the "children" array of the last node.
     * @param array
     * @param path
     * @return
     * @throws Exception 
     */
    public static JSONArray getOrCreateChildrenArrayByPath(JSONArray array, String path) throws Exception {
        // split drops trailing empty strings, so "a/b/" behaves like "a/b"; a leading or doubled
        // slash yields an empty part, which becomes a node named "".
        String[] pathParts = path.split("/");
        return getOrCreateChildrenArray(array, pathParts);
    }
    
    
    /**
     * Recursively searches the JSON hierarchy starting with json for nodes with
     * label equal to attName and value equal to attValue and changes the attValue
     * to newValue.
     */
    public static void changeValue(String attName, Object attValue, Object newValue,
            JSONObject json) throws JSONException {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String keyName = keys.next();
            Object value = json.get(keyName);

            if (value instanceof JSONObject) {
                changeValue(attName, attValue, newValue, (JSONObject) value);
            }
            else if (value instanceof JSONArray) {
                 changeValue(attName, attValue, newValue, (JSONArray) value);
            }
            else {
                // The match uses equals, so it is type-sensitive: an Integer 1 does not match a
                // Long 1. Replacing the value of an existing key leaves the key set unchanged.
                if (attName.equals(keyName) && value.equals(attValue)) {
                    json.put(keyName, newValue);
                }
            }
        }
    }
    
    
    /**
     * Recursively searches the JSON hierarchy starting with json for nodes with
     * label equal to attName and value equal to attValue and changes the attValue
     * to newValue.
     */
    public static void changeValue(String attName, Object attValue, Object newValue,
            JSONArray json) throws JSONException {
        // Array elements have no key name, so only nested objects and arrays are visited; plain
        // values directly inside an array are never changed.
        for (int i = 0; i < json.length(); i++) {
            Object value = json.get(i);

            if (value instanceof JSONObject) {
                changeValue(attName, attValue, newValue, (JSONObject) value);
            }
            else if (value instanceof JSONArray) {
                changeValue(attName, attValue, newValue, (JSONArray) value);
            }
        }
    }
    
    /**
     * Walks one level per path part and returns the "children" array of the last node; with no
     * path parts the input array itself is returned.
     */
    public static JSONArray getOrCreateChildrenArray(JSONArray array, String... pathParts) throws JSONException {

        JSONArray result = array;

        String currentPath = "";

        JSONObject child;

        for (String pathPart : pathParts) {
            if (currentPath.length() > 0) {
                currentPath += "/";
            }

            // currentPath accumulates the parts seen so far and becomes the id of any created
            // node, e.g. parts "a","b" create {"id":"a/b","name":"b"}.
            currentPath += pathPart;

            boolean foundChild = false;

            for (int i = 0; i < result.length(); i++) {
                // Every element must be a JSONObject or getJSONObject throws; nodes are matched by
                // name only, and the first match wins.
                child = result.getJSONObject(i);

                String childName = getStringFromJsonObject(child, "name");

                if (StringUtils.equals(pathPart, childName)) {
                    result = getJsonArrayFromJsonObject(child, "children");

                    // A matched node without a "children" array gets an empty one attached, so the
                    // returned array is always part of the tree.
                    if (result == null) {
                        result = new JSONArray();

                        child.put("children", result);
                    }

                    foundChild = true;
                    break;
                }
            }

            if (!foundChild) {
                child = new JSONObject();

                child.put("id", currentPath);

                child.put("name", pathPart);

                result.put(child);

                // The new node's empty children array becomes the level for the next part, so the
                // rest of the path is always created.
                result = new JSONArray();

                child.put("children", result);
            }
        }

        return result;
    }
    
    public static Response jsonArrayToResponse(JSONArray jsonArray) {
        // The range covers the whole array, e.g. 3 items give "items 0-2/3"; an empty array gives
        // "items 0--1/0".
        return Response.ok(jsonArray)
            .header("Content-Range", 
                "items " 
                 + 0 
                 + "-" 
                 + (jsonArray.length() - 1) 
                 + "/" 
                 + jsonArray.length())
            .header("Content-Type", "application/json")
            .build();
    }

    public static class JSONObjectStringComparator implements Comparator<JSONObject> {
        private String propertyName;

        public JSONObjectStringComparator(String propertyName) {
            this.propertyName = propertyName;
        }

        @Override
        public int compare(JSONObject jsonObject1, JSONObject jsonObject2) {
            String name1 = getStringFromJsonObject(jsonObject1, this.propertyName);
            String name2 = getStringFromJsonObject(jsonObject2, this.propertyName);

            int result = 0;

            // A missing or unreadable property sorts before any present one; when both are
            // present, case is ignored.
            if (name1 == null) {
                result = (name2 == null) ? 0 : -1;
            }
            else if (name2 == null) {
                result = 1;
            }
            else {
                result = name1.compareToIgnoreCase(name2);
            }
            return result;
        }
    }
    
    /**
     * Attempts to convert a string to a UUID for the purpose of searching, but does not throw exceptions. 
     * 
     * @param string
     * @return Returns null if the string cannot be converted.
     */
    public static UUID attemptUUIDConversion(String string) {
        
        UUID result = null;
        
        if (string != null) {
            try {
                result = UUID.fromString(string);
            }
            catch (IllegalArgumentException doNothing) {
            }
        }
        
        return result;
    }
    
    /**
     * Converts a JSONArray to a List of JSONObjects
     * @param jsonArray
     * @return List of JSONObjects
     * @throws JSONException
     */
    public static List<JSONObject> convertJSONArrayToList(JSONArray jsonArray) throws JSONException {
        List<JSONObject> result = new ArrayList<JSONObject>();
        // Throws JSONException as soon as any element is not a JSONObject.
        for (int i = 0; i < jsonArray.length(); i++) {
            result.add(jsonArray.getJSONObject(i));
        }
        return result;
    }
    
    
}
