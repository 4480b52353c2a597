package com.torrotix.air.devilfish.agentcomm;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslHandshakeCompletionEvent;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.Promise;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.Queue;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Logger;

/**
 * Sits right after the TLS handler and holds back all inbound data until the peer's public key
 * has passed the pin check. When the TLS handshake completes, the peer certificate is stored in
 * the channel attributes (PinAttrs) and the subclass runs its check in startPinCheck, completing
 * the promise with true (pass) or false (fail). On a pass this handler hands on the data it held
 * and removes itself; on a fail, or an error, the channel is closed.
 */
public abstract class PublicKeyPinHandlerBase extends ChannelInboundHandlerAdapter {
    private static final Logger log = Logger.getLogger(PublicKeyPinHandlerBase.class);

    private final String sslHandlerName;
    private final boolean suppressLoadBalancerProbes;

    private final Queue<Object> heldMessages = new ArrayDeque<Object>();
    private ChannelHandlerContext ctx;
    private X509Certificate peerCertificate;
    private boolean checkPassed;

    /**
     * @param sslHandlerName the pipeline name of the TLS handler whose peer is checked
     * @param suppressLoadBalancerProbes when true, connections that close during the TLS
     *      handshake (health probes of a load balancer) are logged at debug level instead of
     *      info
     */
    protected PublicKeyPinHandlerBase(String sslHandlerName, boolean suppressLoadBalancerProbes) {
        sslHandlerName.getClass();

        this.sslHandlerName = sslHandlerName;
        this.suppressLoadBalancerProbes = suppressLoadBalancerProbes;
    }

    /**
     * Runs the pin check for the peer certificate (getPeerCertificate) and completes the promise.
     * It may complete the promise later, from any thread.
     */
    protected abstract void startPinCheck(ChannelHandlerContext ctx, Promise<Boolean> promise);

    protected X509Certificate getPeerCertificate() {
        return peerCertificate;
    }

    protected X500Principal getPeerIdentity() {
        return (peerCertificate == null) ? null : peerCertificate.getSubjectX500Principal();
    }

    protected ChannelHandlerContext getChannelHandlerContext() {
        return ctx;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        this.ctx = ctx;
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        releaseHeldMessages();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (checkPassed) {
            ctx.fireChannelRead(msg);
        }
        else {
            heldMessages.add(msg);
        }
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        if (checkPassed) {
            ctx.fireChannelReadComplete();
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        releaseHeldMessages();
        ctx.fireChannelInactive();
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof SslHandshakeCompletionEvent) {
            SslHandshakeCompletionEvent event = (SslHandshakeCompletionEvent) evt;
            if (event.isSuccess()) {
                handshakeSucceeded(ctx);
            }
            else {
                handshakeFailed(ctx, event.cause());
            }
        }
        ctx.fireUserEventTriggered(evt);
    }

    private void handshakeSucceeded(ChannelHandlerContext ctx) {
        Channel ch = ctx.channel();
        try {
            ChannelHandler handler = ctx.pipeline().get(sslHandlerName);
            if (!(handler instanceof SslHandler)) {
                throw new IllegalStateException("no TLS handler named " + sslHandlerName);
            }
            Certificate[] certs = ((SslHandler) handler).engine().getSession().getPeerCertificates();
            if (certs.length == 0 || !(certs[0] instanceof X509Certificate)) {
                throw new SSLPeerUnverifiedException("peer presented no X.509 certificate");
            }
            peerCertificate = (X509Certificate) certs[0];
        }
        catch (Exception e) {
            new ChannelExceptionLoggingHelper(log, ch, false)
                .error("Closing connection without a usable peer certificate", e);
            ctx.close();
            return;
        }

        PinAttrs.setPeerCertificate(ch, peerCertificate);

        Promise<Boolean> promise = ctx.executor().newPromise();
        promise.addListener((Future<? super Boolean> f) -> pinCheckDone(ctx, f));
        try {
            startPinCheck(ctx, promise);
        }
        catch (RuntimeException e) {
            promise.tryFailure(e);
        }
    }

    private void pinCheckDone(ChannelHandlerContext ctx, Future<? super Boolean> f) {
        Channel ch = ctx.channel();
        if (f.isSuccess() && Boolean.TRUE.equals(f.getNow())) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Public key pin check passed: ch=%s remote=%s peer=%s",
                        ch.id(), ACLoggers.formatSocketAddress(ch.remoteAddress()), PinAttrs.getPeerName(ch)));
            }
            checkPassed = true;
            Object msg;
            boolean any = false;
            while ((msg = heldMessages.poll()) != null) {
                any = true;
                ctx.fireChannelRead(msg);
            }
            if (any) {
                ctx.fireChannelReadComplete();
            }
            if (ctx.pipeline().context(this) != null) {
                ctx.pipeline().remove(this);
            }
        }
        else if (f.isSuccess()) {
            log.error(String.format("Public key pin check failed; closing connection: ch=%s remote=%s peer=%s",
                    ch.id(), ACLoggers.formatSocketAddress(ch.remoteAddress()), PinAttrs.getPeerName(ch)));
            releaseHeldMessages();
            ctx.close();
        }
        else {
            new ChannelExceptionLoggingHelper(log, ch, true)
                .error("Public key pin check error; closing connection", f.cause());
            releaseHeldMessages();
            ctx.close();
        }
    }

    private void handshakeFailed(ChannelHandlerContext ctx, Throwable cause) {
        Channel ch = ctx.channel();
        String line = String.format("TLS handshake failed: ch=%s local=%s remote=%s cause={%s}",
                ch.id(), ACLoggers.formatSocketAddress(ch.localAddress()),
                ACLoggers.formatSocketAddress(ch.remoteAddress()), cause);
        if (suppressLoadBalancerProbes && !ch.isActive()) {
            if (log.isDebugEnabled()) {
                log.debug(line);
            }
        }
        else {
            log.info(line);
        }
        ctx.close();
    }

    private void releaseHeldMessages() {
        Object msg;
        while ((msg = heldMessages.poll()) != null) {
            ReferenceCountUtil.release(msg);
        }
    }
}
