/*
 * Maps each row of rt_deletable_trace to its UUID key. The row holds no other column.
 */
package com.torrotix.ds.cleanup;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * This table contains IDs of deletable traces.
 */
@Entity
@Table(name = "rt_deletable_trace")
public class DeletableTrace {

    /**
     * The uuid-char type stores the UUID as its text form rather than as binary.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    /**
     * JPA needs a no-argument constructor to build entities when loading them. Application code
     * uses the UUID constructor.
     */
    protected DeletableTrace() {
    }

    public DeletableTrace(UUID id) {
        this.id = id;
    }
}
