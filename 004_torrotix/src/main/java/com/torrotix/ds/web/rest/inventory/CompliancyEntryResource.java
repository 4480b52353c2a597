/*
 * Builds the JSON for an inventory compliancy entry. It looks up the entry's version by id through
 * the deploy config factory and its status by name through the status factory. Each one is then
 * nested as JSON produced by its own resource.
 */
package com.torrotix.ds.web.rest.inventory;

import com.torrotix.air.inventory.CompliancyEntry;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.web.rest.config.VersionResource;
import com.torrotix.ds.web.rest.status.StatusResource;

import java.util.UUID;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONObject;

public class CompliancyEntryResource extends AbstractResource<CompliancyEntry> {
    
    @Context
    UriInfo uriInfo;
    
    /**
     * Returns a new instance on each call, so the factories are looked up again every time.
     */
    public static CompliancyEntryResource getInstance() {
        return new CompliancyEntryResource();
    }
    
    private final DeployConfigFactory deployConfigFactory;
    private final StatusFactory statusFactory;
    
    
    public CompliancyEntryResource() {
        deployConfigFactory = FactoryLookup.getDeployConfigFactory();
        statusFactory = FactoryLookup.getStatusFactory();
    }

    @Override
    protected JSONObject getBasicJSON(CompliancyEntry entry) throws Exception {
        JSONObject result = new JSONObject();
        
        
        // The stored version id must be a valid UUID string, or fromString throws
        // IllegalArgumentException, which escapes through the throws clause.
        UUID versionId = UUID.fromString(entry.getVersionId());
        Version version = deployConfigFactory.getVersionForId(versionId);
        // The version is rendered in both the BASIC and LINKED output types.
        result.put("version", VersionResource.getInstance().toJSON(version, 
                JSONOutputType.BASIC, 
                JSONOutputType.LINKED));

        String statusName = entry.getStatus();
        // Status is resolved from its name string rather than from an id.
        Status status = statusFactory.getInventoryStatus(statusName);
        result.put("status", StatusResource.getInstance().toJSON(status));
        
        return result;
    }
}
