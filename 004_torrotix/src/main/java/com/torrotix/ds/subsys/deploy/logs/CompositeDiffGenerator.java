package com.torrotix.ds.subsys.deploy.logs;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 * Composes multiple {@link DiffGenerator} implementations.  {@link DiffGenerator}s will be tried
 * in the order in which they were added to the CompositeDiffGenerator.  The first one that
 * successfully creates a diff will be used.
 */
public class CompositeDiffGenerator implements DiffGenerator {

    private static Logger log = Logger.getLogger(CompositeDiffGenerator.class);

    /**
     * The order of this list is the order in which generators are tried.
     */
    private List<DiffGenerator> generators = new ArrayList<DiffGenerator>();

    public CompositeDiffGenerator(DiffGenerator... inputGenerators) {
        for (DiffGenerator gener : inputGenerators) {
            this.generators.add(gener);
        }
    }

    public void add(DiffGenerator gen) {
        generators.add(gen);
    }

    public boolean remove(DiffGenerator gen) {
        return generators.remove(gen);
    }

    public DiffGenerator remove(int index) {
        return generators.remove(index);
    }

    @Override
    public JSONObject generateDiff() throws DiffGenerationException {
        // Returns the first result. A DiffGenerationException only moves on to the next generator
        // and is logged at debug; any other exception propagates at once.
        for (DiffGenerator gen : generators) {
            try {
                return gen.generateDiff();
            }
            catch (DiffGenerationException e) {
                if (log.isDebugEnabled()) {
                    log.debug(e.getMessage(), e);
                }
            }
        }
        // Also reached right away when no generators were added.
        throw new DiffGenerationException("Could not generate diff from any child generators.");
    }
}
