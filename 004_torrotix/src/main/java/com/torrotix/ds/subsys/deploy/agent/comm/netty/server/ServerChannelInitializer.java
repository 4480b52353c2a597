/*
 * Sets up the pipeline of every accepted socket. It records the local server id in the channel
 * attributes, then adds activity logging, a write timeout, TLS, the public-key pin handler, HTTP
 * decoding, the switch handler and a final exception handler. Inbound data passes through handlers
 * in the order they are added, so TLS decryption happens before the pin handler or the HTTP codec
 * see anything.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.ChannelActivityLogHandler;
import com.torrotix.air.devilfish.agentcomm.GenericExceptionHandler;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.TimeOuts;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ServerChannelInitializer extends ChannelInitializer<SocketChannel> {
    private static final Logger log = Logger.getLogger(ServerChannelInitializer.class);

    private final ServerId localId;
    private final SslContext serverSslContext;
    private final ServerSwitchHandlerFactory switchHandlerFactory;
    private final ServerPublicKeyPinHandlerFactory publicKeyPinHandlerFactory;
    private final AttrHelper attrHelper;

    // -----------------------------------------------------------------------
    // constructors
    public ServerChannelInitializer(ServerId localId, SslContext serverSslContext,
            ServerSwitchHandlerFactory switchHandlerFactory, ServerPublicKeyPinHandlerFactory publicKeyPinHandlerFactory, AttrHelper attrHelper) {
        localId.getClass();
        serverSslContext.getClass();
        switchHandlerFactory.getClass();
        publicKeyPinHandlerFactory.getClass();
        attrHelper.getClass();
        
        this.localId = localId;
        this.serverSslContext = serverSslContext;
        this.switchHandlerFactory = switchHandlerFactory;
        this.publicKeyPinHandlerFactory = publicKeyPinHandlerFactory;
        this.attrHelper = attrHelper;
    }
    
    // -----------------------------------------------------------------------
    // ChannelInitializer methods
    @Override
    public void initChannel(SocketChannel ch) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug(String.format("New connection to ac2017 port: ch=%s local={%s} remote={%s}",
                    ch.id(), ACLoggers.formatSocketAddress(ch.localAddress()),
                    ACLoggers.formatSocketAddress(ch.remoteAddress())));
        }

        // The local id is stored before any handler is added, so handlers further along can read
        // it through the channel attributes.
        attrHelper.setLocalId(ch, localId);
        
        ChannelPipeline p = ch.pipeline();

        p.addLast(new ChannelActivityLogHandler());
        // A write that does not finish within TimeOuts.LONG_WRITE milliseconds raises a
        // WriteTimeoutException in the pipeline and closes the channel.
        p.addLast(new WriteTimeoutHandler(TimeOuts.LONG_WRITE, TimeUnit.MILLISECONDS));
        // newHandler builds a separate SslHandler for each channel. The "SSL" name lets other code
        // find this handler in the pipeline.
        p.addLast("SSL", serverSslContext.newHandler(ch.alloc()));
        
        p.addLast(publicKeyPinHandlerFactory.create());
        
        p.addLast(new HttpServerCodec());

        // Sits after HttpServerCodec, so it receives decoded HTTP messages rather than raw bytes.
        p.addLast(switchHandlerFactory.create());
        
        // Uncaught exception handler
        p.addLast(new GenericExceptionHandler());
    }
    
    // -----------------------------------------------------------------------
    // ChannelInboundHandler methods
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Reached while this initializer is still in the pipeline, for example when initChannel
        // throws. The connection is logged with its remote address and closed.
        log.error("Connection to wss port failed: " + ctx.channel().remoteAddress(), cause);
        ctx.close();
    }
}
