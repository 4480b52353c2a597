/*
 * Builds the client-side Netty pipeline for one outbound server-to-server connection. Each new
 * socket channel is first tagged with the local and remote server ids. It then gets, in this
 * order: activity logging, idle and write timeouts, TLS, a public key pin check for the remote id,
 * HTTP client codec and aggregation, the shared client channel handler, and a final exception
 * handler. Inbound bytes pass through the handlers in that order, so TLS is unwrapped before the
 * pin check and HTTP decoding run.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.client;

import com.torrotix.air.devilfish.agentcomm.ChannelActivityLogHandler;
import com.torrotix.air.devilfish.agentcomm.EndpointIdAttrs;
import com.torrotix.air.devilfish.agentcomm.GenericExceptionHandler;
import com.torrotix.air.devilfish.agentcomm.ServerId;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.net.URI;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class S2SClientChannelInitializer
        extends ChannelInitializer<SocketChannel> {

    private final URI uri;
    private final ServerId localId;
    private final ServerId remoteId;
    private final SslContext clientSslContext;
    private final S2SClientChannelHandler clientChannelHandler;
    private final S2SClientPublicKeyPinHandlerFactory clientPublicKeyPinHandlerFactory;

    public S2SClientChannelInitializer(URI uri, ServerId localId, ServerId remoteId,
            SslContext clientSslContext, S2SClientChannelHandler clientChannelHandler,
            S2SClientPublicKeyPinHandlerFactory clientPublicKeyPinHandlerFactory) {
        Objects.requireNonNull(uri, "uri");
        Objects.requireNonNull(localId, "localId");
        Objects.requireNonNull(remoteId, "remoteId");
        Objects.requireNonNull(clientSslContext, "clientSslContext");
        Objects.requireNonNull(clientChannelHandler, "clientChannelHandler");
        Objects.requireNonNull(clientPublicKeyPinHandlerFactory, "clientPublicKeyPinHandlerFactory");

        this.uri = uri;
        this.localId = localId;
        this.remoteId = remoteId;
        this.clientSslContext = clientSslContext;
        this.clientChannelHandler = clientChannelHandler;
        this.clientPublicKeyPinHandlerFactory = clientPublicKeyPinHandlerFactory;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        EndpointIdAttrs.setLocalId(ch, localId);
        EndpointIdAttrs.setRemoteId(ch, remoteId);

        ChannelPipeline p = ch.pipeline();

        p.addLast(new ChannelActivityLogHandler());

        // 30 000 ms gives a reader-idle event after 30 s with no reads and a writer-idle event
        // after 10 s (30 000 / 3) with no writes. The 0 turns off all-idle events, and the write
        // timeout reuses the same 30 s.
        long idleTimeout = 30 * 1000;
        p.addLast(new IdleStateHandler(idleTimeout, idleTimeout/3, 0, TimeUnit.MILLISECONDS));
        p.addLast(new WriteTimeoutHandler(idleTimeout, TimeUnit.MILLISECONDS));

        // The name "SSL" matches the name S2SClientPublicKeyPinHandler passes to its base class,
        // so renaming one means renaming both. The host and port from the URI are handed to the
        // SSL engine as the peer address.
        p.addLast("SSL", this.clientSslContext.newHandler(ch.alloc(), this.uri.getHost(), this.uri.getPort()));
        p.addLast(this.clientPublicKeyPinHandlerFactory.create(this.remoteId));

        p.addLast(new HttpClientCodec());
        // Joins HTTP parts into one full message with at most 8192 bytes of content; larger
        // content exceeds the aggregator's limit.
        p.addLast(new HttpObjectAggregator(8192));
        // The same handler instance is added to every channel this initializer sets up, so Netty
        // requires it to be sharable.
        p.addLast(this.clientChannelHandler);

        // Placed last so it receives any exception that no earlier handler consumed.
        p.addLast(new GenericExceptionHandler());
    }
}
