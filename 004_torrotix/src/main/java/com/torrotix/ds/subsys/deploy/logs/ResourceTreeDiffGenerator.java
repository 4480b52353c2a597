/*
 * Compares two resource trees serialised as JSON and returns the result as a JSONObject of type
 * "resource". Each input must first start with '{' or '[' or be blank. It is then wrapped into a
 * JSON array where needed and turned by ResourceResource into a resource map sorted by path key.
 * Missing parent paths are filled with placeholder resources before both maps go to
 * ResourceResource.compareResources. Any failure surfaces as DiffGenerationException, which lets
 * CompositeDiffGenerator move on to its next generator.
 */
package com.torrotix.ds.subsys.deploy.logs;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.ds.subsys.resource.domain.ResourceBase;
import com.torrotix.ds.subsys.resource.domain.TransientResource;
import com.torrotix.ds.web.rest.resource.ResourceResource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class ResourceTreeDiffGenerator implements DiffGenerator {

    private byte[] to;
    private byte[] from;

    /**
     * bytes1 is stored as from and bytes2 as to; the left side of the comparison is built from to
     * and the right side from from.
     */
    public ResourceTreeDiffGenerator(byte[] bytes1, byte[] bytes2) throws IOException {
        this.from = bytes1;
        this.to = bytes2;
    }

    @Override
    public JSONObject generateDiff() throws DiffGenerationException {

        // Null means the input is empty or only whitespace; such input passes the check below and
        // is later wrapped into an empty array.
        Character fromFirstVisibleCharacter = getFirstNonWhiteSpaceCharacterFromBytes(from);
        Character toFirstVisibleCharacter = getFirstNonWhiteSpaceCharacterFromBytes(to);

        // Rejects, before any parsing, any input whose first visible character cannot open a JSON
        // object or array.
        if (fromFirstVisibleCharacter != null &&
                (fromFirstVisibleCharacter.charValue() != '{' && fromFirstVisibleCharacter.charValue() != '[')) {
            throw new DiffGenerationException(TranslateUtil.getInstance().getValue("One of the files being diffed is not JSON"));
        }
        if (toFirstVisibleCharacter != null &&
                (toFirstVisibleCharacter.charValue() != '{' && toFirstVisibleCharacter.charValue() != '[')) {
            throw new DiffGenerationException(TranslateUtil.getInstance().getValue("One of the files being diffed is not JSON"));
        }

        try {

            // converts the byte arrays into JSON arrays
            String leftJsonArrayString = getPossibleResTreeJsonFile(to, toFirstVisibleCharacter);
            String rightJsonArrayString = getPossibleResTreeJsonFile(from, fromFirstVisibleCharacter);
            // A parse error here is caught below and rethrown as DiffGenerationException.
            JSONArray leftArray = new JSONArray(leftJsonArrayString);
            JSONArray rightArray = new JSONArray(rightJsonArrayString);

            ResourceResource res = ResourceResource.getInstance();
            // TreeMap orders resources by path key, so a parent path sorts before its children,
            // for example "a" before "a/b".
            Map<String, ResourceBase<?>> leftResources = new TreeMap<String, ResourceBase<?>>(res.extractResourceMapFromJson(leftArray));
            Map<String, ResourceBase<?>> rightResources = new TreeMap<String, ResourceBase<?>>(res.extractResourceMapFromJson(rightArray));

            // Placeholders for absent parents are added to each side separately, so both maps hold
            // complete ancestor chains.
            createFakeAncestors(leftResources);
            createFakeAncestors(rightResources);

            JSONArray result = res.compareResources(leftResources, rightResources);
            JSONObject returnObj = new JSONObject();
            returnObj.put("data", result);
            returnObj.put("type", "resource");

            return returnObj;
        }
        catch (Exception e) {
            throw new DiffGenerationException(e.getMessage(), e);
        }
    }

    /**
     * Input starting with '[' is used as it is; anything else, including blank input, is wrapped,
     * so {"x":1} becomes [{"x":1}].
     */
    private String getPossibleResTreeJsonFile(byte[] bytes, Character firstChar) {
        StringBuilder builder = new StringBuilder();
        boolean appendBracketsToFile = false;
        // if we need to add brackets
        if (firstChar == null || firstChar.charValue() != '[') {
            appendBracketsToFile = true;
        }
        if (appendBracketsToFile) {
            builder.append("[");
        }
        builder.append(new String(bytes, StandardCharsets.UTF_8));
        if (appendBracketsToFile) {
            builder.append("]");
        }
        return builder.toString();
    }

    // create dummy parents of resources specified in path properties
    private void createFakeAncestors(Map<String, ResourceBase<?>> map) {
      // New parents are gathered in a separate map and added after the loop, because putting into
      // the TreeMap while iterating its entry set would fail.
      Map<String, ResourceBase<?>> toCreate = new HashMap<String, ResourceBase<?>>();
      for (Map.Entry<String, ResourceBase<?>> ent : map.entrySet()) {
        String path = ent.getKey();
        int ind = path.lastIndexOf("/");
        // Walks up one slash at a time: key a/b/c adds a/b (name b) and then a (name a) when they
        // are absent; toCreate stops siblings from adding the same parent twice.
        while (ind >= 0) {
          String parentPath = path.substring(0, ind);
          if (!map.containsKey(parentPath) && !toCreate.containsKey(parentPath)) {
            // name part of parentPath
            String name = parentPath.substring(parentPath.lastIndexOf("/") + 1);
            TransientResource parent = new TransientResource(name, parentPath);
            toCreate.put(parentPath, parent);
          }
          path = parentPath;
          ind = path.lastIndexOf("/");
        }
      }

      map.putAll(toCreate);
    }

    /**
     * Reads single bytes, so the character tested is the byte value; returns null when the input
     * is empty or all whitespace.
     */
    private Character getFirstNonWhiteSpaceCharacterFromBytes(byte[] bytes) {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        int characterInt = in.read();
        while (characterInt != -1 && Character.isWhitespace(characterInt)) {
            characterInt = in.read();
        }
        if (characterInt == -1) {
            return null;
        }
        return (char)characterInt;
    }

}
