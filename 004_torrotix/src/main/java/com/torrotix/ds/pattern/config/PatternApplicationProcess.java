/*
 * Application process backed by a pattern blueprint, whose activity graph is built on first
 * request. When the graph has no root and a blueprint is set, getActivityGraph looks up the
 * blueprint's integration provider and fetches the blueprint document. If a document comes back,
 * it builds a fixed chain of a deployment activity, a stack execution activity and a finish
 * activity joined by edges. The built graph is marked dirty so it gets saved, and later calls
 * return it unchanged because its root is then set.
 */
package com.torrotix.ds.pattern.config;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProviderFactory;
import com.torrotix.ds.domain.integration.pattern.model.ULBlueprint;
import com.torrotix.ds.domain.integration.pattern.model.ULandscaperFactory;
import com.torrotix.ds.pattern.activity.PatternDeploymentActivity;
import com.torrotix.ds.pattern.activity.PatternStackExecutionActivity;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.FinishActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivityEdge;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivityOffset;

import java.io.IOException;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class PatternApplicationProcess extends ApplicationProcess {
    private static final long serialVersionUID = 2810789048905549191L;

    /**
     * Null for processes loaded by id until setBlueprint is called; while it is null,
     * getActivityGraph leaves an empty graph as it is.
     */
    private ULBlueprint blueprint;
    
    private static final Logger log = Logger.getLogger(PatternApplicationProcess.class);
    
    public static final String METADATA_TYPE = "patternApplicationProcess";
    
    /**
     * Used when creating a process from a blueprint; the id-based constructor serves loading,
     * where the blueprint is set afterwards.
     */
    protected PatternApplicationProcess(Application application, String name, ULBlueprint blueprint) {
        super(application, name);
        this.blueprint = blueprint;
    }
    
    protected PatternApplicationProcess(UUID id, String name) {
        super(id, name);
    }

    public ULBlueprint getBlueprint() {
        return blueprint;
    }
    
    public void setBlueprint(ULBlueprint blueprint) {
        this.blueprint = blueprint;
    }
    
    @Override
    public ActivityGraph getActivityGraph() {
        ActivityGraph activityGraph = super.getActivityGraph();
        
        // Only an empty graph is filled in, so a graph already built or edited keeps its
        // activities.
        if (activityGraph.getRootActivity() == null && getBlueprint() != null) {
            // Create new ActivityGraph
            try {
                PatternIntegrationProvider provider = getPatternIntegrationProviderFactory()
                        .getIntegrationProviderForId(getBlueprint().getIntegrationProviderId());
                ULandscaperFactory factory = new ULandscaperFactory(provider);
                // The document's contents are not read here; a non-null result is the only
                // condition for building the graph.
                JSONObject doc = factory.getBlueprintDocument(blueprint.getId(),
                        blueprint.getVersion(), blueprint.getLocation());
                
                // A null document leaves the graph without a root, so the next call tries the
                // build again.
                if (doc != null) {
                    GraphActivity rootActivity = new GraphActivity();
                    
                    /*
                     * Setup description of PATTERN_DEPLOYMENT PATTERN_ACTIVITY.
                     */
                    PatternDeploymentActivity patternDeploymentActivity = new PatternDeploymentActivity(
                            "Provision Blueprint " + blueprint.getName());
                    
                    rootActivity.addChild(patternDeploymentActivity);
                    // The edge with no source activity and type ALWAYS leads into deployment; the
                    // later SUCCESS edges make stack execution follow a successful deployment, and
                    // finish follow a successful execution.
                    rootActivity.addEdge(new GraphActivityEdge(rootActivity, null, patternDeploymentActivity.getId(), GraphActivityEdge.EdgeType.ALWAYS, null));
                    // The three offsets differ only in their second value, which grows by 150 per
                    // step: 150, 300, then 450.
                    rootActivity.addOffset(new GraphActivityOffset(rootActivity, patternDeploymentActivity.getId(), 0d, 150d, 0d, 0d));
                    
                    /*
                     * Setup description of RESOURCE_EXECUTION PATTERN_ACTIVITY.
                     */
                    PatternStackExecutionActivity patternResourceActivity = new PatternStackExecutionActivity(
                            "Execute Stack Resources for " + blueprint.getName());
                    
                    rootActivity.addChild(patternResourceActivity);
                    rootActivity.addEdge(new GraphActivityEdge(rootActivity, patternDeploymentActivity.getId(),
                            patternResourceActivity.getId(), GraphActivityEdge.EdgeType.SUCCESS, null));
                    rootActivity.addOffset(new GraphActivityOffset(rootActivity, patternResourceActivity.getId(), 0d, 300d, 0d, 0d));
                    
                    FinishActivity finishActivity = new FinishActivity(UUID.randomUUID().toString());
                    rootActivity.addChild(finishActivity);
                    rootActivity.addEdge(new GraphActivityEdge(rootActivity, patternResourceActivity.getId(),
                            finishActivity.getId(), GraphActivityEdge.EdgeType.SUCCESS, null));
                    rootActivity.addOffset(new GraphActivityOffset(rootActivity, finishActivity.getId(), 0d, 450d, 0d, 0d));
                    
                    activityGraph.setRootActivity(rootActivity);
                    
                    // Marks the process changed so the newly built graph is persisted.
                    getPersistenceData().setDirty(true);
                }
            }
            catch (ClassCastException e) {
                // Each handled failure is logged and the graph is returned without a root, so a
                // later call retries the build.
                log.error(e.getMessage(), e);
            }
            catch (JSONException e) {
                log.error(e.getMessage(), e);
            }
            catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
        
        return activityGraph;
    }

    @Override
    public String getMetadataType() {
        return METADATA_TYPE;
    }
    
    private PatternIntegrationProviderFactory getPatternIntegrationProviderFactory() {
        return FactoryLookup.getPatternIntegrationProviderFactory();
    }
}
