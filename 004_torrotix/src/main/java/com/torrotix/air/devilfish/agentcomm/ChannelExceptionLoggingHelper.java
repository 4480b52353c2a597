package com.torrotix.air.devilfish.agentcomm;

import io.netty.channel.Channel;

import org.apache.log4j.Logger;

/**
 * Logs a channel failure with the channel's id, addresses and peer. With stack traces off, only
 * the failure's own message is logged (useful for expected failures such as a refused
 * connection); the full stack trace is then logged at debug level.
 */
public class ChannelExceptionLoggingHelper {

    private final Logger log;
    private final Channel channel;
    private final boolean logStackTraces;

    public ChannelExceptionLoggingHelper(Logger log, Channel channel, boolean logStackTraces) {
        log.getClass();
        channel.getClass();

        this.log = log;
        this.channel = channel;
        this.logStackTraces = logStackTraces;
    }

    public void error(String message, Throwable cause) {
        String line = String.format("%s: ch=%s local=%s remote=%s peer=%s remoteId=%s",
                message,
                channel.id(),
                ACLoggers.formatSocketAddress(channel.localAddress()),
                ACLoggers.formatSocketAddress(channel.remoteAddress()),
                PinAttrs.getPeerName(channel),
                EndpointIdAttrs.getFormattedRemoteId(channel));
        if (logStackTraces || cause == null) {
            log.error(line, cause);
        }
        else {
            log.error(line + " cause={" + cause + "}");
            if (log.isDebugEnabled()) {
                log.debug(line, cause);
            }
        }
    }
}
