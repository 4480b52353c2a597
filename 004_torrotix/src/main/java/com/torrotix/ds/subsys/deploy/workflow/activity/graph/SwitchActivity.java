/*
 * Activity that evaluates one named property and publishes its value for the value edges leaving
 * it. execute resolves the property inside a transaction as the system user, saves the result on
 * the property sheet and on its own execution context under "value", and closes.
 * GraphActivityEdge.updateStatus reads that runtime property to choose which VALUE edges are
 * taken.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity.graph;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.ActivityPropertyHelper;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

public class SwitchActivity
extends Activity {
    private static final long serialVersionUID = 0L;

    public static final String PROPERTY_NAME = "propertyName";
    
    /**
     * Runtime property key for the evaluated value, shared with GraphActivityEdge, and the suffix
     * of the property sheet entry.
     */
    public static final String VALUE_PROPERTY_NAME = "value";
    
    
    public SwitchActivity(UUID id) {
        super(id);
    }
    
    
    public SwitchActivity(String name, String propertyName) {
        super(name);
        setProperty(PROPERTY_NAME, propertyName);
    }

    
    public String getPropertyName() {
        return getProperty(PROPERTY_NAME);
    }

    
    public synchronized ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        ExecutionStatus result = ExecutionStatus.CLOSED;

        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            // The caller's user is saved and restored in the finally below, so the system user
            // applies only while resolving.
            SecurityUser user = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                String contextIdString = executionContext.getRuntimeProperty("property.context.id");
                // Requires property.context.id on the execution context; a missing or malformed id
                // throws here before any value is written.
                UUID contextId = UUID.fromString(contextIdString);
                PropertyContext context = getDeployRuntimeFactory().getPropertyContextForId(contextId);
                ActivityPropertyHelper activityPropertyHelper = new ActivityPropertyHelper(context, executionContext);
                
                String propName = getPropertyName();
                String resolvablePropName; 
                // A bare name is wrapped into reference syntax, e.g. "env.name" becomes
                // "${env.name}"; an already wrapped "${env.name}" is used as is.
                if (propName.startsWith("${") && propName.endsWith("}")) {
                    resolvablePropName = propName;
                }
                else {
                    resolvablePropName = "${" + propName + "}";
                }
                
                String value = null;
                try {
                    value = activityPropertyHelper.getInsecureOnlyResolvedProperty(resolvablePropName);
                }
                catch (IllegalArgumentException e) {
                    // Any IllegalArgumentException from resolution is rethrown as a translatable
                    // error about secure properties, so no value is stored.
                    throw new TranslatableException("Can not resolve secure properties for switch step.", e);
                }
                
                // Stored under the activity's name, e.g. "Pick env/value" for a step named Pick
                // env.
                context.getPropSheet().setPropValue(getName() + '/' + VALUE_PROPERTY_NAME, value);
                
                executionContext.setRuntimeProperty(VALUE_PROPERTY_NAME, value);
                txman.commit();
            }
            finally {
                UserLookup.setUser(user);
            }
        }
        finally {
            txman.forceEnd();
        }

        return result;
    }
    
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
}
