/*
 * Persisted, immutable sample of an agent count taken at construction time, limited to the ONLINE
 * and RUNNING_DEPLOYMENTS types.
 */
package com.torrotix.ds.rcl.tracking;

import com.torrotix.persistence.IDGenerator;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Type;

@Entity
@Table(name="ds_agent_usage")
@Immutable
public class AgentUsageRecord implements AgentUsage {
    @Id
    @Type(type="uuid-char")
    @Column(name="id")
    private UUID id = IDGenerator.createID();

    @NotNull
    @Column(name = "count")
    private int count = 0;

    @NotNull
    @Column(name="time_stamp")
    private long timestamp = System.currentTimeMillis();
    
    @NotNull
    @Column(name="type")
    @Enumerated(EnumType.STRING)
    private WaterMarkType type;

    public AgentUsageRecord(WaterMarkType type, int count) {
        super();
        // A null type also fails this check, since equals on an enum constant returns false for
        // null, so AUTHORIZED_LICENSED, FLOATING_LICENSED and null all throw.
        if (!isValidType(type)) {
            throw new IllegalArgumentException("Cannot track agent usage of the type: " + type);
        }
        this.type = type;
        this.count = count;
    }

    /**
     * No-argument constructor for Hibernate to instantiate rows when loading; the field
     * initializers are then overwritten by the stored values.
     */
    protected AgentUsageRecord() {}


    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }
    
    @Override
    public WaterMarkType getType() {
        return type;
    }

    private boolean isValidType(WaterMarkType type) {
        return WaterMarkType.ONLINE.equals(type) ||
               WaterMarkType.RUNNING_DEPLOYMENTS.equals(type);
    }


}
