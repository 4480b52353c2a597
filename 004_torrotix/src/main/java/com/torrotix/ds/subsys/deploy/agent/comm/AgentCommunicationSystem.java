/*
 * Runs the server's agent-communication endpoint through its lifecycle. start first runs
 * initDatabase, which passes a ServerConfigInitializer to the database operator. That transaction
 * makes sure the local server's record exists with the current wss URI and refreshed pinned
 * certificates, and loads every server record into the shared KnownServerSet. start then binds the
 * Netty server socket using the injected channel initializer. Outbound connections to other
 * servers are started separately through connectToKnownServerServers. stop closes the bound
 * channel and asks both event-loop groups to shut down.
 */
package com.torrotix.ds.subsys.deploy.agent.comm;

import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelper;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelperFactory;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.client.S2SClientChannelManager;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.ServerChannelInitializer;
import com.torrotix.ds.subsys.deploy.server.Server;
import com.torrotix.ds.subsys.deploy.server.ServerFactory;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.exception.ConstraintViolationException;

public class AgentCommunicationSystem {

    private static final Logger log =
        Logger.getLogger(AgentCommunicationSystem.class);

    private final int port;
    private final String host;
    private final ServerId localId;
    private final ServerChannelInitializer serverChannelInitializer;
    private final KnownServerSet knownServerSet;
    private final DBOperator dbOperator;
    private final X509Certificate serverCertificate;
    private final X509Certificate clientCertificate;
    private final S2SClientChannelManager clientChannelManager;
    private final EventLoopGroup bossGroup;
    private final EventLoopGroup workerGroup;
    private final PublicKeyPinHelperFactory publicKeyPinHelperFactory;

    /**
     * Assigned only by initNetworkServer and read by stop. It stays null until start reaches the
     * bind, and stop uses that to skip closing a channel that was never opened.
     */
    private ChannelFuture bindFuture;

    public AgentCommunicationSystem(int port,
                                    String host,
                                    ServerId localId,
                                    ServerChannelInitializer serverChannelInitializer,
                                    S2SClientChannelManager clientChannelManager,
                                    KnownServerSet knownServerSet,
                                    DBOperator dbOperator,
                                    EventLoopGroup bossGroup,
                                    EventLoopGroup workerGroup,
                                    X509Certificate serverCertificate,
                                    X509Certificate clientCertificate,
                                    PublicKeyPinHelperFactory publicKeyPinHelperFactory) {

        // Every reference argument except the two certificates fails fast here with a
        // NullPointerException; port is not range-checked.
        host.getClass();  // NPE if null
        localId.getClass();  // NPE if null
        serverChannelInitializer.getClass();  // NPE if null
        clientChannelManager.getClass();  // NPE if null
        knownServerSet.getClass();  // NPE if null
        dbOperator.getClass();  // NPE if null
        bossGroup.getClass();  // NPE if null
        workerGroup.getClass();  // NPE if null
        publicKeyPinHelperFactory.getClass();  // NPE if null

        this.port = port;
        this.host = host;
        this.localId = localId;
        this.serverChannelInitializer = serverChannelInitializer;
        this.clientChannelManager = clientChannelManager;
        this.knownServerSet = knownServerSet;
        this.dbOperator = dbOperator;
        this.bossGroup = bossGroup;
        this.workerGroup = workerGroup;
        this.serverCertificate = serverCertificate;
        this.clientCertificate = clientCertificate;
        this.publicKeyPinHelperFactory = publicKeyPinHelperFactory;
    }

    /**
     * Initiate a connection attempt to each known server.
     */
    public void connectToKnownServerServers() {
        // Delegates to the client channel manager; start does not call this itself.
        clientChannelManager.connectToKnownServerServers();
    }

    /**
     * initDatabase is called before the bind is started, so the local record and known-server set
     * are handled before the listening socket is requested.
     */
    public void start() throws Exception {
        initDatabase();
        initNetworkServer();
    }


    public void stop() throws Exception {
        if (bindFuture != null) {
            // await waits for the bind to finish whether it succeeded or failed. close followed by
            // sync then waits until the channel is fully closed, before the event loops are asked
            // to shut down.
            Channel ch = bindFuture.await().channel();
            ch.close();
            ch.closeFuture().sync();
        }
        if (bossGroup != null) {
            // shutdownGracefully is not awaited, so stop can return while loop threads are still
            // finishing.
            bossGroup.shutdownGracefully();
        }
        if (workerGroup != null) {
            workerGroup.shutdownGracefully();
        }
    }


    private void initDatabase() {
        dbOperator.runSync(null, new ServerConfigInitializer());
    }


    private void initNetworkServer() {
        ServerBootstrap b = new ServerBootstrap();
        b = b.group(bossGroup, workerGroup)
            .channel(NioServerSocketChannel.class);
        b.childHandler(serverChannelInitializer);
        // bind returns a future at once and start does not wait on it. A bind failure such as a
        // port in use is therefore not thrown from start, and stop awaits this future before
        // closing.
        bindFuture = b.bind(port);
    }


    /**
     * Non-static inner class, so it reads the enclosing host, port, localId, certificates and
     * knownServerSet directly.
     */
    class ServerConfigInitializer
        implements DBOperation {

        @Override
        public void transaction(TxContext context) throws Exception {
            ServerFactory serverFactory =
                FactoryLookup.getServerFactory();

            // Sync local server record
            List<Server> servers = serverFactory.getServers();
            // Keyed by server id so the local record can be found. If two records share an id, the
            // later one in the list replaces the earlier.
            Map<ServerId, Server> map = new HashMap<ServerId, Server>();
            for (Server s : servers) {
                map.put(s.getServerId(), s);
            }

            // Load/create local server record
            URI uri = new URI("wss", null, host, port, null, null, null);
            Server me = map.get(localId);
            if (me == null) {
                me = serverFactory.createServer(localId, uri);
                map.put(me.getServerId(), me);
            }
            else {
                if (!uri.equals(me.getUri())) {
                    me.setUri(uri);
                }
            }

            // Update public key and certificates
            PublicKeyPinHelper serverHelper =
                publicKeyPinHelperFactory.create(me.getServerPublicKeyPin());
            // Each helper is created from the local record's current pin, and the pin is then
            // replaced from the certificate loaded at startup; the server and client pins are
            // handled separately.
            serverHelper.replacePinnedPublicKeyAndCertificate(serverCertificate);

            PublicKeyPinHelper clientHelper =
                publicKeyPinHelperFactory.create(me.getClientPublicKeyPin());
            clientHelper.replacePinnedPublicKeyAndCertificate(clientCertificate);

            // Load server records into memory
            for (Server s : map.values()) {
                // addKnownServer replaces by id, so a retried transaction re-adds the same entries
                // without duplicates. The set is never cleared here, so entries added by an
                // earlier failed attempt stay.
                knownServerSet.addKnownServer(
                    new KnownServer(s.getServerId(), s.getUri()));
            }

            // Flush all server records
            context.flush();
        }

        @Override
        public void transactionSuccess() {
            // no-op
        }

        @Override
        public void transactionFailure(Throwable cause) {
            log.error("Failed to synchronize server records", cause);
        }

        @Override
        public boolean retryOnFailure(Throwable cause) {
            // Constraint violations are always retried; every other cause follows DBOperation's
            // default retryOnFailure.
            if (cause instanceof ConstraintViolationException) {
                // Retry the transaction on constraint violations
                return true;
            }
            return DBOperation.super.retryOnFailure(cause);
        }
    }
}
