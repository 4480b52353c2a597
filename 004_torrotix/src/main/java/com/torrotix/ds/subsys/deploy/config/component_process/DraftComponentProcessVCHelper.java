/*
 * Names the XML elements for draft component processes and creates DraftComponentProcess instances
 * for the shared parsing in ComponentProcessVCHelper.
 */
package com.torrotix.ds.subsys.deploy.config.component_process;

import java.util.UUID;

/**
 * VCHelper that converts draft component processes to and from XML.
 *
 */
public class DraftComponentProcessVCHelper extends ComponentProcessVCHelper<DraftComponentProcess> {
    public static final String COMPONENT_PROCESS_ELEMENT = "draftComponentProcess";
    public static final String COMPONENT_PROCESSES_ELEMENT = "draftComponentProcesses";

    @Override
    public String getObjectElementName() {
        return COMPONENT_PROCESS_ELEMENT;
    }

    public String getObjectCollectionElementName() {
        return COMPONENT_PROCESSES_ELEMENT;
    }

    public Class<DraftComponentProcess> getPersistentClass() {
        return DraftComponentProcess.class;
    }

    @Override
    protected DraftComponentProcess createNewInstance(UUID id, String name) {
        // Uses the restoring constructor, so the process starts with only its id and name and is
        // not marked dirty.
        return new DraftComponentProcess(id, name);
    }
}
