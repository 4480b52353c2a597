/*
 * Routes each HTTP request that arrives on an agent connection to a newly built handler chain. The
 * switch handler, made once per connection by create, first removes the chain left by the previous
 * request. It then matches method and path in route, and on success adds the chain to the pipeline
 * directly after itself before forwarding the request and its body parts. On a RouteException it
 * answers through sendError and drops the body. Between requests it keeps the names of the
 * installed handlers, a counter used to name them, and whether body content is being discarded.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.ErrorMessage;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.ServerAttrs;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.ReferenceCountUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Creates the HTTP API switch of one agent connection. The switch sits after the HTTP codec and,
 * for every request on the connection, removes the handlers of the previous request, picks the
 * handler chain for the request's method and path from ApiHandlerChainFactory, installs it after
 * itself and passes the request on. The paths, below /agent-api/v1:
 * <pre>
 * GET  agents/{agentId}/commands            state summaries of the agent's commands
 * PUT  agents/{agentId}/properties          the agent's properties
 * PUT  agents/{agentId}/comm-test-result    result of a connectivity test
 * GET  commands/{commandId}                 one command
 * PUT  commands/{commandId}/state           state change
 * PUT  commands/{commandId}/outcome         outcome and output properties
 * PUT  commands/{commandId}/log-streaming-mode
 * PUT  commands/{commandId}/log             log upload (streamed)
 * </pre>
 * An agent may write only under its own agent id (another id is answered like an unknown agent).
 * Unknown paths get 404, a wrong method 405 and a malformed id 400, each with an ErrorMessage
 * body; the connection stays open and the request body is dropped.
 */
public class ApiSwitchHandlerFactory {

    /**
     * The trailing slash is part of the match, so a bare /agent-api/v1 path is answered with 404.
     */
    static final String API_PREFIX = "/agent-api/v1/";

    private final ApiHandlerChainFactory apiHandlerChainFactory;
    private final ProtocolSerializer serializer;

    public ApiSwitchHandlerFactory(ApiHandlerChainFactory apiHandlerChainFactory, ProtocolSerializer serializer) {
        Objects.requireNonNull(apiHandlerChainFactory);
        Objects.requireNonNull(serializer);

        this.apiHandlerChainFactory = apiHandlerChainFactory;
        this.serializer = serializer;
    }

    /**
     * One switch per connection: it keeps the names of the handlers it installed.
     */
    public ChannelHandler create() {
        // A new handler on each call, because the handler holds per-connection fields and is not
        // marked sharable, so each pipeline needs its own.
        return new ApiSwitchHandler(apiHandlerChainFactory, serializer);
    }

    /**
     * A request that is answered by the switch itself.
     */
    private static class RouteException extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * The status that sendError answers with; the exception message becomes the ErrorMessage
         * text.
         */
        final HttpResponseStatus status;

        RouteException(HttpResponseStatus status, String message) {
            super(message);
            this.status = status;
        }
    }

    static class ApiSwitchHandler extends ChannelInboundHandlerAdapter {
        private static final Logger log = Logger.getLogger(ApiSwitchHandler.class);

        private final ApiHandlerChainFactory chainFactory;
        private final ProtocolSerializer serializer;
        /**
         * Pipeline names of the handlers added for the current request, in chain order; emptied
         * when the next request arrives.
         */
        private final List<String> installedNames = new ArrayList<String>();
        /**
         * Counts routed requests so that each request's handler names differ from the names of
         * earlier requests.
         */
        private int requestCount;
        /**
         * True from a rejected request's head until its LastHttpContent; during that time body
         * parts are released instead of forwarded.
         */
        private boolean discardingBody;

        ApiSwitchHandler(ApiHandlerChainFactory chainFactory, ProtocolSerializer serializer) {
            this.chainFactory = chainFactory;
            this.serializer = serializer;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (msg instanceof HttpRequest) {
                HttpRequest req = (HttpRequest) msg;
                // Runs before routing, so the previous request's handlers are gone even when this
                // request is rejected.
                removeInstalledHandlers(ctx);

                List<ChannelHandler> chain;
                try {
                    chain = route(ctx, req);
                }
                catch (RouteException e) {
                    // A request that is also its own last content (a full request) has no body to
                    // follow, so discarding starts only when more content is still to come.
                    discardingBody = !(msg instanceof LastHttpContent);
                    // The request is not passed on, so its reference is released here.
                    ReferenceCountUtil.release(msg);
                    sendError(ctx, req, e.status, e.getMessage());
                    return;
                }

                // Also ends any discarding left over from a rejected request whose body had not
                // finished before this request arrived.
                discardingBody = false;
                installHandlers(ctx, chain);
                // Fired from this handler's context, so the request reaches the first handler
                // installed just after the switch.
                ctx.fireChannelRead(msg);
            }
            else if (discardingBody) {
                if (msg instanceof LastHttpContent) {
                    discardingBody = false;
                }
                ReferenceCountUtil.release(msg);
            }
            else {
                // Body content of a routed request goes on to that request's installed chain.
                ctx.fireChannelRead(msg);
            }
        }

        private List<ChannelHandler> route(ChannelHandlerContext ctx, HttpRequest req) throws RouteException {
            // The query string is stripped, so routing looks only at the path.
            String path = new QueryStringDecoder(req.uri()).path();
            if (!path.startsWith(API_PREFIX)) {
                throw new RouteException(HttpResponseStatus.NOT_FOUND, "no such resource: " + path);
            }
            // A limit of -1 keeps trailing empty parts: commands/{uuid}/ gives three parts with an
            // empty last one, which matches no case and falls through to the final 404.
            String[] parts = path.substring(API_PREFIX.length()).split("/", -1);
            HttpMethod method = req.method();

            // Ids are parsed before the method and owner checks, so a malformed id gets 400
            // whatever the method, and a wrong method gets 405 even for another agent's id.
            if (parts.length == 3 && parts[0].equals("agents")) {
                AgentId agentId = parseAgentId(parts[1]);
                switch (parts[2]) {
                    case "commands":
                        requireMethod(method, HttpMethod.GET);
                        // Reading commands does not go through requireOwnAgent, so any agent id
                        // that parses is accepted here.
                        return chainFactory.createGetCommandsHandlerChain(agentId);
                    case "properties":
                        requireMethod(method, HttpMethod.PUT);
                        requireOwnAgent(ctx, agentId);
                        return chainFactory.createSetAgentPropertiesHandlerChain(agentId);
                    case "comm-test-result":
                        requireMethod(method, HttpMethod.PUT);
                        requireOwnAgent(ctx, agentId);
                        return chainFactory.createSetCommTestResultHandlerChain(agentId);
                    default:
                        break;
                }
            }
            else if (parts.length == 2 && parts[0].equals("commands")) {
                UUID commandId = parseCommandId(parts[1]);
                // GET is the only method allowed on a single command.
                requireMethod(method, HttpMethod.GET);
                return chainFactory.createGetCommandHandlerChain(commandId);
            }
            else if (parts.length == 3 && parts[0].equals("commands")) {
                UUID commandId = parseCommandId(parts[1]);
                switch (parts[2]) {
                    case "state":
                        requireMethod(method, HttpMethod.PUT);
                        return chainFactory.createSetCommandStateHandlerChain(commandId);
                    case "outcome":
                        requireMethod(method, HttpMethod.PUT);
                        return chainFactory.createSetCommandOutcomeHandlerChain(commandId);
                    case "log-streaming-mode":
                        requireMethod(method, HttpMethod.PUT);
                        return chainFactory.createSetLogStreamingModeHandlerChain(commandId);
                    case "log":
                        requireMethod(method, HttpMethod.PUT);
                        return chainFactory.createSetCommandLogHandlerChain(commandId);
                    default:
                        break;
                }
            }
            // Reached for any other part count or first segment, and for an unknown last segment
            // after a valid id.
            throw new RouteException(HttpResponseStatus.NOT_FOUND, "no such resource: " + path);
        }

        private static AgentId parseAgentId(String text) throws RouteException {
            // Checked before construction, so only text accepted by isAgentId becomes an AgentId;
            // anything else gets 400.
            if (!AgentId.isAgentId(text)) {
                throw new RouteException(HttpResponseStatus.BAD_REQUEST, "invalid agent ID: id=" + text);
            }
            return new AgentId(text);
        }

        private static UUID parseCommandId(String text) throws RouteException {
            try {
                // UUID.fromString throws IllegalArgumentException on malformed text, which is
                // turned into 400 here.
                return UUID.fromString(text);
            }
            catch (IllegalArgumentException e) {
                throw new RouteException(HttpResponseStatus.BAD_REQUEST, "invalid command ID: id=" + text);
            }
        }

        private static void requireMethod(HttpMethod actual, HttpMethod expected) throws RouteException {
            if (!expected.equals(actual)) {
                throw new RouteException(HttpResponseStatus.METHOD_NOT_ALLOWED, "method not allowed: " + actual);
            }
        }

        /**
         * Answered like an unknown agent, so an agent cannot tell which other agents exist.
         */
        private static void requireOwnAgent(ChannelHandlerContext ctx, AgentId agentId) throws RouteException {
            // Compares with the agent id that ServerAttrs holds for this connection, so writes to
            // properties and test results are accepted only for the connection's own agent.
            if (!agentId.equals(ServerAttrs.getAgentId(ctx))) {
                throw new RouteException(HttpResponseStatus.NOT_FOUND, "agent not found: id=" + agentId);
            }
        }

        private void installHandlers(ChannelHandlerContext ctx, List<ChannelHandler> chain) {
            ChannelPipeline pipeline = ctx.pipeline();
            String previous = ctx.name();
            // Incremented once per routed request, even when the chain is empty. For example, a
            // switch named api with two handlers on its third routed request adds api-api3-0 and
            // then api-api3-1.
            int n = ++requestCount;
            for (int i = 0; i < chain.size(); i++) {
                String name = ctx.name() + "-api" + n + "-" + i;
                // Each handler goes after the one added before it, so the chain keeps its list
                // order behind the switch; Netty refuses duplicate names, and the request number
                // keeps them distinct.
                pipeline.addAfter(previous, name, chain.get(i));
                installedNames.add(name);
                previous = name;
            }
        }

        private void removeInstalledHandlers(ChannelHandlerContext ctx) {
            ChannelPipeline pipeline = ctx.pipeline();
            for (String name : installedNames) {
                // A handler may already have left the pipeline, and removing a name that is not
                // there would throw, so only handlers still present are removed.
                if (pipeline.context(name) != null) {
                    pipeline.remove(name);
                }
            }
            installedNames.clear();
        }

        private void sendError(ChannelHandlerContext ctx, HttpRequest req, HttpResponseStatus status, String message) {
            // The error body carries the request id and attempt as read by HttpRequestHelper,
            // together with the routing message.
            HttpRequestHelper helper = new HttpRequestHelper(req);
            ErrorMessage msg = new ErrorMessage();
            msg.setRequestId(helper.safeGetRequestId());
            msg.setRequestAttempt(helper.safeGetRequestAttempt());
            msg.setMessage(message);

            Channel ch = ctx.channel();
            log.info(String.format("HTTP API error: ch=%s remote=%s status=%d req=%s:%d errId=%s message={%s}",
                    ch.id(), ACLoggers.formatSocketAddress(ch.remoteAddress()), status.code(),
                    msg.getRequestId(), msg.getRequestAttempt(), msg.getErrorId(), msg.getMessage()));

            // The serialized JSON text is encoded as UTF-8, matching the content type set below.
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                    Unpooled.copiedBuffer(serializer.serialize(msg), IO.utf8()));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
            // Content-Length lets the agent find the end of the response on a connection that
            // stays open.
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
            // The channel is closed only if the write fails; after a successful error response it
            // stays open for the next request.
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
        }
    }
}
