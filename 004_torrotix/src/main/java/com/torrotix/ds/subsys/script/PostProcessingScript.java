package com.torrotix.ds.subsys.script;

import java.util.UUID;

/**
 * Script type for post-processing; it adds nothing to AbstractScript.
 */
public class PostProcessingScript
extends AbstractScript {

    private static final long serialVersionUID = 6990678227464285087L;

    /**
     * Constructor for new object.
     * @param name
     * @param description
     * @param body
     */
    public PostProcessingScript(String name, String description, String body) {
        super(name, description, body);
    }
    
    /**
     * Constructor for existing object (from persistent store).
     * @param id
     * @param name
     * @param description
     * @param body
     */
    public PostProcessingScript(UUID id, String name, String description, String body) {
        // Used when restoring, so the stored id is kept and the object starts not dirty.
        super(id, name, description, body);
    }
}
