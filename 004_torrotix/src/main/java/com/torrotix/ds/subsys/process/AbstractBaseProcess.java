/*
 * Holds the name, description, activity graph, property-sheet definition and property sheet that
 * process types share, mostly through plain getters and setters. setName rejects control
 * characters through Validate, while restoreName stores a name without that check. Processes are
 * ordered by name only.
 */
package com.torrotix.ds.subsys.process;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.util.Validate;

public abstract class AbstractBaseProcess implements BaseProcess {

    public static final String CONTEXT_TYPE = "contextType";
    public static final String DEFAULT_RESOURCE_ID = "defaultResourceId";

    private String name = null;
    private String description = null;
    private ActivityGraph activityGraph;

    /**
     * Package-visible, and fresh instances rather than null, so getters return an object even
     * before any setter runs.
     */
    PropSheetDef propSheetDef = new PropSheetDef();
    PropSheet propSheet = new PropSheet();

    protected AbstractBaseProcess() {

    }

    /**
     * Subclasses may pass null here and set the graph afterwards.
     */
    protected AbstractBaseProcess(ActivityGraph activityGraph) {
        this.activityGraph = activityGraph;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        Validate.checkStringForControlCharacters(name);
        this.name = name;
    }

    protected void restoreName(String name) {
        this.name = name;
    }

    @Override
    public ActivityGraph getActivityGraph() {
        return activityGraph;
    }

    /**
     * Takes only a VersionedActivityGraph, although the getter returns the wider ActivityGraph
     * type.
     */
    @Override
    public void setActivityGraph(VersionedActivityGraph activityGraph) {
        this.activityGraph = activityGraph;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public PropSheetDef getPropSheetDef() {
        return propSheetDef;
    }

    @Override
    public void setPropSheetDef(PropSheetDef propSheetDef) {
        this.propSheetDef = propSheetDef;
    }

    @Override
    public PropSheet getPropSheet() {
        return propSheet;
    }

    @Override
    public void setPropSheet(PropSheet propSheet) {
        this.propSheet = propSheet;
    }

    @Override
    public int compareTo(BaseProcess other) {
        // Stays 0 when either name is null, so such a process compares as equal to any other; with
        // names "a" and "b" the result is negative.
        int result = 0;
        if (getName() != null && other.getName() != null) {
            result = getName().compareTo(other.getName());
        }
        return result;
    }
}
