/*
 * Promoted counterpart of the draft helper, with the same attribute layout, but its elements are
 * named componentProcess and componentProcesses and parsing yields PromotedComponentProcess
 * objects.
 */
package com.torrotix.ds.subsys.deploy.config.component_process;

import java.util.UUID;

/**
 * VCHelper that converts promoted component processes to and from XML.
 *
 */
public class PromotedComponentProcessVCHelper extends ComponentProcessVCHelper<PromotedComponentProcess> {
    public static final String COMPONENT_PROCESS_ELEMENT = "componentProcess";
    public static final String COMPONENT_PROCESSES_ELEMENT = "componentProcesses";

    public Class<PromotedComponentProcess> getPersistentClass() {
        return PromotedComponentProcess.class;
    }

    @Override
    public String getObjectElementName() {
        return COMPONENT_PROCESS_ELEMENT;
    }

    public String getObjectCollectionElementName() {
        return COMPONENT_PROCESSES_ELEMENT;
    }

    @Override
    protected PromotedComponentProcess createNewInstance(UUID id, String name) {
        // Calls the id-and-name constructor, which clears the dirty flag so that a process read
        // from XML counts as unchanged.
        return new PromotedComponentProcess(id, name);
    }
}
