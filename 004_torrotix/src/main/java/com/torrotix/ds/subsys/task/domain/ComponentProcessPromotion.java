package com.torrotix.ds.subsys.task.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.DraftComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.SecurityUser;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * A component process promotion is used to capture the act of promoting
 * a draft process to be the current (published) draft process.  Before
 * this promotion happens, it must be approved by a process admin.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region="deployServerCache")
@Entity
@Table(name="tsk_promotion",
    uniqueConstraints=
        @UniqueConstraint(columnNames={"component_process_id",
                                       "date_ended"}))
public class ComponentProcessPromotion extends AbstractEntity<UUID> {

    /** "Serial Version UID" */
    private static final long serialVersionUID = -3913120521558230112L;

    /**
     * Enumeration of results a closed promotion can have.
     */
    public static enum PromotionResult {
        APPROVED,
        REJECTED;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Instance data
    ////////////////////////////////////////////////////////////////////////////

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    /** Component process the promotion is for */
    @NotNull
    @Column(name = "component_process_id")
    @Type(type = "uuid-char")
    private UUID processId;

    /** Version of draft process that was promoted */
    @NotNull
    @Column(name = "draft_process_version")
    private Integer draftProcessVersion;

    /** id of user who requested the promotion */
    @NotNull
    @Column(name = "requested_by_user")
    @Length(min = 1, max = 64)
    private String requestUserId;

    /** id of user who approved or rejected the promotion */
    @Column(name = "completed_by_user")
    @Length(max = 64)
    private String approvalUserId;

    /** The time the promotion was requested */
    @NotNull
    @Column(name = "date_requested")
    private Long dateRequested;

    /** the time the promotion was closed (null means open promotion) */
    @Column(name = "date_ended")
    private Long dateEnded;

    /** result of the promotion */
    @Column(name = "result")
    @Enumerated(EnumType.STRING)
    private PromotionResult result;

    /** the draft process we are promoting */
    @Transient
    private transient DraftComponentProcess draftComponentProcess;

    ////////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////////
    private ComponentProcessPromotion() {
        // Every promotion gets a fresh id and its request time here. The public constructor chains
        // to this, so both are set before the draft fields are filled in.
        this.id = IDGenerator.createID();
        this.dateRequested = new Date().getTime();
    }

    /**
     * Creates a new promotion for the given draft process.
     * @param draftComponentProcess the process to be promoted
     */
    public ComponentProcessPromotion(
            DraftComponentProcess draftComponentProcess) {
        // Must come first so that id and dateRequested are assigned before the draft-derived
        // fields.
        this();
        this.draftComponentProcess = draftComponentProcess;
        this.processId = draftComponentProcess.getId();
        // The version is stored alongside processId so getDraftComponentProcess can reload this
        // exact version of the draft by (processId, draftProcessVersion) after the transient
        // reference is lost.
        this.draftProcessVersion = draftComponentProcess.getPersistenceData()
                .getRelativeVersion();
        // The requester is always the current user, so a user must be set in UserLookup when a
        // promotion is created.
        this.requestUserId = UserLookup.getUser().getId();
    }

    ////////////////////////////////////////////////////////////////////////////
    // Accessors
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public UUID getId() {
        return id;
    }

    public UUID getProcessId() {
        return processId;
    }

    public Integer getDraftProcessVersion() {
        return draftProcessVersion;
    }

    public String getRequestUserId() {
        return requestUserId;
    }

    public String getApprovalUserId() {
        return approvalUserId;
    }

    public Long getDateRequested() {
        return dateRequested;
    }

    public Long getDateEnded() {
        return dateEnded;
    }

    // A promotion is open while dateEnded is null. Only close() sets it, and close() refuses to
    // run a second time.
    public boolean isClosed() {
        return dateEnded != null;
    }

    public PromotionResult getResult() {
        return result;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Functional methods
    ////////////////////////////////////////////////////////////////////////////
    /**
     * Loads and returns the associated draft process.
     */
    public DraftComponentProcess getDraftComponentProcess() {
        // The field is transient and is not persisted, so instances loaded from the database start
        // with null here. They fetch the draft on first use and reuse it afterwards.
        if (draftComponentProcess == null) {
            draftComponentProcess =
                    getComponentProcessFactory().getDraftComponentProcessForId(
                            processId, draftProcessVersion);

        }
        return draftComponentProcess;
    }

    /**
     * Returns a SecurityUser that represents the user who made the request
     * @return SecurityUser. null if none was specified
     */
    public SecurityUser getRequestUser() {
        SecurityUser result = null;
        if (requestUserId != null) {
            result = FactoryLookup.getUserFactory().getUserById(requestUserId);
        }
        return result;
    }

    /**
     * Returns a SecurityUser that represents the user who approved or rejected
     * @return SecurityUser. null if none was specified
     */
    public SecurityUser getApprovalUser() {
        SecurityUser result = null;
        if (approvalUserId != null) {
            result = FactoryLookup.getUserFactory().getUserById(approvalUserId);
        }
        return result;
    }

    /**
     * Rejects this promotion.  The state of the process is unchanged.
     */
    public void reject() {
        // close() runs first, so the permission check and the already-closed check both happen
        // before result is set. If either throws, this promotion stays unchanged.
        close();
        result = PromotionResult.REJECTED;
    }

    /**
     * Approves this promotion.  This deploys the draft process loaded
     * via {@link #getDraftComponentProcess()} to be the new published process.
     */
    public void approve() {
        // dateEnded and the approver are recorded before promoteDraft runs. If promoteDraft
        // throws, this object is closed but result is still null.
        close();
        DraftComponentProcess draft = getDraftComponentProcess();
        // promote draft to be active pub process
        getComponentProcessFactory()
                .promoteDraft(draft);
        result = PromotionResult.APPROVED;
    }

    /**
     * Queries the user to see if the user has permissions to approve
     *  a promotion.
     * @return <i>true</i> if the user can approve the promotion
     */
    public boolean hasApprovalPermission() {
        // Only the two security exception types mean "no permission". Anything else is rethrown.
        // assertApprovalPermission declares no checked exceptions, so e can only be unchecked
        // here, which lets throw e compile without a throws clause.
        try {
            assertApprovalPermission();
            return true;
        }
        catch (Exception e) {
            if (e instanceof AirSecurityException
                    || e instanceof SecurityException) {
                return false;
            }
            throw e;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Private methods
    ////////////////////////////////////////////////////////////////////////////
    /**
     * Asserts that the logged in user has permissions to approve this
     * promotion (i.e. read access on dependent process and component or
     * component template, and the "Manage Processes" action on the component or
     * component template)
     */
    private void assertApprovalPermission() {
        // load draft process as system user so non-process admins don't get
        // exceptions loading it
        SecurityUser currentUser = UserLookup.getUser();
        // The system user is swapped in only for the load. The finally block restores the caller
        // even if loading throws, so every check below runs as the real user.
        UserLookup.setUser(UserLookup.getSystemUser());
        DraftComponentProcess process;
        try {
            process = getDraftComponentProcess();
        }
        finally {
            UserLookup.setUser(currentUser);
        }
        // check current user for read access
        process.assertRead();
        Component component = process.getComponent();
        ComponentTemplate componentTemplate =
                process.getComponentTemplateAsAdmin();
        // A component takes precedence over a template. The template is checked only when the
        // process has no component. If both are null, only the read check on the process applies.
        if (component != null) {
            component.assertRead();
            component.assertAction("Manage Processes");
        }
        else if (componentTemplate != null) {
            componentTemplate.assertRead();
            componentTemplate.assertAction("Manage Processes");
        }
    }

    private void close() {
        // Permission is checked before the closed state. A user without rights therefore gets a
        // security exception even for an already closed promotion.
        assertApprovalPermission();
        if (isClosed()) {
            throw new TranslatableException(
                    "Can't approve or reject promotion that "
                        + "has already been closed.");
        }
        // Milliseconds since the epoch, the same unit as dateRequested.
        this.dateEnded = (new Date()).getTime();
        this.approvalUserId = UserLookup.getUser().getId();
    }

    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }

}
