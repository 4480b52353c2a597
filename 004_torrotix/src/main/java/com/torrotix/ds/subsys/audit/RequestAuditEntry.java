/*
 * Persistent record of one HTTP request: its user, short and full URL, duration, method and
 * creation time, stored in ds_request_audit_entry with a read-write second-level cache.
 * AuditFactory creates it on a pool thread and later deletes rows by comparing date_created
 * against a cutoff.
 */
package com.torrotix.ds.subsys.audit;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.SecurityUser;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region="deployServerCache")
@Entity
@Table(name = "ds_request_audit_entry")
public class RequestAuditEntry extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 6155534141164385597L;

    /**
     * Assigned when the object is constructed, so the id exists before save; it is stored as a
     * character UUID.
     */
    @Id
    @Column(name = "id")
    @Type(type="uuid-char")
    private UUID id = IDGenerator.createID();

    @ManyToOne
    @JoinColumn(name = "user_id")
    private SecurityUser user;

    @NotNull
    @Column(name = "short_url")
    @Length(max = 255)
    private String shortUrl;

    @NotNull
    @Column(name = "full_url")
    @Length(max = 4000)
    private String fullUrl;

    @NotNull
    @Column(name = "duration")
    private Long duration;

    @NotNull
    @Column(name = "method")
    @Length(max = 10)
    private String method;

    /**
     * Set at construction as epoch milliseconds; this is the value that cleanup compares with its
     * cutoff.
     */
    @NotNull
    @Column(name = "date_created")
    private Long date = new Date().getTime();

    /**
     * No-arg constructor that Hibernate uses to instantiate rows when loading them.
     */
    private RequestAuditEntry() {}

    RequestAuditEntry(SecurityUser user, String url, String fullUrl, long duration, String method) {
        this.user = user;
        if (url.length() > 255) {
            url = url.substring(0, 255);
        }

        this.shortUrl = url;

        if (fullUrl.length() > 4000) {
            fullUrl = fullUrl.substring(0,4000);
        }

        this.fullUrl = fullUrl;
        this.duration = duration;
        this.method = method;
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    public SecurityUser getUser() {
        return user;
    }

    public String getShortUrl() {
        return shortUrl;
    }

    public String getFullUrl() {
        return fullUrl;
    }

    public Long getDuration() {
        return duration;
    }

    public String getMethod() {
        return method;
    }

    public Long getDate() {
        return date;
    }
}
