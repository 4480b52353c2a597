/*
 * Keeps one outbound connection per known remote server and reconnects with randomized, doubling
 * delays after a failed connect or a close. Both connectToKnownServerServers and
 * serverConnectionCreated go through connectToServer. That method fetches or creates the
 * Reconnector for the server id in a concurrent map, refreshes its URI and asks it to connect.
 * Each Reconnector is a state machine (NEW, SLEEPING, CONNECTING, CONNECTED, CLOSED) whose
 * transitions are synchronized on the Reconnector itself. Channel connect and close listeners move
 * it from CLOSED to SLEEPING or straight to CONNECTING, and a successful application handshake
 * resets the delay so the next drop reconnects at once.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.client;

import com.torrotix.air.devilfish.agentcomm.ChannelExceptionLoggingHelper;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.subsys.deploy.agent.comm.KnownServer;
import com.torrotix.ds.subsys.deploy.agent.comm.KnownServerSet;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentCommunicationManager;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SServerConnectionCreationEvent;

import io.netty.channel.Channel;
import io.netty.channel.EventLoop;
import io.netty.channel.EventLoopGroup;
import io.netty.util.concurrent.ScheduledFuture;

import java.net.URI;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class S2SClientChannelManager implements AgentCommunicationManager.ServerConnectionListener {
    private static final Logger log = Logger.getLogger(S2SClientChannelManager.class);

    private final S2SClientChannelFactory clientChannelFactory;
    private final EventLoopGroup workerGroup;
    private final ServerId localId;
    private final KnownServerSet knownServerSet;

    /**
     * One Reconnector per remote server id; this class only adds entries and never removes them.
     */
    private final ConcurrentMap<ServerId, Reconnector> serverId2reconnector;

    public S2SClientChannelManager(S2SClientChannelFactory clientChannelFactory,
            EventLoopGroup workerGroup, ServerId localId, KnownServerSet knownServerSet) {

        Objects.requireNonNull(clientChannelFactory, "clientChannelFactory");
        Objects.requireNonNull(workerGroup, "workerGroup");
        Objects.requireNonNull(localId, "localId");
        Objects.requireNonNull(knownServerSet, "knownServerSet");

        this.clientChannelFactory = clientChannelFactory;
        this.workerGroup = workerGroup;
        this.localId = localId;
        this.knownServerSet = knownServerSet;

        this.serverId2reconnector = new ConcurrentHashMap<>();
    }

    public void connectToKnownServerServers() {
        for (KnownServer ks : knownServerSet) {
            ServerId serverId = ks.getServerId();
            connectToServer(serverId);
        }
    }

    private void connectToServer(ServerId serverId) {
        Objects.requireNonNull(serverId, "serverId");

        // skip local server
        if (serverId.equals(this.localId)) {
            return;
        }

        // Servers reach here from the known server set or from an event; an id missing from the
        // set is treated as a programming error and thrown.
        KnownServer ks = this.knownServerSet.getKnownServer(serverId);

        if (ks == null) {
            throw new RuntimeException("BUG: request to connect to unknown server: serverId=" + serverId);
        }

        URI uri = ks.getUri();

        // The plain get skips the lambda when an entry exists, while computeIfAbsent makes
        // concurrent first callers share one Reconnector.
        Reconnector conn = this.serverId2reconnector.get(ks.getServerId());

        if (conn == null) {
            conn = this.serverId2reconnector.computeIfAbsent(serverId,
                       k -> new Reconnector(k, uri));
        }

        // The URI is captured only when a Reconnector is created, so it is refreshed on every
        // request from the current known server entry.
        conn.setPeerUri(uri);
        conn.connect();
    }

    @Override
    public void serverConnectionCreated(S2SServerConnectionCreationEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Server connection creation event: serverId="
                    + event.getRemoteServerId());
        }

        // An incoming connection from a server triggers an explicit connect back to it; if that
        // Reconnector is already CONNECTING or CONNECTED, the request changes nothing but the
        // backoff.
        connectToServer(event.getRemoteServerId());
    }

    enum ReconnectorState {
        NEW,
        SLEEPING,
        CONNECTING,
        CONNECTED,
        CLOSED;
    }

    class Reconnector {
        private final ServerId peerId;
        private volatile URI peerUri;
        private final Random random;
        /**
         * Upper bound in ms for the next random delay; 0 means the next reconnect happens with no
         * delay. Example after a reset: delays of 0, then under 5000, 10000, 20000, 40000, and
         * then under 60000 from then on.
         */
        private int reconnectDelayLimit;
        private volatile ReconnectorState state;
        /**
         * Pending scheduled reconnect, set only together with SLEEPING and cleared when a connect
         * starts; guarded by the Reconnector's lock.
         */
        private ScheduledFuture<?> reconnectFuture;

        Reconnector(ServerId peerId, URI peerUri) {
            Objects.requireNonNull(peerId, "peerId");
            Objects.requireNonNull(peerUri, "peerUri");

            this.peerId = peerId;
            this.peerUri = peerUri;
            this.random = new Random();
            this.state = ReconnectorState.NEW;
        }

        void setPeerUri(URI peerUri) {
            Objects.requireNonNull(peerUri, "peerUri");

            this.peerUri = peerUri;
        }

        /**
         * Resetting first means an explicit request never waits out an earlier backoff; from NEW,
         * SLEEPING or CLOSED it starts a connect and cancels any pending reconnect.
         */
        void connect() {
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                        "Explicit connect request: serverId=%s state=%s",
                        this.peerId, this.state));
            }

            resetReconnectDelay();
            connectNow(null);
        }

        private void connectNow(EventLoop eventLoop) {
            // A non-null loop defers the attempt to a later task on that loop instead of running
            // it inside the caller's callback; the task re-enters with null.
            if (eventLoop != null) {
                eventLoop.execute(() -> connectNow(null));
                return;
            }

            // Returns false when a channel is already CONNECTING or CONNECTED, so repeated
            // requests never open a second channel.
            if (setConnecting()) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                            "Connecting to %s", this.peerUri));
                }

                S2SClientChannel channel = clientChannelFactory.create(
                        localId, peerId, peerUri, workerGroup);

                attachTo(channel);
            }
        }

        private void attachTo(S2SClientChannel channel) {
            channel.addConnectListener(future -> {
                if (future.isSuccess()) {
                    // The close listener is added only after a successful connect; a failed
                    // connect is handled in the else branch instead.
                    channel.addCloseListener(closeFuture -> {
                        Channel ch = closeFuture.channel();

                        // setClosed returns true only for a move from CONNECTING or CONNECTED, so
                        // each channel schedules at most one reconnect.
                        if (setClosed()) {
                            connectWithDelay(ch.eventLoop());
                        }
                    });

                    // set state only after close listener added
                    setConnected();
                }
                else {
                    ChannelExceptionLoggingHelper helper =
                            new ChannelExceptionLoggingHelper(log, future.channel(), false);

                    helper.error("Connection to server failed", future.cause());

                    if (setClosed()) {
                        connectWithDelay(future.channel().eventLoop());
                    }
                }
            });

            channel.addAppHandshakeListener(future -> {
                if (future.isSuccess()) {
                    // Reset connect delay after app handshake
                    resetReconnectDelay();
                }
            });
        }

        private void connectWithDelay(EventLoop eventLoop) {
            int delay = computeReconnectDelay();

            // A delay of 0 happens on the first retry after a reset; it reconnects without
            // scheduling.
            if (delay > 0) {
                scheduleReconnect(eventLoop, delay);
            }
            else {
                connectNow(eventLoop);
            }
        }

        private synchronized int computeReconnectDelay() {
            int delay;

            if (this.reconnectDelayLimit > 0) {
                // nextInt returns a value in [0, limit), so a limit of 5000 gives 0..4999 ms.
                delay = random.nextInt(this.reconnectDelayLimit);

                this.reconnectDelayLimit *= 2;

                // Doubling stops at 60 s: 40000 doubles to 80000, which is clamped to 60000.
                if (this.reconnectDelayLimit > 60000) {
                    this.reconnectDelayLimit = 60000;
                }
            }
            else {
                delay = 0;
                this.reconnectDelayLimit = 5000;
            }

            return delay;
        }

        private synchronized void resetReconnectDelay() {
            this.reconnectDelayLimit = 0;
        }

        private synchronized void scheduleReconnect(EventLoop eventLoop, int delay) {
            if (eventLoop != null) {
                eventLoop.execute(() -> scheduleReconnect(null, delay));
                return;
            }

            // An explicit connect may have started between the close and this deferred task; in
            // that case the scheduled retry is dropped.
            if (this.state == ReconnectorState.CONNECTED || this.state == ReconnectorState.CONNECTING) {
                return;
            }

            if (this.reconnectFuture != null) {
                // really ought not happen
                throw new RuntimeException("reconnect future is not null");
            }

            log.info(String.format("Reconnecting to %s in %d ms", this.peerUri, delay));
            // The retry is scheduled on the worker group, not on the closed channel's loop; when
            // it fires, connectNow's setConnecting clears this field.
            this.reconnectFuture = workerGroup.schedule(
                    () -> connectNow(null), delay, TimeUnit.MILLISECONDS);

            this.state = ReconnectorState.SLEEPING;
        }

        /**
         * Allowed from NEW, SLEEPING and CLOSED; this is the only transition that clears
         * reconnectFuture, which setConnected and scheduleReconnect both rely on.
         */
        private synchronized boolean setConnecting() {
            if (this.state != ReconnectorState.CONNECTING &&
                    this.state != ReconnectorState.CONNECTED) {
                this.state = ReconnectorState.CONNECTING;
                cancelReconnectFuture();
                return true;
            }
            else {
                return false;
            }
        }

        private synchronized boolean setConnected() {
            // CLOSED here means the close listener ran before this call and has already arranged a
            // reconnect, so the state is left as is.
            if (this.state == ReconnectorState.CLOSED) {
                // got closed first
                return false;
            }
            else if (this.state != ReconnectorState.CONNECTING) {
                // really ought not happen
                throw new RuntimeException("state is not connecting");
            }

            if (this.reconnectFuture != null) {
                // really ought not happen
                throw new RuntimeException("reconnect future is not null");
            }

            this.state = ReconnectorState.CONNECTED;

            return true;
        }

        private synchronized boolean setClosed() {
            if (this.state == ReconnectorState.CONNECTING ||
                    this.state == ReconnectorState.CONNECTED) {
                this.state = ReconnectorState.CLOSED;
                return true;
            }
            else {
                return false;
            }
        }

        private void cancelReconnectFuture() {
            // Callers must hold the lock, as the synchronized transitions do.
            assert Thread.holdsLock(this);

            ScheduledFuture<?> f = this.reconnectFuture;

            if (f != null) {
                this.reconnectFuture = null;

                // cancel(false) never interrupts a running task. When called from the scheduled
                // task itself, the task has already started, so cancel fails and only the
                // reference is cleared.
                if (f.cancel(false)) {
                    log.debug("Canceled scheduled reconnect");
                }
                else {
                    log.debug("Scheduled reconnect fired before cancellation");
                }
            }
        }
    }
}
