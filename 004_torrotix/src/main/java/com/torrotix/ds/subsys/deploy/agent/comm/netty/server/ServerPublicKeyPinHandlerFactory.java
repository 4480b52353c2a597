/*
 * Builds a new ServerPublicKeyPinHandler for each request. Every handler shares this factory's
 * server and agent factories, DBOperator, known-server set, pin helper factory and probe setting.
 * Each one also gets its own CertIdentityHelper, UserLookupWrapper and AttrHelper. A fresh handler
 * per call matters because the handler keeps per-connection state in fields: the pin promise, the
 * peer ids and the validity and created-agent flags.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelperFactory;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.KnownServerSet;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.CertIdentityHelper;
import com.torrotix.ds.subsys.deploy.server.ServerFactory;

public class ServerPublicKeyPinHandlerFactory {

    private final ServerFactory serverFactory;
    private final AgentFactory agentFactory;
    private final DBOperator dbOperator;
    private final KnownServerSet knownServerSet;
    private final PublicKeyPinHelperFactory publicKeyPinHelperFactory;
    /**
     * Passed through unchanged to every handler's base class.
     */
    private final boolean suppressLoadBalancerProbes;

    public ServerPublicKeyPinHandlerFactory(ServerFactory serverFactory, AgentFactory agentFactory,
                                            DBOperator dbOperator, KnownServerSet knownServerSet,
                                            PublicKeyPinHelperFactory publicKeyPinHelperFactory,
                                            boolean suppressLoadBalancerProbes) {
        // getClass() on a null argument throws NullPointerException, so a missing dependency fails
        // when the factory is built.
        serverFactory.getClass();
        agentFactory.getClass();
        dbOperator.getClass();
        knownServerSet.getClass();
        publicKeyPinHelperFactory.getClass();

        this.serverFactory = serverFactory;
        this.agentFactory = agentFactory;
        this.dbOperator = dbOperator;
        this.knownServerSet = knownServerSet;
        this.publicKeyPinHelperFactory = publicKeyPinHelperFactory;
        this.suppressLoadBalancerProbes = suppressLoadBalancerProbes;
    }

    /**
     * Each call returns a distinct handler, so one handler instance must not be shared between
     * channels.
     */
    public ServerPublicKeyPinHandler create() {
        return new ServerPublicKeyPinHandler(serverFactory, agentFactory, dbOperator,
                new CertIdentityHelper(), knownServerSet, new UserLookupWrapper(),
                new AttrHelper(), publicKeyPinHelperFactory, suppressLoadBalancerProbes);
    }
}
