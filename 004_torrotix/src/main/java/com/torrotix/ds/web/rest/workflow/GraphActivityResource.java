/*
 * Converts graph workflow activities between their domain objects and JSON, and reshapes execution
 * traces of a graph for display. For traces, traceToJSON builds lookup maps from the trace's
 * children and sorts the offset_ properties into a position list. It then stamps each child's JSON
 * with a 1-based graphPosition and drops finish and note children. For definitions, getJSON writes
 * edges and offsets by activity name. Both fromJSON variants rebuild the children first, so
 * setEdgesFromJSON and setOffsetsFromJSON can turn those names back into child ids; a set of edges
 * that forms a cycle is rejected.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivityEdge;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivityOffset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class GraphActivityResource extends AbstractActivityResource<GraphActivity> {
    /**
     * Returns a new instance on every call, so no state is shared between callers.
     */
    public static GraphActivityResource getInstance() {
        return new GraphActivityResource();
    }

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        // The three maps must exist before the position list is built, because that list joins
        // each offset_ property to a child type through activity2Id and then id2Type.
        Map<UUID, String> id2Type = getId2Type(activityTrace);
        Map<String, UUID> activity2Id = getActivityId2Id(activityTrace);
        Map<UUID, ActivityTrace> id2trace = getId2Trace(activityTrace);
        List<GraphActivityOffset> allOffsets = buildListOfActivityPositions(activityTrace, id2Type, activity2Id);

        // The base JSON is produced again here, separately from the copy used inside getId2Type;
        // its children array is the one rewritten and then replaced below.
        JSONObject json = super.traceToJSON(activityTrace);
        JSONArray childrenJson = JSONUtilities.getJsonArrayFromJsonObject(json, "children");
        JSONArray newChildrenJson = new JSONArray();

        if (childrenJson != null) {
            for (int i = 0; i < childrenJson.length(); i++) {
                JSONObject childJson = childrenJson.getJSONObject(i);
                UUID childTraceId = UUID.fromString(childJson.getString("id"));
                // A JSON child with no matching trace child gets no graphPosition, but it is still
                // kept or dropped by type below.
                ActivityTrace child = id2trace.get(childTraceId);

                if (child != null) {
                    String childActivityIdString = child.getPropertyValue("activityId");
                    if (childActivityIdString != null) {
                        // graphPosition is the 1-based index of the matching offset in the sorted
                        // list: a child whose activityId matches the offset at index 2 gets 3. A
                        // child with no offset gets no graphPosition, and if several offsets share
                        // an activity id, the last match wins.
                        for (int j = 0; j < allOffsets.size(); j++) {
                            UUID offsetActivityId = allOffsets.get(j).getActivityId();
                            // A malformed activityId property makes UUID.fromString throw
                            // IllegalArgumentException, which fails the whole trace conversion.
                            UUID childActivityId = UUID.fromString(childActivityIdString);
                            if (offsetActivityId.equals(childActivityId)) {
                                childJson.put("graphPosition", j+1);
                            }
                        }
                    }
                }

                String type = id2Type.get(childTraceId);
                // leave out "finish" and "note" children
                if (!StringUtils.equals(type, "finish") && !StringUtils.equals(type, "note")) {
                    newChildrenJson.put(childJson);
                }
            }
        }

        // Replacing the array means callers only see the filtered, position-stamped children.
        json.put("children", newChildrenJson);
        return json;
    }

    /**
     * Collects the offset_ properties of the trace, keeping those whose activity is neither finish
     * nor note, and sorts them with GraphActivityOffset's comparator so that list order defines
     * graph position. The activity id is the part of the property value before the first colon. An
     * id with no matching child resolves to a null type and is therefore kept.
     */
    private List<GraphActivityOffset> buildListOfActivityPositions(
            ActivityTrace activityTrace,
            Map<UUID, String> id2Type,
            Map<String, UUID> activity2Id) {
        List<GraphActivityOffset> allOffsets = new ArrayList<>();

        // get all children offsets
        for (String propertyName : activityTrace.getPropertyNames()) {
            if (propertyName.startsWith("offset_")) {
                String offsetProperty = activityTrace.getPropertyValue(propertyName);
                String activityId = offsetProperty.split(":")[0];
                String type = id2Type.get(activity2Id.get(activityId));
                if (!StringUtils.equals(type, "finish") && !StringUtils.equals(type, "note")) {
                    // Each offset is parsed from the raw property string and has no owning
                    // GraphActivity.
                    allOffsets.add(new GraphActivityOffset(null, offsetProperty));
                }
            }
        }

        // Order the children GraphActivities by offsets
        Collections.sort(allOffsets, new GraphActivityOffset.GraphActivityOffsetComparator());
        return allOffsets;
    }

    /**
     * Maps each child trace id to its trace; if two children share an id, the later one wins.
     */
    private Map<UUID, ActivityTrace> getId2Trace (ActivityTrace activityTrace) {
        Map<UUID, ActivityTrace> map = new HashMap<UUID, ActivityTrace> ();
        List<ActivityTrace> children = activityTrace.getChildren();
        for (ActivityTrace t : children) {
            map.put(t.getId(), t);
        }
        return map;
    }

    /**
     * Maps each child trace id to the type the base class writes for that child, so the type names
     * match those in the trace output. getString throws JSONException if a child lacks id or type.
     */
    private Map<UUID, String> getId2Type (ActivityTrace activityTrace) throws Exception {
        Map<UUID, String> map = new HashMap<UUID, String> ();
        JSONObject json = super.traceToJSON(activityTrace);
        JSONArray childrenJson = JSONUtilities.getJsonArrayFromJsonObject(json, "children");
        if (childrenJson != null) {
            for (int i = 0; i < childrenJson.length(); i++) {
                JSONObject childJson = childrenJson.getJSONObject(i);
                map.put(UUID.fromString(childJson.getString("id")), childJson.getString("type"));
            }
        }
        return map;
    }

    /**
     * Keys child trace ids by their raw activityId string, the same form that is split from
     * offset_ values. A child without the property is stored under a null key.
     */
    private Map<String, UUID> getActivityId2Id(ActivityTrace activityTrace) {
        Map<String, UUID> map = new HashMap<String, UUID>();
        List<ActivityTrace> children = activityTrace.getChildren();
        for (ActivityTrace trace : children) {
            map.put(trace.getPropertyValue("activityId"), trace.getId());
        }
        return map;
    }

    /**
     * Serializes the graph definition, linking edges and offsets to activities by name rather than
     * id, so fromJSON can resolve them against the rebuilt children. With export set, names pass
     * through trimToEmpty, which turns null into an empty string.
     */
    protected JSONObject getJSON(GraphActivity target, boolean export) throws Exception {
        JSONObject result = new JSONObject();

        JSONArray edgeJsonArray = new JSONArray();
        for (GraphActivityEdge edge : target.getAllEdges(null)) {
            JSONObject edgeJsonObject = new JSONObject();
            Activity toActivity = edge.getToActivity();
            // An edge without a to or from activity simply omits that key, and setEdgesFromJSON
            // reads a missing key back as a null id.
            if (toActivity != null) {
                String name = toActivity.getName();
                if (export) {
                    name = StringUtils.trimToEmpty(name);
                }
                edgeJsonObject.put("to", name);
            }
            Activity fromActivity = edge.getFromActivity();
            if (fromActivity != null) {
                String name = fromActivity.getName();
                if (export) {
                    name = StringUtils.trimToEmpty(name);
                }
                edgeJsonObject.put("from", name);
            }
            edgeJsonObject.put("type", edge.getType());
            edgeJsonObject.put("value", edge.getValue());
            edgeJsonArray.put(edgeJsonObject);
        }
        result.put("edges", edgeJsonArray);

        JSONArray offsetJsonArray = new JSONArray();
        for (GraphActivityOffset offset : target.getAllOffsets()) {
            JSONObject offsetJsonObject = new JSONObject();
            String name = offset.getActivity().getName();
            if (export) {
                name = StringUtils.trimToEmpty(name);
            }
            offsetJsonObject.put("name", name);
            offsetJsonObject.put("x", offset.getX());
            offsetJsonObject.put("y", offset.getY());
            offsetJsonObject.put("h", offset.getH());
            offsetJsonObject.put("w", offset.getW());
            offsetJsonArray.put(offsetJsonObject);
        }
        result.put("offsets", offsetJsonArray);

        // startX and startY are written in both modes, but only the fromJSON variant that takes an
        // existing graph reads them back.
        result.put("startX", target.getStartX());
        result.put("startY", target.getStartY());
        result.put("layoutMode", target.getLayoutMode());

        return result;
    }

    @Override
    protected JSONObject getBasicJSON(GraphActivity target) throws Exception {
        return getJSON(target, false);
    }

    @Override
    protected JSONObject getExportJSON(GraphActivity target) throws Exception {
        return getJSON(target, true);
    }

    @Override
    protected String getSimpleType() {
        return "graph";
    }

    /**
     * Children must be set first, because the edge and offset steps look activities up by name
     * among the result's children and fail through Check.nonNull on any unknown name.
     */
    @Override
    protected GraphActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph) throws Exception {
        GraphActivity result = new GraphActivity();

        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);
        setEdgesFromJSON(activityJsonObject, result);
        setOffsetsFromJSON(activityJsonObject, result);

        // startX, startY and layoutMode are set unconditionally, so a missing key hands null to
        // the setter.
        Double startX = JSONUtilities.getDoubleFromJsonObject(activityJsonObject, "startX");
        Double startY = JSONUtilities.getDoubleFromJsonObject(activityJsonObject, "startY");
        result.setStartX(startX);
        result.setStartY(startY);
        String layoutMode = JSONUtilities.getStringFromJsonObject(activityJsonObject, "layoutMode");
        result.setLayoutMode(layoutMode);

        return result;
    }

    /**
     * Builds one GraphActivityEdge per array entry, resolving the from and to names to child ids;
     * a missing from or to key leaves that end null. An unknown type string makes EdgeType.valueOf
     * throw IllegalArgumentException. The cycle check runs once, after every edge has been added,
     * and only when an edges array is present.
     */
    private void setEdgesFromJSON(JSONObject activityJsonObject, GraphActivity activity) throws JSONException {
        JSONArray edgesJson = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "edges");

        if (edgesJson != null) {
            for (int i = 0; i < edgesJson.length(); i++) {
                JSONObject edgeJson = edgesJson.getJSONObject(i);
                UUID from = null, to = null;

                if (edgeJson.has("from")) {
                    String fromName = JSONUtilities.getStringFromJsonObject(edgeJson, "from");
                    Activity fromActivity = getChildByName(activity, fromName);
                    Check.nonNull(fromActivity, "activity by name: " + fromName);
                    from = fromActivity.getId();
                }
                if (edgeJson.has("to")) {
                    String toName = JSONUtilities.getStringFromJsonObject(edgeJson, "to");
                    Activity toActivity = getChildByName(activity, toName);
                    Check.nonNull(toActivity, "activity by name: " + toName);
                    to = toActivity.getId();
                }

                GraphActivityEdge.EdgeType type = null;
                if (edgeJson.has("type")) {
                    String typeString = JSONUtilities.getStringFromJsonObject(edgeJson, "type");
                    type = GraphActivityEdge.EdgeType.valueOf(typeString);
                }
                String value = null;
                if (edgeJson.has("value")) {
                    value = JSONUtilities.getStringFromJsonObject(edgeJson, "value");
                }

                GraphActivityEdge newEdge = new GraphActivityEdge(activity, from, to, type, value);
                activity.addEdge(newEdge);
            }

            if (activity.hasCycle()) {
                throw new TranslatableException("Error: Graph contains a cycle");
            }
        }
    }

    /**
     * Each offset entry must name an existing child. x, y, h and w are passed through as read and
     * may be null.
     */
    private void setOffsetsFromJSON(JSONObject activityJsonObject, GraphActivity activity)
            throws JSONException {
        JSONArray offsetsJson = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "offsets");
        if (offsetsJson != null) {
            for (int i = 0; i < offsetsJson.length(); i++) {
                JSONObject offsetJson = offsetsJson.getJSONObject(i);
                String offsetActivityName = JSONUtilities.getStringFromJsonObject(offsetJson, "name");

                Activity offsetActivity = getChildByName(activity, offsetActivityName);
                Check.nonNull(offsetActivity, "activity by name: " + offsetActivityName);
                UUID offsetActivityId = offsetActivity.getId();

                Double xOffset = JSONUtilities.getDoubleFromJsonObject(offsetJson, "x");
                Double yOffset = JSONUtilities.getDoubleFromJsonObject(offsetJson, "y");
                Double height = JSONUtilities.getDoubleFromJsonObject(offsetJson, "h");
                Double width = JSONUtilities.getDoubleFromJsonObject(offsetJson, "w");

                GraphActivityOffset newOffset = new GraphActivityOffset(
                        activity, offsetActivityId, xOffset, yOffset, height, width);
                activity.addOffset(newOffset);
            }
        }
    }

    /**
     * Import path: children are created by importChildrenFromJSON instead of being matched against
     * an existing graph, and startX and startY are not read. layoutMode is set only when present,
     * so the GraphActivity default survives otherwise. Offsets are still applied after the
     * children so their names resolve.
     */
    @Override
    protected GraphActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        GraphActivity result = new GraphActivity();

        importChildrenFromJSON(result, activityJsonObject);
        setEdgesFromJSON(activityJsonObject, result);

        String layoutMode = JSONUtilities.getStringFromJsonObject(activityJsonObject, "layoutMode");
        if(layoutMode != null) {
            result.setLayoutMode(layoutMode);
        }

        setOffsetsFromJSON(activityJsonObject, result);

        return result;
    }
}
