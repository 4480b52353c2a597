/*
 * Holds the dependencies shared by all outbound frame listeners of the local server and makes one
 * S2SClientFrameListener per remote server id. Each listener keeps its own handshake state, so
 * create builds a new instance on every call instead of reusing one.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.client;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentCommunicationManager;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SClientConnectionFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.RecvHelperFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.SendHelperFactory;

import java.util.Objects;

public class S2SClientFrameListenerFactory {

    private final ServerId localId;
    private final AgentCommunicationManager agentCommunicationManager;
    private final S2SClientConnectionFactory clientConnectionFactory;
    private final RecvHelperFactory recvHelperFactory;
    private final SendHelperFactory sendHelperFactory;

    /**
     * Every dependency except the remote id is fixed here and is passed unchanged to each listener
     * created.
     */
    public S2SClientFrameListenerFactory(ServerId localId,
            AgentCommunicationManager agentCommunicationManager,
            S2SClientConnectionFactory clientConnectionFactory,
            RecvHelperFactory recvHelperFactory,
            SendHelperFactory sendHelperFactory) {
        Objects.requireNonNull(localId, "localId");
        Objects.requireNonNull(agentCommunicationManager, "agentCommunicationManager");
        Objects.requireNonNull(clientConnectionFactory, "clientConnectionFactory");
        Objects.requireNonNull(recvHelperFactory, "recvHelperFactory");
        Objects.requireNonNull(sendHelperFactory, "sendHelperFactory");

        this.localId = localId;
        this.agentCommunicationManager = agentCommunicationManager;
        this.clientConnectionFactory = clientConnectionFactory;
        this.recvHelperFactory = recvHelperFactory;
        this.sendHelperFactory = sendHelperFactory;
    }

    /**
     * remoteId is not checked here; a null value is rejected by the listener's constructor with a
     * NullPointerException naming "remoteId".
     */
    public S2SClientFrameListener create(ServerId remoteId) {
        return new S2SClientFrameListener(this.localId, remoteId,
                this.agentCommunicationManager, this.clientConnectionFactory,
                this.recvHelperFactory, this.sendHelperFactory);
    }
}
