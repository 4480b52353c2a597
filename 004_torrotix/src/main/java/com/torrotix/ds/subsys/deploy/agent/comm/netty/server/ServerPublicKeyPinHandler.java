/*
 * Checks that a connecting TLS peer's certificate public key matches the pin stored for a known
 * server or agent, and records who the peer is on the channel. The base class calls startPinCheck
 * with a promise. The peer identity is mapped to a server id or an agent id, and this object is
 * handed to the DBOperator as a DBOperation. The transaction callbacks then look up the server or
 * agent (creating an unknown agent on the spot), check the pin, tag the channel and complete the
 * promise. The callbacks share the peer ids, the validity flag and the created-agent flag through
 * fields that startPinCheck and transaction set first.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHandlerBase;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelper;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelperFactory;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.KnownServer;
import com.torrotix.ds.subsys.deploy.agent.comm.KnownServerSet;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.CertIdentityHelper;
import com.torrotix.ds.subsys.deploy.server.Server;
import com.torrotix.ds.subsys.deploy.server.ServerFactory;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.concurrent.Promise;

import java.net.URI;
import java.security.cert.CertificateException;

import org.apache.log4j.Logger;
import org.hibernate.exception.ConstraintViolationException;

/**
 * Netty version of the public key pin handler.
 */
public class ServerPublicKeyPinHandler
        extends PublicKeyPinHandlerBase
        implements DBOperation {

    private static final Logger log = Logger.getLogger(ServerPublicKeyPinHandler.class);

    private final ServerFactory serverFactory;
    private final AgentFactory agentFactory;
    private final DBOperator dbOperator;
    private final CertIdentityHelper certIdentityHelper;
    private final KnownServerSet knownServerSet;
    private final UserLookupWrapper userLookup;
    private final AttrHelper attrHelper;
    private final PublicKeyPinHelperFactory publicKeyPinHelperFactory;
    /**
     * Completed in one of three ways: with false when the peer carries no usable id, with
     * publicKeyValid after a successful transaction, or with the failure cause.
     */
    private Promise<Boolean> pinCheckPromise;
    /**
     * Written by the pin checks inside transaction and read afterwards by transactionSuccess.
     */
    private boolean publicKeyValid;
    private ServerId peerServerId;
    private AgentId peerAgentId;
    /**
     * Taken from the stored server record, and only when the server's pin matches.
     */
    private URI peerServerUri;
    /**
     * Tells retryOnFailure whether the current transaction attempt inserted a new agent row.
     */
    private boolean createdAgent;

    public ServerPublicKeyPinHandler(ServerFactory serverFactory, AgentFactory agentFactory,
                                     DBOperator dbOperator, CertIdentityHelper certIdentityHelper,
                                     KnownServerSet knownServerSet, UserLookupWrapper userLookup,
                                     AttrHelper attrHelper, PublicKeyPinHelperFactory publicKeyPinHelperFactory,
                                     boolean suppressLoadBalancerProbes) {
        super("SSL", suppressLoadBalancerProbes);

        // Calling getClass() on a null reference throws NullPointerException, so a missing
        // dependency fails here at construction rather than during a handshake.
        serverFactory.getClass();
        agentFactory.getClass();
        dbOperator.getClass();
        certIdentityHelper.getClass();
        knownServerSet.getClass();
        userLookup.getClass();
        attrHelper.getClass();
        publicKeyPinHelperFactory.getClass();

        this.serverFactory = serverFactory;
        this.agentFactory = agentFactory;
        this.dbOperator = dbOperator;
        this.certIdentityHelper = certIdentityHelper;
        this.knownServerSet = knownServerSet;
        this.userLookup = userLookup;
        this.attrHelper = attrHelper;
        this.publicKeyPinHelperFactory = publicKeyPinHelperFactory;
    }

    @Override
    protected void startPinCheck(ChannelHandlerContext ctx, Promise<Boolean> promise) {
        pinCheckPromise = promise;

        // Both ids come from the same peer identity. If both are present, transaction and
        // transactionSuccess treat the peer as a server.
        peerServerId = certIdentityHelper.getServerId(getPeerIdentity());
        peerAgentId = certIdentityHelper.getAgentId(getPeerIdentity());
        // A peer that maps to neither kind of id is rejected at once, without a database round
        // trip.
        if (peerServerId == null && peerAgentId == null) {
            pinCheckPromise.setSuccess(false);
        }
        else {
            // The DBOperator runs transaction and then either transactionSuccess or
            // transactionFailure, and those two are what complete the promise on this path.
            dbOperator.run(ctx.channel().eventLoop(), this);
        }
    }

    @Override
    public void transaction(TxContext context) throws Exception {
        // Reset at the start of every attempt, because a retry runs transaction again and must not
        // see the flag from an earlier attempt.
        createdAgent = false;

        // Lookups run as the system user. The finally block clears it so the thread does not keep
        // that identity after the transaction.
        userLookup.setUser(userLookup.getSystemUser());

        try {
            if (peerServerId != null) {
                checkPinnedServerPublicKey();
            }
            else if (peerAgentId != null) {
                checkPinnedAgentPublicKey();
            }
            else {
                // startPinCheck only starts the transaction when at least one id is set, so
                // reaching this branch breaks that precondition.
                throw new RuntimeException("BUG: no valid client ID in pin check transaction");
            }
        }
        finally {
            userLookup.setUser(null);
        }
    }

    @Override
    public void transactionSuccess() throws Exception {
        // When the key is invalid, no channel attributes are set and the promise simply gets
        // false.
        if (publicKeyValid) {
            final ChannelHandlerContext ctx = getChannelHandlerContext();
            final Channel ch = ctx.channel();

            if (peerServerId != null) {
                // The id is stored both as the server-specific attribute and as the generic remote
                // id that the other handlers can read.
                attrHelper.setServerId(ch, peerServerId);
                attrHelper.setRemoteId(ch, peerServerId);
                // Only the first sighting is logged, but the server is passed to addKnownServer on
                // every valid connection.
                if (!knownServerSet.isKnownServer(peerServerId)) {
                    log.info(String.format("New server connected: id=%s uri=%s", peerServerId, peerServerUri));
                }
                knownServerSet.addKnownServer(new KnownServer(peerServerId, peerServerUri));
            }
            else if (peerAgentId != null) {
                attrHelper.setAgentId(ch, peerAgentId);
                attrHelper.setRemoteId(ch, peerAgentId);
            }
            else {
                throw new RuntimeException("BUG: no valid client ID after pin check transaction");
            }
        }

        pinCheckPromise.setSuccess(publicKeyValid);
    }

    @Override
    public void transactionFailure(Throwable cause) {
        pinCheckPromise.setFailure(cause);
    }

    @Override
    public boolean retryOnFailure(Throwable cause) {
        // A constraint violation after this attempt created an agent is treated as a race with
        // another connection that inserted the same agent. Retrying reruns transaction, which
        // should then find the existing agent and run the normal pin check against it.
        if (cause instanceof ConstraintViolationException) {
            if (createdAgent) {
                /*
                 * Assume that some other connection created the same agent.
                 */
                return true;
            }
        }
        // Every other failure, and a constraint violation when no agent was created, follows the
        // default DBOperation retry policy.
        return DBOperation.super.retryOnFailure(cause);
    }

    private void checkPinnedServerPublicKey()
            throws CertificateException {
        // An id with no stored server is rejected rather than registered, unlike an unknown agent.
        Server server = serverFactory.getServerForServerId(peerServerId);
        if (server == null) {
            log.error("Server identity does not match known server: serverId=" + peerServerId);
            publicKeyValid = false;
        }
        else {
            // The helper compares the peer certificate against the server's stored client public
            // key pin.
            PublicKeyPinHelper helper = publicKeyPinHelperFactory.create(server.getClientPublicKeyPin());
            publicKeyValid = helper.checkPinnedPublicKey(getPeerCertificate());
            if (publicKeyValid) {
                peerServerUri = server.getUri();
            }
        }
    }

    private void checkPinnedAgentPublicKey()
            throws CertificateException {
        Agent agent = agentFactory.getAgentForAgentId(peerAgentId);
        if (agent == null) {
            /*
             * We've never seen this agent id before, so create a new agent with it.
             * Later connections using that agent id must pass the normal public key
             * pin check, so the first agent to connect with a specific agent id wins.
             */
            String endpointId = peerAgentId.getEndpointId();
            log.info("Found a new agent with endpoint " + endpointId);
            // The agent name is the endpoint id with a prefix, so endpoint "e1" becomes
            // "agent-e1".
            agent = agentFactory.createAgent("agent-" + endpointId, endpointId);
            createdAgent = true;
        }
        // For both new and existing agents, the pin decision comes from the helper built from the
        // agent record.
        PublicKeyPinHelper helper = publicKeyPinHelperFactory.create(agent);
        publicKeyValid = helper.checkOrSetPinnedPublicKeyAndCertificate(getPeerCertificate());
    }
}
