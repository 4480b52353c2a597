package com.torrotix.ds.subsys.audit;

import com.torrotix.ds.security.UserLookup;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.SecurityUser;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Persistent audit log entry.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "deployServerCache")
@Entity
@Table(name = "ds_audit_entry")
public class AuditEntry extends AbstractEntity<UUID> {

    /**
     * SVUID
     */
    private static final long serialVersionUID = 6155534141164385597L;

    /**
     * The audit logger. Writes any added entry to the AuditLog
     */
    private static Logger auditLogger = Logger.getLogger("AuditLog");

    /**
     * Every instance gets a new ID when it is created, before anything is persisted.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();

    /**
     * The length limit skips null, so a userless entry is allowed, but an empty ID is rejected.
     */
    @Column(name = "user_id")
    @Length(min = 1, max = 64)
    private String userId;

    @Column(name = "user_name")
    @Length(max = 255)
    private String userName;

    @Column(name = "description")
    @Length(max = 255)
    private String description;

    @NotNull
    @Column(name = "event_type")
    @Length(max = 255)
    private String eventType;

    @Column(name = "obj_type")
    @Length(max = 255)
    private String objType;

    @Column(name = "obj_name")
    @Length(max = 255)
    private String objName;

    @Column(name = "obj_id")
    @Length(max = 255)
    private String objId;

    /**
     * Creation time in epoch milliseconds, fixed when the object is constructed.
     */
    @NotNull
    @Column(name = "created_date")
    private Long date = new Date().getTime();

    /**
     * Bean Validation rejects a null status or event type, so callers must supply both.
     */
    @NotNull
    @Column(name = "status")
    @Length(max = 64)
    private String status;

    /**
     * Indicates whether or not this audit entry can be deleted.
     */
    @NotNull
    @Column(name = "deletable")
    @Type(type="yes_no")
    private Boolean deletable = true;

    @Column(name = "ip_address")
    private String ipAddress;

    /**
     * Protected constructor.
     */
    protected AuditEntry() {
    }


    /**
     * Constructor.
     *
     * @param   eventType    The event type.
     * @param   description  A description of this entry.
     * @param   objType      The object type.
     * @param   objName      The object name.
     * @param   objId        The object ID.
     * @param   status       The status.
     */
    AuditEntry(String eventType, String description,
                String objType, String objName, String objId,
                String status) {

        // Records the thread-bound user, which is the nobody user when none is bound, never null.
        this(UserLookup.getUser(), eventType, description, objType, objName, objId, status);
    }

    /**
     * Constructor that takes a user.
     *
     * @param   user         The user in context.
     * @param   eventType    The event type.
     * @param   description  A description of this entry.
     * @param   objType      The object type.
     * @param   objName      The object name.
     * @param   objId        The object ID.
     * @param   status       The status.
     */
    AuditEntry(SecurityUser user, String eventType, String description,
                String objType, String objName, String objId,
                String status) {

        this(user, eventType, description, objType, objName, objId, status, null);
    }

    /**
     * Constructor that takes a user with IP address.
     *
     * @param   user         The user in context.
     * @param   eventType    The event type.
     * @param   description  A description of this entry.
     * @param   objType      The object type.
     * @param   objName      The object name.
     * @param   objId        The object ID.
     * @param   status       The status.
     * @param   ipAddress    The ip address.
     */
    AuditEntry(SecurityUser user, String eventType, String description,
                String objType, String objName, String objId,
                String status, String ipAddress) {
        // An explicit IP always wins, and the user's IP is only the fallback. With a null user,
        // the user ID, user name and possibly the IP all stay null.
        this.ipAddress = ipAddress;
        if (user != null) {
            this.userId = user.getId();
            this.userName = user.getName();
            if (this.ipAddress == null) {
                this.ipAddress = user.getIpAddress();
            }
        }

        this.eventType = eventType;
        this.description = description;
        this.objType = objType;
        this.objName = objName;
        this.objId = objId;
        this.status = status;

        // This is a comma-joined debug line, with nulls shown as empty and commas inside values
        // not escaped. The date appears twice, as raw milliseconds and as formatted text.
        if (auditLogger.isDebugEnabled()) {
            String logString = StringUtils.join(new String[]{this.userId,
                                                            this.userName,
                                                            this.eventType,
                                                            this.description,
                                                            this.objType,
                                                            this.objName,
                                                            this.objId,
                                                            this.status,
                                                            this.ipAddress,
                                                            this.date.toString(),
                                                            new Date(this.date).toString()}, ",");

            auditLogger.debug(logString);
        }
    }

    /**
     * Constructor that takes a user name and an IP address explicitly.
     *
     * @param   userName	   The name of the user in context or the API name
     * @param   eventType    The event type.
     * @param   description  A description of this entry.
     * @param   objType      The object type.
     * @param   objName      The object name.
     * @param   objId        The object ID.
     * @param   status       The status.
     * @param   ipAddress    The ip address.
     */
    AuditEntry(String userName, String eventType, String description,
                String objType, String objName, String objId,
                String status, String ipAddress) {
        // This constructor never sets a user ID. A missing IP becomes "N/A" here, whereas the
        // user-based constructor leaves it null.
        this.userName = userName;
        this.ipAddress = ipAddress;
        if (this.ipAddress == null) {
            this.ipAddress = "N/A";
        }

        this.eventType = eventType;
        this.description = description;
        this.objType = objType;
        this.objName = objName;
        this.objId = objId;
        this.status = status;

        if (auditLogger.isDebugEnabled()) {
            // There is no user ID column here, so this line has one field fewer than the
            // user-based one. Parsers must tell the two shapes apart.
            String logString = StringUtils.join(new String[]{this.userName,
                                                            this.eventType,
                                                            this.description,
                                                            this.objType,
                                                            this.objName,
                                                            this.objId,
                                                            this.status,
                                                            ipAddress,
                                                            this.date.toString(),
                                                            new Date(this.date).toString()}, ",");

            auditLogger.debug(logString);
        }
    }


    /**
     * Gets the user ID for the user associated with this event.
     *
     * @return The user ID.
     */
    public String getUserId() {
        return this.userId;
    }


    /**
     * Gets the user name for the user associated with this event.
     *
     * @return The user name.
     */
    public String getUserName() {
        return this.userName;
    }


    /**
     * Gets the event type of this audit entry.
     *
     * @return The event type.
     */
    public String getEventType() {
        return this.eventType;
    }


    /**
     * Gets the description of this audit entry.
     *
     * @return The description.
     */
    public String getDescription() {
        return this.description;
    }


    /**
     * Gets the object type of this audit entry.
     *
     * @return The object type.
     */
    public String getObjectType() {
        return this.objType;
    }


    /**
     * Gets the object name of this audit entry.
     *
     * @return The object name.
     */
    public String getObjectName() {
        return this.objName;
    }


    /**
     * Gets the object ID of the object associated with this audit entry.
     *
     * @return The object ID.
     */
    public String getObjectId() {
        return this.objId;
    }


    /**
     * Gets the status of this audit entry.
     *
     * @return The status.
     */
    public String getStatus() {
        return this.status;
    }


    /**
     * Gets the date of this audit entry.
     *
     * @return The date.
     */
    public Long getDate() {
        return this.date;
    }


    /**
     * Gets the IP address of this audit entry's originating machine
     *
     * @return the IP address
     */
    public String getIpAddress() {
        return this.ipAddress;
    }


    /**
     * @return the deletable
     */
    public boolean isDeletable() {
        // Unboxing is safe here because the field defaults to true and is declared not null.
        return deletable;
    }


    /**
     * @param deletable the deletable to set
     */
    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }


    /**
     * Gets the ID for this entity.
     *
     * @return The ID.
     */
    @Override
    public UUID getId() {
        return this.id;
    }
}
