/*
 * Builds a fully wired AgentCommunicationSystem from keystore files and two flags. create first
 * loads the client and server certificate key pairs, then starts two Netty event-loop groups. It
 * then constructs the shared serializer, database operator and status and command managers. Next
 * come the server-side switch handler with its API, agent-to-server and server-to-server branches
 * behind a TLS context that requires client certificates, and the server-to-server client side
 * with its own TLS context. The agent communication manager is passed to the handler factories on
 * both sides; the client channel manager and missed-command resender are registered as its server
 * connection listeners. The command and message services are published in the global
 * ServiceRegistry before everything is handed to the system object.
 */
package com.torrotix.ds.subsys.deploy.agent.comm;

import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelperFactory;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateKeyPair;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateStore;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.commons.util.ssl.SSLContextProtocolDetector;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.IOOperator;
import com.torrotix.ds.persistence.database.UDTxManagerWrapper;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandListenerFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandManager;
import com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandService;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.CryptStringUtilWrapper;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentCommunicationManager;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentConnectionFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentStatusManager;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.MissedAgentCommandResender;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SClientConnectionFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SServerConnectionFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.ServerStateFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.RecvHelperFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.SendHelperFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.client.S2SClientChannelFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.client.S2SClientChannelHandlerFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.client.S2SClientChannelManager;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.client.S2SClientFrameListenerFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.client.S2SClientPublicKeyPinHandlerFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.A2SServerChannelHandlerFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.S2SServerChannelHandlerFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.ServerChannelInitializer;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.ServerPublicKeyPinHandlerFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.ServerSwitchHandlerFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api.ApiHandlerChainFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api.ApiSwitchHandlerFactory;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.security.SecurityConfiguration;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.SSLException;

import org.apache.log4j.Logger;

/**
 * Holds no state besides its logger. Each create call builds its own event loops and object graph,
 * and each call registers the two services in the shared ServiceRegistry again.
 */
public class AgentCommunicationSystemFactory {

    private static final Logger log =
        Logger.getLogger(AgentCommunicationSystemFactory.class);


    public AgentCommunicationSystemFactory() {
    }


    /**
     * Certificates are read before any thread pool exists, so a bad keystore, wrong password or
     * missing key entry fails with an exception and leaves no threads behind.
     * publicKeyPinCheckEnabled reaches only the pin helper factory. That factory is shared by the
     * server and client pin handler factories and by the returned system.
     * suppressLoadBalancerProbes reaches only the server pin handler factory.
     */
    public AgentCommunicationSystem create(int port,
                                           String host,
                                           ServerId serverId,
                                           File clientCertFile,
                                           String clientCertFilePassword,
                                           String clientCertKeyPassword,
                                           File serverCertFile,
                                           String serverCertFilePassword,
                                           String serverCertKeyPassword,
                                           KnownServerSet knownServerSet,
                                           boolean publicKeyPinCheckEnabled,
                                           boolean suppressLoadBalancerProbes)
                                           throws IOException,
                                                  SSLException,
                                                  CertificateException,
                                                  GeneralSecurityException {

        // Get client certificate
        CertificateKeyPair clientCertificateKeyPair =
            getClientCertificateKeyPair(serverId, clientCertFile, clientCertFilePassword, clientCertKeyPassword);

        // Get server certificate
        CertificateKeyPair serverCertificateKeyPair =
            getServerCertificateKeyPair(serverCertFile, serverCertFilePassword, serverCertKeyPassword);

        // Determine possible SSL/TLS protocols
        String[] protocols =
            SSLContextProtocolDetector.getPossibleSslContextProtocols();

        // Determine possible SSL/TLS cipher suites
        List<String> ciphers = new ArrayList<String>(
            Arrays.asList(
                SSLContextProtocolDetector.getSupportedCipherSuites()));

        /*
         * Common thread pools
         */

        // Thread pool for network transport layer
        EventLoopGroup bossGroup = new NioEventLoopGroup(
            2, new NamedThreadFactory("ac2017-accepter", NamedThreadFactory.ThreadMode.DAEMON));

        // A thread count of 0 makes Netty pick its default size. The boss group above has two
        // accept threads, and both groups use daemon threads. This group is the child group of the
        // server bootstrap, is handed to the client channel manager, and is cast to
        // ScheduledExecutorService for the missed-command resender. The cast always succeeds
        // because a Netty EventLoopGroup extends ScheduledExecutorService.
        EventLoopGroup workerGroup = new NioEventLoopGroup(
            0, new NamedThreadFactory("ac2017-worker", NamedThreadFactory.ThreadMode.DAEMON));

        // Becomes true only after the system object exists. The finally block uses it to shut both
        // event loops down when anything in between throws, such as a failed SSL context build or
        // a runtime exception from a factory or registry lookup. Once true, the returned system
        // holds the groups and releases them in its stop method.
        boolean created = false;
        try {

        // A single transaction manager wrapper is shared by the database operator and the agent
        // command manager.
        UDTxManagerWrapper txman = new UDTxManagerWrapper();

        /*
         * Common processors
         */

        // Automation plugins
        AutomationPluginFactory automationPluginFactory =
            FactoryLookup.getAutomationPluginFactory();

        // IO operator
        IOOperator ioOperator =
            new IOOperator();

        /*
         * Common serialization helpers
         */

        // Protocol serializer
        ProtocolSerializer serializer =
            new ProtocolSerializer();

        // Create common codec context send WebSocket frame helper factory
        SendHelperFactory sendHelperFactory =
            new SendHelperFactory(serializer);

        // Create common codec context receive WebSocket frame helper factory
        RecvHelperFactory recvHelperFactory =
            new RecvHelperFactory(serializer);

        /*
         * Common managed objects
         */
        // Common database operator
        DBOperator dbOperator =
            new DBOperator(txman);

        // Create agent status manager
        AgentStatusManager agentStatusManager =
            new AgentStatusManager(
                SystemConfiguration.getInstance(),
                FactoryLookup.getAgentFactory(),
                new UserLookupWrapper(),
                dbOperator,
                serverId);

        // Create common agent communication manager
        AgentCommunicationManager agentCommunicationManager =
            new AgentCommunicationManager(
                new ServerStateFactory(serializer),
                agentStatusManager);

        // Create missed agent command resender
        MissedAgentCommandResender missedCommandResender =
            new MissedAgentCommandResender(
                dbOperator,
                FactoryLookup.getAgentCommandFactory(),
                agentCommunicationManager,
                (ScheduledExecutorService) workerGroup);

        // Create agent command manager
        AgentCommandManager agentCommandManager =
            new AgentCommandManager(
                FactoryLookup.getAgentCommandFactory(),
                agentCommunicationManager.asAgentMessageService(),
                automationPluginFactory,
                new AgentCommandListenerFactory(),
                txman,
                new CryptStringUtilWrapper(),
                ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class));

        /*
         * API handler factory chain
         */
        ApiHandlerChainFactory apiHandlerChainFactory =
            new ApiHandlerChainFactory(
                FactoryLookup.getAgentCommandFactory(),
                dbOperator,
                ioOperator,
                automationPluginFactory,
                agentCommandManager,
                FactoryLookup.getDeployRuntimeFactory(),
                FactoryLookup.getAgentFactory(),
                FactoryLookup.getTeamFactory(),
                SecurityConfiguration.getResourceTypeFactory(),
                SecurityConfiguration.getResourceRoleFactory(),
                SecurityConfiguration.getInstance(),
                ServiceRegistry.getInstance().getInstance(AgentLogFileService.class),
                serializer);

        /*
         * Switch handler factory for WebSocket secure responses
         */
        // Create API layer switch factory
        ApiSwitchHandlerFactory apiSwitchHandlerFactory =
            new ApiSwitchHandlerFactory(
                apiHandlerChainFactory,
                serializer);

        // Create agent to server WebSocket handler factory
        A2SServerChannelHandlerFactory a2sServerChannelHandlerFactory =
            new A2SServerChannelHandlerFactory(
                serverId,
                agentCommunicationManager,
                new AgentConnectionFactory(sendHelperFactory),
                recvHelperFactory,
                sendHelperFactory);

        // Create server to server WebSocket handler factory
        S2SServerChannelHandlerFactory s2sServerChannelHandlerFactory =
            new S2SServerChannelHandlerFactory(
                serverId,
                agentCommunicationManager,
                new S2SServerConnectionFactory(sendHelperFactory),
                recvHelperFactory,
                sendHelperFactory);

        // Create switch handler factory
        ServerSwitchHandlerFactory serverSwitchHandlerFactory =
            new ServerSwitchHandlerFactory(
                apiSwitchHandlerFactory,
                a2sServerChannelHandlerFactory,
                s2sServerChannelHandlerFactory,
                serializer);

        /*
         * Public key pin handler factory pieces
         */

        // Public key pin helper factory
        PublicKeyPinHelperFactory publicKeyPinHelperFactory =
            new PublicKeyPinHelperFactory(publicKeyPinCheckEnabled);

        /*
         * Channel initializer factory pieces
         */

        // Create server public key pin handler factory
        ServerPublicKeyPinHandlerFactory serverPublicKeyPinHandlerFactory =
            new ServerPublicKeyPinHandlerFactory(
                FactoryLookup.getServerFactory(),
                FactoryLookup.getAgentFactory(),
                dbOperator,
                knownServerSet,
                publicKeyPinHelperFactory,
                suppressLoadBalancerProbes);

        // Build server SSL context
        SslContext serverSslContext =
                SslContextBuilder
                .forServer(serverCertificateKeyPair.getKeyManagerFactory())
                .ciphers(ciphers)
                .protocols(protocols)
                .sessionCacheSize(125000)
                .sessionTimeout(60)
                .clientAuth(ClientAuth.REQUIRE)
                .trustManager(InsecureTrustManagerFactory.INSTANCE)
                .build();

        // Create server channel initializer
        ServerChannelInitializer serverChannelInitializer =
                new ServerChannelInitializer(
                        serverId,
                        serverSslContext,
                        serverSwitchHandlerFactory,
                        serverPublicKeyPinHandlerFactory,
                        new AttrHelper());


        /*
         * Client channel initializer pieces
         */

        // Create server to server connection factory
        S2SClientConnectionFactory s2sClientConnectionFactory =
            new S2SClientConnectionFactory(
                sendHelperFactory);

        // Create server to server WebSocket frame listener factory
        S2SClientFrameListenerFactory s2sClientFrameListenerFactory =
            new S2SClientFrameListenerFactory(
                serverId,
                agentCommunicationManager,
                s2sClientConnectionFactory,
                recvHelperFactory,
                sendHelperFactory);

        // Create server to server WebSocket handler factory
        S2SClientChannelHandlerFactory s2sClientChannelHandlerFactory =
            new S2SClientChannelHandlerFactory(
                s2sClientFrameListenerFactory,
                sendHelperFactory);

        // Create client public key pin handler factory
        S2SClientPublicKeyPinHandlerFactory s2sClientPublicKeyPinHandlerFactory =
            new S2SClientPublicKeyPinHandlerFactory(
                FactoryLookup.getServerFactory(),
                dbOperator,
                publicKeyPinHelperFactory);

        // Build client SSL context
        SslContext clientSslContext =
            SslContextBuilder
                .forClient()
                .keyManager(clientCertificateKeyPair.getKeyManagerFactory())
                .trustManager(InsecureTrustManagerFactory.INSTANCE)
                .build();

        // Create client channel initializer factory
        S2SClientChannelFactory s2sClientChannelFactory =
            new S2SClientChannelFactory(
                s2sClientChannelHandlerFactory,
                s2sClientPublicKeyPinHandlerFactory,
                clientSslContext);

        // Create client channel manager
        S2SClientChannelManager clientChannelManager =
            new S2SClientChannelManager(
                s2sClientChannelFactory,
                workerGroup,
                serverId,
                knownServerSet);

        // Connection state listener for agent communication manager
        agentCommunicationManager.addServerConnectionListener(
            clientChannelManager);

        // The resender is built with the same communication manager and the worker group, and is
        // registered here as a second listener after the client channel manager.
        agentCommunicationManager.addServerConnectionListener(
            missedCommandResender);

        // Register services
        ServiceRegistry.getInstance().registerService(
            AgentCommandService.class,
            agentCommandManager.asAgentCommandService());

        // Registered from the same communication manager whose asAgentMessageService view is also
        // given to the command manager, so registry users and the command manager reach agents
        // through one manager. Both services are published before the returned system has been
        // started.
        ServiceRegistry.getInstance().registerService(
            AgentMessageService.class,
            agentCommunicationManager.asAgentMessageService());


        // Only the two certificates are passed on, not the key pairs; the system uses them to
        // refresh the local server's pinned keys during start. host and port play no part in the
        // SSL contexts and are used only by the system, for the bind and the local server URI.
        AgentCommunicationSystem system = new AgentCommunicationSystem(
            port,
            host,
            serverId,
            serverChannelInitializer,
            clientChannelManager,
            knownServerSet,
            dbOperator,
            bossGroup,
            workerGroup,
            serverCertificateKeyPair.getCertificate(),
            clientCertificateKeyPair.getCertificate(),
            publicKeyPinHelperFactory);
        created = true;
        return system;
        }
        finally {
            // On failure, shutdown of both groups is requested but not awaited. Because this block
            // neither returns nor throws, the original exception still propagates to the caller.
            if (!created) {
                bossGroup.shutdownGracefully();
                workerGroup.shutdownGracefully();
            }
        }
    }


    /**
     * Get the server certificate and private key.
     *
     * @param   certFile
     *      Java Keystore file containing server certificate, private key
     * @param   certFilePassword
     *      Password used to protect the certificate keystore
     * @param   certKeyPassword
     *      Password used to protect the certificate private key in the keystore
     */
    private CertificateKeyPair getServerCertificateKeyPair(
            File certFile,
            String certFilePassword,
            String certKeyPassword)
            throws GeneralSecurityException, IOException {
        // Get certificate store
        KeyStore ks =
            KeyStore.getInstance("JKS");
        // The stream is opened only after the store type is obtained, so a missing file fails here
        // with an exception before anything needs closing.
        InputStream in =
            new FileInputStream(certFile);
        try {
            // A wrong store password makes load throw, and that exception propagates; a null
            // password string fails earlier with a NullPointerException from toCharArray.
            ks.load(in, certFilePassword.toCharArray());
        }
        finally {
            // Runs whether load succeeded or threw, so the file handle is released on both paths.
            in.close();
        }

        // One key password is applied to every entry. Entries protected by a different password
        // throw UnrecoverableEntryException below and are skipped.
        KeyStore.PasswordProtection password =
            new KeyStore.PasswordProtection(
                certKeyPassword.toCharArray());

        // Enumerate certificates in store until we find a matching certificate
        for (String alias : Collections.list(ks.aliases())) {
            // The first usable entry is returned in the order aliases yields them. With several
            // key entries, the winner therefore depends on the keystore's enumeration order.
            try {
                // Skip entries that aren't private key/certificate pairs
                if (!ks.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
                    // Trusted-certificate and secret-key entries are passed over here without
                    // trying the key password.
                    continue;
                }

                // Load private key
                KeyStore.Entry entry = ks.getEntry(alias, password);
                // The entryInstanceOf check above guarantees this cast holds.
                KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry) entry;

                // Skip entries that aren't X.509 certificates
                Certificate cert = pke.getCertificate();
                // getCertificate returns the first certificate of the entry's chain; only that
                // certificate is tested for X.509.
                if (!(cert instanceof X509Certificate)) {
                    continue;
                }

                // Found a certificate
                return new CertificateKeyPair(
                    (X509Certificate) cert,
                    new KeyPair(
                        cert.getPublicKey(),
                        pke.getPrivateKey()));
            }
            catch (NoSuchAlgorithmException swallow) {
                // Logged at debug level, and the loop moves on to the next alias.
                log.debug("Non-fatal exception loading keystore entry", swallow);
            }
            catch (UnrecoverableEntryException swallow) {
                // Logged at warn level with the alias, and the loop moves on. A KeyStoreException
                // from entryInstanceOf or getEntry is not caught and leaves the method.
                log.warn("Unable to recover keystore entry " + alias, swallow);
            }
        }

        // Reached when the store has no aliases or every entry was skipped, for example a keystore
        // holding only trusted certificates.
        throw new GeneralSecurityException(
            "No usable private key entry found in keystore " + certFile);
    }


    /**
     * The client certificate is looked up in a CertificateStore by the broker id of serverId. The
     * server certificate, by contrast, is taken from the first usable key entry of a JKS file.
     */
    private CertificateKeyPair getClientCertificateKeyPair(ServerId serverId,
                                                           File certFile,
                                                           String certFilePassword,
                                                           String certKeyPassword)
            throws GeneralSecurityException, IOException {
        // Get certificate store
        CertificateStore certificateStore =
            new CertificateStore(certFile, certFilePassword, "ucd-server");

        // Get certificate for server ID
        CertificateKeyPair certKeyPair =
            certificateStore.getCertificateKeyPair(serverId.getBrokerId());

        // If no certificate, create one
        if (certKeyPair == null) {
            // Generation happens only when the lookup returns null; both paths yield a pair for
            // the same broker id.
            certKeyPair =
                certificateStore.generateSelfSignedCertificate(serverId.getBrokerId());
        }

        return certKeyPair;
    }
}
