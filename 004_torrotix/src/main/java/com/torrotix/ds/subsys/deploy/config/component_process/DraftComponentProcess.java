/*
 * A draft copy of a component process whose storage path sits under a draft/ prefix, next to its
 * component or component template.
 */
package com.torrotix.ds.subsys.deploy.config.component_process;

import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;

import java.util.UUID;

public class DraftComponentProcess
extends AbstractComponentProcess
implements ComponentProcess {
    private static final long serialVersionUID = -2468907018712029194L;

    /**
     * This is used when restoring, and it clears the dirty flag so that restoring the name does
     * not count as an edit.
     */
    protected DraftComponentProcess(UUID id, String name) {
        super(id);
        super.restoreName(name);
        getPersistenceData().setDirty(false);
    }
    /**
     * Create a draft process with the id, parent and name of the given process.
     */
    protected DraftComponentProcess(ComponentProcess toCopy) {
        super(toCopy.getId());
        this.componentId = toCopy.getComponentId();
        this.componentTemplateId = toCopy.getComponentTemplateId();
        this.setName(toCopy.getName());
        // The path is set only after both parent ids are copied, because getProcessPath reads them
        // and throws if both are null.
        this.getPersistenceData().setPath(getProcessPath());
        this.setActivityGraph(new VersionedActivityGraph(this, null));
    }

    public String getProcessPath() {
        // A template id takes precedence over a component id; with componentId c and process id p,
        // the path is draft/components/c/processes/p.
        if (this.componentTemplateId != null) {
            return "draft/componentTemplates/" + componentTemplateId + "/processes/" + getId();
        }
        else if (this.componentId != null) {
            return "draft/components/" + componentId + "/processes/" + getId();
        }
        else {
            throw new IllegalStateException("Cannot have a process without a parent");
        }
    }

}
