/*
 * Persisted, immutable record of the peak agent count for one type over a window given in epoch
 * milliseconds, one row per call to createAgentWaterMark.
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
@Table(name="ds_agent_usage_tracking")
@Immutable
public class AgentWaterMarkImpl implements AgentWaterMark {
    @Id
    @Type(type="uuid-char")
    @Column(name = "id")
    private UUID id = IDGenerator.createID();

    @NotNull
    @Column(name = "watermark")
    private int waterMark = 0;

    @NotNull
    @Column(name="window_start")
    private long startTimeStamp = 0;

    @NotNull
    @Column(name="window_end")
    private long endTimeStamp = 0;
    
    @NotNull
    @Column(name="type")
    @Enumerated(EnumType.STRING)
    private WaterMarkType type;

    /**
     * Used by Hibernate when loading rows; the zero defaults and generated id are replaced by the
     * stored column values.
     */
    protected AgentWaterMarkImpl() {}


    /**
     * Unlike AgentUsageRecord, no type is rejected here, and start and end are stored as given
     * without checking that start precedes end. The scheduled event passes the previous day's two
     * midnights, with a count of zero when no usage was found.
     */
    public AgentWaterMarkImpl(WaterMarkType type, long start, long end, int waterMark) {
        super();
        this.type = type;
        this.waterMark = waterMark;
        this.startTimeStamp = start;
        this.endTimeStamp = end;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UUID getId() {
        return id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getStartOfWindow() {
        return this.startTimeStamp;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public long getEndOfWindow() {
        return this.endTimeStamp;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getHighwaterMark() {
        return this.waterMark;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public WaterMarkType getWaterMarkType() {
        return type;
    }
}
