/*
 * Opens an outgoing WebSocket connection from this server to another server's event endpoint. It
 * first derives the endpoint URI and builds a per-connection handler. Next it bootstraps an NIO
 * socket channel whose initializer installs TLS, pinning and that handler, then starts an
 * asynchronous connect. Finally it registers handshake promises on the handler and returns all
 * stages bundled in an S2SClientChannel.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.client;

import com.torrotix.air.devilfish.agentcomm.ServerId;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import javax.net.ssl.SSLException;

import org.apache.log4j.Logger;

public class S2SClientChannelFactory {
    private static final Logger log = Logger.getLogger(S2SClientChannelFactory.class);
    
    private final S2SClientChannelHandlerFactory clientChannelHandlerFactory;
    private final S2SClientPublicKeyPinHandlerFactory clientPublicKeyPinHandlerFactory;
    private final SslContext clientSslContext;
    
    public S2SClientChannelFactory(
            S2SClientChannelHandlerFactory clientChannelHandlerFactory, 
            S2SClientPublicKeyPinHandlerFactory clientPublicKeyPinHandlerFactory, 
            SslContext clientSslContext) 
                    throws SSLException 
    {    
        this.clientChannelHandlerFactory = Objects.requireNonNull(clientChannelHandlerFactory);
        this.clientPublicKeyPinHandlerFactory = Objects.requireNonNull(clientPublicKeyPinHandlerFactory);
        this.clientSslContext = Objects.requireNonNull(clientSslContext);
    }
    
    public S2SClientChannel create(ServerId localId, ServerId remoteId, URI uri, EventLoopGroup workerGroup) {
        // Every remote server is reached at this fixed path under its base URI.
        URI eventUri = join(uri, "/agent-api/v1/wss/server-event");
        
        S2SClientChannelHandler handler = this.clientChannelHandlerFactory.create(remoteId, eventUri);
        
        Bootstrap bootstrap = new Bootstrap();
        bootstrap
                .group(workerGroup)
                .channel(NioSocketChannel.class)
                .handler(new S2SClientChannelInitializer(eventUri, localId, remoteId, this.clientSslContext, handler, this.clientPublicKeyPinHandlerFactory));
        
        // URI.getPort gives -1 when the port is absent, so the scheme picks the default: 443 for
        // wss or https, and 80 for anything else, including a null scheme.
        int port = eventUri.getPort();
        if (port == -1) {
            String scheme = eventUri.getScheme();
            port = ("wss".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) ? 443 : 80;
        }
        // The connect call returns at once. The channel already exists for logging and for
        // creating promises, but it may not be connected yet.
        ChannelFuture connectFuture = bootstrap.connect(eventUri.getHost(), port);
        Channel ch = connectFuture.channel();
        
        log.info(String.format("Connecting to server: ch=%s uri=%s remoteId=%s", ch.id(), uri, remoteId));
        
        // If the handler already made its own promise, for example because the channel failed
        // early, that promise is returned and used instead of the new one. This keeps the returned
        // futures the same as the ones the handler completes.
        ChannelPromise webSocketHandshakePromise = handler.trySetWebsocketHandshakePromise(ch.newPromise());
        ChannelPromise appHandshakePromise = handler.trySetAppHandshakePromise(ch.newPromise());
        
        return new S2SClientChannel(connectFuture, webSocketHandshakePromise, appHandshakePromise);
    }

    private URI join(URI base, String path) {
        String sbase = base.toString();
        while (sbase.endsWith("/")) {
            sbase = sbase.substring(0, sbase.length() - 1);
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        
        try {
            return new URI(sbase + "/" + path);
        }
        catch (URISyntaxException e) {
            // A bad join becomes an unchecked exception, so create declares no checked exception
            // for it.
            throw new RuntimeException(String.format("cannot join URI: uri=%s path=%s", base, path), e);
        }
    }
}
