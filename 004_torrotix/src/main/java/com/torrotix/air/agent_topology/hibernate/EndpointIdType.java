/*
 * Generic Hibernate UserType that maps one EndpointId subclass to a single VARCHAR column;
 * subclasses pass their class and implement create, which turns stored text back into an id.
 * Writes use the id's getId text, and as ids are treated as immutable, the copy, cache and replace
 * methods hand back the same object.
 */
package com.torrotix.air.agent_topology.hibernate;

import com.torrotix.air.devilfish.agentcomm.EndpointId;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.usertype.UserType;

/**
 * Stores an endpoint id as its text in a varchar column.
 */
public abstract class EndpointIdType<T extends EndpointId> implements UserType {

    private final Class<T> type;

    protected EndpointIdType(Class<T> type) {
        this.type = type;
    }

    /**
     * @return the id for the stored text
     */
    protected abstract T create(String id);

    public int[] sqlTypes() {
        return new int[] { Types.VARCHAR };
    }

    public Class<T> returnedClass() {
        return type;
    }

    public boolean equals(Object x, Object y) {
        return x == null ? y == null : x.equals(y);
    }

    public int hashCode(Object x) {
        return x.hashCode();
    }

    /**
     * Reads only the first column name; SQL NULL comes back as a null id without calling create.
     */
    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
        String id = rs.getString(names[0]);
        return id == null ? null : create(id);
    }

    public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
        if (value == null) {
            st.setNull(index, Types.VARCHAR);
        }
        else {
            // Casts to the base EndpointId, so any id kind is written as its text, e.g. an AgentId
            // "a1" stores "a1".
            st.setString(index, ((EndpointId) value).getId());
        }
    }

    public Object deepCopy(Object value) {
        // endpoint ids are immutable
        return value;
    }

    public boolean isMutable() {
        return false;
    }

    public Serializable disassemble(Object value) {
        return (Serializable) value;
    }

    public Object assemble(Serializable cached, Object owner) {
        return cached;
    }

    public Object replace(Object original, Object target, Object owner) {
        return original;
    }
}
