/*
 * Checks during TLS setup that the remote server's certificate key matches the pin stored for that
 * server's id. startPinCheck keeps the promise and runs this object as a database operation on the
 * channel's event loop. transaction looks up the server as the system user and compares its pin
 * with the peer certificate. transactionSuccess or transactionFailure then completes the promise
 * with the boolean result or with the cause.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.client;

import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHandlerBase;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelper;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelperFactory;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.server.Server;
import com.torrotix.ds.subsys.deploy.server.ServerFactory;

import io.netty.channel.ChannelHandlerContext;
import io.netty.util.concurrent.Promise;

import java.util.Objects;

import org.apache.log4j.Logger;

public class S2SClientPublicKeyPinHandler
        extends PublicKeyPinHandlerBase implements DBOperation {
    private static final Logger log = Logger.getLogger(S2SClientPublicKeyPinHandler.class);

    private final ServerFactory serverFactory;
    private final UserLookupWrapper userLookup;
    private final DBOperator dbOperator;
    private final ServerId peerServerId;
    private final PublicKeyPinHelperFactory publicKeyPinHelperFactory;

    /**
     * Written in transaction and read in transactionSuccess; stays false unless a pin comparison
     * succeeds.
     */
    private boolean publicKeyValid;
    private Promise<Boolean> pinCheckPromise;

    public S2SClientPublicKeyPinHandler(ServerFactory serverFactory, UserLookupWrapper userLookup,
            DBOperator dbOperator, ServerId peerServerId,
            PublicKeyPinHelperFactory publicKeyPinHelperFactory) {
        // "SSL" is the name S2SClientChannelInitializer gives the TLS handler in the pipeline.
        super("SSL", false);

        Objects.requireNonNull(serverFactory, "serverFactory");
        Objects.requireNonNull(userLookup, "userLookup");
        Objects.requireNonNull(dbOperator, "dbOperator");
        Objects.requireNonNull(peerServerId, "peerServerId");
        Objects.requireNonNull(publicKeyPinHelperFactory, "publicKeyPinHelperFactory");

        this.serverFactory = serverFactory;
        this.userLookup = userLookup;
        this.dbOperator = dbOperator;
        this.peerServerId = peerServerId;
        this.publicKeyPinHelperFactory = publicKeyPinHelperFactory;
    }

    protected void startPinCheck(ChannelHandlerContext ctx, Promise<Boolean> promise) {
        this.pinCheckPromise = promise;

        // Passes this object as the operation, so the three callbacks below complete the stored
        // promise.
        this.dbOperator.run(ctx.channel().eventLoop(), this);
    }

    @Override
    public void transaction(DBOperation.TxContext context) throws Exception {
        // The system user is set only around the lookup and cleared in finally, even if the lookup
        // or pin check throws.
        this.userLookup.setUser(this.userLookup.getSystemUser());

        try {
            Server server = this.serverFactory.getServerForServerId(this.peerServerId);

            // An unknown server id gives a result of false, not a failure, so the promise still
            // succeeds, just with false.
            if (server == null) {
                log.error("Server identity does not match known server: serverId=" + this.peerServerId);
                this.publicKeyValid = false;
            }
            else {
                PublicKeyPinHelper helper = this.publicKeyPinHelperFactory.create(server.getServerPublicKeyPin());
                this.publicKeyValid = helper.checkPinnedPublicKey(getPeerCertificate());
            }
        }
        finally {
            this.userLookup.setUser(null);
        }
    }

    @Override
    public void transactionSuccess() throws Exception {
        // A pin mismatch or an unknown server completes the promise with false.
        this.pinCheckPromise.setSuccess(this.publicKeyValid);
    }

    @Override
    public void transactionFailure(Throwable cause) {
        // Here the promise fails with the cause instead of getting a boolean, so code waiting on
        // it must handle both outcomes.
        this.pinCheckPromise.setFailure(cause);
    }
}
