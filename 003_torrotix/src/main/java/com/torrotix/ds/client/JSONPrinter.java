package com.torrotix.ds.client;

import java.io.PrintStream;
import java.util.Iterator;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Takes JSON objects and formats them into a readable output.
 */
public class JSONPrinter {
    /**
     * Prints a Json object to a stream.
     * @param object The object to print.
     * @param out The stream to print to.
     */
    public void print(JSONObject object, PrintStream out) throws JSONException {
        print(object, out, 0);
    }

    /**
     * Output's the JSON object in a formatted string.
     * @param object The JSON object to output.
     * @param out The printstream to send the JSON to.
     * @param indent The indent level to use.
     */
    private void print(JSONObject object, PrintStream out, int indent) throws JSONException {
        // Keys go one per line, two spaces per level deeper than the brace. The closing brace gets
        // no trailing newline, so the caller decides what follows.
        out.println("{");
        indent++;
        Iterator<?> keys = object.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = object.get(key);
            indent(out, indent);
            out.print("\"" + key + "\": ");
            print(value, out, indent);
            // Commas go only between members, never after the last.
            if (keys.hasNext()) {
                out.print(",");
            }
            out.println();
        }
        indent--;
        indent(out, indent);
        out.print("}");
    }

    /**
     * Prints an array of JSON objects to a stream.
     * @param array The JSON array to print.
     * @param out The stream to print to.
     */
    public void print(JSONArray array, PrintStream out) throws JSONException {
        print(array, out, 0);
    }

    /**
     * Output's the JSON array in a formatted string.
     * @param array The JSON array to output.
     * @param out The printstream to send the JSON to.
     * @param indent The indent level to use.
     */
    private void print(JSONArray array, PrintStream out, int indent) throws JSONException {
        out.println("[");
        indent++;
        // Each element goes on its own line, with a comma after every element but the last.
        for (int i = 0; i < array.length(); i ++) {
            Object object = array.get(i);
            indent(out, indent);
            print(object, out, indent);
            if (i != array.length() - 1) {
                out.print(",");
                indent(out, indent);
            }
            out.println();
        }
        indent--;
        indent(out, indent);
        out.print("]");
    }

    /**
     * Prints any object to a stream.
     * @param object The object format.
     * @param out The stream to print to.
     * @param indent The indentation level.
     */
    private void print(Object object, PrintStream out, int indent) throws JSONException {
        // Strings are wrapped in quotes. Numbers, booleans and the JSON null marker print through
        // their toString.
        if (object instanceof String) {
            out.print("\"" + object + "\"");
        }
        else if (object instanceof JSONObject) {
            print((JSONObject) object, out, indent);
        }
        else if (object instanceof JSONArray) {
            print((JSONArray) object, out, indent);
        }
        else {
            out.print(object);
        }
    }

    /**
     * Output's the indentation spaces for the JSON format.
     * @param out The printstream to send the indentation to.
     * @param indent The level of indentation to use.
     */
    private void indent(PrintStream out, int indent) {
        // Two spaces per level; e.g. level 3 gives six spaces.
        String indentString = "";
        for (int i = 0; i < indent * 2; i++) {
            indentString += " ";
        }
        out.print(indentString);
    }
}
