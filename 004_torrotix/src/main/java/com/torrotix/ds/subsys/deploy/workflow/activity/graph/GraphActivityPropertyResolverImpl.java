/*
 * Resolves property references in an edge value against the deploy property context named by the
 * execution context, inside its own transaction and as the system user. After resolution, or when
 * no context id is present, any remaining ${, { and } characters are stripped from the text.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity.graph;

import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.ActivityPropertyHelper;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class GraphActivityPropertyResolverImpl implements GraphActivityPropertyResolver {
    public String resolve(ExecutionContext executionContext, String value) {
        TxManager txman = UDTxManagerLookup.get();
        // forceBegin is paired with forceEnd in the outer finally, so the transaction ends even if
        // resolution throws; commit is reached only on success.
        txman.forceBegin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                String contextIdString = executionContext.getRuntimeProperty("property.context.id");
                // Without a property.context.id the value passes through unresolved, apart from
                // the brace stripping below.
                if (!StringUtils.isEmpty(contextIdString)) {
                    UUID contextId = UUID.fromString(contextIdString);
                    PropertyContext context = getDeployRuntimeFactory().getPropertyContextForId(contextId);
                    ActivityPropertyHelper activityPropertyHelper = new ActivityPropertyHelper(context, executionContext);
                    value = activityPropertyHelper.getResolvedProperty(value, false);
                }
                txman.commit();
            } 
            finally {
                UserLookup.setUser(null);
            }
        } 
        finally {
            txman.forceEnd();
        }
        // Example: an unresolved "${env}*" becomes "env*", which the edge then uses as a pattern.
        value = value.replace("${", "").replace("{", "").replace("}", "");
        return value;
    }
    
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
}
