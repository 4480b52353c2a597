package com.torrotix.ds.subsys.deploy.inventory;

import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.persistence.hibernate.SessionLocal;
import com.torrotix.persistence.hibernate.TxManager;

/**
 * Package-private helper giving inventory factories the deploy server's transaction manager and
 * session locals bound to that manager.
 */
class DeployInventoryFactoryServices {
    /**
     * @return the ds tx manager
     */
    TxManager getTxManager() {
        return UDTxManagerLookup.get();
    }

    /**
     * Helper function for factories to use SessionLocal.
     * @return a new session local instance.
     */
    <T> SessionLocal<T> createSessionLocal() {
        return new SessionLocal<T>(this.getTxManager());
    }
}
