/*
 * Declares the shape of a named, described process: an activity graph, a property-sheet definition
 * and a property sheet, each with a getter and setter, plus an ordering among processes.
 */
package com.torrotix.ds.subsys.process;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;

public interface BaseProcess extends Comparable<BaseProcess> {
    String getName();
    void setName(String name);

    ActivityGraph getActivityGraph();
    void setActivityGraph(VersionedActivityGraph activityGraph);

    String getDescription();
    void setDescription(String description);

    PropSheetDef getPropSheetDef();
    void setPropSheetDef(PropSheetDef propSheetDef);

    PropSheet getPropSheet();
    void setPropSheet(PropSheet propSheet);
}
