/*
 * Checks the JSON produced and read by ProtocolSerializer: a command message survives a round
 * trip, a state change forwarded to another server arrives wrapped with its destination and kind,
 * an unknown type is kept, and input that is not an init message is refused with
 * MessageDeserializationException. The forwarding test captures outbound frames on an
 * EmbeddedChannel, with no network.
 */
package com.torrotix.air.devilfish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.MessageDeserializationException;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.CommandStateChangeMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.UnknownAgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.AgentMessageWrapperMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.ServerMessage;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SServerConnection;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.SendHelperFactory;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.Collections;
import java.util.UUID;

import org.junit.Test;

/**
 * The JSON form of the agent communication messages.
 */
public class AgentMessageSerializationTest {

    private final ProtocolSerializer serializer = new ProtocolSerializer();

    @Test
    public void commandMessageReadsBackAsWritten() throws Exception {
        // Every field is set, so the round trip covers each of them, the props map and the secure
        // values included.
        AgentCommandMessage msg = new AgentCommandMessage();
        msg.setId(UUID.randomUUID());
        msg.setState(CommandState.NEW);
        msg.setStateVersion(3);
        msg.setOutcome(CommandOutcome.INCOMPLETE);
        msg.setAgentId(new AgentId("agent1"));
        msg.setPluginId("com.example.shell");
        msg.setStepName("Run Shell Script");
        msg.setProps(Collections.singletonMap("script", "echo hi"));
        msg.setSecureValues(Collections.singleton("s3cret"));

        String json = serializer.serialize(msg);
        // Checks the wire names of an id field and an enum field, not only that the JSON reads
        // back.
        assertTrue(json, json.contains("\"agentId\":\"agent1\""));
        assertTrue(json, json.contains("\"state\":\"NEW\""));

        AgentCommandMessage back = serializer.deserialize(AgentCommandMessage.class, json);
        // Compares JSON to JSON, which requires the output to be stable and no field to be lost
        // when the message is read back.
        assertEquals(json, serializer.serialize(back));
    }

    /**
     * A state change forwarded to another server goes out as one wrapped frame whose inner
     * message keeps its kind.
     */
    @Test
    public void forwardedStateChangeKeepsItsKind() throws Exception {
        // An EmbeddedChannel keeps written frames in its outbound queue for the test to read.
        EmbeddedChannel ch = new EmbeddedChannel();
        S2SServerConnection conn = new S2SServerConnection(
                new ServerId("server-b"), ch, new SendHelperFactory(serializer).createFromChannel(ch));
        CommandStateChangeMessage change = new CommandStateChangeMessage();
        UUID commandId = UUID.randomUUID();
        change.setCommandId(commandId);
        change.setNewState(CommandState.CANCELING);
        change.setNewStateVersion(2);

        // The agent id is the destination that the wrapper must carry.
        conn.send(new AgentId("agent1"), change);

        // Reads the first frame the connection wrote.
        TextWebSocketFrame frame = ch.readOutbound();
        ServerMessage read = serializer.deserialize(ServerMessage.class, frame.text());
        // The frame is reference-counted and is released once its text has been taken.
        frame.release();
        // A ClassCastException here would mean the server message was read as some other kind.
        AgentMessageWrapperMessage wrapper = (AgentMessageWrapperMessage) read;
        assertEquals(new AgentId("agent1"), wrapper.getDestination());
        assertEquals(CommandStateChangeMessage.class, wrapper.getMessage().getClass());
        // The inner message is compared by its serialized form, so any field lost in wrapping
        // shows up.
        assertEquals(serializer.serialize(change), serializer.serialize(wrapper.getMessage()));
    }

    @Test
    public void unknownKindIsKeptWithItsType() throws Exception {
        // A type the serializer does not know becomes an UnknownAgentMessage holding that type,
        // rather than an error.
        AgentMessage msg = serializer.deserialize(AgentMessage.class, "{\"type\":\"later-feature\",\"x\":1}");
        assertEquals("later-feature", ((UnknownAgentMessage) msg).getType());
    }

    /**
     * An agent's first frame must be its init message; any other message is refused.
     */
    @Test
    public void otherMessageIsNotAnInitMessage() {
        String change = serializer.serialize(new CommandStateChangeMessage());
        try {
            // A message of another type read as AgentInitMessage must throw, not yield an init
            // message.
            serializer.deserialize(AgentInitMessage.class, change);
            fail("read a state change as an init message");
        }
        catch (MessageDeserializationException expected) {
        }
        try {
            // Truncated JSON must raise the same exception type as a wrong type.
            serializer.deserialize(AgentInitMessage.class, "{\"type\":\"agent-init\",");
            fail("read truncated JSON");
        }
        catch (MessageDeserializationException expected) {
        }
    }
}
