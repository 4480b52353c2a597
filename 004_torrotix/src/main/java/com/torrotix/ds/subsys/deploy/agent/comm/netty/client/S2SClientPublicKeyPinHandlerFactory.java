/*
 * Builds a new S2SClientPublicKeyPinHandler for each peer server. Each handler gets the server
 * factory, database operator and pin helper factory held here, plus the given peer ID.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.client;

import java.util.Objects;

import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelperFactory;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.server.ServerFactory;

public class S2SClientPublicKeyPinHandlerFactory {
    private final ServerFactory serverFactory;
    private final DBOperator dbOperator;
    private final PublicKeyPinHelperFactory publicKeyPinHelperFactory;
    
    /**
     * All three collaborators are checked for null up front, so create can pass them on without
     * checking them again.
     */
    public S2SClientPublicKeyPinHandlerFactory(ServerFactory serverFactory, DBOperator dbOperator,
                                               PublicKeyPinHelperFactory publicKeyPinHelperFactory) {
        Objects.requireNonNull(serverFactory);
        Objects.requireNonNull(dbOperator);
        Objects.requireNonNull(publicKeyPinHelperFactory);
        this.serverFactory = serverFactory;
        this.dbOperator = dbOperator;
        this.publicKeyPinHelperFactory = publicKeyPinHelperFactory;
    }
    
    /**
     * Each call makes a new UserLookupWrapper, so two handlers never share one. peerServerId is
     * not checked here and is passed through exactly as given.
     */
    public S2SClientPublicKeyPinHandler create(ServerId peerServerId) {
        return new S2SClientPublicKeyPinHandler(serverFactory, new UserLookupWrapper(), dbOperator, peerServerId,
                                                publicKeyPinHelperFactory);
    }
}
