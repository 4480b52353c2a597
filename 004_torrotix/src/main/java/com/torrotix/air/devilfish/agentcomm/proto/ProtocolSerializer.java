package com.torrotix.air.devilfish.agentcomm.proto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;

/**
 * JSON form of the agent communication messages. A message is written as an object of its
 * fields (null fields left out); the websocket messages also carry their kind in a "type" field.
 * Unknown fields are ignored on reading, so either side may add fields. Instances are thread
 * safe.
 */
public class ProtocolSerializer {

    private final ObjectMapper mapper;

    public ProtocolSerializer() {
        mapper = new ObjectMapper();
        mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        mapper.setVisibility(PropertyAccessor.CREATOR, JsonAutoDetect.Visibility.ANY);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    }

    /**
     * @throws IllegalArgumentException when the object cannot be written as JSON
     */
    public String serialize(Object message) {
        try {
            return mapper.writeValueAsString(message);
        }
        catch (JsonProcessingException e) {
            throw new IllegalArgumentException("cannot serialize " + message.getClass().getName(), e);
        }
    }

    /**
     * Reads a message of the given class, or of the subclass named by its "type" field.
     */
    public <T> T deserialize(Class<T> cls, String text) throws MessageDeserializationException {
        if (text == null) {
            throw new MessageDeserializationException("no message text for " + cls.getSimpleName(), null);
        }
        try {
            T result = mapper.readValue(text, cls);
            if (result == null) {
                throw new MessageDeserializationException("null message for " + cls.getSimpleName(), null);
            }
            return result;
        }
        catch (IOException | RuntimeException e) {
            throw new MessageDeserializationException(
                    "invalid " + cls.getSimpleName() + ": " + e.getMessage(), e);
        }
    }
}
