package com.torrotix.ds.subsys.deploy.logs;

import org.codehaus.jettison.json.JSONObject;

/**
 * The implementations shown take both inputs in their constructors, so generateDiff has no
 * arguments.
 */
public interface DiffGenerator {
    /**
     * Generates a JSON diff of two files.
     *
     * @return the diff as a JSON object
     * @throws DiffGenerationException
     *              If the diff could not be generated.
     */
    public JSONObject generateDiff() throws DiffGenerationException;
}
