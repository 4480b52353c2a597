/*
 * A row of rp_recent_report that holds a user id, a report type and name, and the time of the last
 * run, keyed by a UUID.
 */
package com.torrotix.ds.subsys.report.domain;

import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.SecurityUser;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Type;

/**
 * When a user last ran a report, kept so that the user's recently run reports can be listed.
 */
@Entity
@Table(name = "rp_recent_report")
public class RecentReportRecord extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned when the object is created, so the record has its key before it is saved; uuid-char
     * stores the key as text.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = UUID.randomUUID();

    /**
     * This column and the three below it are marked not null, so each needs a value before the
     * record is saved.
     */
    @Column(name = "user_id", nullable = false)
    private String userId;

    @Column(name = "report_type", nullable = false)
    private String reportType;

    @Column(name = "report_name", nullable = false)
    private String reportName;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_run", nullable = false)
    private Date lastRun;

    @Override
    public UUID getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Records the user by id.
     */
    public void setUser(SecurityUser user) {
        // Only the user's id is stored, not the user object; a null user throws
        // NullPointerException here.
        this.userId = user.getId();
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public void setLastRun(Date lastRun) {
        this.lastRun = lastRun;
    }
}
