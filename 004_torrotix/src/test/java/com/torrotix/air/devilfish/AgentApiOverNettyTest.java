/*
 * Starts a one-thread netty HTTP server on an ephemeral local port before each test and shuts it
 * down after. Each connection gets an HTTP codec, an aggregator into FullHttpRequest, and a new
 * CommandStateHandler whose base class decodes the body, then handles or rejects it. The tests PUT
 * JSON with HttpURLConnection. They check a 409 carrying the actual state, and a 400 whose body
 * names the request id only when the X-UCD-Request-ID header was sent.
 */
package com.torrotix.air.devilfish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandStateConflictMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandStateMessage;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.ServerAttrs;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api.BaseApiHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Scanner;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * An agent's command state request answered by the agent API base handler on a netty server on
 * 127.0.0.1. The channel is authenticated as agent1, as the public key pin handler would do.
 */
public class AgentApiOverNettyTest {

    /**
     * The agent id every accepted channel is marked with in initChannel.
     */
    private static final AgentId AGENT = new AgentId("agent1");

    private final ProtocolSerializer serializer = new ProtocolSerializer();
    private EventLoopGroup group;
    private Channel server;
    private int port;

    /**
     * Holds one command in state EXECUTING, version 4, and refuses a change from any other
     * state or version with 409, as the command state handler does.
     */
    static class CommandStateHandler extends BaseApiHandler {
        /**
         * Set by decodeRequest and read by handleRequest, so each channel needs its own handler
         * instance, which initChannel provides.
         */
        private SetCommandStateMessage msg;

        CommandStateHandler(ProtocolSerializer serializer) {
            super(serializer);
        }

        @Override
        protected void decodeRequest(FullHttpRequest request) throws Exception {
            // A malformed body makes deserialize throw here, before handleRequest runs; the tests
            // expect that to come back as 400.
            msg = serializer.deserialize(SetCommandStateMessage.class, request.content().toString(IO.utf8()));
        }

        @Override
        protected void handleRequest() throws Exception {
            // Reads the agent id that initChannel stored on the channel; the value itself is not
            // needed to answer.
            getAuthenticatedEndpointId();
            // Only EXECUTING with version 4 matches; for example the stale request NEW, version 1
            // gets 409 with the body {actualState EXECUTING, actualStateVersion 4}.
            if (msg.getExpectState() == CommandState.EXECUTING && msg.getExpectVersion() == 4) {
                send204NoContent();
            }
            else {
                SetCommandStateConflictMessage conflict = new SetCommandStateConflictMessage();
                conflict.setActualState(CommandState.EXECUTING);
                conflict.setActualStateVersion(4);
                send409ConflictWithJson(conflict);
            }
        }
    }

    @Before
    public void startServer() throws Exception {
        // With group(group) given one argument, the single thread both accepts connections and
        // serves them.
        group = new NioEventLoopGroup(1);
        server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
            .childHandler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) {
                    ServerAttrs.setAgentId(ch, AGENT);
                    // The aggregator joins the request parts into the FullHttpRequest that
                    // decodeRequest reads, up to 4096 bytes of content.
                    ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(4096),
                            new CommandStateHandler(serializer));
                }
            })
            .bind("127.0.0.1", 0).sync().channel();
        // The chosen port is read back for the test URLs.
        port = ((InetSocketAddress) server.localAddress()).getPort();
    }

    @After
    public void stopServer() throws Exception {
        // Closes the listening channel before stopping the event loop it runs on.
        server.close().sync();
        group.shutdownGracefully().sync();
    }

    @Test
    public void staleStateChangeGetsConflictWithActualState() throws Exception {
        String body = "{\"expectState\":\"NEW\",\"expectVersion\":1,\"updateState\":\"EXECUTING\"}";
        HttpURLConnection c = put(body, null);
        assertEquals(409, c.getResponseCode());
        // For a status of 400 or above, HttpURLConnection gives the body through getErrorStream,
        // not getInputStream.
        assertEquals("{\"actualState\":\"EXECUTING\",\"actualStateVersion\":4}", read(c.getErrorStream()));
    }

    @Test
    public void malformedBodyGetsBadRequestNamingTheRequest() throws Exception {
        UUID requestId = UUID.randomUUID();
        // The JSON is cut off after its first key, so deserializing it fails.
        HttpURLConnection c = put("{\"expectState\":", requestId);
        assertEquals(400, c.getResponseCode());
        String error = read(c.getErrorStream());
        assertTrue(error, error.contains("\"requestId\":\"" + requestId + "\""));
        assertTrue(error, error.contains("\"errorId\":"));
        assertTrue(error, error.contains("invalid SetCommandStateMessage"));
    }

    @Test
    public void malformedBodyWithoutRequestIdGetsBadRequestNamingNoRequest() throws Exception {
        HttpURLConnection c = put("{\"expectState\":", null);
        assertEquals(400, c.getResponseCode());
        String error = read(c.getErrorStream());
        assertTrue(error, error.contains("invalid SetCommandStateMessage"));
        // Without the header, the error body must not carry any requestId value.
        assertTrue(error, !error.contains("\"requestId\":\""));
    }

    private HttpURLConnection put(String body, UUID requestId) throws Exception {
        // The command id in the path is random, since the handler answers from the body alone.
        URL url = new URL("http://127.0.0.1:" + port + "/agent-api/v1/commands/" + UUID.randomUUID() + "/state");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (requestId != null) {
            c.setRequestProperty("X-UCD-Request-ID", requestId.toString());
        }
        // Closing the stream finishes the body; the request goes out when getResponseCode is
        // called.
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(IO.utf8()));
        }
        return c;
    }

    private static String read(InputStream in) {
        // The \A delimiter makes the whole stream a single token; an empty stream gives "".
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}
