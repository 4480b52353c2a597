/*
 * Grants mapping listing only when the current security context has the system-wide "Read Artifact
 * Set List" action. The check runs inside a security transaction that is ended in finally. The
 * assert variant throws CodestationSecurityException when the action is missing; start and stop
 * are no-ops.
 */
package com.torrotix.ds.repl.codestation;

import com.ibm.uclab.csrepl.asm.security.AsmSecurity;
import com.ibm.uclab.csrepl.exceptions.CodestationSecurityException;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.persistence.hibernate.HibernateSecurityConfig;

public class AsmSecurityUCD implements AsmSecurity {


    public boolean canGetMappings() {

        // Exceptions from the schema lookup are not caught; they propagate once the transaction
        // has ended.
        TxManager txman = HibernateSecurityConfig.getInstance().getTxManager();
        txman.begin();
        try {
            SecuritySchemaHelper helper = SecuritySchemaHelper.getInstance();
            return helper.hasAction("Read Artifact Set List", null);

        }
        finally {
            txman.end();
        }
    }

    public void assertCanGetMappings() {
        if (!canGetMappings()) {
            throw new CodestationSecurityException("Access denied: " + "getMappings");
        }

    }

    public void start() {

    }

    public void stop() {

    }
}
